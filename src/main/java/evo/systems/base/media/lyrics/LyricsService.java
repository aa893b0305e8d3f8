/*
 * Gives callers a non-blocking way to get lyrics for the playing track. lyricsFor answers from an
 * access-ordered cache, or queues one resolve per track on a single low-priority daemon thread.
 * resolve prefers a stored transcript file; otherwise it keeps the best provider answer and caches
 * it unless another result arrived first. The cache and the pending map are shared between caller
 * threads and the worker. Every cache access holds the cache's own lock, because even a get
 * reorders an access-ordered map.
 */
package evo.systems.base.media.lyrics;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.media.MediaSnapshot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves lyrics for whatever the system is playing.
 *
 * <p>{@link #lyricsFor} never blocks: it answers from an LRU cache and, on a miss, queues a single
 * background {@link #resolve} per track, which first looks for a stored transcript in the Evolution
 * directory and then asks each provider. Tracks whose lookup failed on every provider are retried
 * after a delay. It also accepts transcriptions produced locally by Whisper
 * ({@link #storeTranscript}).
 */
public final class LyricsService {

    /**
     * Built at class load; the private constructor keeps this the only instance.
     */
    private static final LyricsService INSTANCE = new LyricsService();

    private static final String THREAD_NAME = "EvoVis-Lyrics";
    private static final String TRANSCRIPT_DIRECTORY = "lyrics";
    private static final String TRANSCRIPT_EXTENSION = ".lrc";
    private static final String TEMP_EXTENSION = ".tmp";
    private static final String DIGEST_ALGORITHM = "SHA-256";
    /**
     * Only the first 12 digest bytes name a file, which gives 24 hex characters before the
     * extension.
     */
    private static final int FILE_NAME_BYTES = 12;
    private static final int CACHE_CAPACITY = 48;
    private static final long MILLIS_PER_SECOND = 1000L;
    /**
     * How long a track whose providers all threw waits before lyricsFor queues it again.
     */
    private static final long RETRY_AFTER_FAILURE_MILLIS = 60_000L;

    private static final String PROVIDER_FAILURE = "Lyrics provider {} failed";
    private static final String LOOKUP_RESULT = "Lyrics for {} resolved via {}";
    private static final String TRANSCRIPT_WRITE_FAILURE = "Could not store transcript for {}";
    private static final String TRANSCRIPT_READ_FAILURE = "Could not read transcript for {}";

    /** A timed result this close to the real recording ends the search early. */
    private static final long EXACT_DURATION_SECONDS = 2L;

    /**
     * One worker runs every resolve and transcript write in submission order, so two lookups never
     * query providers at once. As a daemon it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, THREAD_NAME);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * The true access-order flag plus removeEldestEntry make this an LRU of at most 48 tracks: the
     * 49th insert evicts the least recently read or written entry.
     */
    private final Map<String, LyricsResult> cache =
            new LinkedHashMap<>(CACHE_CAPACITY, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, LyricsResult> eldest) {
                    return size() > CACHE_CAPACITY;
                }
            };

    /** Track key to when its resolution was queued, so a track is never re-fetched every frame. */
    private final Map<String, Long> pending = new ConcurrentHashMap<>();

    private LyricsService() {
    }

    public static LyricsService getInstance() {
        return INSTANCE;
    }

    /** Lyrics for {@code snapshot}, or {@code null} while they are still being resolved. */
    public LyricsResult lyricsFor(MediaSnapshot snapshot) {
        if (!snapshot.hasTrack()) {
            return null;
        }
        String key = snapshot.trackKey();
        // Locked even for a read, because get on an access-ordered map moves the entry to the end.
        synchronized (cache) {
            LyricsResult cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }

        long now = System.currentTimeMillis();
        // A negative value marks a fetch that failed, and when it failed.
        Long queued = pending.get(key);
        // Queues a track that was never seen, or one that failed over a minute ago. A failure at
        // time t stores -t, so now + queued is the time since the failure: now 200000 and queued
        // -130000 give 70000, which is over 60000. A positive entry means a lookup is already in
        // flight, and nothing is queued.
        if (queued == null || (queued < 0 && now + queued > RETRY_AFTER_FAILURE_MILLIS)) {
            // Recorded before submitting, so the next frame's call already sees the track as in
            // flight.
            pending.put(key, now);
            // Milliseconds truncate to whole seconds, so 215900 becomes 215.
            TrackQuery query = TrackQuery.of(
                    snapshot.artist(),
                    snapshot.title(),
                    snapshot.durationMillis() / MILLIS_PER_SECOND);
            executor.execute(() -> resolve(key, query));
        }
        // Null both on a fresh miss and while a lookup is queued or has failed; callers simply ask
        // again later.
        return null;
    }

    /**
     * Stores a transcription produced locally by Whisper, in the cache and on disk. Timed lyrics
     * from a provider already on hand are left untouched.
     */
    public void storeTranscript(String trackKey, Lyrics lyrics) {
        // Empty lyrics are neither cached nor written to disk.
        if (lyrics.isEmpty()) {
            return;
        }
        // Duration 0, because a local transcript carries no provider track length.
        LyricsResult transcript = new LyricsResult(lyrics, LyricsOrigin.WHISPER, 0L);
        synchronized (cache) {
            LyricsResult existing = cache.get(trackKey);
            // Replaces an absent entry, an untimed one or an earlier transcript. A timed result
            // from any other origin stays in place.
            if (existing == null || !existing.origin().timed() || existing.origin() == LyricsOrigin.WHISPER) {
                cache.put(trackKey, transcript);
            }
        }
        // Runs on the worker, so the disk write is ordered after any resolve already queued.
        executor.execute(() -> writeTranscript(trackKey, lyrics));
    }

    /** Drops untimed results and remembered failures so those tracks are looked up again. */
    void forgetUntimed() {
        synchronized (cache) {
            cache.values().removeIf(result -> !result.origin().timed());
        }
        // Only negative entries, the remembered failures, go; positive ones mark lookups still in
        // flight, and removing them would let the same track be queued twice.
        pending.values().removeIf(queued -> queued < 0);
    }

    private void resolve(String key, TrackQuery query) {
        // A transcript on disk skips the providers entirely and never counts as a failure.
        LyricsResult best = readTranscript(key);
        boolean failed = false;
        if (best == null) {
            best = LyricsResult.NOT_FOUND;
            int errors = 0;
            for (LyricsProvider provider : LyricsProvider.values()) {
                // attempt turns an exception into null, which counts as an error; a NOT_FOUND
                // answer does not.
                LyricsResult found = attempt(provider, query);
                if (found == null) {
                    errors++;
                    continue;
                }
                if (better(found, best, query.durationSeconds())) {
                    best = found;
                }
                // Stops once a timed result is within 2 seconds of the playing length, such as 214
                // against 215. Otherwise later providers still get a chance to do better.
                if (best.origin().timed() && best.durationError(query.durationSeconds()) <= EXACT_DURATION_SECONDS) {
                    break;
                }
            }
            // True only when every provider threw. A plain NOT_FOUND from them is cached like a
            // hit, so that track is not queried again while it stays in the cache.
            failed = errors == LyricsProvider.values().length;
        }
        EvoLog.debug(LogCategory.MEDIA, LOOKUP_RESULT, query.searchText(), best.origin());
        if (failed) {
            // Every provider threw: remember when, so the track is retried after a while.
            pending.put(key, -System.currentTimeMillis());
            return;
        }
        synchronized (cache) {
            LyricsResult current = cache.get(key);
            // A result that landed while we were searching, such as a Whisper transcript, takes priority.
            if (current == null || current.origin() == LyricsOrigin.NONE) {
                cache.put(key, best);
            }
        }
        // Cleared only on the success path; a failed track keeps its negative timestamp for the
        // retry check in lyricsFor.
        pending.remove(key);
    }

    /**
     * Whether {@code candidate} is a better answer than {@code current}. A timed transcript always
     * beats an untimed one, no matter how close the duration is.
     */
    private static boolean better(LyricsResult candidate, LyricsResult current, long durationSeconds) {
        // A missing candidate never replaces anything, and any found candidate replaces a missing
        // current one.
        if (!candidate.found()) {
            return false;
        }
        if (!current.found()) {
            return true;
        }
        if (candidate.origin().timed() != current.origin().timed()) {
            return candidate.origin().timed();
        }
        // When both are timed or both untimed, the smaller duration error wins. A tie keeps
        // current, so the earlier provider's answer stays.
        return candidate.durationError(durationSeconds) < current.durationError(durationSeconds);
    }

    private static LyricsResult attempt(LyricsProvider provider, TrackQuery query) {
        try {
            // Any exception, including a parse error, is logged and mapped to null, so one
            // provider cannot abort the loop in resolve.
            return provider.find(query);
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.MEDIA, PROVIDER_FAILURE, provider.name(), exception);
            return null;
        }
    }

    private static LyricsResult readTranscript(String key) {
        Path file = transcriptFile(key);
        // A null path, from a hashing failure, or no regular file both mean no transcript.
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            Lyrics lyrics = LrcFormat.parse(Files.readString(file, StandardCharsets.UTF_8));
            // An empty parse counts as no transcript, so the providers are asked instead.
            return lyrics.isEmpty() ? null : new LyricsResult(lyrics, LyricsOrigin.WHISPER, 0L);
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.MEDIA, TRANSCRIPT_READ_FAILURE, file.getFileName(), exception);
            return null;
        }
    }

    private static void writeTranscript(String key, Lyrics lyrics) {
        Path file = transcriptFile(key);
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // Writes name.lrc.tmp beside the target and moves it over the target atomically, so
            // readTranscript never parses a half-written file. If the move cannot be atomic it
            // throws, and the failure is only logged.
            Path temporary = file.resolveSibling(file.getFileName() + TEMP_EXTENSION);
            Files.writeString(temporary, LrcFormat.format(lyrics), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.MEDIA, TRANSCRIPT_WRITE_FAILURE, file.getFileName(), exception);
        }
    }

    private static Path transcriptFile(String key) {
        try {
            // Hashing the UTF-8 key turns any key into a fixed-length hex name that is the same on
            // every run.
            byte[] digest = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(key.getBytes(StandardCharsets.UTF_8));
            String name = HexFormat.of().formatHex(digest, 0, FILE_NAME_BYTES) + TRANSCRIPT_EXTENSION;
            return Evolution.DIRECTORY.toPath().resolve(TRANSCRIPT_DIRECTORY).resolve(name);
        } catch (Exception exception) {
            // Reuses the read-failure message; both readTranscript and writeTranscript treat the
            // null as no file.
            EvoLog.warn(LogCategory.MEDIA, TRANSCRIPT_READ_FAILURE, key, exception);
            return null;
        }
    }
}
