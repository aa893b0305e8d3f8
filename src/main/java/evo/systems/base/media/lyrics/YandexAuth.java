/*
 * Signs the user into Yandex Music with the OAuth device-code flow and keeps the access token in a
 * JSON file in the client directory. login starts a daemon thread that asks for a device code,
 * shows the user code and verification URL in chat, opens the browser, then polls the token
 * endpoint until a token arrives, the code expires or the attempt is superseded. The token is read
 * from disk lazily on the first token() call and cached in volatile fields guarded by the instance
 * lock; store, logout and rejected each change both the cache and the file. The attempt counter
 * links logout and login: any increment makes a running poll loop quit without a message.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.VmRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

/**
 * Вход в Яндекс Музыку через device-code flow Яндекс.OAuth. По пользовательскому
 * `.yandex` получаем токен и сохраняем его.
 *
 * Хранение — отдельным json в каталоге клиента.
 */
public final class YandexAuth {

    private static final String CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_YANDEX_CLIENT_SECRET";
    private static final String DEVICE_NAME = "EvoVis";
    /** Root of the Yandex OAuth server; the evo.yandex.oauth.url property points it elsewhere. */
    private static final String OAUTH_ROOT = System.getProperty("evo.yandex.oauth.url", "https://oauth.yandex.ru");
    private static final String DEVICE_CODE_ENDPOINT = OAUTH_ROOT + "/device/code";
    private static final String TOKEN_ENDPOINT = OAUTH_ROOT + "/token";
    private static final String GRANT_TYPE_DEVICE_CODE = "device_code";

    private static final String FIELD_CLIENT_ID = "client_id";
    private static final String FIELD_CLIENT_SECRET = "client_secret";
    private static final String FIELD_DEVICE_ID = "device_id";
    private static final String FIELD_DEVICE_NAME = "device_name";
    private static final String FIELD_GRANT_TYPE = "grant_type";
    private static final String FIELD_CODE = "code";

    private static final String FIELD_DEVICE_CODE = "device_code";
    private static final String FIELD_USER_CODE = "user_code";
    private static final String FIELD_VERIFICATION_URL = "verification_url";
    private static final String FIELD_INTERVAL = "interval";
    private static final String FIELD_EXPIRES_IN = "expires_in";
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_ERROR = "error";
    private static final String FIELD_TOKEN = "token";

    private static final String ERROR_PENDING = "authorization_pending";
    /**
     * The device id is drawn again for every login attempt: 10 characters, each chosen by
     * SecureRandom from these 62 symbols.
     */
    private static final String DEVICE_ID_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int DEVICE_ID_LENGTH = 10;

    /**
     * Fallbacks used when the code response has no numeric interval or expires_in; with both
     * defaults a login polls at most about 300 / 5 = 60 times.
     */
    private static final long DEFAULT_INTERVAL_SECONDS = 5L;
    private static final long DEFAULT_EXPIRES_SECONDS = 300L;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long SECONDS_PER_MINUTE = 60L;

    private static final String TOKEN_FILE = "yandex-music.json";
    private static final String TEMP_EXTENSION = ".tmp";

    private static final String THREAD_NAME = "EvoVis-YandexLogin";

    private static final String MESSAGE_CODE =
            "§eYandex Music: §rsign in at §b%s §rand enter the code §a%s";
    private static final String MESSAGE_WAITING =
            "§7Waiting for confirmation... the code is valid for %d min";
    private static final String MESSAGE_ALREADY =
            "§eYandex Music: §ralready waiting for the code §a%s";
    private static final String MESSAGE_SUCCESS =
            "§aYandex Music connected: §rlyrics will be loaded from your account";
    private static final String MESSAGE_FAILED = "§cYandex Music sign-in failed: §r%s";
    private static final String MESSAGE_EXPIRED =
            "§cYandex Music sign-in timed out, §rrun §e.yandex §ragain";
    private static final String MESSAGE_LOGGED_OUT = "§eYandex Music disconnected";
    private static final String MESSAGE_REJECTED =
            "§cYandex Music session expired, §rrun §e.yandex §rto sign in again";
    private static final String MESSAGE_STATUS_ON =
            "§aYandex Music is connected. §7.yandex logout §rto disconnect";
    private static final String MESSAGE_STATUS_OFF =
            "§eYandex Music is not connected. §7.yandex §rto sign in";

