/*
 * Turns a YouTube video id into playable stream URLs, a title and a duration by running yt-dlp as
 * a child process. resolve() checks the id, answers from an in-memory cache while an entry is
 * under an hour old, and otherwise queues runYtDlp() on a single daemon thread. runYtDlp() gets
 * the executable from YtDlpInstaller, runs it with three print templates, and kills it after a
 * fixed timeout. It then reads the output from the end: the trailing http lines are stream URLs
 * and the two lines before them are title and duration. A successful result is stored in the
 * cache, and invalidate() removes it.
 */
package evo.systems.media.watch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Resolves a YouTube video id into stream URLs using yt-dlp.
 *
 * <p>yt-dlp prints the title, duration and every stream URL in one pass, so a single process
 * yields up to two URLs: a progressive (audio+video) format, or a separate video and audio pair.
 * Results are cached per video id for a limited time.
 */
public final class YtDlpResolver {
    private static final String THREAD_NAME = "EvoWatchResolver";

    /** yt-dlp format selector for a progressive (audio+video) MP4 stream, or a video/audio pair. */
    private static final String FORMAT_SELECTOR =
            "18/b[ext=mp4][vcodec^=avc1][acodec^=mp4a][height<=480]"
                    + "/bv*[ext=mp4][vcodec^=avc1][height<=360]+ba[ext=m4a][acodec^=mp4a]"
                    + "/bv*[ext=mp4][vcodec^=avc1][height<=480]+ba[ext=m4a][acodec^=mp4a]";

    /**
     * The three --print templates are emitted in order, giving a title line, a duration line in
     * seconds, then one URL line per selected format.
     */
    private static final String PRINT_TITLE = "%(title)s";
    private static final String PRINT_DURATION = "%(duration)s";
    private static final String PRINT_URLS = "urls";
    private static final String SOCKET_TIMEOUT_SECONDS = "15";
    private static final String ERROR_PREFIX = "ERROR:";
    private static final String HTTP_PREFIX = "http";
    private static final String NO_OUTPUT = "yt-dlp returned no stream";
    private static final String TIMED_OUT = "yt-dlp timed out";
    private static final String EXIT_FAILURE = "yt-dlp exited with code ";
    /** Upper bound for the yt-dlp process's lifetime. */
    private static final long PROCESS_TIMEOUT_SECONDS = 90;
    /** How long to wait for the process to exit once its output has closed. */
    private static final long PROCESS_EXIT_GRACE_SECONDS = 5;
    /**
     * One hour, in milliseconds.
     */
    private static final long CACHE_TTL_MS = 60 * 60 * 1000L;
    private static final long MILLIS_PER_SECOND = 1000L;
    /** Fixed-position metadata lines printed before the stream URLs. */
    private static final int METADATA_LINES = 2;
    /** Maximum trailing stream URL lines taken from the output. */
    private static final int MAX_URLS = 2;

    /** A resolved stream: a main media URL plus an optional separate audio URL. */
    public record ResolvedVideo(String videoId, String title, long durationMs,
                                String videoUrl, String audioUrl, boolean progressive, long resolvedAt) {
    }

    /**
     * A single worker runs one resolution at a time, so concurrent requests wait their turn; the
     * daemon flag keeps a queued or running job from blocking JVM exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, THREAD_NAME);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Entries leave only through invalidate() or by being overwritten; an expired entry stays
     * until the next resolve for that id replaces it.
     */
    private static final Map<String, ResolvedVideo> CACHE = new ConcurrentHashMap<>();

    private YtDlpResolver() {
    }

