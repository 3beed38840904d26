/*
 * Tests HttpRequestUtil's POST and GET helpers against an in-process HTTP server on a loopback
 * port. Each answer's status is scripted through a shared queue, and every request is recorded so
 * attempts can be counted. A JSON POST must round-trip unchanged, and a 404 must fail on its first
 * request. Answers of 500 and 503 are retried until a 200 echoes the body or the attempts run out,
 * both with and without an error body. The server and the Spring context are built once for the
 * class, and the queue and the log are cleared before each test.
 */
package oracle.apps.bi.extractservice.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.apps.bi.extractservice.common.config.WebClientConfig;
import oracle.apps.bi.extractservice.exception.DataExtractException;
import oracle.apps.bi.extractservice.exception.ExtWebClientException;
import oracle.apps.bi.extractservice.oauth.ExtractorOAuth;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.LinkedMultiValueMap;

class HttpRequestUtilTest {

    /**
     * Statuses to answer with, one per request (with no body under /empty/); once empty, 200
     * echoing the request body.
     */
    private static final Queue<Integer> STATUSES = new ConcurrentLinkedQueue<>();
    /** "METHOD path content-type body" of each request seen. */
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;
    private static String baseUrl;
    private HttpRequestUtil http;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so no fixed port has to be available; baseUrl
        // reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole body is read before answering; it is both logged and echoed when no status
            // is queued.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            SEEN.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // An empty queue gives null, which means a 200 that echoes the request body. A queued
            // status answers with an empty body under /empty/ and otherwise with a small JSON
            // error naming it, e.g. 503 gives {"error":"status 503"}.
            Integer status = STATUSES.poll();
            byte[] out = (status == null ? body : exchange.getRequestURI().getPath().startsWith("/empty/") ? ""
                    : "{\"error\":\"status " + status + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
            // body of unknown length, so an empty answer must pass -1.
            exchange.sendResponseHeaders(status == null ? 200 : status, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only these three classes are registered; the util bean is fetched by its default name
        // before each test.
        context = new AnnotationConfigApplicationContext(WebClientConfig.class, HttpRequestUtil.class, ExtractorOAuth.class);
    }

    @AfterAll
    static void stopServer() {
        // The context is closed before the server stops, so nothing built from it is left using
        // the port.
        context.close();
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Clearing before every test keeps a status left unused by one test from answering a
        // request in the next.
        STATUSES.clear();
        SEEN.clear();
        http = context.getBean("httpRequestUtil", HttpRequestUtil.class);
    }

    @Test
    void jsonPostSendsAndDecodesJson() {
        Map<String, Object> request = Map.of("name", "job-1", "count", 3);

        @SuppressWarnings("unchecked")
        Map<String, Object> response = http.doWebClientPost(baseUrl, "/api/jobs", Map.class,
                new LinkedMultiValueMap<>(), request, false);

        // Equality holds only if the map is sent as JSON and decoded back to the same keys and
        // values; the small number 3 decodes to an Integer again.
        assertEquals(request, response);
        assertEquals(1, SEEN.size());
        // Each logged line is method, URI, Content-Type and body, so this checks a POST sent as
        // JSON to the base URL joined with the path.
        assertTrue(SEEN.get(0).startsWith("POST /api/jobs application/json "), SEEN.get(0));
    }

    @Test
    void clientErrorFailsAtOnceWhileServerErrorIsRetried() {
        STATUSES.add(404);
        // A 404 is not retried: exactly one request is seen, and the exception message carries the
        // status.
        DataExtractException notFound = assertThrows(DataExtractException.class, () -> http.doWebClientPostRetry(baseUrl,
                "/api/missing", Map.class, new LinkedMultiValueMap<>(), Map.of("a", "b"), false, 3, 10));
        assertTrue(notFound.getMessage().contains("statusCode: 404"), notFound.getMessage());
        assertEquals(1, SEEN.size());

        SEEN.clear();
        STATUSES.add(503);
        STATUSES.add(500);
        // Two server errors, then the empty queue's echoing 200, so the call succeeds on its third
        // request with 3 as the retry argument.
        assertEquals(Map.of("a", "b"), http.doWebClientPostRetry(baseUrl, "/api/busy", Map.class,
                new LinkedMultiValueMap<>(), Map.of("a", "b"), false, 3, 10));
        assertEquals(3, SEEN.size());

        SEEN.clear();
        STATUSES.addAll(List.of(500, 500, 500));
        // With 2 in the same place and three 500s queued, the first try and two retries all fail:
        // three requests, and the DataExtractException wraps an ExtWebClientException.
        DataExtractException exhausted = assertThrows(DataExtractException.class, () -> http.doWebClientGetRetry(baseUrl,
                "/api/down", Map.class, new LinkedMultiValueMap<>(), false, 2, 10));
        assertInstanceOf(ExtWebClientException.class, exhausted.getCause());
        assertEquals(3, SEEN.size());
    }

    @Test
    void errorWithEmptyBodyFailsAndServerErrorIsRetried() {
        STATUSES.add(404);
        // Under /empty/ the error answers have no body, so this checks that the status alone
        // drives both failure and retry.
        DataExtractException notFound = assertThrows(DataExtractException.class, () -> http.doWebClientGetRetry(baseUrl,
                "/empty/missing", Map.class, new LinkedMultiValueMap<>(), false, 3, 10));
        assertTrue(notFound.getMessage().contains("statusCode: 404"), notFound.getMessage());
        assertEquals(1, SEEN.size());

        SEEN.clear();
        STATUSES.addAll(List.of(503, 503, 503));
        DataExtractException exhausted = assertThrows(DataExtractException.class, () -> http.doWebClientPostRetry(baseUrl,
                "/empty/busy", Map.class, new LinkedMultiValueMap<>(), Map.of("a", "b"), false, 2, 10));
        assertInstanceOf(ExtWebClientException.class, exhausted.getCause());
        assertEquals(3, SEEN.size());
    }
}
