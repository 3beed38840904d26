/*
 * Stand-in for an OAuth token endpoint (the sign-in service ExtractorOAuth asks for tokens),
 * which can't be had here. Answers a form POST or a GET on any path with a new
 * {"access_token","token_type","expires_in"} when the client credentials, given as a Basic
 * Authorization header or as client_id/client_secret form or query fields, match those it was
 * started with; 401 otherwise. Binds 127.0.0.1 only; port 0 picks an ephemeral port.
 */
package stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class TokenServer implements AutoCloseable {
    /** Lifetime, in seconds, given in expires_in. */
    public static final int EXPIRES_IN = 3600;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();

    private TokenServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port (0 for an ephemeral port). */
    public static TokenServer start(int port, String clientId, String clientSecret) throws IOException {
        TokenServer tokenServer = new TokenServer(port, clientId, clientSecret);
        tokenServer.server.start();
        return tokenServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            Map<String, String> fields = new HashMap<>();
            if ("GET".equals(method)) {
                parseForm(exchange.getRequestURI().getRawQuery(), fields);
            } else if ("POST".equals(method)) {
                parseForm(exchange.getRequestURI().getRawQuery(), fields);
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            } else {
                send(exchange, 405, "{\"error\":\"invalid_request\"}");
                return;
            }
            String id = fields.get("client_id");
            String secret = fields.get("client_secret");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = decodeBasic(authorization.substring(6).trim());
                int colon = pair == null ? -1 : pair.indexOf(':');
                if (colon >= 0) {
                    id = pair.substring(0, colon);
                    secret = pair.substring(colon + 1);
                }
            }
            if (!clientId.equals(id) || !clientSecret.equals(secret)) {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            byte[] token = new byte[32];
            random.nextBytes(token);
            String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                    + EXPIRES_IN + "}");
        }
    }

    private static String decodeBasic(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port (0 for an ephemeral one), client id, client secret. Runs until stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: TokenServer <port> <client id> <client secret>");
            System.exit(2);
        }
        TokenServer tokenServer = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("TokenServer listening on http://127.0.0.1:" + tokenServer.getPort());
    }
}
