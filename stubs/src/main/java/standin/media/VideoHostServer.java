// Stand-in for the video host the watch-together player streams from: serves media files over HTTP with byte ranges, on loopback (see README).
package standin.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /NAME for every file that the host published: a "Range: bytes=a-b" request gets 206
 * with those bytes and a Content-Range carrying the total length, an unsatisfiable range gets 416,
 * and a request without a range gets the whole file.
 */
public final class VideoHostServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    private VideoHostServer(HttpServer server) {
        this.server = server;
    }

    public static VideoHostServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        VideoHostServer host = new VideoHostServer(http);
        http.createContext("/", host::handle);
        http.start();
        return host;
    }

    /** Publishes the bytes under a name and returns their URL. */
    public String publish(String name, byte[] bytes) {
        files.put(name, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring(1));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = file.length - 1;
            int status = 200;
            if (range != null) {
                Matcher matcher = RANGE.matcher(range.trim());
                if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= file.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                start = Integer.parseInt(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = (int) Math.min(end, Long.parseLong(matcher.group(2)));
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int length = end - start + 1;
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file, start, length);
            }
        }
    }
}
