/*
 * Runs a demand-driven poll loop for the OS media backend on one daemon worker thread and turns
 * each poll into a snapshot plus a clock anchor that the render thread extrapolates without
 * blocking. Each poll passes through latency compensation, rewind detection, play-state
 * reconciliation and a stale-prediction filter before publish, which keeps the drawn position from
 * stepping backwards and re-anchors the clock. Commands also run on the worker, and a play/pause
 * is shown at once as a predicted state that later polls must confirm. Artwork is loaded on a
 * second thread, at most once per track. The loop reschedules itself each tick and stops on its
 * own once requests have been absent for the idle timeout.
 */
package evo.systems.base.media;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.VmRuntime;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the media subsystem: polls the OS backend on a daemon worker thread, interpolates the playback position for
 * rendering, and exposes the latest {@link MediaSnapshot}.
 *
 * <p>Polling is demand-driven: it runs while {@link #requestUpdates()} keeps being called and stops once requests dry
 * up. Polls only ever run on the daemon worker, never on the caller's thread.
 */
public final class MediaService {

    /** Background poll cadence. Position interpolation hides this interval visually. */
    private static final long ACTIVE_INTERVAL_MILLIS = 1000L;

    /** Poll cadence during a short precise window after {@link #requestPreciseUpdates()}. */
    private static final long PRECISE_INTERVAL_MILLIS = 350L;

    /** How long after {@link #requestPreciseUpdates()} the fast poll cadence is kept. */
    private static final long PRECISE_WINDOW_MILLIS = 2_000L;

    /** Idle cadence while waiting for playback to appear. */
    private static final long IDLE_INTERVAL_MILLIS = 3_000L;

    /** Delay before the sooner post-action refresh. */
    private static final long ACTION_REFRESH_MILLIS = 250L;

    /** Delay before the later post-action refresh, once the player has settled. */
    private static final long ACTION_SETTLE_MILLIS = 900L;

    /** Maximum time a predicted play/pause state is trusted while polls catch up. */
    private static final long PLAY_PAUSE_HOLD_MILLIS = 15_000L;

    /** Position difference tolerated when comparing polled positions. */
    private static final long PLAYBACK_ADVANCE_TOLERANCE_MILLIS = 400L;

    /** How long after the last widget request polling keeps running. */
    private static final long IDLE_TIMEOUT_MILLIS = 6_000L;

    /** After this much time with no completed poll, the rendered position is visibly frozen instead of drifting. */
    private static final long STALL_FREEZE_MILLIS = 8_000L;

    /** Consecutive failures tolerated before the displayed media is cleared instead of held. */
    private static final int FAILURES_BEFORE_EMPTY = 3;

    /** Latency compensation divisor. The reported position is assumed to have aged for half the round trip. */
    private static final long LATENCY_DIVISOR = 2L;

    /** Upper bound on latency compensation so one pathological poll cannot jump the clock far. */
    private static final long MAX_LATENCY_COMPENSATION_MILLIS = 1_500L;

    /** Failures after which polling gives up on this backend for the session. */
    private static final int MAX_CONSECUTIVE_FAILURES = 8;

    /**
     * Converts System.nanoTime deltas into the millisecond units used by every position field.
     */
    private static final long NANOS_PER_MILLI = 1_000_000L;

    private static final String WORKER_THREAD_NAME = "evolution-media";

    private static final String ARTWORK_THREAD_NAME = "evolution-media-artwork";

    private static final String SHUTDOWN_THREAD_NAME = "evolution-media-shutdown";

    /**
     * Its lowercased value is substring-matched against the markers below, with an empty string
     * when the property is unset.
     */
    private static final String OS_PROPERTY = "os.name";

    private static final String WINDOWS_MARKER = "win";

    private static final String MAC_MARKER = "mac";

    private static final String DARWIN_MARKER = "darwin";

    private static final String LINUX_MARKER = "nux";

    private static final String UNIX_MARKER = "nix";

    private static final String POLL_FAILURE = "media backend poll failed";

    private static final String BACKEND_DISABLED = "media backend disabled after {} consecutive failures";

    private static final String UNSUPPORTED_OS = "no media backend for os {}";

    private static final MediaService INSTANCE = new MediaService();

    /**
     * Every poll, command, refresh and stop runs on this one thread, so the plain worker-only
     * fields below are never touched concurrently.
     */
    private final ScheduledExecutorService worker;
    /**
     * Kept separate so that a slow artwork download never delays a poll tick.
     */
    private final ExecutorService artworkWorker;
    /**
     * True from the first requestUpdates until stopPolling ends the loop; its compareAndSet
     * decides who submits startPolling.
     */
    private final AtomicBoolean polling = new AtomicBoolean();

    /** The latest poll result, read by the render thread. The poll worker publishes a fully built record here. */
    private volatile MediaSnapshot snapshot = MediaSnapshot.EMPTY;

    /** Monotonic nanoseconds of the last published poll. */
    private volatile long lastPublishNanos;

    /** Monotonic nanoseconds at which {@link #anchorPositionMillis} was last anchored. */
    private volatile long anchorNanos;

    /** Position (millis) at {@link #anchorNanos}; extrapolated with the monotonic clock while playing. */
    private volatile long anchorPositionMillis;

    /** Guards the anchor pair so a reader never combines a new position with an old timestamp. */
    private final Object anchorLock = new Object();

    /** Wall-clock time of the last update request, used to release polling once requests stop. */
    private volatile long lastRequestMillis;

    /** Wall-clock time of the last precise update request, used to keep the fast poll cadence. */
    private volatile long lastPreciseRequestMillis;

    /** Monotonic nanoseconds at which the last snapshot was published. */
    private volatile long lastReportedNanos;

    /**
     * Created lazily on the worker by ensureBackend and nulled by closeBackend after any poll
     * failure, so the next poll rebuilds it.
     */
    private volatile MediaBackend backend;

    /** Set once no backend can be created or it failed too often, so the widget renders nothing instead of retrying. */
    private volatile boolean backendUnavailable;

    /** Track whose artwork is cached, so it is fetched once per song. */
    private volatile String artworkReadyKey = "";

    /**
     * Set on the worker when a load is queued and cleared on the artwork thread when it ends,
     * allowing only one load in flight.
     */
    private final AtomicBoolean artworkLoading = new AtomicBoolean();
    /**
     * Null whenever no tick is scheduled; it is only read and written on the worker.
     */
    private ScheduledFuture<?> pollTask;

    /** Track whose artwork is tracked, so it is re-fetched only when the song changes. */
    private String artworkKey = "";

    /** Last track whose artwork was requested, bounding retries to one request per song. */
    private String artworkAttemptedKey = "";

    /** Last snapshot accepted for interpolation on the poll worker. Worker-thread only. */
    private String lastReportedTrackKey = "";

    /**
     * These mirror the last published snapshot and are what reconcilePlayState and
     * withMonotonicPosition compare new polls against.
     */
    private boolean lastReportedPlaying;
    private long lastReportedPositionMillis;
    private long lastReportedDurationMillis;

    /** Newest position reported for the track, checked on the next poll to spot a source-side rewind. */
    private long lastPolledPositionMillis;

    /** Source position observed when the pending play/pause command was sent. */
    private long pendingObservedPositionMillis;

    /** Track whose source position is tracked for {@link #lastPolledPositionMillis}. */
    private String lastPolledTrackKey = "";

    /** A poll saw the source position rewind, so this snapshot restarts the rendered clock. Worker-thread only. */
    private boolean sourceRewound;

    /** Failures in a row. The backend is disabled at {@link #MAX_CONSECUTIVE_FAILURES}. */
    private int consecutiveFailures;

    /** A user play/pause command is predicted until actual source state or position confirms it. */
    private boolean pendingPlayPause;
    private boolean pendingPlaying;
    /**
     * Monotonic deadline after which a prediction is dropped even when polls never confirm it.
     */
    private long pendingDeadlineNanos;
    private String pendingTrackKey = "";

    /**
     * Both threads are daemon and minimum priority, so they never keep the JVM alive; the shutdown
     * hook stops them and closes the backend.
     */
    private MediaService() {
        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, WORKER_THREAD_NAME);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        this.artworkWorker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, ARTWORK_THREAD_NAME);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, SHUTDOWN_THREAD_NAME));
    }

    public static MediaService getInstance() {
        return INSTANCE;
    }

    public MediaSnapshot getSnapshot() {
        return snapshot;
    }

    /** False when the platform has no usable media backend, so the widget should render nothing. */
    public boolean isSupported() {
        return !backendUnavailable;
    }

    /**
     * The playback position to draw, in millis. While playing it is extrapolated from the last anchor and capped at
     * the track duration; while paused it holds the reported position.
     */
    public long getInterpolatedPositionMillis() {
        // The volatile field is read once so every check below sees the same snapshot.
        MediaSnapshot current = snapshot;
        if (!current.hasTrack())
            return 0L;
        // With no timeline there is no duration to cap against, so the clock alone decides the
        // position.
        if (!current.hasProgress())
            return clockPositionAt(current.playing(), System.nanoTime());
        if (!current.playing())
            return current.positionMillis();
        // Example: duration 180000 and a clock reading of 180500 draws 180000, so the bar never
        // overruns the end.
        return Math.min(current.durationMillis(), clockPositionAt(true, System.nanoTime()));
    }

    private long clockPositionAt(boolean playing, long nowNanos) {
        long position;
        long anchoredAt;
        synchronized (anchorLock) {
            position = anchorPositionMillis;
            anchoredAt = anchorNanos;
        }
        if (!playing)
            return position;
        // Stop advancing once no poll has been published for STALL_FREEZE_MILLIS.
        long effectiveNow = Math.min(nowNanos, lastPublishNanos + STALL_FREEZE_MILLIS * NANOS_PER_MILLI);
        // Example: anchor 60000 set at the last publish, now 10 s later, gives effectiveNow of
        // publish plus 8 s and a drawn 68000. Math.max keeps the result at the anchor when the
        // anchor is newer than effectiveNow.
        return position + Math.max(0L, (effectiveNow - anchoredAt) / NANOS_PER_MILLI);
    }

    /** Signals that the widget is being rendered, starting the poll loop if it is not already running. */
    public void requestUpdates() {
        // Refreshing this on every call is what keeps pollTick from reaching the idle timeout.
        lastRequestMillis = System.currentTimeMillis();
        // Only the first call after a stop schedules the loop; later calls only move the
        // timestamp.
        if (polling.compareAndSet(false, true))
            submit(this::startPolling);
    }

    /**
     * Marks that the user's attention is on playback right now. Polling switches to the precise interval for
     * {@link #PRECISE_WINDOW_MILLIS}.
     */
    public void requestPreciseUpdates() {
        lastPreciseRequestMillis = System.currentTimeMillis();
        requestUpdates();
    }

    /**
     * Counts as a request too, so a command keeps polling alive; the backend call and prediction
     * run on the worker after any queued poll.
     */
    public void dispatch(MediaCommand command) {
        lastRequestMillis = System.currentTimeMillis();
        submit(() -> {
            MediaBackend backend = ensureBackend();
            if (backend == null)
                return;
            backend.dispatch(command);
            MediaSnapshot current = snapshot;
            if (command == MediaCommand.PLAY_PAUSE && current.hasTrack()) {
                boolean nextPlaying = !current.playing();
                // Recorded so that isStalePlayback can tell polls that still show the pre-command
                // state from ones showing real change.
                pendingTrackKey = current.trackKey();
                pendingObservedPositionMillis = lastPolledPositionMillis;
                pendingPlaying = nextPlaying;
                pendingDeadlineNanos = System.nanoTime() + PLAY_PAUSE_HOLD_MILLIS * NANOS_PER_MILLI;
                pendingPlayPause = true;
                // The predicted state is published at once at the currently drawn position, so the
                // widget flips without waiting for a poll.
                publish(current.withPlaying(nextPlaying, getInterpolatedPositionMillis()));
            }
        });
        // Both refreshes call pollOnce directly, so they neither reschedule the loop nor check the
        // idle timeout.
        scheduleRefresh(ACTION_REFRESH_MILLIS);
        scheduleRefresh(ACTION_SETTLE_MILLIS);
    }

    private void startPolling() {
        // A pending task means a loop already exists, so a second startPolling must not start
        // another chain.
        if (pollTask != null)
            return;
        schedulePoll(0L);
    }

    private void schedulePoll(long delayMillis) {
        try {
            // Each tick is scheduled one-shot and schedules the next, which lets the cadence
            // change from tick to tick.
            pollTask = worker.schedule(this::pollTick, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            // A rejected schedule leaves no task, so the loop simply ends here.
            pollTask = null;
        }
    }

    private void pollTick() {
        // Cleared first so the field matches reality while this tick runs.
        pollTask = null;
        // Example: a last request 6.5 s ago exceeds 6000 ms, so the loop stops instead of polling.
        if (System.currentTimeMillis() - lastRequestMillis > IDLE_TIMEOUT_MILLIS) {
            stopPolling();
            return;
        }
        pollOnce();
        schedulePoll(nextPollDelay());
    }

    private long nextPollDelay() {
        if (!snapshot.hasTrack()) {
            return IDLE_INTERVAL_MILLIS;
        }
        // Example: a precise request 1.5 s ago gives 350 ms; one 2.5 s ago gives 1000 ms.
        boolean preciseWindow = System.currentTimeMillis() - lastPreciseRequestMillis <= PRECISE_WINDOW_MILLIS;
        return preciseWindow ? PRECISE_INTERVAL_MILLIS : ACTIVE_INTERVAL_MILLIS;
    }

    private void pollOnce() {
        // Null means the OS is unsupported or the backend was disabled, so the widget is emptied.
        MediaBackend backend = ensureBackend();
        if (backend == null) {
            publish(MediaSnapshot.EMPTY);
            return;
        }
        try {
            // Taken before the poll call so the whole round trip counts toward latency
            // compensation.
            long measuredAtNanos = System.nanoTime();
            MediaSnapshot polled = compensateLatency(backend.poll(), measuredAtNanos);
            // Example: last polled 90000 on the same track; a new 89700 is within tolerance (90100
            // is not below 90000), while 30000 counts as a rewind.
            boolean rewound = polled.hasTrack() && polled.trackKey().equals(lastPolledTrackKey)
                    && (polled.positionMillis() + PLAYBACK_ADVANCE_TOLERANCE_MILLIS) < lastPolledPositionMillis;
            // Updated before reconciliation or stale filtering, so the next rewind check compares
            // raw source positions.
            if (polled.hasTrack()) {
                lastPolledTrackKey = polled.trackKey();
                lastPolledPositionMillis = polled.positionMillis();
            }
            MediaSnapshot reconciled = reconcilePlayState(polled);
            // sourceRewound is set only for this publish, letting withMonotonicPosition accept a
            // backward jump, and is reset right after.
            if (!isStalePlayback(reconciled)) {
                sourceRewound = rewound;
                publish(reconciled);
                sourceRewound = false;
            }
            // Any completed poll clears the failure streak, even when its result was held back as
            // stale.
            consecutiveFailures = 0;
            // Artwork follows the reconciled poll even when publish was skipped, since the track
            // key is unchanged by the filter.
            updateArtwork(backend, reconciled);
        } catch (Throwable throwable) {
            // Catching Throwable means errors raised inside the backend also count as failures
            // rather than killing the worker.
            consecutiveFailures++;
            EvoLog.warn(LogCategory.MEDIA, POLL_FAILURE, throwable);
            // Dropping the backend makes the next poll create a fresh one.
            closeBackend();
            // The first two failures leave the last snapshot on screen; from the third the widget
            // is emptied and the artwork keys reset so artwork reloads after recovery.
            if (consecutiveFailures >= FAILURES_BEFORE_EMPTY) {
                artworkKey = "";
                artworkAttemptedKey = "";
                artworkReadyKey = "";
                publish(MediaSnapshot.EMPTY);
            }
            // From here ensureBackend always returns null and isSupported reports false for the
            // rest of the session.
            if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                backendUnavailable = true;
                EvoLog.error(LogCategory.MEDIA, BACKEND_DISABLED, consecutiveFailures);
            }
        }
    }

    /** Shifts a playing snapshot's position forward by its estimated age, bounded by {@link #MAX_LATENCY_COMPENSATION_MILLIS}. */
    private static MediaSnapshot compensateLatency(MediaSnapshot reported, long measuredAtNanos) {
        if (!reported.hasTrack() || !reported.playing() || !reported.hasProgress())
            return reported;
        // Example: a 600 ms poll adds 300 ms; a 5 s poll would add 2500 but is capped at 1500.
        long latencyMillis = ((System.nanoTime() - measuredAtNanos) / NANOS_PER_MILLI) / LATENCY_DIVISOR;
        long compensated = Math.min(latencyMillis, MAX_LATENCY_COMPENSATION_MILLIS);
        return reported.withPlaying(true, reported.positionMillis() + compensated);
    }

    /**
     * Treats a paused report of the same track as still playing when the position moved forward past the tolerance
     * since the last published playing snapshot, but no further than the elapsed time allows.
     */
    private MediaSnapshot reconcilePlayState(MediaSnapshot polled) {
        // Only a paused report can be upgraded, and only for the track that was last published as
        // playing.
        if (!polled.hasTrack() || polled.playing())
            return polled;
        if (!polled.trackKey().equals(lastReportedTrackKey) || !lastReportedPlaying)
            return polled;
        // Example: published playing at 50000 1.2 s ago, now paused at 51000: delta 1000 exceeds
        // 400, ceiling is 400 + 1200 = 1600, so it is treated as playing; a delta of 3000 stays
        // paused.
        long positionDelta = polled.positionMillis() - lastReportedPositionMillis;
        if (positionDelta > PLAYBACK_ADVANCE_TOLERANCE_MILLIS) {
            long ceiling = PLAYBACK_ADVANCE_TOLERANCE_MILLIS + ((System.nanoTime() - lastReportedNanos) / NANOS_PER_MILLI);
            if (positionDelta > ceiling)
                return polled;
            return polled.withPlaying(true, polled.positionMillis());
        }
        return polled;
    }

    /** Preserves an intentional command's predicted state from polls that predate the player's apparent state change. */
    private boolean isStalePlayback(MediaSnapshot polled) {
        if (!pendingPlayPause)
            return false;
        // Same media means the same track, with the source position within 400 ms of where it was
        // when the command was sent.
        boolean sameMedia = polled.trackKey().equals(pendingTrackKey)
                && Math.abs(polled.positionMillis() - pendingObservedPositionMillis) <= PLAYBACK_ADVANCE_TOLERANCE_MILLIS;
        // The prediction ends when the poll agrees, the media moved or changed, or 15 s passed,
        // and that poll then publishes normally; otherwise the poll is dropped and the predicted
        // snapshot stays.
        if (polled.playing() == pendingPlaying || !sameMedia || System.nanoTime() >= pendingDeadlineNanos) {
            pendingPlayPause = false;
            return false;
        }
        return true;
    }

    private void updateArtwork(MediaBackend backend, MediaSnapshot current) {
        if (!current.hasTrack()) {
            // Clearing happens once per transition to no track, not on every empty poll.
            if (!artworkKey.isEmpty()) {
                artworkKey = "";
                artworkAttemptedKey = "";
                artworkReadyKey = "";
                ArtworkTexture.clear();
            }
            return;
        }
        String currentKey = current.trackKey();
        // A new song drops the old texture and clears the attempt, allowing one load for it.
        if (!currentKey.equals(artworkKey)) {
            artworkKey = currentKey;
            artworkAttemptedKey = "";
            ArtworkTexture.clear();
        }
        // A song that is ready or already attempted is skipped, so a failed lookup is not repeated
        // for the same song.
        if (currentKey.equals(artworkReadyKey) || currentKey.equals(artworkAttemptedKey))
            return;
        // When a load is still running, the attempt key stays unset, so a later poll tries this
        // song again.
        if (!artworkLoading.compareAndSet(false, true))
            return;
        artworkAttemptedKey = currentKey;
        try {
            artworkWorker.execute(() -> {
                try {
                    // Artwork from the backend is preferred, and the artist/title lookup is used
                    // only when it returns null.
                    byte[] artwork = backend.loadArtwork(current);
                    if (artwork == null) {
                        artwork = ArtworkLookup.fetch(current.artist(), current.title());
                    }
                    ArtworkTexture.prepare(currentKey, artwork);
                    // Written only after prepare returns without throwing; it is volatile because
                    // the worker reads it.
                    artworkReadyKey = currentKey;
                } finally {
                    artworkLoading.set(false);
                }
            });
        } catch (RejectedExecutionException exception) {
            // The flag is released, but the attempt key stays set, so this song is not retried.
            artworkLoading.set(false);
        }
    }

    /**
     * Order matters: reanchor must read the previous lastReported fields and anchor before they
     * change, and the snapshot field is replaced last.
     */
    private void publish(MediaSnapshot reported) {
        long now = System.nanoTime();
        MediaSnapshot candidate = withMonotonicPosition(reported);
        reanchor(reported, candidate, now);
        lastPublishNanos = now;
        snapshot = candidate;
    }

    private MediaSnapshot withMonotonicPosition(MediaSnapshot reported) {
        // After a rewind or on a new track, the reported position is accepted as it stands.
        if (sourceRewound || !reported.trackKey().equals(lastReportedTrackKey))
            return reported;
        // This still reads the previous snapshot, because snapshot is not yet replaced. Example:
        // drawn 61200 and reported 61000 keep 61200, while a report of 61500 is accepted.
        long predicted = getInterpolatedPositionMillis();
        if (predicted <= reported.positionMillis())
            return reported;
        return reported.withPlaying(reported.playing(), predicted);
    }

    private void reanchor(MediaSnapshot reported, MediaSnapshot rendered, long now) {
        // Computed before the lastReported fields below are overwritten with this snapshot.
        boolean sameTrack = rendered.trackKey().equals(lastReportedTrackKey);
        boolean wasPlaying = lastReportedPlaying;
        lastReportedTrackKey = rendered.trackKey();
        lastReportedPlaying = rendered.playing();
        lastReportedDurationMillis = rendered.durationMillis();
        lastReportedPositionMillis = rendered.positionMillis();
        // Evaluated with the previous playing state and anchor before either is replaced, giving
        // the position that was on screen just now.
        long drawnPosition = clockPositionAt(wasPlaying, now);
        lastReportedNanos = now;
        synchronized (anchorLock) {
            if (!rendered.hasProgress() && sameTrack) {
                // Without a timeline the clock keeps counting from where it was drawn.
                anchorPositionMillis = drawnPosition;
            } else {
                // With a timeline the clock restarts from the published position, which
                // withMonotonicPosition has already kept from stepping back.
                anchorPositionMillis = rendered.positionMillis();
            }
            anchorNanos = now;
        }
    }

    /**
     * Runs on the worker from pollTick. The polling flag is cleared last, so a new requestUpdates
     * queues its startPolling only after this cleanup.
     */
    private void stopPolling() {
        pollTask = null;
        closeBackend();
        artworkKey = "";
        artworkAttemptedKey = "";
        artworkReadyKey = "";
        ArtworkTexture.clear();
        publish(MediaSnapshot.EMPTY);
        polling.set(false);
    }

    private MediaBackend ensureBackend() {
        MediaBackend active = backend;
        if (active != null)
            return active;
        if (backendUnavailable)
            return null;
        MediaBackend created = createBackend();
        // Null comes only from an unsupported OS, so the failure is permanent and is not retried.
        if (created == null) {
            backendUnavailable = true;
            return null;
        }
        backend = created;
        return created;
    }

    private void closeBackend() {
        try {
            if (backend != null)
                backend.close();
        } catch (Throwable ignored) {
            // The backend is being discarded; there is nothing useful to do with a close failure.
        }
        // Cleared even when close throws, so the next ensureBackend always builds a new instance.
        backend = null;
    }

    private void scheduleRefresh(long delayMillis) {
        try {
            worker.schedule(this::pollOnce, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The poll loop has shut down; a dropped refresh is harmless.
        }
    }

    private void submit(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Service is shutting down; the request is safe to drop.
        }
    }

    private void shutdown() {
        try {
            // shutdownNow interrupts running tasks, and the backend is then closed from the hook
            // thread.
            worker.shutdownNow();
            artworkWorker.shutdownNow();
            MediaBackend current = backend;
            if (current != null)
                current.close();
        } catch (Throwable ignored) {
            // Too late in shutdown to report anything actionable.
        }
    }

    private static MediaBackend createBackend() {
        String os = System.getProperty(OS_PROPERTY, "").toLowerCase(Locale.ROOT);
        if (os.contains(WINDOWS_MARKER)) {
            // Builds without media sessions fall back to reading window titles.
            if (!WindowsBuild.hasMediaSessions())
                return new WindowTitleMediaBackend();
            // Prefer the WinRT backend; PowerShell is the fallback when it cannot be created.
            MediaBackend winRt = WinRtMediaBackend.tryCreate();
            // Used when the build has media sessions; otherwise the window-title backend above was
            // already returned.
            return winRt != null ? winRt : new PowerShellMediaBackend();
        }
        if (os.contains(MAC_MARKER) || os.contains(DARWIN_MARKER)) {
            return new MacMediaBackend();
        }
        if (os.contains(LINUX_MARKER) || os.contains(UNIX_MARKER)) {
            return new PlayerctlBackend();
        }
        EvoLog.warn(LogCategory.MEDIA, UNSUPPORTED_OS, os);
        return null;
    }

}
