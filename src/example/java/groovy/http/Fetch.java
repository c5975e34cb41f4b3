/*
 * Command-line fetch that sends a GET to the URL in the first argument, advertising
 * ContentDecoding.ACCEPT_ENCODING, through a body handler wrapped by ContentDecoding.decoding. It
 * then prints the status, the headers from decodedHeaders and the decoded body. An IOException
 * prints its message and exits with status 1.
 */
package groovy.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The library's example: {@code Fetch URL} sends a GET to the URL and prints the status code,
 * the headers that describe the decoded body a line each, a blank line, and the decoded body.
 */
final class Fetch {

    public static void main(String[] args) throws InterruptedException {
        var request = HttpRequest.newBuilder(URI.create(args[0]))
                .header("Accept-Encoding", ContentDecoding.ACCEPT_ENCODING)
                .build();
        HttpResponse<String> response;
        try {
            response = HttpClient.newHttpClient()
                    .send(request, ContentDecoding.decoding(HttpResponse.BodyHandlers.ofString()));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Never reached after System.exit, but without it the compiler would not treat
            // response as definitely assigned below.
            return;
        }
        System.out.println(response.statusCode());
        ContentDecoding.decodedHeaders(response).map()
                .forEach((name, values) -> values.forEach(value -> System.out.println(name + ": " + value)));
        System.out.println();
        System.out.print(response.body());
    }
}
