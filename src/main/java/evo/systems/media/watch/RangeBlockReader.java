/*
 * Reads a remote resource block by block. block() first checks the shared LRU cache. On a miss it
 * joins or starts a future in inflight through schedule(), which runs fetch() on the shared pool.
 * fetch() retries request(), and request() also records the total length from Content-Range. Every
 * successful read then queues the next blocks through prefetch(). size() depends on that side
 * effect, reading block 0 when the length is still unknown. close() sets the flag that fetch tasks
 * and prefetch() check, then clears the cache and drops pending futures.
 */
package evo.systems.media.watch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads a byte stream over HTTP range requests in fixed blocks, caching the
 * most recently used blocks and prefetching the next ones so forward
 * sequential reading costs only one request per block.
 *
 * <p>The remote resource is treated as a seekable array: one block per
 * {@code Range} request. Link expiry (HTTP 403) is reported as an
 * {@link IOException} carrying {@link #EXPIRED}; a closed reader reports
 * {@link #CLOSED}.
 */
final class RangeBlockReader implements AutoCloseable {

    /**
     * Block index i starts at byte i * BLOCK_SIZE, so index 3 starts at 1,572,864.
     */
    static final int BLOCK_SIZE = 512 * 1024;

    /**
     * At 24 blocks of 512 KiB, the cache holds at most 12 MiB per reader.
     */
    private static final int MAX_BLOCKS = 24;
    private static final int PREFETCH_BLOCKS = 2;
    private static final int MAX_ATTEMPTS = 3;
    private static final int PARTIAL_CONTENT = 206;
    private static final int FORBIDDEN_STATUS = 403;
    private static final String RANGE_HEADER = "Range";
    private static final String CONTENT_RANGE_HEADER = "Content-Range";
    private static final String RANGE_FORMAT = "bytes=%d-%d";
    private static final String TOTAL_SEPARATOR = "/";
    private static final String UNKNOWN_TOTAL = "*";
    private static final String THREAD_PREFIX = "EvoWatchFetch-";
    private static final String CLOSED = "stream closed";
    private static final String STATUS_FAILURE = "stream request failed with status ";
    private static final String EXPIRED = "stream link expired";
    private static final String SHORT_READ = "stream ended early";
    private static final String NO_LENGTH = "stream length unknown";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    private static final int FETCH_THREADS = 2;

    private static final AtomicInteger THREADS = new AtomicInteger();

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The pool is static, so at most two fetches run at once across all readers. Its threads are
     * daemons, so they never keep the JVM alive.
     */
    private static final ExecutorService FETCHERS =
            Executors.newFixedThreadPool(FETCH_THREADS, runnable -> {
                Thread thread = new Thread(runnable, THREAD_PREFIX + THREADS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private final URI uri;
    /**
     * Holds one future per block being fetched. The fetch task removes its own entry when it
     * finishes, whether it succeeded or failed.
     */
    private final Map<Long, CompletableFuture<byte[]>> inflight = new ConcurrentHashMap<>();
    /**
     * The third constructor argument selects access order, so get() moves an entry to the end and
     * the 25th put evicts the least recently used block. The map is not thread-safe, so every
     * access locks on it.
     */
    private final LinkedHashMap<Long, byte[]> blocks = new LinkedHashMap<>(MAX_BLOCKS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_BLOCKS;
        }
    };
    /**
     * Stays -1 until a response arrives. Fetcher threads write it and callers read it, hence
     * volatile.
     */
    private volatile long size = -1;
    private volatile boolean closed;

    RangeBlockReader(String url) {
        this.uri = URI.create(url);
    }

    long size() throws IOException {
        if (size >= 0) {
            return size;
        }
        // Only a successful request caches a block, so once block(0) returns, request() has
        // already set size.
        block(0);
        return size;
    }

    /**
     * Returns the cached (or fetched) block. Requests for different blocks run
     * in parallel on the fetcher pool while requests for the same block join a
     * single in-flight fetch.
     */
    byte[] block(long index) throws IOException {
        if (closed) {
            throw new IOException(CLOSED);
        }
        // The lock covers only the lookup, not the wait below, so fetcher threads can still store
        // blocks meanwhile.
        synchronized (blocks) {
            byte[] cached = blocks.get(index);
            if (cached != null) {
                // Prefetching on a hit too keeps sequential reading two blocks ahead.
                prefetch(index);
                return cached;
            }
        }
        // computeIfAbsent makes concurrent callers for the same index share one future and one
        // request.
        CompletableFuture<byte[]> future = inflight.computeIfAbsent(index, this::schedule);
        try {
            byte[] data = future.get();
            prefetch(index);
            return data;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException(exception);
        } catch (CancellationException exception) {
            throw new IOException(CLOSED, exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // The cause is unwrapped so that messages such as EXPIRED reach the caller unchanged.
            throw cause instanceof IOException io ? io : new IOException(cause);
        }
    }

    /** Closes the reader, cancels in-flight fetches, and makes every later read fail. */
    @Override
    public void close() {
        // The flag is set first so running fetches stop retrying and skip caching their result.
        closed = true;
        synchronized (blocks) {
            blocks.clear();
        }
        // cancel(false) completes the futures for their waiters but does not interrupt a request
        // already underway.
        inflight.values().forEach(future -> future.cancel(false));
        inflight.clear();
    }

    private void prefetch(long index) {
        long knownSize = size;
        for (long ahead = index + 1; ahead <= index + PREFETCH_BLOCKS; ahead++) {
            // This stops at the end of the resource. For a size of 1,300,000 and index 1, block 2
            // starts at 1,048,576 and is fetched, while block 3 starts at 1,572,864 and ends the
            // loop. With the size unknown, both blocks are tried.
            if (closed || knownSize >= 0 && ahead * (long) BLOCK_SIZE >= knownSize) {
                return;
            }
            boolean cached;
            synchronized (blocks) {
                cached = blocks.containsKey(ahead);
            }
            if (!cached) {
                inflight.computeIfAbsent(ahead, this::schedule);
            }
        }
    }

    private CompletableFuture<byte[]> schedule(long index) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        // The future is returned before the task runs, so computeIfAbsent can publish it at once.
        FETCHERS.execute(() -> {
            try {
                byte[] data = fetch(index);
                synchronized (blocks) {
                    // Checking closed under the same lock that close() holds keeps a late result
                    // out of a cleared cache.
                    if (!closed) {
                        blocks.put(index, data);
                    }
                }
                future.complete(data);
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            } finally {
                // The two-argument remove deletes only this future, never a newer one for the same
                // index.
                inflight.remove(index, future);
            }
        });
        return future;
    }

    private byte[] fetch(long index) throws IOException, InterruptedException {
        long start = index * BLOCK_SIZE;
        long knownSize = size;
        // The end is inclusive and clipped once the size is known. For a size of 1,300,000, block
        // 2 spans 1,048,576 to 1,299,999.
        long end = knownSize >= 0
                ? Math.min(knownSize, start + BLOCK_SIZE) - 1
                : start + BLOCK_SIZE - 1;

        IOException last = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS && !closed; attempt++) {
            try {
                return request(start, end);
            } catch (IOException exception) {
                last = exception;
                // An expired link will not recover by retrying.
                if (EXPIRED.equals(exception.getMessage())) {
                    break;
                }
            }
        }
        // last is null only when the loop never ran because the reader was already closed.
        throw last == null ? new IOException(CLOSED) : last;
    }

    private byte[] request(long start, long end) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header(RANGE_HEADER, RANGE_FORMAT.formatted(start, end))
                .GET()
                .build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        int status = response.statusCode();
        // Even a 200 is rejected, because it would carry the whole resource instead of the block.
        if (status != PARTIAL_CONTENT) {
            response.body().close();
            throw new IOException(status == FORBIDDEN_STATUS ? EXPIRED : STATUS_FAILURE + status);
        }
        long total = response.headers()
                .firstValue(CONTENT_RANGE_HEADER)
                .map(RangeBlockReader::totalOf)
                .orElse(-1L);
        if (total < 0) {
            response.body().close();
            throw new IOException(NO_LENGTH);
        }
        // Every response refreshes the length, including the first one, which fetch() sized
        // blindly.
        size = total;

        // This clips a blind end to the real length. For a total of 1,300,000 and a start of
        // 1,048,576, expected is 251,424. A start past the total gives a negative value, which
        // reads nothing.
        int expected = (int) (Math.min(end + 1, total) - start);
        try (InputStream body = response.body()) {
            byte[] data = body.readNBytes(Math.max(0, expected));
            if (data.length < expected) {
                throw new IOException(SHORT_READ);
            }
            return data;
        }
    }

    /** Parses the total length from a Content-Range value, or -1 if it is absent or unknown. */
    private static long totalOf(String contentRange) {
        // For a value of "bytes 0-524287/1300000", the text after the last slash is 1300000.
        int slash = contentRange.lastIndexOf(TOTAL_SEPARATOR);
        if (slash < 0) {
            return -1;
        }
        String value = contentRange.substring(slash + 1).trim();
        if (value.equals(UNKNOWN_TOTAL)) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
