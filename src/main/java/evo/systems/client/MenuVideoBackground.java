/*
 * Plays a bundled MP4 as a looping menu background. A daemon worker copies the resource to a temp
 * file, decodes it with JCodec, converts each frame to RGB and fills pooled NativeImages. Two
 * bounded queues pass these images back and forth: the worker takes from freeQueue and puts to
 * readyQueue. The render thread, through prepare and advanceFrame, copies a ready image into
 * displayImage, uploads the texture at up to 30 frames per second and returns the image to
 * freeQueue. stop interrupts the worker, and releaseIfStopped frees the pool only after the worker
 * has set terminated.
 */
package evo.systems.client;

import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoDynamicTexture;
import evo.render.FrameExtractor;
import evo.render.PixelFill;
import evo.render.RadiusFactory;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.theme.RadiusRole;
import evo.util.color.Color;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.joml.Matrix3x2fStack;

public final class MenuVideoBackground implements FrameExtractor {

    private static final String VIDEO_FAILURE = "menu video decode failed for {}";
    private static final String TEXTURE_PREFIX = "menu_bg_";
    private static final String THREAD_PREFIX = "EvoMenuVideo-";
    private static final String TEMP_PREFIX = "evo_menu_bg_";
    private static final String TEMP_SUFFIX = ".mp4";
    private static final String MISSING_RESOURCE = "missing resource ";

    /**
     * Only three images circulate between the two queues, so decoding can run at most three frames
     * ahead of display.
     */
    private static final int POOL_SIZE = 3;
    private static final int TARGET_FPS = 30;
    /**
     * Integer division gives 33,333,333 ns per frame.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / TARGET_FPS;
    private static final long RESYNC_FRAMES = 4L;

    private final String id;
    private final String resourcePath;
    private final Identifier textureId;

    private final ArrayBlockingQueue<NativeImage> freeQueue = new ArrayBlockingQueue<>(POOL_SIZE);
    private final ArrayBlockingQueue<NativeImage> readyQueue = new ArrayBlockingQueue<>(POOL_SIZE);

    private volatile Thread worker;
    private volatile boolean failed;
    private volatile boolean ready;
    /**
     * Starts true so an instance that was never started can be released at once; start clears it
     * and runWorker sets it again on every exit.
     */
    private volatile boolean terminated = true;

    /**
     * True while the pool images exist; cleared on release so that a later worker rebuilds the
     * pool in produceFrame.
     */
    private volatile boolean pooled;

    private volatile int videoWidth;
    private volatile int videoHeight;

    private volatile NativeImage displayImage;
    private volatile DynamicTexture texture;

    /**
     * rgbPicture and transform are used only inside produceFrame on the worker thread;
     * lastAdvanceNanos is used only by advanceFrame.
     */
    private Picture rgbPicture;
    private Transform transform;
    private long lastAdvanceNanos;

    public MenuVideoBackground(String id, String resourcePath) {
        this.id = id;
        this.resourcePath = resourcePath;
        this.textureId = Evolution.id(TEXTURE_PREFIX + id);
    }

    @Override
    public boolean extractable() {
        return true;
    }

    public boolean failed() {
        return this.failed;
    }

    public boolean ready() {
        // The dimensions are checked as well because coverScale divides by them.
        return this.ready && this.videoWidth > 0 && this.videoHeight > 0;
    }

    @Override
    public void start() {
        // Does nothing after a failure, while a worker is registered or while a stopped one has
        // not finished yet, so prepare can call it on every frame and starts it once that is done.
        if (this.failed || this.worker != null || !this.terminated) return;
        this.terminated = false;
        final Thread t = new Thread(this::runWorker, THREAD_PREFIX + this.id);
        t.setDaemon(true);
        this.worker = t;
        t.start();
    }

    @Override
    public void stop() {
        final Thread t = this.worker;
        if (t == null) return;
        // The reference is cleared before the interrupt, but releaseIfStopped still waits for the
        // old thread to set terminated.
        this.worker = null;
        t.interrupt();
    }

