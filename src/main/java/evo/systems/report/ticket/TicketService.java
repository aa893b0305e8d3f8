/*
 * Keeps the client's copy of bug-report tickets in sync with one JSON endpoint and drives the
 * create, reply and chunked attachment-upload flows. Public calls validate input, set status
 * fields and queue work on a single daemon worker, so requests run one at a time in the order they
 * were submitted. Worker code builds each body with the token and action through body(), sends it
 * through request() or through execute(), which also records a failure, and then stores the parsed
 * result in the volatile fields the screens read. A tick counter polls the list in the background,
 * and announceChanges compares each poll with the previous one to raise notifications on the
 * client thread.
 */
package evo.systems.report.ticket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.net.ApiClient;
import evo.systems.base.notify.NotificationManager;
import evo.systems.report.AttachmentPicker;
import evo.systems.report.Diagnostics;
import evo.systems.report.ReportAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * The bug-report client: holds the ticket list and the open conversation, and
 * moves everything over the network. Every request is one JSON object POSTed to
 * the endpoint, carrying the user's token and an action name.
 * <p>
 * <b>Threading.</b> All requests run on one worker thread, the file picker on
 * its own thread, so a slow upload never blocks the frame. State is kept in
 * volatile fields the screens read on the render thread.
 * <p>
 * {@link #open(String)} and {@link #closeDetail()} select and clear the open
 * ticket; {@link #pickAttachments} hands a file-picker result back to the
 * caller on the render thread.
 */
public final class TicketService {

    /** The ticket endpoint; the evo.tickets.url property, read at each request, points it elsewhere. */
    private static final String ENDPOINT = "https://www.service.example/api/configs";
    private static final String ENDPOINT_PROPERTY = "evo.tickets.url";
    private static final String TICKET_HEADER = "X-Evo-Ticket";
    private static final String TICKET_HEADER_VALUE = "1";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String WORKER_THREAD_NAME = "evo-tickets";
    private static final String PICKER_THREAD_NAME = "evo-ticket-picker";
    private static final String DEFAULT_ROLE = "user";

    private static final int ADMIN_UID = 1;

    private static final String ACTION_LIST = "list";
    private static final String ACTION_GET = "get";
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_REPLY = "reply";
    private static final String ACTION_UPLOAD = "upload";

    private static final String NOTIFY_TITLE = "Bug Reports";
    private static final String NOTIFY_REPLY = "#%d \u00b7 developer replied";
    private static final String NOTIFY_STATUS = "#%d \u00b7 %s";
    private static final String NOTIFY_UNREAD = "%d unread replies";

    private static final String REQUEST_FAILURE = "ticket request {} failed";

    private static final String MESSAGE_SIGN_IN = "Sign in to your EvoVisuals account first";
    private static final String MESSAGE_FORBIDDEN = "Bug reports are open to testers and creators";
    private static final String MESSAGE_RATE = "Too many requests, try again in a minute";
    private static final String MESSAGE_CLOSED = "This ticket is closed";
    private static final String MESSAGE_TOO_LARGE = "Attachment is too large";
    private static final String MESSAGE_EMPTY = "Add a title and describe the bug";
    private static final String MESSAGE_OFFLINE = "No connection to the server";
    private static final String MESSAGE_FAILED = "Request failed (code %d)";
    private static final String MESSAGE_SENDING = "Sending report";
    private static final String MESSAGE_REPLYING = "Sending reply";
    private static final String MESSAGE_UPLOADING = "Uploading %s";
    private static final String MESSAGE_SENT = "Delivered to the developer";
    private static final String MESSAGE_PARTIAL = "Sent, but %d attachment(s) failed";

    private static final int HTTP_OK = 200;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;
    private static final int HTTP_CONFLICT = 409;
    private static final int HTTP_TOO_LARGE = 413;
    private static final int HTTP_RATE_LIMITED = 429;
    private static final int HTTP_BAD_REQUEST = 400;
    /**
     * Raw bytes per upload request. Each chunk is base64-encoded before it goes into the JSON, so
     * a full chunk grows by about a third on the wire.
     */
    private static final int CHUNK_BYTES = 2_621_440;
    private static final int MIN_TITLE_LENGTH = 3;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long REQUEST_TIMEOUT_SECONDS = 30;
    /** Timeout for one chunk upload of up to 2.5 MiB before base64. */
    private static final long UPLOAD_TIMEOUT_SECONDS = 90;
    /** Background list poll every 90 seconds at 20 ticks per second. */
    private static final int POLL_INTERVAL_TICKS = 1800;
    /** First poll lands seconds after joining, not a full interval later. */
    private static final int FIRST_POLL_TICKS = 400;
    /**
     * keepFresh re-fetches the list only when the last fetch started more than 15 seconds ago; the
     * open ticket uses the shorter 8-second window below.
     */
    private static final long LIST_FRESH_MILLIS = 15_000;
    private static final long DETAIL_FRESH_MILLIS = 8_000;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
            .build();

    /**
     * A single thread means list, detail, create, reply and upload requests never overlap and
     * finish in submission order. The thread is a daemon, so a queued request never keeps the JVM
     * alive on exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, WORKER_THREAD_NAME);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Each flag stops a second list fetch, detail fetch or file picker from being queued while one
     * is already pending; it is set by compareAndSet and cleared in a finally block.
     */
    private static final AtomicBoolean listInFlight = new AtomicBoolean();
    private static final AtomicBoolean detailInFlight = new AtomicBoolean();
    private static final AtomicBoolean pickerOpen = new AtomicBoolean();

    /** Summaries seen on the last poll, keyed by id, to detect changes. */
    private static final Map<String, TicketSummary> known = new HashMap<>();

    /**
     * Written on the worker and read on the render thread; the list is always replaced whole,
     * never mutated, so a reader sees either the old list or the new one.
     */
    private static volatile List<TicketSummary> tickets = List.of();
    private static volatile TicketDetail current;
    private static volatile String openTicketId;
    private static volatile TicketOperation operation = TicketOperation.IDLE;
    private static volatile String listError = "";
    private static volatile boolean loaded;
    private static volatile int unreadTotal;
    private static volatile long listFetchedAt;
    private static volatile long detailFetchedAt;

    /**
     * Guarded by the lock on known, together with the baseline map.
     */
    private static boolean seeded;
    /**
     * Only tick() touches this. It starts at 1800 - 400 = 1400, so the counter reaches 1800 after
     * 400 ticks (20 s) for the first poll and then resets to 0 for each 90-second interval.
     */
    private static int ticks = POLL_INTERVAL_TICKS - FIRST_POLL_TICKS;

    private TicketService() { }

    /** Registers the background poll on the client tick. */
    public static void initialize() {
        // tick() runs once per client tick on the client thread, so the counter needs no
        // synchronisation.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> tick());
    }

    /** True for signed-in users who are the admin or hold a role other than the default. */
    public static boolean eligible() {
        EvoUser user = AuthService.user();
        // Mirrors the token check in body(), so an ineligible user is turned away before any work
        // is queued.
        if (user == null || user.token() == null || user.token().isEmpty()) {
            return false;
        }
        if (user.uid() == ADMIN_UID) {
            return true;
        }
        String role = user.role();
        return role != null && !role.isBlank() && !DEFAULT_ROLE.equals(role);
    }

    public static List<TicketSummary> tickets() {
        return tickets;
    }

    public static TicketDetail current() {
        return current;
    }

    public static String openTicketId() {
        return openTicketId;
    }

    public static TicketOperation operation() {
        return operation;
    }

    public static String listError() {
        return listError;
    }

    public static boolean loaded() {
        return loaded;
    }

    public static int unreadTotal() {
        return unreadTotal;
    }

    /** Clears a finished operation's toast without starting a new one. */
    public static void acknowledgeOperation() {
        // A busy operation is left alone, so this call cannot hide the progress of a request that
        // is still running.
        if (!operation.busy()) {
            operation = TicketOperation.IDLE;
        }
    }

    /** Refreshes only data older than its freshness window. */
    public static void keepFresh() {
        long now = System.currentTimeMillis();
        // The timestamps are set when a fetch is queued, not when it returns, so repeated calls
        // during a slow request do not queue more fetches.
        if (now - listFetchedAt > LIST_FRESH_MILLIS) {
            refresh();
        }
        if (openTicketId != null && now - detailFetchedAt > DETAIL_FRESH_MILLIS) {
            fetchDetail(openTicketId);
        }
    }

    /** Re-fetches the list off-thread; no-ops if the user is not eligible. */
    public static void refresh() {
        // If a list fetch is already pending, this call does nothing rather than queuing a
        // duplicate.
        if (!eligible() || !listInFlight.compareAndSet(false, true)) {
            return;
        }
        listFetchedAt = System.currentTimeMillis();
        WORKER.execute(() -> {
            try {
                fetchList();
            } finally {
                listInFlight.set(false);
            }
        });
    }

    /** Keeps the cached detail when it still matches, so a revisit paints instantly. */
    public static void open(String id) {
        openTicketId = id;
        TicketDetail cached = current;
        // Reopening the same id keeps the old detail on screen while the refetch runs; a different
        // id clears it so the previous ticket's messages never show under the new one.
        if (cached != null && !cached.summary().id().equals(id)) {
            current = null;
        }
        fetchDetail(id);
    }

    public static void closeDetail() {
        openTicketId = null;
        current = null;
    }

    /**
     * Opens the attachment picker off-thread; the selection comes back
     * on the render thread.
     */
    public static void pickAttachments(Consumer<List<ReportAttachment>> onPicked) {
        // Only one picker runs at a time; a second call while it is open is dropped and its
        // callback is never invoked.
        if (!pickerOpen.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                List<ReportAttachment> files = AttachmentPicker.pick();
                // Minecraft.execute hands the result to the client thread. If pick() throws, the
                // callback is skipped but the finally block still clears the flag.
                Minecraft.getInstance().execute(() -> onPicked.accept(files));
            } finally {
                pickerOpen.set(false);
            }
        }, PICKER_THREAD_NAME);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Files a new report: the message first, then each attachment in turn.
     */
    public static boolean create(String title, String text, List<ReportAttachment> attachments) {
        String cleanTitle = title.trim();
        String cleanText = text.trim();
        // Both fields are trimmed first; for example "  ab " becomes "ab", whose length 2 is below
        // the minimum of 3, so it fails with MESSAGE_EMPTY and no request is queued.
        if (cleanTitle.length() < MIN_TITLE_LENGTH || cleanText.isEmpty()) {
            operation = new TicketOperation(TicketOperation.Phase.FAILED, 0f, MESSAGE_EMPTY);
            return false;
        }
        if (!startOperation(MESSAGE_SENDING)) {
            return false;
        }
        // The client snapshot is taken on the calling thread when create is called. The attachment
        // list is copied so later edits by the caller do not change what gets uploaded.
        JsonObject meta = Diagnostics.snapshot(Minecraft.getInstance());
        List<ReportAttachment> files = List.copyOf(attachments);
        WORKER.execute(() -> {
            JsonObject body = body(ACTION_CREATE);
            if (body == null) {
                fail(MESSAGE_SIGN_IN);
                return;
            }
            body.addProperty("title", cleanTitle);
            body.addProperty("text", cleanText);
            body.add("meta", meta);
            // Diagnostics text and the log tail are gathered later, on the worker thread, when the
            // request is built.
            body.addProperty("diagnostics", Diagnostics.diagnostics());
            body.addProperty("log", Diagnostics.logTail());

            // On any error execute has already set a FAILED operation, so the task just stops; no
            // attachments are sent.
            JsonObject response = execute(ACTION_CREATE, body, REQUEST_TIMEOUT_SECONDS);
            if (response == null) {
                return;
            }
            TicketDetail detail = TicketJson.detail(response.getAsJsonObject("ticket"));
            String messageId = TicketJson.string(response, "messageId");
            // The attachments hang off the message id returned by the create call, so they can
            // only be sent after that call succeeds.
            int failed = uploadAll(detail.summary().id(), messageId, files);

            // The new ticket becomes the open one before the detail fetch, because fetchDetailNow
            // drops results for any id that is not open.
            openTicketId = detail.summary().id();
            fetchDetailNow(detail.summary().id());
            // fetchList is called directly on the worker, bypassing the refresh guard, so the list
            // includes the new ticket before the success toast appears.
            fetchList();
            finish(failed);
        });
        return true;
    }

    public static boolean reply(String text, List<ReportAttachment> attachments) {
        String id = openTicketId;
        String clean = text.trim();
        // The open id is captured now. The reply goes to that ticket even if the user switches
        // tickets before the worker runs it.
        if (id == null || clean.isEmpty() || !startOperation(MESSAGE_REPLYING)) {
            return false;
        }
        List<ReportAttachment> files = List.copyOf(attachments);
        WORKER.execute(() -> {
            JsonObject body = body(ACTION_REPLY);
            if (body == null) {
                fail(MESSAGE_SIGN_IN);
                return;
            }
            body.addProperty("id", id);
            body.addProperty("text", clean);
            JsonObject response = execute(ACTION_REPLY, body, REQUEST_TIMEOUT_SECONDS);
            if (response == null) {
                return;
            }
            // The reply's message id comes from the "message" object of the response; each
            // attachment is uploaded against it before the ticket and list are refreshed.
            int failed = uploadAll(id, TicketJson.message(response.getAsJsonObject("message")).id(), files);
            fetchDetailNow(id);
            fetchList();
            finish(failed);
        });
        return true;
    }

    private static void tick() {
        ticks++;
        if (ticks < POLL_INTERVAL_TICKS) {
            return;
        }
        ticks = 0;
        refresh();
    }

    private static boolean startOperation(String label) {
        // Only one send runs at a time; while one is SENDING or UPLOADING, create and reply return
        // false.
        if (operation.busy()) {
            return false;
        }
        operation = new TicketOperation(TicketOperation.Phase.SENDING, 0f, label);
        return true;
    }

    private static void finish(int failedAttachments) {
        // Both outcomes report progress 1. For example, 3 files with 1 failure give FAILED with
        // "Sent, but 1 attachment(s) failed", because the message itself was delivered.
        operation = failedAttachments == 0
                ? new TicketOperation(TicketOperation.Phase.DONE, 1f, MESSAGE_SENT)
                : new TicketOperation(TicketOperation.Phase.FAILED, 1f,
                MESSAGE_PARTIAL.formatted(failedAttachments));
    }

    private static void fail(String reason) {
        operation = new TicketOperation(TicketOperation.Phase.FAILED, 0f, reason);
    }

    private static void fetchDetail(String id) {
        if (!eligible() || !detailInFlight.compareAndSet(false, true)) {
            return;
        }
        // The timestamp is set before queuing, so keepFresh does not queue another detail fetch
        // while this one waits.
        detailFetchedAt = System.currentTimeMillis();
        WORKER.execute(() -> {
            try {
                fetchDetailNow(id);
            } finally {
                detailInFlight.set(false);
            }
        });
    }

    /** Fetches one ticket and drops the result if that ticket is no longer open. */
    private static void fetchDetailNow(String id) {
        // Also called directly from create and reply on the worker, where it runs without the
        // detailInFlight guard.
        detailFetchedAt = System.currentTimeMillis();
        JsonObject body = body(ACTION_GET);
        if (body == null) {
            return;
        }
        body.addProperty("id", id);
        JsonObject response = request(ACTION_GET, body, REQUEST_TIMEOUT_SECONDS, null);
        // If the user has closed or switched tickets while the request ran, the result is
        // discarded so it cannot overwrite the detail now on screen.
        if (response == null || !id.equals(openTicketId)) {
            return;
        }
        TicketDetail fetched = TicketJson.detail(response.getAsJsonObject("ticket"));
        current = fetched;
        synchronized (known) {
            // Recording the fresh summary as the baseline means the next poll will not toast a
            // change the user has already seen in the open ticket.
            known.put(id, fetched.summary());
        }
        replaceSummary(fetched.summary());
    }

    private static void fetchList() {
        listFetchedAt = System.currentTimeMillis();
        JsonObject body = body(ACTION_LIST);
        if (body == null) {
            return;
        }
        String[] error = new String[1];
        JsonObject response = request(ACTION_LIST, body, REQUEST_TIMEOUT_SECONDS, error);
        if (response == null) {
            // A null reason means the request failed with no HTTP status, for example a timeout or
            // a parse error, so the offline message is shown.
            listError = error[0] == null ? MESSAGE_OFFLINE : error[0];
            return;
        }
        List<TicketSummary> fetched = TicketJson.summaries(response);
        listError = "";
        // Changes are checked against the old baseline before the new list is published.
        announceChanges(fetched);
        tickets = fetched;
        unreadTotal = countUnread(fetched);
        loaded = true;
    }

    private static void replaceSummary(TicketSummary changed) {
        // The list order is kept and only the matching row is swapped; a ticket that is not yet in
        // the list is not added here.
        List<TicketSummary> current = tickets;
        List<TicketSummary> updated = new ArrayList<>(current.size());
        for (TicketSummary item : current) {
            updated.add(item.id().equals(changed.id()) ? changed : item);
        }
        tickets = List.copyOf(updated);
        unreadTotal = countUnread(updated);
    }

    private static int countUnread(List<TicketSummary> list) {
        int total = 0;
        for (TicketSummary ticket : list) {
            total += ticket.unread();
        }
        return total;
    }

    /**
     * Compares against the previous poll and emits one toast per change; the
     * first poll of a session establishes the baseline and only reports the
     * total of unread replies.
     */
    private static void announceChanges(List<TicketSummary> fetched) {
        List<String> toasts = new ArrayList<>();
        synchronized (known) {
            // The first poll only fills the baseline; for example, 2 tickets with 1 and 3 unread
            // give a single "4 unread replies" toast and no per-ticket toasts.
            if (!seeded) {
                seeded = true;
                int unread = countUnread(fetched);
                if (unread > 0) {
                    toasts.add(NOTIFY_UNREAD.formatted(unread));
                }
            } else {
                String open = openTicketId;
                for (TicketSummary ticket : fetched) {
                    TicketSummary previous = known.get(ticket.id());
                    // Tickets not seen on the last poll, and the ticket the user is viewing, raise
                    // no toast.
                    if (previous == null || ticket.id().equals(open)) {
                        continue;
                    }
                    // An unread increase wins over a status change, so each ticket raises at most
                    // one toast per poll.
                    if (ticket.unread() > previous.unread()) {
                        toasts.add(NOTIFY_REPLY.formatted(ticket.number()));
                    } else if (ticket.status() != previous.status()) {
                        toasts.add(NOTIFY_STATUS
                                .formatted(ticket.number(), ticket.status().label()));
                    }
                }
            }
            // The baseline is rebuilt from this poll, so tickets missing from the response drop
            // out of it.
            known.clear();
            for (TicketSummary ticket : fetched) {
                known.put(ticket.id(), ticket);
            }
        }
        if (toasts.isEmpty()) {
            return;
        }
        // The notifications are queued on the client thread, outside the lock on known, so the
        // worker never holds it while the UI runs.
        Minecraft.getInstance().execute(() -> {
            for (String text : toasts) {
                NotificationManager.getInstance().addCustomNotification(
                        Category.TICKETS.getIcon(), NOTIFY_TITLE, text);
            }
        });
    }

    /** Streams every attachment chunk by chunk; returns how many files failed. */
    private static int uploadAll(String id, String messageId, List<ReportAttachment> files) {
        // With no files, or no message id to attach them to, nothing is uploaded and 0 is
        // returned.
        if (files.isEmpty() || messageId.isEmpty()) {
            return 0;
        }
        long total = 0;
        for (ReportAttachment file : files) {
            // Progress is measured against the total size of every file, including any beyond the
            // eighth. For example, with files of 3 MB and 1 MB, the first chunk of the second file
            // shows 0.75.
            total += file.size();
        }
        long[] sent = new long[1];
        int failed = 0;
        /* At most eight files are sent; the rest count as failed. */
        int count = Math.min(files.size(), 8);
        for (int index = 0; index < count; index++) {
            if (!upload(id, messageId, files.get(index), total, sent)) {
                failed++;
            }
        }
        // For example, 10 files with 1 failed upload among the first eight return 1 + 2 = 3.
        return failed + (files.size() - count);
    }

    /** Uploads one file as sequential chunks, updating the shared progress. */
    private static boolean upload(String id, String messageId, ReportAttachment attachment,
            long total, long[] sent) {
        // A fresh upload id per file groups that file's chunks; the chunks carry index and total
        // so each one can be placed.
        String uploadId = UUID.randomUUID().toString();
        long size;
        try {
            // The size is read from disk rather than taken from the attachment, so it matches the
            // bytes that are actually streamed.
            size = Files.size(attachment.path());
        } catch (IOException exception) {
            EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, ACTION_UPLOAD, exception);
            return false;
        }
        // Files must be non-empty and at most 45 MiB.
        if (size <= 0 || size > 47_185_920L) {
            return false;
        }
        // This is ceiling division. For example, 6,000,000 bytes gives (6,000,000 + 2,621,439) /
        // 2,621,440 = 3 chunks, and the reads are 2,621,440, 2,621,440 and 757,120 bytes.
        int chunkCount = (int) ((size + CHUNK_BYTES - 1) / CHUNK_BYTES);
        byte[] buffer = new byte[CHUNK_BYTES];
        try (InputStream in = Files.newInputStream(attachment.path())) {
            for (int index = 0; index < chunkCount; index++) {
                // Each read asks only for the bytes left in the file, so the last chunk is shorter
                // and the reusable buffer is trimmed with copyOf before it is encoded.
                int read = in.readNBytes(buffer, 0,
                        (int) Math.min(CHUNK_BYTES, size - (long) index * CHUNK_BYTES));
                // A file that shrank after it was sized ends the upload as failed instead of
                // sending an empty chunk.
                if (read <= 0) {
                    return false;
                }
                // Progress is set before the chunk is sent and counts only bytes already
                // confirmed, so it never passes 1 for the file list measured.
                operation = new TicketOperation(TicketOperation.Phase.UPLOADING,
                        total <= 0 ? 0f : (float) sent[0] / (float) total,
                        MESSAGE_UPLOADING.formatted(attachment.name()));
                JsonObject body = body(ACTION_UPLOAD);
                if (body == null) {
                    return false;
                }
                body.addProperty("id", id);
                body.addProperty("messageId", messageId);
                body.addProperty("uploadId", uploadId);
                body.addProperty("index", index);
                body.addProperty("total", chunkCount);
                body.addProperty("name", attachment.name());
                body.addProperty("data", Base64.getEncoder().encodeToString(
                        read == buffer.length ? buffer : Arrays.copyOf(buffer, read)));
                // A failed chunk ends this file at once; the chunks already accepted are not
                // re-sent, and the next file still gets its turn.
                if (request(ACTION_UPLOAD, body, UPLOAD_TIMEOUT_SECONDS, null) == null) {
                    return false;
                }
                sent[0] += read;
            }
            return true;
        } catch (IOException exception) {
            EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, ACTION_UPLOAD, exception);
            return false;
        }
    }

    /**
     * Returns null when there is no signed-in user or token, and callers treat that as a sign-in
     * failure or a silent no-op.
     */
    private static JsonObject body(String action) {
        EvoUser user = AuthService.user();
        if (user == null || user.token() == null || user.token().isEmpty()) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", user.token());
        body.addProperty("action", action);
        return body;
    }

    /** Sets {@link #operation} to failed and returns null on any error. */
    private static JsonObject execute(String action, JsonObject body, long timeoutSeconds) {
        String[] status = new String[1];
        JsonObject response = request(action, body, timeoutSeconds, status);
        if (response == null) {
            // Any failure ends the running operation here, so callers only check the return value
            // for null.
            fail(status[0] == null ? MESSAGE_OFFLINE : status[0]);
        }
        return response;
    }

    /**
     * One blocking POST; never call this on the render thread.
     * {@code status} receives a reason on a non-OK response.
     */
    private static JsonObject request(String action, JsonObject body, long timeoutSeconds,
            String[] status) {
        try {
            HttpRequest http = HttpRequest.newBuilder(URI.create(System.getProperty(ENDPOINT_PROPERTY, ENDPOINT)))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE)
                    .header(TICKET_HEADER, TICKET_HEADER_VALUE)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(),
                            StandardCharsets.UTF_8))
                    .build();
            HttpResponse<?> reply = ApiClient.send(HTTP, http);
            // Any status other than 200 counts as failure, including other 2xx codes; the reason
            // goes into status only when the caller passed an array.
            if (reply.statusCode() != HTTP_OK) {
                if (status != null) {
                    status[0] = describe(reply.statusCode());
                }
                return null;
            }
            // A body that is not a JSON object throws here and is caught below, logged, and
            // returned as null with no reason set.
            return JsonParser.parseString((String) reply.body()).getAsJsonObject();
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so the worker thread still sees it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, action, exception);
            return null;
        }
    }

    private static String describe(int status) {
        // Maps each known HTTP status to its user-facing message; any other code is shown with its
        // number, for example 500 gives "Request failed (code 500)".
        return switch (status) {
            case HTTP_UNAUTHORIZED -> MESSAGE_SIGN_IN;
            case HTTP_FORBIDDEN -> MESSAGE_FORBIDDEN;
            case HTTP_RATE_LIMITED -> MESSAGE_RATE;
            case HTTP_CONFLICT -> MESSAGE_CLOSED;
            case HTTP_TOO_LARGE -> MESSAGE_TOO_LARGE;
            case HTTP_BAD_REQUEST -> MESSAGE_EMPTY;
            default -> MESSAGE_FAILED.formatted(status);
        };
    }
}
