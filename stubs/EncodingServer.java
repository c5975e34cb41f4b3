// A stand-in, not part of the library: a small web server that compresses its responses, to run
// the library's example against here (no packaged server sends deflate or stacked codings).
// java stubs/EncodingServer.java PORT DIR serves the files under DIR on 127.0.0.1:PORT; the query
// coding=gzip,deflate applies those codings in that order (gzip, x-gzip, deflate, identity).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class EncodingServer {

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(exchange, root);
            }
        });
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + args[0] + "/");
    }

    static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (!parameter.startsWith("coding="))
                continue;
            String codings = parameter.substring("coding=".length());
            for (String coding : codings.split(",")) {
                var out = new ByteArrayOutputStream();
                OutputStream encoder;
                switch (coding.trim()) {
                    case "gzip", "x-gzip" -> encoder = new GZIPOutputStream(out);
                    case "deflate" -> encoder = new DeflaterOutputStream(out);
                    case "identity" -> encoder = out;
                    default -> {
                        send(exchange, 400, ("Cannot apply the coding " + coding + "\n").getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                try (encoder) {
                    encoder.write(body);
                }
                body = out.toByteArray();
            }
            exchange.getResponseHeaders().set("Content-Encoding", codings);
        }
        send(exchange, 200, body);
    }

    // Sends the body with its length; a HEAD request gets the headers alone.
    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head)
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head)
            exchange.getResponseBody().write(body);
    }
}
