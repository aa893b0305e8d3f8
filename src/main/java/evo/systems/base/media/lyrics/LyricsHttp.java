/*
 * Sends the HTTP requests used for lyrics, built on HttpURLConnection. Every request goes through
 * exchange, which applies fixed timeouts, copies the caller's headers, switches to POST when a
 * body is given, and wraps the status and at most 4 MiB of UTF-8 body in a Response. postJson and
 * postForm build POST bodies for exchange, and expectOk turns a Response into its body, null, or
 * an exception. get, fetch and encode pass their arguments to VmRuntime.exec. Attempts wraps get
 * so that failures can be counted over several tries.
 */
package evo.systems.base.media.lyrics;

import evo.systems.security.VmRuntime;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class LyricsHttp {

    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int READ_TIMEOUT_MILLIS = 8_000;
    /**
     * A response body longer than 4 MiB is cut off at this cap rather than rejected.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    private static final String METHOD_POST = "POST";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String FORM_PAIR_JOINER = "&";
    private static final String FORM_VALUE_JOINER = "=";
    /**
     * Placed before the status code in the exception message, for example HTTP 500.
     */
    private static final String HTTP_STATUS_PREFIX = "HTTP ";

    private LyricsHttp() {
    }

    static String get(String url, Map<String, String> headers) throws Exception {
        return (String) VmRuntime.exec(new Object[] { url, headers }, "VM#16", new String[] { "evo/systems/base/media/lyrics/LyricsHttp\0fetch\0(Ljava/lang/String;Ljava/util/Map;)Levo/systems/base/media/lyrics/LyricsHttp$Response;", "evo/systems/base/media/lyrics/LyricsHttp\0expectOk\0(Levo/systems/base/media/lyrics/LyricsHttp$Response;)Ljava/lang/String;" });
    }

    static Response fetch(String url, Map<String, String> headers) throws Exception {
        return (Response) VmRuntime.exec(new Object[] { url, headers }, "VM#17", new String[] { "evo/systems/base/media/lyrics/LyricsHttp\0exchange\0(Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Ljava/lang/String;)Levo/systems/base/media/lyrics/LyricsHttp$Response;" });
    }

    /**
     * Sends the body as JSON, and expectOk decides how the status is handled.
     */
    static String postJson(String url, Map<String, String> headers, String body) throws Exception {
        return expectOk(exchange(url, headers, body, JSON_CONTENT_TYPE));
    }

    /**
     * Joins each encoded key and value with = and the pairs with &, giving k1=v1&k2=v2 in the
     * map's iteration order. An empty map still sends a POST with an empty body, because exchange
     * only checks whether the body is null.
     */
    static Response postForm(String url, Map<String, String> fields) throws Exception {
        StringBuilder form = new StringBuilder();
        fields.forEach((key, value) -> {
            // The separator is added only once the builder already holds a pair, so the body never
            // starts with &.
            if (!form.isEmpty()) {
                form.append(FORM_PAIR_JOINER);
            }
            form.append(encode(key)).append(FORM_VALUE_JOINER).append(encode(value));
        });
        return exchange(url, Map.of(), form.toString(), FORM_CONTENT_TYPE);
    }

    static String encode(String value) {
        return (String) VmRuntime.exec(new Object[] { value }, "VM#18", new String[] { "java/nio/charset/StandardCharsets\0UTF_8\0Ljava/nio/charset/Charset;", "java/net/URLEncoder\0encode\0(Ljava/lang/String;Ljava/nio/charset/Charset;)Ljava/lang/String;" });
    }

    /** Returns the body of a 200 response, {@code null} for 404, and throws for any other status. */
    static String expectOk(Response response) {
        if (response.status() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        if (response.status() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException(HTTP_STATUS_PREFIX + response.status());
        }
        return response.body();
    }

    /**
     * A null postBody means a plain GET, and postContentType is read only when a body is given.
     */
    private static Response exchange(String url, Map<String, String> headers, String postBody, String postContentType)
            throws Exception {
        var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // The caller's headers are set first, so the Content-Type set for a POST below
            // replaces any that the caller passed.
            headers.forEach(connection::setRequestProperty);

            // A non-null body turns the request into a POST.
            if (postBody != null) {
                var payload = postBody.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod(METHOD_POST);
                connection.setDoOutput(true);
                connection.setRequestProperty(CONTENT_TYPE_HEADER, postContentType);
                // Declaring the exact byte length lets the connection stream the payload instead
                // of buffering it.
                connection.setFixedLengthStreamingMode(payload.length);
                try (var output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            // Statuses of 400 and above are read from the error stream. That stream can be null
            // when the server sent no body, and the result is then a Response with a null body.
            var status = connection.getResponseCode();
            var stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                return new Response(status, null);
            }
            try (stream) {
                return new Response(
                        status, new String(stream.readNBytes(MAX_RESPONSE_BYTES), StandardCharsets.UTF_8));
            }
        } finally {
            // disconnect runs on every path, including timeouts and other exceptions.
            connection.disconnect();
        }
    }

    record Response(int status, String body) {

        /**
         * Only exactly 200 counts, so other 2xx statuses such as 204 return false.
         */
        boolean ok() {
            return status == HttpURLConnection.HTTP_OK;
        }
    }

    /** Counts GET attempts and remembers the last failure so callers can tell whether every attempt failed. */
    static final class Attempts {
        private int made;
        private int failed;
        private Exception lastFailure;

        /**
         * Any exception is caught and recorded here, so a failed try returns null instead of
         * throwing.
         */
        String get(String url, Map<String, String> headers) {
            made++;
            try {
                return LyricsHttp.get(url, headers);
            } catch (Exception e) {
                failed++;
                lastFailure = e;
                return null;
            }
        }

        /**
         * Throws only when at least one try was made and every try failed. With three made and
         * three failed, the last exception is rethrown; with three made and two failed, or with
         * none made, nothing happens.
         */
        void throwIfAllFailed() throws Exception {
            if (made > 0 && failed == made && lastFailure != null) {
                throw lastFailure;
            }
        }
    }
}
