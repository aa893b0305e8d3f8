// Stand-in for the Yandex OAuth device-code sign-in the mod's Yandex Music login uses, on loopback (see README).
package standin.media;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device flow: POST /device/code hands out a device code and a user code, POST /token answers
 * authorization_pending until {@link #approve} is called with that user code (the user's part in
 * the browser), then issues an access token once. Point the mod at it with the system property
 * evo.yandex.oauth.url set to {@link #url()}. The tokens it issued are the ones the Yandex Music
 * API of {@link MusicCatalogServer} accepts.
 */
public final class YandexOAuthServer implements AutoCloseable {
    private static final int INTERVAL_SECONDS = 1;
    private static final int EXPIRES_SECONDS = 300;

    /** Every access token issued in this process, by any instance. */
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();

    private final SecureRandom random = new SecureRandom();
    /** Device code to its pending sign-in. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static final class Pending {
        final String clientId;
        final String userCode;
        final long expiresAt;
        volatile boolean approved;

        Pending(String clientId, String userCode, long expiresAt) {
            this.clientId = clientId;
            this.userCode = userCode;
            this.expiresAt = expiresAt;
        }
    }

    private YandexOAuthServer(HttpServer server) {
        this.server = server;
    }

    public static YandexOAuthServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        YandexOAuthServer oauth = new YandexOAuthServer(http);
        http.createContext("/", oauth::handle);
        http.start();
        return oauth;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Confirms the sign-in shown with this user code; false when no such sign-in waits. */
    public boolean approve(String userCode) {
        for (Pending sign : pending.values()) {
            if (sign.userCode.equals(userCode)) {
                sign.approved = true;
                return true;
            }
        }
        return false;
    }

    static boolean issued(String token) {
        return ISSUED.contains(token);
    }

    /** The user code of the newest waiting sign-in, or null. */
    public String waitingUserCode() {
        return pending.values().stream().filter(sign -> !sign.approved).map(sign -> sign.userCode)
                .reduce((first, second) -> second).orElse(null);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                MusicCatalogServer.send(exchange, 405, error("invalid_request"));
                return;
            }
            Map<String, String> form = MusicCatalogServer.query(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/device/code" -> deviceCode(exchange, form);
                case "/token" -> token(exchange, form);
                default -> MusicCatalogServer.send(exchange, 404, error("not_found"));
            }
        }
    }

    private void deviceCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        if (clientId == null || clientId.isEmpty() || form.get("device_id") == null) {
            MusicCatalogServer.send(exchange, 400, error("invalid_request"));
            return;
        }
        String deviceCode = HexFormat.of().formatHex(randomBytes(16));
        String userCode = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        pending.put(deviceCode, new Pending(clientId, userCode, System.currentTimeMillis() + EXPIRES_SECONDS * 1000L));
        JsonObject body = new JsonObject();
        body.addProperty("device_code", deviceCode);
        body.addProperty("user_code", userCode);
        body.addProperty("verification_url", url() + "/device");
        body.addProperty("interval", INTERVAL_SECONDS);
        body.addProperty("expires_in", EXPIRES_SECONDS);
        MusicCatalogServer.send(exchange, 200, body.toString());
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"device_code".equals(form.get("grant_type"))) {
            MusicCatalogServer.send(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        Pending sign = pending.get(form.getOrDefault("code", ""));
        if (sign == null || !sign.clientId.equals(form.get("client_id"))) {
            MusicCatalogServer.send(exchange, 400, error("invalid_grant"));
            return;
        }
        if (System.currentTimeMillis() > sign.expiresAt) {
            pending.remove(form.get("code"));
            MusicCatalogServer.send(exchange, 400, error("expired_token"));
            return;
        }
        if (!sign.approved) {
            MusicCatalogServer.send(exchange, 400, error("authorization_pending"));
            return;
        }
        pending.remove(form.get("code"));
        String token = HexFormat.of().formatHex(randomBytes(24));
        ISSUED.add(token);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", 31_536_000);
        MusicCatalogServer.send(exchange, 200, body.toString());
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String error(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        return body.toString();
    }
}
