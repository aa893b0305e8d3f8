/*
 * Sends a player's bug description, together with client diagnostics, as a JSON POST and reports
 * the outcome in chat. submit runs on the caller's thread: it checks and truncates the text,
 * enforces a 20-second cooldown and a single request in flight, then hands the text to a daemon
 * worker. The worker builds the body from Diagnostics, sends it through ApiClient and posts
 * feedback back to the client thread with Minecraft.execute. submit and the worker share the
 * inFlight flag and lastSubmitMillis, and the worker always clears inFlight when it finishes.
 */
package evo.systems.report;

import com.google.gson.JsonObject;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.net.ApiClient;
import evo.util.ChatUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Sends a bug report with client diagnostics to the report endpoint (marked
 * with the X-Evo-Report header). Fire-and-forget on a daemon thread;
 * success/failure shown in chat.
 */
public final class BugReportClient {
    private BugReportClient() {}

    /** The report endpoint; the evo.reports.url property points it elsewhere. */
    private static final String ENDPOINT = System.getProperty("evo.reports.url", "https://reports.example/api/configs");
    private static final String REPORT_HEADER = "X-Evo-Report";
    private static final String REPORT_HEADER_VALUE = "1";
    /**
     * Success needs this exact substring in the response body, so a body written as "ok": true,
     * with a space, counts as a failure.
     */
    private static final String OK_MARKER = "\"ok\":true";
    private static final String SUBMIT_FAILURE = "report submit failed";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final int HTTP_OK = 200;
    private static final int HTTP_RATE_LIMITED = 429;
    private static final long REQUEST_TIMEOUT_SECONDS = 30L;

    /**
     * All submissions share this client. The 10-second limit covers only connecting, while
     * REQUEST_TIMEOUT_SECONDS bounds each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * True while a worker is running. submit sets it, and only the finally block in run clears it.
     */
    private static final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Starts at 0, so the first submit always passes the cooldown check.
     */
    private static volatile long lastSubmitMillis;

    public static void submit(String rawText) {
        String text = rawText == null ? "" : rawText.trim();
        // Length is counted after trimming, so " a " (one character) is refused with a usage hint.
        if (text.length() < 3) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cDescribe the bug: §7.report <what happened>");
            return;
        }
        // Text longer than 2000 characters is cut to its first 2000 rather than refused.
        if (text.length() > 2000) {
            text = text.substring(0, 2000);
        }

        long now = System.currentTimeMillis();
        // The cooldown is measured from the last accepted submit. If one was accepted at time t, a
        // try at t+5,000 ms is refused and one at t+20,000 ms passes.
        if (now - lastSubmitMillis < 20_000L) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cWait a moment before sending another report");
            return;
        }
        // compareAndSet lets only one caller start a worker, even if two submits race. The
        // timestamp is stored only after this succeeds, so refused tries do not restart the
        // cooldown.
        if (!inFlight.compareAndSet(false, true)) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cA report is already being sent…");
            return;
        }
        lastSubmitMillis = now;

        final String message = text;
        Thread worker = new Thread(() -> run(message), "evo-report");
        // Daemon, so a pending report never keeps the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
        ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§bSending your report to the developers…");
    }

    private static void run(String text) {
        try {
            // The body is built on the worker thread, so a failure while collecting diagnostics
            // lands in the same catch as a network error.
            String body = buildBody(text);
            HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT))
                    .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                    .header(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE)
                    .header(REPORT_HEADER, REPORT_HEADER_VALUE)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = ApiClient.send(HTTP, request);
            int status = response.statusCode();
            // A reply counts as sent only with HTTP 200 and the ok marker. A 200 reply without the
            // marker is shown as a failure with code 200.
            boolean ok = status == HTTP_OK
                    && response.body() != null
                    && response.body().contains(OK_MARKER);
            // Chat feedback is queued onto the client thread through execute instead of being
            // shown from this worker.
            Minecraft.getInstance().execute(() -> feedback(ok, status));
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.NETWORK, SUBMIT_FAILURE, exception);
            Minecraft.getInstance().execute(() -> ChatUtil.displayMessage(
                    ChatUtil.LogLevel.WARN, "§cFailed to send report (no connection?)"));
        } finally {
            // Runs on every path, including exceptions, so a failed send never blocks later
            // reports.
            inFlight.set(false);
        }
    }

    private static void feedback(boolean ok, int status) {
        if (ok) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§aReport sent to the developers ✓ Thanks!");
        } else if (status == HTTP_RATE_LIMITED) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cToo many reports — try again later");
        } else {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cFailed to send report (code " + status + ")");
        }
    }

    private static String buildBody(String text) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject json = new JsonObject();
        json.addProperty("text", text);
        json.addProperty("username", Diagnostics.playerName(mc));
        json.addProperty("uuid", Diagnostics.playerUuid(mc));
        String hwid = Diagnostics.hardwareId();
        // hwid and account are left out of the JSON when empty instead of being sent as empty
        // strings; every other field is always present.
        if (!hwid.isEmpty()) {
            json.addProperty("hwid", hwid);
        }
        String account = Diagnostics.account();
        if (!account.isEmpty()) {
            json.addProperty("account", account);
        }
        json.addProperty("server", Diagnostics.serverAddress(mc));
        json.addProperty("mcVersion", Diagnostics.minecraftVersion());
        json.addProperty("modVersion", Diagnostics.modVersion());
        json.addProperty("modCount", Diagnostics.modCount());
        json.addProperty("os", Diagnostics.operatingSystem());
        json.addProperty("java", Diagnostics.javaVersion());
        json.addProperty("ram", Diagnostics.ramInfo());
        json.addProperty("cpu", Diagnostics.cpuCores());
        json.addProperty("issues", Diagnostics.diagnosticsSummary());
        json.addProperty("diagnostics", Diagnostics.diagnostics());
        json.addProperty("log", Diagnostics.logTail());
        return json.toString();
    }
}
