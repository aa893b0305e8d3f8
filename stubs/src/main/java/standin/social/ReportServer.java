// Stand-in for the bug-report service the mod's report form posts to, on loopback (see README).
package standin.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes report POSTs marked with the X-Evo-Report header: a JSON object with a non-blank text is
 * kept and answered {"ok":true}; anything else is refused with 400 {"ok":false}. Point the mod at
 * it with the system property evo.reports.url set to {@link #url()}.
 */
public final class ReportServer implements AutoCloseable {
    private final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private ReportServer(HttpServer server) {
        this.server = server;
    }

    public static ReportServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ReportServer reports = new ReportServer(http);
        http.createContext("/", reports::handle);
        http.start();
        return reports;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/configs";
    }

    /** The reports received so far, oldest first. */
    public List<JsonObject> reports() {
        return List.copyOf(reports);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject report = "POST".equals(exchange.getRequestMethod())
                    && "1".equals(exchange.getRequestHeaders().getFirst("X-Evo-Report")) ? parse(body) : null;
            boolean ok = report != null && report.has("text") && !report.get("text").getAsString().isBlank();
            if (ok) reports.add(report);
            byte[] reply = ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(ok ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