    @Override
    public boolean releaseIfStopped() {
        // Refuses while a worker is registered or still running, because that thread may still
        // hold or fill pool images.
        if (this.worker != null || !this.terminated) return false;
        if (this.pooled) {
            this.pooled = false;
            NativeImage free;
            while ((free = this.readyQueue.poll()) != null) free.close();
            while ((free = this.freeQueue.poll()) != null) free.close();
        }
        return true;
    }

    @Override
    public boolean prepare() {
        if (this.failed) return false;
        // Called every frame: starts the worker if needed, shows the next due frame, and reports
        // ready only once a frame has reached the texture.
        start();
        advanceFrame();
        return ready();
    }

    @Override
    public void drawExtracted(GuiGraphicsExtractor g, int w, int h) {
        // Cover fit: the larger ratio fills both axes and centres the overflow. E.g. a 1280x720
        // video on 1920x1200 gives ratios 1.5 and 1.667; 1.667 yields 2133x1200 at x = -106, y =
        // 0.
        final float scale = coverScale(w, h);
        final int dw = Math.round(this.videoWidth * scale);
        final int dh = Math.round(this.videoHeight * scale);
        final int x = Math.round((w - dw) / 2.0f);
        final int y = Math.round((h - dh) / 2.0f);
        // The whole video-sized texture region is stretched into dw by dh.
        g.blit(RenderPipelines.GUI_TEXTURED, this.textureId, x, y, 0f, 0f, dw, dh,
                this.videoWidth, this.videoHeight, this.videoWidth, this.videoHeight, -1);
    }

    @Override
    public void drawImmediate(Matrix3x2fStack pose, int w, int h) {
        final float scale = coverScale(w, h);
        final float dw = this.videoWidth * scale;
        final float dh = this.videoHeight * scale;
        final float x = (w - dw) / 2f;
        final float y = (h - dh) / 2f;
        // Same cover geometry as drawExtracted, kept in floats and drawn with hairline corner
        // radii.
        ShapeRenderer.drawRoundedTexture(pose, this.textureId, x, y, dw, dh,
                RadiusFactory.all(RadiusRole.HAIRLINE), Color.WHITE);
    }

    @Override
    public void drawImmediateCircle(Matrix3x2fStack pose, int w, int h, float cx, float cy, float radius) {
        if (radius <= 0f) return;
        final float scale = coverScale(w, h);
        final float dw = this.videoWidth * scale;
        final float dh = this.videoHeight * scale;
        // The UVs place the circle's bounding square inside the cover-fitted rectangle, so the
        // circle shows exactly the part of the full-screen video beneath it. E.g. with dw ≈ 2133
        // and cover ≈ -106.7, a square at x 100 gets u0 ≈ 206.7 / 2133 ≈ 0.097.
        final float cover = (w - dw) / 2f;
        final float coverY = (h - dh) / 2f;
        final float x = cx - radius;
        final float y = cy - radius;
        final float d = radius * 2f;
        ShapeRenderer.drawRoundedTextureWithUV(pose, this.textureId, x, y, d, d, CornerRadii.all(radius),
                Color.WHITE, (x - cover) / dw, (y - coverY) / dh, (x + d - cover) / dw, (y + d - coverY) / dh);
    }

    private float coverScale(int w, int h) {
        // Requires non-zero video dimensions, which ready() guarantees.
        return Math.max((float) w / this.videoWidth, (float) h / this.videoHeight);
    }

    private void advanceFrame() {
        // Nothing can show until the client thread has registered the texture and the worker has
        // created displayImage.
        if (this.texture == null || this.displayImage == null) return;
        final long now = System.nanoTime();
        // The first call only starts the clock, so the first frame appears one period later.
        if (this.lastAdvanceNanos == 0L) this.lastAdvanceNanos = now;
        if (now - this.lastAdvanceNanos < FRAME_NANOS) return;
        final NativeImage next = this.readyQueue.poll();
        // If no decoded frame is waiting, the current image stays and the clock is not moved, so
        // the next frame shows on the next call.
        if (next == null) return;

        // The image is copied into displayImage, the image passed to the registered texture, and
        // the pooled image is then handed back to the worker.
        this.displayImage.copyFrom(next);
        this.texture.upload();
        this.freeQueue.offer(next);

        this.ready = true;
        // Stepping by a fixed period keeps 30 fps on average; e.g. a call 40 ms late moves the
        // mark by only 33.3 ms, so the next frame is due sooner.
        this.lastAdvanceNanos += FRAME_NANOS;
        // Fell too far behind: snap to the current time instead of catching up frame by frame
        if (now - this.lastAdvanceNanos > FRAME_NANOS * RESYNC_FRAMES) this.lastAdvanceNanos = now;
    }