    private static final String REASON_NO_CODE = "no device code in the response";
    private static final String REASON_NO_TOKEN = "no token in the response";

    private static final String LOGIN_FAILURE = "Yandex Music sign-in failed";
    private static final String TOKEN_READ_FAILURE = "Could not read the Yandex Music token";
    private static final String TOKEN_WRITE_FAILURE = "Could not store the Yandex Music token";

    private static final YandexAuth INSTANCE = new YandexAuth();

    private final SecureRandom random = new SecureRandom();
    /**
     * Each login takes the next value as its id, and logout also increments it, so a running poll
     * loop sees a different value and stops.
     */
    private final AtomicInteger attempt = new AtomicInteger();

    /**
     * A null token means not connected; loaded separates "file not read yet" from "read, and there
     * was no token".
     */
    private volatile String token;
    private volatile boolean loaded;
    /**
     * Non-null while a login is showing a code; a second login call only repeats this code.
     */
    private volatile String pendingUserCode;

    private YandexAuth() {}

    public static YandexAuth getInstance() {
        return (YandexAuth) VmRuntime.exec(new Object[0], "VM#40",
                new String[]{"evo/systems/base/media/lyrics/YandexAuth\0INSTANCE\0Levo/systems/base/media/lyrics/YandexAuth;"});
    }

    /**
     * Calling this may trigger the one-time read of the token file.
     */
    public boolean connected() {
        return token() != null;
    }

    String token() {
        // ленивое чтение токена с диска, один раз
        if (!loaded) {
            // Double-checked locking: token is written before loaded becomes true, and both are
            // volatile, so a thread that sees loaded as true also sees the token.
            synchronized (this) {
                if (!loaded) {
                    token = readToken();
                    loaded = true;
                }
            }
        }
        return token;
    }

    public void toggle() {
        if (connected()) {
            logout();
        } else {
            login();
        }
    }

    public void status() {
        notify(connected() ? MESSAGE_STATUS_ON : MESSAGE_STATUS_OFF);
    }

    public void login() {
        // The code is only set once the device-code response arrives, so a call made before that
        // starts a new attempt, and the older thread exits at its next attempt check.
        String pending = this.pendingUserCode;
        if (pending != null) {
            notify(String.format(MESSAGE_ALREADY, pending));
            return;
        }
        int attemptId = attempt.incrementAndGet();
        Thread thread = new Thread(() -> VmRuntime.exec(new Object[]{this, attemptId}, "VM#44",
                new String[]{"evo/systems/base/media/lyrics/YandexAuth\0runLogin\0(I)V"}), THREAD_NAME);
        // Daemon, so a login that is still polling does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void logout() {
        // новый номер попытки прерывает идущий вход
        attempt.incrementAndGet();
        pendingUserCode = null;
        // Setting loaded keeps a later token() from reading the file again before deleteToken
        // removes it.
        synchronized (this) {
            token = null;
            loaded = true;
        }
        deleteToken();
        notify(MESSAGE_LOGGED_OUT);
    }

    /**
     * Сервер отверг токен: забываем его. Сравниваем с тем, который реально ушёл
     * в запросе: параллельный запрос мог уже успеть заменить токен.
     */
    void rejected(String stale) {
        // A null stale value changes nothing; loaded stays true, so after clearing, token()
        // returns null instead of reading the file again.
        synchronized (this) {
            if (stale == null || !stale.equals(token)) {
                return;
            }
            token = null;
        }
        deleteToken();
        notify(MESSAGE_REJECTED);
    }

