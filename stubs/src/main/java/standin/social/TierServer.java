// Stand-in for the tier-list service the mod reads player rankings from, on loopback (see README).
package standin.social;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /api/v2/profile/{uuid}/rankings answers the rankings given to {@link #rank} for that player,
 * one object per mode with tier, pos, peak_tier, peak_pos and retired; a player with none gets 404.
 * Point the mod at it with the system property evo.tiers.url set to {@link #url()}.
 */
public final class TierServer implements AutoCloseable {
    private static final Pattern PROFILE = Pattern.compile("/api/v2/profile/([0-9a-fA-F-]{36})/rankings");

    private final Map<UUID, JsonObject> rankings = new ConcurrentHashMap<>();
    private final HttpServer server;

    private TierServer(HttpServer server) {
        this.server = server;
    }

    public static TierServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TierServer tiers = new TierServer(http);
        http.createContext("/", tiers::handle);
        http.start();
        return tiers;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records a player's ranking in one mode; position 0 is high, 1 low. */
    public void rank(UUID player, String mode, int tier, int position, boolean retired, int peakTier, int peakPosition) {
        JsonObject ranking = new JsonObject();
        ranking.addProperty("tier", tier);
        ranking.addProperty("pos", position);
        ranking.addProperty("peak_tier", peakTier);
        ranking.addProperty("peak_pos", peakPosition);
        ranking.addProperty("retired", retired);
        rankings.computeIfAbsent(player, id -> new JsonObject()).add(mode, ranking);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher matcher = PROFILE.matcher(exchange.getRequestURI().getPath());
            JsonObject player = "GET".equals(exchange.getRequestMethod()) && matcher.matches()
                    ? rankings.get(UUID.fromString(matcher.group(1))) : null;
            byte[] reply = (player == null ? "{\"error\":\"not found\"}" : player.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(player == null ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }
}
