/*
 * Encodes raw pixel frames on a fixed set of worker threads and hands the results to a Sink in
 * submission order. submit() gives each accepted frame a sequence number and queues it in a
 * bounded job queue. Workers encode each frame, return its pixel buffer to the BufferPool and post
 * a Result. A single sink thread reorders the results and delivers them. inFlight and
 * deliveredSequence track progress for flush() and flushTo(). start() must run before submit()
 * accepts anything, and stop() discards all pending work.
 */
package evo.systems.replay;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameEncoderPool {
    private static final String WORKER_PREFIX = "EvoClipEncoder-";
    private static final String SINK_NAME = "EvoClipSink";
    private static final String ENCODE_FAILURE = "clip frame encode failed";
    private static final String SINK_FAILURE = "clip frame sink failed";

    /**
     * Job queue capacity is workerCount times this value, for example 4 workers give 8 slots;
     * submit() fails once they are full.
     */
    private static final int JOBS_PER_WORKER = 2;
    /**
     * Poll timeout that makes worker and sink loops recheck running about four times a second.
     */
    private static final long POLL_MILLIS = 250;
    private static final long FLUSH_STEP_MILLIS = 4;
    /**
     * Workers run two steps below normal priority and the sink one step below, so delivery is
     * favoured over encoding.
     */
    private static final int PRIORITY_STEP = 2;
    private static final int JOIN_MILLIS = 200;

    private final Sink sink;
    private final BufferPool buffers;
    private final int workerCount;
    private final BlockingQueue<Job> jobs;
    private final BlockingQueue<Result> results = new LinkedBlockingQueue<>();
    private final List<Thread> threads = new ArrayList<>();
    /**
     * Incremented for each accepted job and decremented for each result the sink handles in order,
     * including failed encodes.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    private volatile boolean running;
    private volatile long nextSequence;
    /**
     * The number of results delivered in order, which is also the sequence the sink expects next.
     */
    private volatile long deliveredSequence;

    public FrameEncoderPool(Sink sink, BufferPool buffers, int workerCount) {
        this.sink = sink;
        this.buffers = buffers;
        this.workerCount = workerCount;
        this.jobs = new ArrayBlockingQueue<>(workerCount * JOBS_PER_WORKER);
    }

    /**
     * Both counters are reset to 0 because each new sink thread also starts expecting sequence 0.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        nextSequence = 0;
        deliveredSequence = 0;
        for (int index = 0; index < workerCount; index++) {
            threads.add(spawn(this::runWorker, WORKER_PREFIX + (index + 1), Thread.NORM_PRIORITY - PRIORITY_STEP));
        }
        threads.add(spawn(this::runSink, SINK_NAME, Thread.NORM_PRIORITY - 1));
    }

    /**
     * Each thread gets up to 200 ms to finish after being interrupted. The queues and inFlight are
     * then cleared, so a later start() begins empty.
     */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        for (Thread thread : threads) thread.interrupt();
        for (Thread thread : threads) {
            try {
                thread.join(JOIN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
        for (Job job; (job = jobs.poll()) != null; ) buffers.recycle(job.pixels());
        results.clear();
        inFlight.set(0);
    }

    public boolean isRunning() { return running; }

    public int workerCount() { return workerCount; }

    public int backlog() { return inFlight.get(); }

    /**
     * Returns false when the pool is stopped or the job queue is full; the caller then still holds
     * the pixels. A sequence number is used only when the job is accepted, so the sink never sees
     * gaps. An accepted buffer is later recycled into the BufferPool.
     */
    public boolean submit(byte[] pixels, int width, int height, long timestamp, float quality) {
        if (!running) return false;
        Job job = new Job(nextSequence, pixels, width, height, timestamp, quality);
        if (!jobs.offer(job)) return false;
        nextSequence++;
        inFlight.incrementAndGet();
        return true;
    }

    /**
     * Passing this value to flushTo waits until every frame submitted so far has been delivered.
     */
    public long submittedSequence() { return nextSequence; }

    /**
     * Checks every 4 ms until the delivered count reaches sequence or the deadline passes. It
     * returns without telling the caller which one happened.
     */
    public void flushTo(long sequence, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (deliveredSequence < sequence && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(FLUSH_STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void flush(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (inFlight.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(FLUSH_STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void runWorker() {
        // Each worker owns one codec, which is closed when the worker exits.
        try (JpegCodec codec = new JpegCodec(1f)) {
            while (running) {
                Job job = jobs.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (job == null) continue;
                EncodedFrame frame = null;
                try {
                    byte[] payload = codec.encode(job.pixels(), job.width(), job.height(), job.quality());
                    frame = new EncodedFrame(job.timestampMillis(), payload);
                } catch (Throwable e) {
                    EvoLog.error(LogCategory.MEDIA, ENCODE_FAILURE, e);
                } finally {
                    buffers.recycle(job.pixels());
                    results.add(new Result(job.sequence(), job.width(), job.height(), frame));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Workers finish out of order; results are held back and delivered in submission order.
    private void runSink() {
        long expected = 0;
        TreeMap<Long, Result> pending = new TreeMap<>();
        try {
            while (running) {
                Result incoming = results.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (incoming == null) continue;
                pending.put(incoming.sequence(), incoming);
                while (!pending.isEmpty()) {
                    Map.Entry<Long, Result> head = pending.firstEntry();
                    // Stops at a gap. For example, if results 1 and 2 arrive before 0, both are
                    // held; when 0 arrives, 0, 1 and 2 go out in one pass and expected becomes 3.
                    if (head.getKey() != expected) break;
                    pending.pollFirstEntry();
                    expected++;
                    deliver(head.getValue());
                    // Updated only after the sink has run, so flushTo returns after the frame was
                    // actually handled.
                    deliveredSequence = expected;
                    inFlight.decrementAndGet();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(Result result) {
        // A failed encode is counted as delivered but never reaches the sink.
        if (result.frame() == null) return;
        try {
            sink.onFrame(result.width(), result.height(), result.frame());
        } catch (Throwable e) {
            EvoLog.error(LogCategory.MEDIA, SINK_FAILURE, e);
        }
    }

    private static Thread spawn(Runnable runnable, String name, int priority) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
        return thread;
    }

    /**
     * Called only on the sink thread, one frame at a time and in submission order; exceptions it
     * throws are logged.
     */
    public interface Sink {
        void onFrame(int width, int height, EncodedFrame frame);
    }

    private record Job(long sequence, byte[] pixels, int width, int height, long timestampMillis, float quality) {
    }

    private record Result(long sequence, int width, int height, EncodedFrame frame) {
    }
}
