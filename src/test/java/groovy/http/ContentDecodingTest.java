/*
 * Tests ContentDecoding end to end against an in-process HttpServer on a loopback port. Each test
 * calls fetch, which stores the wanted status, coding and bytes in static fields for the server's
 * handler thread, then sends one request and waits for it. Only one request is ever in flight, so
 * that single set of fields is enough.
 */
package groovy.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Each test hands the server a status, a Content-Encoding and the bytes to answer with, then
// fetches them through a real HttpClient with the body handler wrapped by ContentDecoding.
class ContentDecodingTest {

    /**
     * PLAIN, the UTF-8 bytes of TEXT, is what the compressors take as input and what decoded byte
     * bodies are compared with.
     */
    private static final String TEXT = "Hello, decoded world! ".repeat(50);
    private static final byte[] PLAIN = TEXT.getBytes(StandardCharsets.UTF_8);

    private static HttpServer server;
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Written by the test thread in fetch and read by the server's handler thread; volatile makes
     * those writes visible there.
     */
    private static volatile int status;
    private static volatile String encoding;
    private static volatile byte[] body;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, which fetch reads back through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            var headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/plain");
            if (encoding != null)
                headers.set("Content-Encoding", encoding);
            // For sendResponseHeaders, -1 means no body and 0 would mean a chunked body, so both
            // an empty body and a HEAD must send -1.
            boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static <T> HttpResponse<T> fetch(String method, int status, String encoding, byte[] body,
            HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        // Must be set before send, since the handler reads these fields while answering this very
        // request.
        ContentDecodingTest.status = status;
        ContentDecodingTest.encoding = encoding;
        ContentDecodingTest.body = body;
        // The method is passed with noBody so the same helper serves both GET and HEAD.
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                .header("Accept-Encoding", ContentDecoding.ACCEPT_ENCODING)
                .method(method, HttpRequest.BodyPublishers.noBody())
                .build();
        return client.send(request, ContentDecoding.decoding(handler));
    }

    private static HttpResponse<String> get(String encoding, byte[] body) throws Exception {
        return fetch("GET", 200, encoding, body, BodyHandlers.ofString());
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] bytes, boolean raw) throws IOException {
        var out = new ByteArrayOutputStream();
        // With raw true the Deflater uses nowrap, giving deflate data without the zlib header and
        // checksum; the decoder must accept both forms.
        var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, raw);
        try (var deflate = new DeflaterOutputStream(out, deflater)) {
            deflate.write(bytes);
        } finally {
            // A Deflater handed to DeflaterOutputStream is not ended when the stream closes, so it
            // is ended here to free its native memory.
            deflater.end();
        }
        return out.toByteArray();
    }

    @Test
    void decodesEachSupportedCodingAndStackedCodings() throws Exception {
        assertEquals(TEXT, get("gzip", gzip(PLAIN)).body());
        assertEquals(TEXT, get("x-gzip", gzip(PLAIN)).body());
        assertEquals(TEXT, get("deflate", deflate(PLAIN, false)).body());
        assertEquals(TEXT, get("deflate", deflate(PLAIN, true)).body());
        // Codings are listed in the order they were applied, so "gzip, deflate" means
        // deflate(gzip(PLAIN)) and decoding has to undo deflate first.
        assertEquals(TEXT, get("gzip, deflate", deflate(gzip(PLAIN), false)).body());
        // Repeats a gzip check with an InputStream handler, so decoding also works when the caller
        // reads the body as a stream.
        try (var in = fetch("GET", 200, "gzip", gzip(PLAIN), BodyHandlers.ofInputStream()).body()) {
            assertArrayEquals(PLAIN, in.readAllBytes());
        }
    }

    @Test
    void passesUnencodedIdentityAndUnsupportedBodiesThroughUntouched() throws Exception {
        byte[] gzipped = gzip(PLAIN);
        // null sends no Content-Encoding, and "gzip, br" contains a coding the decoder does not
        // handle. In each case the gzipped bytes, the headers and the Content-Length must come
        // back exactly as sent.
        for (String encoding : Arrays.asList(null, "identity", "gzip, br")) {
            var response = fetch("GET", 200, encoding, gzipped, BodyHandlers.ofByteArray());
            assertArrayEquals(gzipped, response.body(), String.valueOf(encoding));
            var headers = ContentDecoding.decodedHeaders(response);
            assertEquals(response.headers(), headers);
            assertEquals(gzipped.length, headers.firstValueAsLong("Content-Length").orElseThrow());
        }
    }

    @Test
    void failsAMalformedBody() throws Exception {
        byte[] gzipped = gzip(PLAIN);
        // The two malformed bodies are plain bytes that are not gzip at all and a gzip stream cut
        // to its first half, for example 20 of 40 bytes. Both must fail with an IOException naming
        // the coding.
        for (byte[] malformed : new byte[][] {PLAIN, Arrays.copyOf(gzipped, gzipped.length / 2)}) {
            var e = assertThrows(IOException.class, () -> get("gzip", malformed));
            assertTrue(e.getMessage().startsWith("Cannot decode the gzip response body"), e.getMessage());
        }
    }

    @Test
    void deliversAnEmptyEncodedBodyAsEmpty() throws Exception {
        // A 204 with no bytes and a HEAD answer both carry Content-Encoding gzip but have no body,
        // and each must decode to "" rather than fail.
        assertEquals("", fetch("GET", 204, "gzip", new byte[0], BodyHandlers.ofString()).body());
        assertEquals("", fetch("HEAD", 200, "gzip", gzip(PLAIN), BodyHandlers.ofString()).body());
    }

    @Test
    void decodedHeadersDescribeTheDecodedBody() throws Exception {
        // Content-Encoding and Content-Length describe the encoded bytes, so decodedHeaders drops
        // them, while headers such as Content-Type stay.
        var headers = ContentDecoding.decodedHeaders(get("gzip", gzip(PLAIN)));
        assertFalse(headers.firstValue("Content-Encoding").isPresent());
        assertFalse(headers.firstValue("Content-Length").isPresent());
        assertEquals("text/plain", headers.firstValue("Content-Type").orElseThrow());
    }
}
