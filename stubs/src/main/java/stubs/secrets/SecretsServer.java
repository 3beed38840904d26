/*
 * Stand-in for the OCI Vault secrets service (secret retrieval API 20190301), on 127.0.0.1: answers
 * GET /20190301/secretbundles/{secretId} with the current version of a secret it was given, its
 * content Base64 encoded, and 404 for any other id. Requests without an Authorization header get 401.
 */
package stubs.secrets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecretsServer implements AutoCloseable {
    private static final String PREFIX = "/20190301/secretbundles/";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Binds an ephemeral port on 127.0.0.1 and serves the given secrets (id to text). */
    public SecretsServer(Map<String, String> secrets) throws IOException {
        this.secrets.putAll(secrets);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** The endpoint a SecretsClient is pointed at, e.g. http://127.0.0.1:40123 */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String secretId = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(PREFIX.length()), StandardCharsets.UTF_8);
            String text = secrets.get(secretId);
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, Map.of("code", "NotAuthenticated", "message", "The required information to complete authentication was not provided."));
            } else if (!"GET".equals(exchange.getRequestMethod()) || text == null) {
                send(exchange, 404, Map.of("code", "NotAuthorizedOrNotFound", "message", "Secret " + secretId + " not found."));
            } else {
                Map<String, Object> bundle = new LinkedHashMap<>();
                bundle.put("secretId", secretId);
                bundle.put("versionNumber", 1);
                bundle.put("stages", List.of("CURRENT", "LATEST"));
                bundle.put("secretBundleContent", Map.of("contentType", "BASE64",
                    "content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
                send(exchange, 200, bundle);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("opc-request-id", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Arguments: secretId=text pairs. Prints the endpoint and serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        Map<String, String> secrets = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            secrets.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        SecretsServer server = new SecretsServer(secrets);
        System.out.println("SECRETS_ENDPOINT=" + server.getEndpoint());
    }
}