    private void runWorker() {
        try {
            final File temp = extractResource();
            // Reopens the file after each end of stream, so the video loops until the thread is
            // interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                final FileChannelWrapper wrapper = NIOUtils.readableChannel(temp);
                try {
                    final FrameGrab grab = FrameGrab.createFrameGrab(wrapper);
                    Picture frame;
                    while ((frame = grab.getNativeFrame()) != null) {
                        produceFrame(frame);
                        // Also interruptible inside produceFrame, where the blocking take throws
                        // InterruptedException.
                        if (Thread.currentThread().isInterrupted()) return;
                    }
                } finally {
                    NIOUtils.closeQuietly(wrapper);
                }
            }
        } catch (InterruptedException e) {
            // Interruption is a normal stop: the flag is restored and failed stays false.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // An interrupt from stop can close the file channel mid-read; that is still a normal
            // stop.
            if (Thread.currentThread().isInterrupted()) return;
            // Any other error, including a missing resource or a decode error, sets failed, which
            // permanently stops start and prepare.
            this.failed = true;
            EvoLog.error(LogCategory.RENDER, VIDEO_FAILURE, this.id, t);
        } finally {
            // Set on every exit path so releaseIfStopped can free the pool.
            this.terminated = true;
        }
    }

    private void produceFrame(Picture frame) throws InterruptedException {
        final int w = frame.getWidth();
        final int h = frame.getHeight();

        // The first frame sets the size and all buffers; if the pool was released and a new worker
        // runs, only the pool is rebuilt, at the current frame's size.
        if (this.displayImage == null) {
            initBuffers(w, h);
        } else if (!this.pooled) {
            refillPool(w, h);
        }

        // Created once from the first frame, so every later frame is converted into that size and
        // colour space.
        if (this.rgbPicture == null) {
            this.rgbPicture = Picture.create(w, h, ColorSpace.RGB);
            this.transform = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
        }
        this.transform.transform(frame, this.rgbPicture);

        // Blocks until the render thread returns an image, which limits decoding to display speed.
        final NativeImage target = this.freeQueue.take();
        // Copies the packed RGB plane into the image, w pixels per row.
        PixelFill.fill(target, this.rgbPicture.getPlaneData(0), w, 0, 0, w, h);
        this.readyQueue.offer(target);
    }

    private void refillPool(int w, int h) {
        for (int i = 0; i < POOL_SIZE; i++) this.freeQueue.offer(new NativeImage(w, h, false));
        this.pooled = true;
    }

    /**
     * Runs on the worker thread. Texture creation is handed to the client thread with execute, and
     * texture stays null until that runs, which keeps advanceFrame from uploading.
     */
    private void initBuffers(int w, int h) {
        this.videoWidth = w;
        this.videoHeight = h;
        this.displayImage = new NativeImage(w, h, false);
        refillPool(w, h);

        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            final EvoDynamicTexture dt = new EvoDynamicTexture(() -> TEXTURE_PREFIX + this.id, this.displayImage);
            client.getTextureManager().register(this.textureId, dt);
            this.texture = dt;
        });
    }

    private File extractResource() throws Exception {
        // JCodec reads from a file channel, so the classpath resource is first copied to a temp
        // file, which is deleted when the JVM exits.
        final File temp = File.createTempFile(TEMP_PREFIX + this.id, TEMP_SUFFIX);
        temp.deleteOnExit();
        try (InputStream in = MenuVideoBackground.class.getResourceAsStream(this.resourcePath)) {
            // A missing resource throws, so runWorker marks this background as failed.
            if (in == null) throw new IllegalStateException(MISSING_RESOURCE + this.resourcePath);
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return temp;
    }
}
