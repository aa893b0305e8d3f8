/*
 * Plays back a recorded clip as textures for the client, with optional audio. The constructor
 * opens the clip's reader and audio, then starts a daemon worker. The worker first builds a strip
 * of thumbnails, then keeps decoding whichever frame was last passed to request(). Decoded pixels
 * go to the client thread through mc.execute, which writes them into dynamic textures. The worker
 * and client thread share the volatile frame indexes and the pixelPool buffers; borrow runs on the
 * worker and recycle on the client thread. close() stops the worker, frees the audio and reader,
 * and queues texture release on the client thread.
 */
package evo.systems.replay;

import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.render.EvoDynamicTexture;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.util.MinecraftAccess;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.sound.sampled.LineUnavailableException;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ClipPreview implements AutoCloseable {
    private static final String FRAME_TEXTURE = "clip_preview_frame";
    private static final String STRIP_TEXTURE = "clip_preview_strip";
    private static final String WORKER_NAME = "EvoClipPreview";
    private static final String DECODE_FAILURE = "clip preview decode failed";
    private static final String AUDIO_FAILURE = "clip preview audio unavailable";
    private static final int THUMBNAIL_COUNT = 8;
    private static final int THUMBNAIL_STEP = 8;
    /**
     * recycle keeps at most this many buffers, and any extra arrays are left to the garbage
     * collector.
     */
    private static final int POOL_LIMIT = 3;
    /**
     * Sentinel for both frame indexes: the worker idles while requestedFrame holds it, and because
     * visibleFrame also starts there, the first real request always differs and gets decoded.
     */
    private static final int NO_FRAME = -1;
    /**
     * Bounds each idle wait so the worker rechecks running and requestedFrame even if no notify
     * arrives.
     */
    private static final long IDLE_WAIT_MILLIS = 200;

    private final ClipInfo clip;
    private final ClipFormat.Reader reader;
    private final Identifier frameTextureId = Evolution.id(FRAME_TEXTURE);
    private final Identifier stripTextureId = Evolution.id(STRIP_TEXTURE);
    /**
     * Shared by the worker, which borrows, and the client thread, which recycles, so every access
     * locks on the deque itself.
     */
    private final ArrayDeque<int[]> pixelPool = new ArrayDeque<>();
    private final Object signal = new Object();

    /**
     * Created lazily on the client thread by the first uploadFrame, so frameTexture() returns null
     * until one frame has been shown.
     */
    private DynamicTexture frameTexture;
    private DynamicTexture stripTexture;
    private ClipAudioPlayer audio;
    private Thread worker;
    private volatile boolean running = true;
    /**
     * Written by request() on the caller's thread and read by the worker loop; only the latest
     * value matters, so skipped intermediate requests are never decoded.
     */
    private volatile int requestedFrame = NO_FRAME;
    /**
     * Index of the last decoded frame, which the worker compares against requestedFrame to decide
     * whether to decode or wait.
     */
    private volatile int visibleFrame = NO_FRAME;
    private volatile int thumbnailWidth;
    private volatile int thumbnailHeight;
    private volatile boolean stripReady;

    /**
     * Throws only if the reader cannot be opened, because audio failures are logged inside
     * openAudio. The worker starts at once, so request() may be called right after construction.
     */
    public ClipPreview(ClipInfo clip) throws IOException {
        this.clip = clip;
        this.reader = new ClipFormat.Reader(clip.path());
        this.audio = openAudio(clip);
        this.worker = new Thread(this::run, WORKER_NAME);
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public ClipInfo clip() { return clip; }

    public int frameCount() { return reader.frameCount(); }

    public int width() { return reader.width(); }

    public int height() { return reader.height(); }

    public long durationMillis() { return reader.durationMillis(); }

    /**
     * The frame index is clamped first, so out-of-range indexes map to the first or last frame.
     */
    public long positionMillis(int frame) { return reader.positionMillis(clamp(frame)); }

    public int indexAtMillis(long millis) { return reader.indexAtMillis(millis); }

    public int framesPerSecond() { return reader.framesPerSecond(); }

    public Identifier frameTexture() { return frameTexture != null ? frameTextureId : null; }

    public Identifier stripTexture() { return stripReady ? stripTextureId : null; }

    public int thumbnailCount() { return THUMBNAIL_COUNT; }

    public int thumbnailWidth() { return thumbnailWidth; }

    public int thumbnailHeight() { return thumbnailHeight; }

    /**
     * Returns null when the clip has no audio or the player cannot be opened, and every audio
     * method then does nothing.
     */
    private static ClipAudioPlayer openAudio(ClipInfo info) {
        if (!info.hasAudio()) return null;
        try {
            return new ClipAudioPlayer(info.path());
        } catch (IOException | LineUnavailableException | RuntimeException e) {
            EvoLog.error(LogCategory.MEDIA, AUDIO_FAILURE, e);
            return null;
        }
    }

    public boolean hasAudio() { return audio != null; }

    public void playAudio(long positionMillis, float gain) {
        if (audio == null) return;
        audio.setGain(gain);
        audio.play(positionMillis);
    }

    public void setAudioGain(float gain) {
        if (audio != null) audio.setGain(gain);
    }

    public void pauseAudio() {
        if (audio != null) audio.pause();
    }

    public void seekAudio(long millis) {
        if (audio != null) audio.seek(millis);
    }

    /**
     * Returns -1 when there is no audio player.
     */
    public long audioPositionMillis() { return audio == null ? -1 : audio.positionMillis(); }

    /**
     * Clamps the index, for example request(250) on a 100-frame clip becomes 99, and request(-5)
     * becomes 0. A repeat of the current request returns without waking the worker. Otherwise the
     * new index is stored before the notify, so the woken worker reads it.
     */
    public void request(int frame) {
        int target = clamp(frame);
        if (target == requestedFrame) return;
        requestedFrame = target;
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    @Override
    public void close() {
        if (audio != null) {
            audio.close();
            audio = null;
        }
        // running is cleared before the notify and the interrupt, so a woken worker exits its loop
        // instead of decoding again.
        running = false;
        synchronized (signal) {
            signal.notifyAll();
        }
        Thread toStop = worker;
        worker = null;
        if (toStop != null) toStop.interrupt();
        // Texture release is queued behind any pending uploadFrame or uploadStrip tasks. Those
        // tasks see running as false and skip their work first.
        MinecraftAccess.mc.execute(this::releaseTextures);
        try {
            reader.close();
        } catch (IOException e) {
            EvoLog.error(LogCategory.MEDIA, DECODE_FAILURE, e);
        }
    }

    private void releaseTextures() {
        if (frameTexture != null) {
            MinecraftAccess.mc.getTextureManager().release(frameTextureId);
            frameTexture = null;
        }
        if (stripTexture != null) {
            MinecraftAccess.mc.getTextureManager().release(stripTextureId);
            stripTexture = null;
        }
        stripReady = false;
    }

    /**
     * InterruptedException comes from the idle wait when close() interrupts the worker. Any other
     * error is logged and ends the worker, so no later requests are decoded.
     */
    private void run() {
        try {
            buildStrip();
            while (running) {
                int wanted = requestedFrame;
                // Waits when nothing has been requested or the requested frame is already decoded.
                if (wanted == NO_FRAME || wanted == visibleFrame) {
                    synchronized (signal) {
                        signal.wait(IDLE_WAIT_MILLIS);
                    }
                    continue;
                }
                decodeFrame(wanted);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            EvoLog.error(LogCategory.MEDIA, DECODE_FAILURE, e);
        }
    }

    private void decodeFrame(int index) throws IOException {
        byte[] jpeg = reader.frame(index);
        // The buffer holds one int per pixel, for example 1280x720 gives 921600 ints.
        int[] argb = JpegCodec.decodeArgb(jpeg, borrow(reader.width() * reader.height()));
        // Set as soon as decoding finishes, so the loop does not decode the same index again while
        // the upload is still queued.
        visibleFrame = index;
        // Ownership of argb passes to the client thread, which always returns it to the pool.
        MinecraftAccess.mc.execute(() -> uploadFrame(argb, index));
    }

    private void uploadFrame(int[] argb, int index) {
        // After close() the buffer is recycled and no texture is created.
        if (!running) {
            recycle(argb);
            return;
        }
        int width = reader.width();
        int height = reader.height();
        // The texture is sized to the clip and registered only once; later frames overwrite its
        // pixels in place.
        if (frameTexture == null) {
            NativeImage image = new NativeImage(width, height, false);
            frameTexture = new EvoDynamicTexture(() -> FRAME_TEXTURE, image);
            MinecraftAccess.mc.getTextureManager().register(frameTextureId, frameTexture);
        }
        NativeImage pixels = frameTexture.getPixels();
        // If the texture has no pixel image, the frame is skipped but the buffer is still
        // recycled.
        if (pixels != null) {
            writePixels(pixels, argb, width, height);
            frameTexture.upload();
        }
        recycle(argb);
        visibleFrame = index;
    }

    /**
     * Samples THUMBNAIL_COUNT frames evenly across the clip. For 20 frames, i*20/8 gives indexes
     * 0, 2, 5, 7, 10, 12, 15 and 17. For 3 frames it gives 0, 0, 0, 1, 1, 1, 2 and 2.
     */
    private void buildStrip() {
        int total = reader.frameCount();
        if (total <= 0) return;
        BufferedImage[] thumbs = new BufferedImage[THUMBNAIL_COUNT];
        int tileWidth = 0;
        int tileHeight = 0;
        for (int i = 0; i < THUMBNAIL_COUNT; i++) {
            int index = Math.min(total - 1, i * total / THUMBNAIL_COUNT);
            try {
                BufferedImage thumb = JpegCodec.decodeSubsampled(reader.frame(index), THUMBNAIL_STEP);
                thumbs[i] = thumb;
                // The tile size is taken from each decoded thumbnail, so the last one sets the
                // strip's layout.
                tileWidth = thumb.getWidth();
                tileHeight = thumb.getHeight();
            } catch (IOException e) {
                EvoLog.error(LogCategory.MEDIA, DECODE_FAILURE, e);
                // One failed thumbnail abandons the whole strip, so stripTexture() stays null.
                return;
            }
        }
        if (tileWidth <= 0 || tileHeight <= 0) return;
        // Thumbnails are laid side by side in a single row.
        int stripWidth = tileWidth * THUMBNAIL_COUNT;
        int[] pixels = new int[stripWidth * tileHeight];
        int[] scratch = null;
        for (int i = 0; i < THUMBNAIL_COUNT; i++) {
            BufferedImage thumb = thumbs[i];
            if (thumb == null) continue;
            // The scratch array from the previous thumbnail is passed back in for reuse.
            scratch = JpegCodec.toArgb(thumb, scratch);
            for (int row = 0; row < tileHeight; row++) {
                // Tile i's row starts at row*stripWidth + i*tileWidth. With 160x90 tiles the strip
                // is 1280 wide, so row 10 of tile 3 starts at 12800 + 480 = 13280.
                System.arraycopy(scratch, row * tileWidth, pixels, row * stripWidth + i * tileWidth, tileWidth);
            }
        }
        // The tile size is published before the strip is uploaded, but callers only get the strip
        // id once stripReady is set.
        thumbnailWidth = tileWidth;
        thumbnailHeight = tileHeight;
        final int height = tileHeight;
        MinecraftAccess.mc.execute(() -> uploadStrip(pixels, stripWidth, height));
    }

    private void uploadStrip(int[] argb, int width, int height) {
        if (!running) return;
        NativeImage image = new NativeImage(width, height, false);
        writePixels(image, argb, width, height);
        stripTexture = new EvoDynamicTexture(() -> STRIP_TEXTURE, image);
        MinecraftAccess.mc.getTextureManager().register(stripTextureId, stripTexture);
        stripTexture.upload();
        // Set last, so stripTexture() returns the id only after the texture is registered and
        // uploaded.
        stripReady = true;
    }

    /**
     * argb is row-major: pixel (x, y) is at y*width + x.
     */
    private static void writePixels(NativeImage image, int[] argb, int width, int height) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                image.setPixel(x, y, argb[row + x]);
            }
        }
    }

    // Pooled buffers of the wrong size are dropped.
    private int[] borrow(int size) {
        synchronized (pixelPool) {
            int[] bound;
            // Takes the most recently recycled buffer first.
            while ((bound = pixelPool.pollLast()) != null) {
                if (bound.length == size) return bound;
            }
            return new int[size];
        }
    }

    private void recycle(int[] argb) {
        synchronized (pixelPool) {
            if (pixelPool.size() < POOL_LIMIT) pixelPool.addLast(argb);
        }
    }

    /**
     * With no frames, the upper bound becomes 0, so every index clamps to 0.
     */
    private int clamp(int frame) { return Math.clamp(frame, 0, Math.max(0, reader.frameCount() - 1)); }
}