    private void runLogin(int attemptId) {
        try {
            Map<String, String> codeForm = new LinkedHashMap<>();
            codeForm.put(FIELD_CLIENT_ID, CLIENT_ID);
            codeForm.put(FIELD_DEVICE_ID, deviceId());
            codeForm.put(FIELD_DEVICE_NAME, DEVICE_NAME);
            LyricsHttp.Response codeResponse = LyricsHttp.postForm(DEVICE_CODE_ENDPOINT, codeForm);
            // A non-OK status or a body that parses to no object leaves all three fields null, and
            // the message then shows the server error or HTTP status; an OK body without them
            // shows REASON_NO_CODE.
            JsonObject codeJson = codeResponse.ok() ? parse(codeResponse.body()) : null;
            String deviceCode = codeJson == null ? null : string(codeJson, FIELD_DEVICE_CODE);
            String userCode = codeJson == null ? null : string(codeJson, FIELD_USER_CODE);
            String verificationUrl = codeJson == null ? null : string(codeJson, FIELD_VERIFICATION_URL);
            if (deviceCode == null || userCode == null || verificationUrl == null) {
                notify(String.format(MESSAGE_FAILED,
                        codeResponse.ok() ? REASON_NO_CODE : error(codeResponse)));
                return;
            }
            // Seconds become milliseconds, for example interval 5 gives 5000 ms; number() raises 0
            // or negative values to 1 second.
            long intervalMillis = number(codeJson, FIELD_INTERVAL, DEFAULT_INTERVAL_SECONDS) * MILLIS_PER_SECOND;
            long expiresSeconds = number(codeJson, FIELD_EXPIRES_IN, DEFAULT_EXPIRES_SECONDS);
            // With expires_in 300 the deadline is now plus 300000 ms.
            long deadline = System.currentTimeMillis() + expiresSeconds * MILLIS_PER_SECOND;
            pendingUserCode = userCode;
            notify(String.format(MESSAGE_CODE, verificationUrl, userCode));
            // Whole minutes rounded down but at least 1: 300 s shows 5, 90 s and 30 s both show 1.
            notify(String.format(MESSAGE_WAITING, Math.max(1L, expiresSeconds / SECONDS_PER_MINUTE)));
            openBrowser(verificationUrl);

            // Built once and sent unchanged on every poll.
            Map<String, String> tokenForm = new LinkedHashMap<>();
            tokenForm.put(FIELD_GRANT_TYPE, GRANT_TYPE_DEVICE_CODE);
            tokenForm.put(FIELD_CODE, deviceCode);
            tokenForm.put(FIELD_CLIENT_ID, CLIENT_ID);
            tokenForm.put(FIELD_CLIENT_SECRET, CLIENT_SECRET);
            LyricsHttp.Response tokenResponse;
            // опрашиваем токен, пока пользователь не подтвердит код или не истечёт срок
            do {
                // A superseded attempt leaves silently; only the current attempt reports the
                // timeout.
                if (attempt.get() != attemptId || System.currentTimeMillis() >= deadline) {
                    if (attempt.get() == attemptId) {
                        notify(MESSAGE_EXPIRED);
                    }
                    return;
                }
                // Sleeping first means the first poll comes one interval after the code is shown.
                Thread.sleep(intervalMillis);
                // Checked again because logout or a new login may have happened during the sleep.
                if (attempt.get() != attemptId) {
                    return;
                }
                tokenResponse = LyricsHttp.postForm(TOKEN_ENDPOINT, tokenForm);
                // An OK response without an access_token ends the attempt instead of polling
                // again.
                if (tokenResponse.ok()) {
                    JsonObject tokenJson = parse(tokenResponse.body());
                    String accessToken = tokenJson == null ? null : string(tokenJson, FIELD_ACCESS_TOKEN);
                    if (accessToken == null) {
                        notify(String.format(MESSAGE_FAILED, REASON_NO_TOKEN));
                        return;
                    }
                    store(accessToken);
                    notify(MESSAGE_SUCCESS);
                    return;
                }
            } while (ERROR_PENDING.equals(error(tokenResponse)));
            notify(String.format(MESSAGE_FAILED, error(tokenResponse)));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends without a chat message.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, LOGIN_FAILURE, e);
            notify(String.format(MESSAGE_FAILED, e.getClass().getSimpleName()));
        } finally {
            // Cleared only by the current attempt, so an older thread finishing late does not
            // erase the code shown by a newer login.
            if (attempt.get() == attemptId) {
                pendingUserCode = null;
            }
        }
    }

    /**
     * The cached token is set under the lock before the file write, so token() returns it even
     * while the write is running.
     */
    private void store(String value) {
        synchronized (this) {
            this.token = value;
            loaded = true;
        }
        // A write failure is only logged: the token works for this session but is gone after a
        // restart.
        writeToken(value);
        LyricsService.getInstance().forgetUntimed();
    }

    private String deviceId() {
        StringBuilder builder = new StringBuilder(DEVICE_ID_LENGTH);
        for (int i = 0; i < DEVICE_ID_LENGTH; i++) {
            builder.append(DEVICE_ID_ALPHABET.charAt(random.nextInt(DEVICE_ID_ALPHABET.length())));
        }
        return builder.toString();
    }

    /**
     * Queued onto the client thread with execute, so the browser is opened from there rather than
     * from the login thread.
     */
    private static void openBrowser(String url) {
        Minecraft.getInstance()
                .execute(() -> VmRuntime.exec(new Object[]{url}, "VM#43",
                        new String[]{"net/minecraft/util/Util\0getPlatform\0()Lnet/minecraft/util/Util$OS;",
                                "java/net/URI\0create\0(Ljava/lang/String;)Ljava/net/URI;",
                                "net/minecraft/util/Util$OS\0openUri\0(Ljava/net/URI;)V"}));
    }

    /**
     * Chat output is also queued through execute, so messages from the login thread are shown on
     * the client thread in the order they were sent.
     */
    private static void notify(String message) {
        Minecraft.getInstance()
                .execute(() -> VmRuntime.exec(new Object[]{message}, "VM#42",
                        new String[]{"evo/util/ChatUtil$LogLevel\0INFO\0Levo/util/ChatUtil$LogLevel;",
                                "evo/util/ChatUtil\0displayMessage\0(Levo/util/ChatUtil$LogLevel;Ljava/lang/String;)V"}));
    }

    /**
     * Prefers the JSON error field, else the HTTP status as text; for example a 500 response with
     * an HTML body gives "500".
     */
    private static String error(LyricsHttp.Response response) {
        JsonObject object = parse(response.body());
        String error = object == null ? null : string(object, FIELD_ERROR);
        return error == null ? String.valueOf(response.status()) : error;
    }

    /**
     * Every caller treats a null result as a body with no usable JSON object.
     */
    private static JsonObject parse(String body) {
        return (JsonObject) VmRuntime.exec(new Object[]{body, null}, "VM#41",
                new String[]{"java/lang/String\0isBlank\0()Z",
                        "com/google/gson/JsonParser\0parseString\0(Ljava/lang/String;)Lcom/google/gson/JsonElement;",
                        "com/google/gson/JsonElement\0isJsonObject\0()Z",
                        "com/google/gson/JsonElement\0getAsJsonObject\0()Lcom/google/gson/JsonObject;",
                        "java/lang/RuntimeException\0\0"});
    }

    /**
     * A missing key, a JSON object or array, or a blank string all give null, so callers test only
     * for null.
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element != null && element.isJsonPrimitive()) {
            String value = element.getAsString();
            return value.isBlank() ? null : value;
        }
        return null;
    }

    /**
     * Non-numeric values use the fallback; numbers are clamped to at least 1, and getAsLong drops
     * fractions, so 2.7 gives 2 and 0 gives 1.
     */
    private static long number(JsonObject object, String key, long fallback) {
        JsonElement element = object.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return Math.max(1L, element.getAsLong());
        }
        return fallback;
    }

    private static Path tokenFile() {
        return Evolution.DIRECTORY.toPath().resolve(TOKEN_FILE);
    }

    /**
     * A missing file returns null without logging; an unreadable file or bad JSON is logged and
     * also returns null, which counts as not connected.
     */
    private static String readToken() {
        Path path = tokenFile();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            JsonObject object = parse(Files.readString(path, StandardCharsets.UTF_8));
            return object == null ? null : string(object, FIELD_TOKEN);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, TOKEN_READ_FAILURE, e);
            return null;
        }
    }

    private static void writeToken(String token) {
        Path path = tokenFile();
        try {
            Files.createDirectories(path.getParent());
            JsonObject object = new JsonObject();
            object.addProperty(FIELD_TOKEN, token);
            // пишем во временный файл и атомарно подменяем
            Path temp = path.resolveSibling(path.getFileName() + TEMP_EXTENSION);
            Files.writeString(temp, object.toString(), StandardCharsets.UTF_8);
            // With ATOMIC_MOVE a reader finds either the old file or the complete new one; if the
            // move fails, the exception is logged and the old file stays as it was.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, TOKEN_WRITE_FAILURE, e);
        }
    }

    /**
     * A missing file is not an error; other failures are logged with the same message as write
     * failures.
     */
    private static void deleteToken() {
        try {
            Files.deleteIfExists(tokenFile());
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, TOKEN_WRITE_FAILURE, e);
        }
    }
}
