/*
 * Plays a resolved online video into a registered game texture and sends its sound to a Java Sound
 * line. start resolves the id asynchronously, then starts a video thread and an audio thread that
 * read over HTTP range readers. The video thread decodes into a pool of four images and queues
 * them in ready, and update picks the latest frame that is due and uploads it. Position comes from
 * an Anchor, which uses the audio line's played frames when audio plays and the wall clock
 * otherwise. Each seek or close bumps generation, so both threads re-seek and stale frames are
 * recycled; close leaves the joins and image release to a reaper thread.
 */
package evo.systems.media.watch;

import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.render.EvoDynamicTexture;
import evo.render.PixelFill;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public final class VideoPlayer {

    public enum Status {
        LOADING,
        PLAYING,
        ENDED,
        FAILED
    }

    /**
     * Maps media time to a clock: the generation it belongs to, the media time at the anchor
     * point, and the line frame position (audio) or System.nanoTime (wall). audio picks which
     * clock positionMs uses.
     */
    private record Anchor(int generation, long mediaMs, long frame, long wallNanos, boolean audio) {
    }

    /**
     * A pooled frame image stamped with its presentation time and with the generation it was
     * decoded for. It moves between free and ready, and every instance stays in slots so reap can
     * close it.
     */
    private static final class Slot {

        private final NativeImage image;

        private long ptsMs;

        private int generation;

        private Slot(NativeImage image) {
            this.image = image;
        }
    }

    private static final String TEXTURE_PREFIX = "watch_";

    private static final String VIDEO_THREAD = "EvoWatchVideo-";

    private static final String AUDIO_THREAD = "EvoWatchAudio-";

    private static final String REAPER_THREAD = "EvoWatchReaper-";

    private static final String RESOLVE_FAILURE = "watch resolve failed for {}";

    private static final String VIDEO_FAILURE = "watch video decode failed for {}";

    private static final String AUDIO_FAILURE = "watch audio failed for {}";

    private static final String AUDIO_FRAME_FAILURE = "watch audio frame skipped for {}";

    private static final String DECODER_STUCK = "watch decoder for {} did not stop, frame pool leaked";

    /**
     * Both queues have this capacity and only this many slots exist, so the decoder can run at
     * most four frames ahead and an offer into either queue has room.
     */
    private static final int POOL_SIZE = 4;

    private static final long MILLIS_PER_SECOND = 1_000L;

    private static final long NANOS_PER_MILLI = 1_000_000L;

    /**
     * A frame whose presentation time is more than 60 ms behind the target is dropped without
     * being shown.
     */
    private static final long LATE_FRAME_MS = 60L;

    /**
     * A frame may be shown up to 8 ms before its presentation time.
     */
    private static final long EARLY_FRAME_MS = 8L;

    private static final long POOL_WAIT_MS = 20L;

    private static final long IDLE_WAIT_MS = 15L;

    private static final long JOIN_MS = 2_000L;

    private static final int SAMPLE_BITS = 16;

    private static final int BYTES_PER_SAMPLE = SAMPLE_BITS / Byte.SIZE;

    /**
     * The audio line buffer holds this many milliseconds; see openLine for the byte size.
     */
    private static final int LINE_BUFFER_MS = 250;

    private static final int BYTE_MASK = 0xFF;

    private static final int BYTE_SHIFT = Byte.SIZE;

    private static final float UNITY_GAIN = 1F;

    /**
     * Counts instances so that each player gets its own texture id and thread names.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private final String videoId;

    private final int serial = SERIAL.incrementAndGet();

    private final Identifier textureId = Evolution.id(TEXTURE_PREFIX + serial);

    /**
     * Bumped by seek and close. Each worker thread compares it with its own last-seen copy to know
     * when to re-seek, and slots, anchors and writes stamped with an older value are discarded.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Slots the decoder may fill.
     */
    private final ArrayBlockingQueue<Slot> free = new ArrayBlockingQueue<>(POOL_SIZE);

    /**
     * Decoded slots in decode order, waiting for update.
     */
    private final ArrayBlockingQueue<Slot> ready = new ArrayBlockingQueue<>(POOL_SIZE);

    /**
     * Monitor for idle waits; wake notifies it so threads react to a seek, pause or close before
     * the 15 ms timeout.
     */
    private final Object signal = new Object();

    private final List<Slot> slots = new CopyOnWriteArrayList<>();

    private volatile Status status = Status.LOADING;

    private volatile String failure;

    private volatile YtDlpResolver.ResolvedVideo video;

    private volatile RangeBlockReader videoSource;

    private volatile RangeBlockReader audioSource;

    private volatile boolean running = true;

    private volatile boolean paused;

    private volatile long seekTargetMs;

    private volatile float gain = UNITY_GAIN;

    private volatile Anchor anchor;

    private volatile SourceDataLine line;

    private volatile int sampleRate;

    private volatile boolean videoEnded;

    private volatile boolean audioEnded;

    private volatile boolean hasAudio;

    private volatile int frameWidth;

    private volatile int frameHeight;

    /**
     * Set only in the resolver callback after resolution succeeds, so it stays null when
     * resolution failed or close came first.
     */
    private Thread videoThread;

    private Thread audioThread;

    /**
     * The texture's own image. update copies a slot into it so that the slot can go straight back
     * to the pool.
     */
    private NativeImage display;

    private DynamicTexture texture;

    private boolean hasFrame;

    private boolean closed;

    public VideoPlayer(String videoId, long startMs, boolean paused) {
        this.videoId = videoId;
        // A negative start position is clamped to zero; paused applies from the first frame.
        this.seekTargetMs = Math.max(0L, startMs);
        this.paused = paused;
    }

    public void start() {
        // The callback runs when resolution completes. If close has already run, running is false
        // and no thread or reader is created.
        YtDlpResolver.resolve(videoId).whenComplete((video, e) -> {
            if (e != null) {
                fail(RESOLVE_FAILURE, rootMessage(e), e);
                return;
            }
            if (!running) {
                return;
            }
            this.video = video;
            this.videoSource = new RangeBlockReader(video.videoUrl());
            // A progressive (muxed) video has one URL, so the audio side shares the video reader;
            // close checks identity so it closes that reader once.
            this.audioSource = video.progressive() ? videoSource : new RangeBlockReader(video.audioUrl());
            videoThread = daemon(this::runVideo, VIDEO_THREAD + serial);
            audioThread = daemon(this::runAudio, AUDIO_THREAD + serial);
        });
    }

    public String videoId() {
        return videoId;
    }

    public String title() {
        YtDlpResolver.ResolvedVideo video = this.video;
        return video == null ? null : video.title();
    }

    public long durationMs() {
        YtDlpResolver.ResolvedVideo video = this.video;
        return video == null ? 0L : video.durationMs();
    }

    public Status status() {
        return status;
    }

    public String failure() {
        return failure;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    public Identifier textureId() {
        return textureId;
    }

    public int frameWidth() {
        return frameWidth;
    }

    public int frameHeight() {
        return frameHeight;
    }

    public void setGain(float value) {
        gain = Math.clamp(value, 0F, 1F);
    }

    /**
     * Worked example for the audio clock: anchor at 10000 ms and line frame 48000, line now at
     * 96000 frames at 48000 Hz gives 10000 + 48000 * 1000 / 48000 = 11000 ms. A null anchor or one
     * from an older generation returns the seek target, so a seek shows its new position at once.
     */
    public long positionMs() {
        Anchor anchor = this.anchor;
        if (anchor == null || anchor.generation != generation.get()) {
            return seekTargetMs;
        }
        SourceDataLine line = this.line;
        if (anchor.audio() && line != null && sampleRate > 0) {
            // After a flush the line position can fall below the anchor frame, so it is clamped to
            // zero.
            long frames = Math.max(0L, line.getLongFramePosition() - anchor.frame());
            return anchor.mediaMs() + (frames * MILLIS_PER_SECOND) / sampleRate;
        }
        // Only wall anchors reach this point; setPaused rebases them, so while paused the stored
        // media time is the position.
        if (paused) {
            return anchor.mediaMs();
        }
        return anchor.mediaMs() + (System.nanoTime() - anchor.wallNanos()) / NANOS_PER_MILLI;
    }

    public void seek(long ms) {
        // The target is set and the anchor cleared before generation is bumped, so a thread that
        // sees the new generation reads the new target.
        seekTargetMs = Math.max(0L, ms);
        anchor = null;
        videoEnded = false;
        audioEnded = false;
        // A seek after the end resumes playback, so update can detect the end again.
        if (status == Status.ENDED) {
            status = Status.PLAYING;
        }
        generation.incrementAndGet();
        SourceDataLine line = this.line;
        if (line != null) {
            // Drops audio already queued for the old position.
            line.flush();
        }
        wake();
    }

    public void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        // Position is read before paused changes. It rebases a wall anchor so that pausing freezes
        // it here and resuming counts on from now. Audio anchors need no rebase, because stopping
        // the line also stalls its frame counter.
        long position = positionMs();
        this.paused = paused;
        SourceDataLine line = this.line;
        Anchor anchor = this.anchor;
        if (anchor != null && !anchor.audio()) {
            this.anchor = new Anchor(anchor.generation(), position, 0L, System.nanoTime(), false);
        }
        if (line != null && anchor != null && anchor.audio()) {
            if (paused) {
                line.stop();
            } else {
                line.start();
            }
        }
        wake();
    }

    /**
     * Follows an outside timeline: applies the pause state, then seeks only on drift. Example:
     * target 5000, position 5300, tolerance 250 gives a seek to 5000; at position 5200 nothing
     * happens.
     */
    public void sync(long targetMs, boolean pausedNow, long toleranceMs) {
        setPaused(pausedNow);
        if (status == Status.FAILED) {
            return;
        }
        if (Math.abs(positionMs() - targetMs) > toleranceMs) {
            seek(targetMs);
        }
    }

    public void update() {
        if (closed) {
            return;
        }
        // The end is declared only when the video has run out, no frames are queued, and audio, if
        // present, has ended too.
        if (videoEnded && ready.isEmpty() && (!hasAudio || audioEnded) && status == Status.PLAYING) {
            status = Status.ENDED;
        }
        // The size is unknown until allocatePool sees the first decoded frame on the video thread.
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        // The texture is created once at that size and registered under textureId.
        if (texture == null) {
            display = new NativeImage(frameWidth, frameHeight, false);
            texture = new EvoDynamicTexture(() -> TEXTURE_PREFIX + serial, display);
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
        }
        int currentGeneration = generation.get();
        long position = positionMs();
        Slot shown = null;
        Slot next;
        // Recycle stale frames and keep the latest frame that is already due.
        while ((next = ready.peek()) != null) {
            if (next.generation != currentGeneration) {
                ready.poll();
                free.offer(next);
                continue;
            }
            if (next.ptsMs > position + EARLY_FRAME_MS && (hasFrame || shown != null)) {
                break;
            }
            ready.poll();
            if (shown != null) {
                free.offer(shown);
            }
            shown = next;
        }
        if (shown == null) {
            return;
        }
        display.copyFrom(shown.image);
        // The slot is free again once its pixels are copied, so the decoder can reuse it.
        texture.upload();
        free.offer(shown);
        hasFrame = true;
        if (status == Status.LOADING) {
            status = Status.PLAYING;
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        // Order matters: running and generation make the loops exit, wake ends idle waits, closing
        // the readers unblocks network reads, and interrupt breaks blocking waits.
        closed = true;
        running = false;
        generation.incrementAndGet();
        wake();
        RangeBlockReader videoSource = this.videoSource;
        RangeBlockReader audioSource = this.audioSource;
        if (videoSource != null) {
            videoSource.close();
        }
        if (audioSource != null && audioSource != videoSource) {
            audioSource.close();
        }
        SourceDataLine line = this.line;
        if (line != null) {
            line.stop();
            line.flush();
        }
        Thread videoThread = this.videoThread;
        Thread audioThread = this.audioThread;
        if (videoThread != null) {
            videoThread.interrupt();
        }
        if (audioThread != null) {
            audioThread.interrupt();
        }
        // The fields are cleared here and the texture is released later on the game thread, after
        // the threads are joined.
        boolean releaseTexture = texture != null;
        texture = null;
        display = null;
        // Joining can take seconds, so it runs on its own daemon thread instead of the caller's.
        daemon(() -> reap(videoThread, audioThread, line, releaseTexture), REAPER_THREAD + serial);
    }

    /**
     * Waits up to two seconds for each worker, then closes the line once its writer is gone.
     * Texture release and image closing are queued with minecraft.execute. The images are closed
     * only if the video thread has stopped, because a live decoder could still be writing into a
     * slot; otherwise they are left open and a warning is logged.
     */
    private void reap(Thread videoThread, Thread audioThread, SourceDataLine line, boolean releaseTexture) {
        join(videoThread);
        join(audioThread);
        if (line != null) {
            line.close();
        }
        boolean stopped = videoThread == null || !videoThread.isAlive();
        if (!stopped) {
            EvoLog.warn(LogCategory.MEDIA, DECODER_STUCK, videoId);
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (releaseTexture) {
                minecraft.getTextureManager().release(textureId);
            }
            if (!stopped) {
                return;
            }
            ready.clear();
            free.clear();
            for (Slot slot : slots) {
                slot.image.close();
            }
            slots.clear();
        });
    }

    /**
     * Here AudioStream yields decoded Pictures together with their presentation time.
     */
    private void runVideo() {
        HttpRangeChannel channel = new HttpRangeChannel(videoSource);
        try {
            AudioStream stream = video.progressive() ? AudioStream.progressive(channel) : AudioStream.dash(channel);
            Picture picture = null;
            Transform transform = null;
            int seenGeneration = -1;
            boolean awaitingFirst = true;
            while (running) {
                int currentGeneration = generation.get();
                // A new generation means a seek or a close: re-seek to the target and wait for the
                // first frame at it.
                if (currentGeneration != seenGeneration) {
                    seenGeneration = currentGeneration;
                    stream.seek(seekTargetMs);
                    videoEnded = false;
                    awaitingFirst = true;
                }
                // While paused it still decodes until the first frame of a new generation, so a
                // seek while paused shows the target frame.
                if (videoEnded || (paused && !awaitingFirst)) {
                    idle();
                    continue;
                }
                Picture decoded = stream.next();
                if (decoded == null) {
                    videoEnded = true;
                    continue;
                }
                long ptsMs = stream.ptsMs();
                // Before the first frame, frames are dropped against the seek target; after it,
                // against the live position, so a decoder that falls behind skips ahead.
                if (awaitingFirst ? ptsMs + LATE_FRAME_MS < seekTargetMs : !awaitingFirst && ptsMs + LATE_FRAME_MS < positionMs()) {
                    continue;
                }
                // The RGB buffer, colour transform and pool are sized from the first decoded frame
                // only; later frames are expected to keep that size.
                if (picture == null) {
                    picture = Picture.create(decoded.getWidth(), decoded.getHeight(), ColorSpace.RGB);
                    transform = ColorUtil.getTransform(decoded.getColor(), ColorSpace.RGB);
                    allocatePool(decoded);
                }
                Slot slot = null;
                // Polls in short waits so that a close or a new generation ends the wait; then the
                // outer loop re-seeks or exits.
                while (running && generation.get() == seenGeneration && slot == null) {
                    slot = free.poll(POOL_WAIT_MS, TimeUnit.MILLISECONDS);
                }
                if (slot == null) {
                    continue;
                }
                transform.transform(decoded, picture);
                Rect crop = decoded.getCrop();
                int cropX = crop == null ? 0 : crop.getX();
                int cropY = crop == null ? 0 : crop.getY();
                // The crop offset is passed so that only the visible frameWidth by frameHeight
                // region is copied.
                PixelFill.fill(slot.image, picture.getPlaneData(0), decoded.getWidth(), cropX, cropY, frameWidth, frameHeight);
                slot.ptsMs = ptsMs;
                slot.generation = seenGeneration;
                if (!ready.offer(slot)) {
                    free.offer(slot);
                }
                awaitingFirst = false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            if (running) {
                fail(VIDEO_FAILURE, rootMessage(e), e);
            }
        } finally {
            channel.close();
        }
    }

    private void allocatePool(Picture picture) {
        // The cropped size is stored before the slots are made; update uses it to size the
        // texture.
        frameWidth = picture.getCroppedWidth();
        frameHeight = picture.getCroppedHeight();
        for (int i = 0; i < POOL_SIZE; i++) {
            Slot slot = new Slot(new NativeImage(frameWidth, frameHeight, false));
            slots.add(slot);
            free.offer(slot);
        }
    }

    /**
     * Here VideoStream yields compressed AAC frames; a null stream means the file has no usable
     * audio track, so time falls back to the wall clock.
     */
    private void runAudio() {
        HttpRangeChannel channel = new HttpRangeChannel(audioSource);
        SourceDataLine line = null;
        try {
            VideoStream stream = video.progressive() ? VideoStream.progressive(channel) : VideoStream.dash(channel);
            if (stream == null) {
                runWallClock();
                return;
            }
            Decoder decoder = new Decoder(stream.decoderConfig());
            SampleBuffer pcm = new SampleBuffer();
            pcm.setBigEndian(false);
            // Set before the first decode so that update waits for the audio to end too.
            hasAudio = true;
            int seenGeneration = -1;
            boolean awaitingFirst = true;
            while (running) {
                int currentGeneration = generation.get();
                if (currentGeneration != seenGeneration) {
                    seenGeneration = currentGeneration;
                    stream.seek(seekTargetMs);
                    audioEnded = false;
                    awaitingFirst = true;
                    if (line != null) {
                        line.flush();
                    }
                }
                if (audioEnded || (paused && !awaitingFirst)) {
                    idle();
                    continue;
                }
                byte[] frame = stream.next();
                if (frame == null) {
                    audioEnded = true;
                    continue;
                }
                long ptsMs = stream.ptsMs();
                if (awaitingFirst && ptsMs + LATE_FRAME_MS < seekTargetMs) {
                    continue;
                }
                try {
                    decoder.decodeFrame(frame, pcm);
                } catch (Exception e) {
                    EvoLog.debug(LogCategory.MEDIA, AUDIO_FRAME_FAILURE, videoId);
                    continue;
                }
                // The line is opened only after the first decode, because the sample rate and
                // channel count come from the decoded PCM.
                if (line == null) {
                    line = openLine(pcm);
                    if (line == null) {
                        hasAudio = false;
                        runWallClock();
                        return;
                    }
                }
                // The anchor ties the first played frame's time to the line's current frame count,
                // so positionMs counts played samples from here.
                if (awaitingFirst) {
                    anchor = new Anchor(seenGeneration, ptsMs, line.getLongFramePosition(), 0L, true);
                    if (!paused) {
                        line.start();
                    }
                    awaitingFirst = false;
                }
                applyGain(pcm.getData());
                write(line, pcm.getData(), seenGeneration);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            if (running) {
                EvoLog.warn(LogCategory.MEDIA, AUDIO_FAILURE, videoId, e);
                hasAudio = false;
                try {
                    runWallClock();
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            channel.close();
        }
    }

    private SourceDataLine openLine(SampleBuffer pcm) {
        try {
            sampleRate = pcm.getSampleRate();
            int channels = pcm.getChannels();
            AudioFormat format = new AudioFormat(sampleRate, SAMPLE_BITS, channels, true, false);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            // Example: 48000 Hz stereo gives 48000 * 2 * 2 * 250 / 1000 = 48000 bytes of buffer.
            line.open(format, sampleRate * channels * BYTES_PER_SAMPLE * LINE_BUFFER_MS / (int) MILLIS_PER_SECOND);
            // Published after sampleRate is set, so positionMs never sees a line without its rate.
            this.line = line;
            return line;
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, AUDIO_FAILURE, videoId, e);
            return null;
        }
    }

    /**
     * Gives the current generation a wall anchor at the current position and each later generation
     * one at the seek target, starting now; setPaused rebases it on pause and resume.
     */
    private void runWallClock() throws InterruptedException {
        int seenGeneration = generation.get();
        anchor = new Anchor(seenGeneration, positionMs(), 0L, System.nanoTime(), false);
        while (running) {
            int currentGeneration = generation.get();
            if (currentGeneration != seenGeneration) {
                seenGeneration = currentGeneration;
                anchor = new Anchor(seenGeneration, seekTargetMs, 0L, System.nanoTime(), false);
            }
            idle();
        }
    }

    // Scales little-endian 16-bit PCM samples in place.
    private void applyGain(byte[] data) {
        // At full gain the samples are left as they are. Example at 0.5: bytes 0x00, 0x40 form
        // 16384, which scales to 8192 and is stored as 0x00, 0x20. A trailing odd byte is skipped.
        float factor = gain;
        if (factor >= UNITY_GAIN) {
            return;
        }
        for (int i = 0; i + 1 < data.length; i += 2) {
            int sample = Math.round((short) ((data[i] & BYTE_MASK) | (data[i + 1] << BYTE_SHIFT)) * factor);
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> BYTE_SHIFT);
        }
    }

    /**
     * Writes only what the line can take, in whole two-byte samples, so line.write does not block.
     * A close or a new generation drops the rest of the buffer, and while paused it waits instead
     * of filling a stopped line.
     */
    private void write(SourceDataLine line, byte[] data, int expected) throws InterruptedException {
        int offset = 0;
        while (offset < data.length && running && generation.get() == expected) {
            if (paused) {
                idle();
                continue;
            }
            int available = line.available();
            if (available <= 0) {
                idle();
                continue;
            }
            int chunk = Math.min(available - available % BYTES_PER_SAMPLE, data.length - offset);
            if (chunk <= 0) {
                idle();
                continue;
            }
            offset += line.write(data, offset, chunk);
        }
    }

    private void idle() throws InterruptedException {
        synchronized (signal) {
            signal.wait(IDLE_WAIT_MS);
        }
    }

    private void wake() {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    /**
     * Records the message for failure(), marks the player failed, and calls
     * YtDlpResolver.invalidate for this id.
     */
    private void fail(String logMessage, String failure, Throwable e) {
        this.failure = failure;
        status = Status.FAILED;
        EvoLog.warn(LogCategory.MEDIA, logMessage, videoId, e);
        YtDlpResolver.invalidate(videoId);
    }

    /**
     * Walks to the deepest cause; the self-cause check stops a loop. A missing or blank message is
     * replaced by the exception's class name.
     */
    private static String rootMessage(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    private static void join(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            // A bounded wait, so a stuck thread cannot hold the reaper forever; reap checks
            // isAlive afterwards.
            thread.join(JOIN_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