    /** Resolves a video id, returning a cached entry while it is still fresh. */
    public static CompletableFuture<ResolvedVideo> resolve(String videoId) {
        // Invalid ids fail at once, before any cache lookup or process start.
        if (!YouTubeUrl.isVideoId(videoId)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(videoId));
        }
        ResolvedVideo cached = CACHE.get(videoId);
        // Freshness is measured from resolvedAt: an entry made 30 minutes ago is returned, while
        // one made 61 minutes ago triggers a new run.
        if (cached != null && System.currentTimeMillis() - cached.resolvedAt() < CACHE_TTL_MS) {
            return CompletableFuture.completedFuture(cached);
        }
        // Two calls for the same uncached id each queue their own run; the later put replaces the
        // earlier entry.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ResolvedVideo resolved = runYtDlp(videoId);
                CACHE.put(videoId, resolved);
                return resolved;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(exception);
            } catch (IOException exception) {
                throw new IllegalStateException(exception.getMessage(), exception);
            }
        }, EXECUTOR);
    }

    /** Drops a cached resolution so the next resolve runs yt-dlp again. */
    public static void invalidate(String videoId) {
        CACHE.remove(videoId);
    }

    private static ResolvedVideo runYtDlp(String videoId) throws IOException, InterruptedException {
        // ensure() may download the binary, so the first resolution can also spend the install
        // time on the worker thread.
        String executable = YtDlpInstaller.ensure().toString();
        // Arguments go straight to the process with no shell; --ignore-config keeps a user config
        // file from changing the printed output.
        ProcessBuilder builder = new ProcessBuilder(
                executable,
                "--ignore-config",
                "--no-warnings",
                "--no-playlist",
                "--no-progress",
                "--socket-timeout", SOCKET_TIMEOUT_SECONDS,
                "-f", FORMAT_SELECTOR,
                "--print", PRINT_TITLE,
                "--print", PRINT_DURATION,
                "--print", PRINT_URLS,
                YouTubeUrl.watchUrl(videoId)
        );
        // Merging stderr lets ERROR lines appear in the same reader, and because only one pipe is
        // drained it cannot fill and stall the process.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Kill the process if it is still running once the overall timeout has passed.
        CompletableFuture.runAsync(() -> {
            // A forced kill closes the output stream, which ends the read loop below.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }, CompletableFuture.delayedExecutor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS));

        List<String> lines = new ArrayList<>();
        String error = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the last ERROR line is kept, and error lines never enter the parsed output.
                if (line.startsWith(ERROR_PREFIX)) {
                    error = line.substring(ERROR_PREFIX.length()).trim();
                    continue;
                }
                // Blank lines are dropped and the rest trimmed, so position-based parsing counts
                // only non-empty lines.
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
        }
        // Reading ends when the output closes, after which the process gets only this short grace
        // period to report its exit code.
        if (!process.waitFor(PROCESS_EXIT_GRACE_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException(TIMED_OUT);
        }
        // yt-dlp's own error text takes precedence over the generic exit-code message.
        if (error != null) {
            throw new IOException(error);
        }
        if (process.exitValue() != 0) {
            throw new IOException(EXIT_FAILURE + process.exitValue());
        }

        // The trailing lines are the stream URLs; everything before them is fixed metadata.
        int urlCount = 0;
        // Counts up to two http lines from the end; for [title, "212.5", url1, url2] the count is
        // 2 and firstUrl is 2.
        while (urlCount < MAX_URLS && urlCount < lines.size()
                && lines.get(lines.size() - 1 - urlCount).startsWith(HTTP_PREFIX)) {
            urlCount++;
        }
        int firstUrl = lines.size() - urlCount;
        // At least one URL and both metadata lines before it are required; output holding only a
        // URL fails here.
        if (urlCount == 0 || firstUrl < METADATA_LINES) {
            throw new IOException(NO_OUTPUT);
        }
        String title = lines.get(firstUrl - 2);
        long durationMs = parseDuration(lines.get(firstUrl - 1));
        String videoUrl = lines.get(firstUrl);
        // With one URL the stream is progressive and the same URL serves as the audio source.
        String audioUrl = urlCount > 1 ? lines.get(firstUrl + 1) : videoUrl;
        return new ResolvedVideo(videoId, title, durationMs, videoUrl, audioUrl, urlCount == 1,
                System.currentTimeMillis());
    }

    private static long parseDuration(String value) {
        try {
            // Seconds are scaled to milliseconds, so "212.5" becomes 212500; non-numeric text
            // yields 0.
            return Math.round(Double.parseDouble(value) * MILLIS_PER_SECOND);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
