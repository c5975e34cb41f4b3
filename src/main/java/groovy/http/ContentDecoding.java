/*
 * Decodes gzip and deflate response bodies for the JDK HTTP client. codings turns Content-Encoding
 * into an ordered list, or null when nothing can be decoded. decoding uses that list to wrap the
 * handler's subscriber in a DecodingSubscriber, which buffers every chunk, runs decode on
 * completion and only then subscribes the target through a one-shot Delivery. decodedHeaders
 * applies the same codings rule, so headers are stripped exactly when bodies are decoded.
 */
package groovy.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Transparent {@code Content-Encoding} decoding. When a response body arrives gzip- or
 * deflate-encoded the body is decoded before the body handler sees it, and
 * {@link #decodedHeaders} drops the decoding headers
 * ({@code Content-Encoding}/{@code Content-Length}) so they describe the decoded body.
 *
 * <p>A single subscriber buffers the encoded stream and, on {@code onComplete}, decodes it
 * in full before handing the result to the wrapped subscriber in one {@code onNext} -- so
 * the body handlers see fully-decoded bytes regardless of how the connection chunks them.
 * A malformed body fails the response rather than degrading to raw bytes.
 */
final class ContentDecoding {

    /**
     * Lists only the two codings decode can undo; any other coding in a response makes codings
     * return null.
     */
    static final String ACCEPT_ENCODING = "gzip, deflate";

    private ContentDecoding() {
    }

    /**
     * The codings to decode, in the order they were applied: {@code null} when there is
     * nothing to decode ({@code identity}, an unsupported coding such as {@code br}, or no
     * {@code Content-Encoding} at all) -- then the body passes through untouched.
     * {@code x-gzip} is treated as {@code gzip}.
     */
    static List<String> codings(HttpHeaders headers) {
        var codings = new ArrayList<String>();
        for (String header : headers.allValues("Content-Encoding")) {
            // Several headers and comma-separated elements are read in order, so "gzip, deflate"
            // yields [gzip, deflate].
            for (String element : header.split(",")) {
                String coding = element.trim().toLowerCase(Locale.ROOT);
                // Empty elements from stray commas are skipped, and so is identity, so a header
                // holding only identity leaves the list empty and the method returns null.
                if (coding.isEmpty() || coding.equals("identity"))
                    continue;
                if (coding.equals("x-gzip"))
                    coding = "gzip";
                // A single unsupported coding anywhere, e.g. "gzip, br", makes the whole body pass
                // through, because undoing only some layers would leave it half-decoded.
                if (!coding.equals("gzip") && !coding.equals("deflate"))
                    return null;   // a coding we cannot decode -- deliver the body untouched
                codings.add(coding);
            }
        }
        return codings.isEmpty() ? null : codings;
    }

    /**
     * Wraps a body handler so the body it receives is decoded -- a no-op for an unencoded
     * body or an unsupported coding.
     */
    static <T> HttpResponse.BodyHandler<T> decoding(HttpResponse.BodyHandler<T> handler) {
        return responseInfo -> {
            // The original handler still decides the result type; only the bytes its subscriber
            // receives change.
            var target = handler.apply(responseInfo);
            var codings = codings(responseInfo.headers());
            return codings == null ? target : new DecodingSubscriber<>(target, codings);
        };
    }

    /**
     * The response headers with the decoding headers removed, so they describe the decoded
     * body -- or {@code headers} unchanged when no decoding was applied.
     */
    static HttpHeaders decodedHeaders(HttpResponse<?> response) {
        var headers = response.headers();
        if (codings(headers) == null)
            return headers;
        // Content-Length is dropped too because it counted the encoded bytes. The filter compares
        // header names case-insensitively.
        return HttpHeaders.of(headers.map(),
                (name, values) -> !name.equalsIgnoreCase("Content-Encoding")
                        && !name.equalsIgnoreCase("Content-Length"));
    }

    // Undoes the codings in reverse order of application, the last-applied one first.
    static byte[] decode(byte[] body, List<String> codings) throws IOException {
        byte[] current = body;
        // For [gzip, deflate] the loop inflates first (index 1), then gunzips that result (index
        // 0).
        for (int i = codings.size() - 1; i >= 0; i--) {
            if (current.length == 0)
                break;   // an empty body (HEAD, 204, 304) has nothing to decode
            // Any coding other than gzip goes to inflate, which holds because codings lets only
            // gzip and deflate through.
            current = "gzip".equals(codings.get(i)) ? gunzip(current) : inflate(current);
        }
        return current;
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (var in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static byte[] inflate(byte[] bytes) throws IOException {
        // `deflate` should be the zlib format, but some servers send raw DEFLATE under that
        // label: sniff for a zlib header and inflate as raw DEFLATE when there is none.
        boolean zlib = bytes.length >= 2
                && (bytes[0] & 0x0f) == Deflater.DEFLATED
                && (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff)) % 31 == 0;
        // A zlib stream starts with a byte whose low four bits are 8, and its first two bytes read
        // as a number divisible by 31. For example, 0x78 0x9C gives 0x789C = 30876 = 31 × 996, so
        // it is inflated as zlib. Input failing either test runs with nowrap set to true.
        var inflater = new Inflater(!zlib);
        try (var in = new InflaterInputStream(new ByteArrayInputStream(bytes), inflater)) {
            return in.readAllBytes();
        } finally {
            // The inflater is created here, so it is ended here to free its native resources even
            // when reading throws.
            inflater.end();
        }
    }

    // Buffers the encoded body, then forwards it to the wrapped subscriber decoded, in a
    // single onNext (see the class doc).
    private static final class DecodingSubscriber<T> implements HttpResponse.BodySubscriber<T> {

        private final HttpResponse.BodySubscriber<T> target;
        private final List<String> codings;
        /**
         * Holds the whole encoded body in memory; nothing reaches target until onComplete.
         */
        private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();

        DecodingSubscriber(HttpResponse.BodySubscriber<T> target, List<String> codings) {
            this.target = target;
            this.codings = codings;
        }

        @Override
        public CompletionStage<T> getBody() {
            // The future comes from target, so it completes only once the target has received the
            // decoded body or an error.
            return target.getBody();
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            // All demand is requested up front because no further request is ever made, and
            // decoding needs the complete stream.
            subscription.request(Long.MAX_VALUE);   // buffer an unbounded encoded stream
        }

        @Override
        public void onNext(List<ByteBuffer> items) {
            for (var item : items) {
                var chunk = new byte[item.remaining()];
                item.get(chunk);
                encoded.write(chunk, 0, chunk.length);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // target has not been subscribed yet, so it first gets an already-finished Delivery,
            // keeping onSubscribe ahead of onError. Decode failures from onComplete also take this
            // path.
            target.onSubscribe(new Delivery(null));
            target.onError(throwable);
        }

        @Override
        public void onComplete() {
            byte[] decoded;
            try {
                // Truncated or corrupt data surfaces here as an IOException, such as a
                // ZipException or EOFException.
                decoded = decode(encoded.toByteArray(), codings);
            } catch (IOException e) {
                // A malformed body is a failed response rather than a raw encoded body.
                onError(new IOException("Cannot decode the " + String.join(", ", codings)
                        + " response body: " + e.getMessage(), e));
                return;
            }
            if (decoded.length == 0) {
                target.onSubscribe(new Delivery(null));   // deliver an empty body without an empty onNext
                target.onComplete();
            } else {
                // Nothing is sent yet; the target's first call to request on this Delivery
                // triggers the onNext and onComplete.
                target.onSubscribe(new Delivery(ByteBuffer.wrap(decoded)));
            }
        }

        // Delivers the decoded buffer to the target in a single onNext, then completes.
        private final class Delivery implements Flow.Subscription {

            private final ByteBuffer body;
            /**
             * The first request or cancel to flip this wins, so repeated or concurrent requests
             * send the body at most once.
             */
            private final AtomicBoolean done = new AtomicBoolean();

            Delivery(ByteBuffer body) {
                this.body = body;
                if (body == null)
                    done.set(true);   // empty body: onSubscribe only, no onNext
            }

            @Override
            public void request(long n) {
                if (!done.compareAndSet(false, true))
                    return;
                if (n <= 0) {
                    // Non-positive demand is reported through onError with
                    // IllegalArgumentException, as the Flow rules require.
                    target.onError(new IllegalArgumentException("non-positive request: " + n));
                } else {
                    target.onNext(List.of(body));
                    target.onComplete();
                }
            }

            @Override
            public void cancel() {
                // A later request then finds done set and delivers nothing.
                done.set(true);
            }
        }
    }
}
