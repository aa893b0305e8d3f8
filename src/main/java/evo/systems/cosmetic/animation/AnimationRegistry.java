/*
 * Keeps one animated texture per identifier in a static concurrent map. register only records the
 * strip path and timing, and all image work is deferred to tick on the client thread. On an
 * entry's first tick the strip is read, cut into frames and registered as a dynamic texture. After
 * that, the frame picked from wall-clock time is copied into the texture's canvas and uploaded
 * only when the frame index changes. A failed load marks the entry so it is never tried again.
 */
package evo.systems.cosmetic.animation;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads sprite-strip sources used as animated-cosmetic textures and advances them over time. A source is a vertical
 * strip of fixed-height frames; it is split into frames on first tick and the current frame is copied into a
 * dynamic texture.
 */
public final class AnimationRegistry {

    private static final Map<Identifier, Animation> ANIMATIONS = new ConcurrentHashMap<>();

    private AnimationRegistry() {
    }

    /** Registers a sprite-strip as a dynamic texture; returns its identifier. */
    public static Identifier register(String key, String stripResourcePath, int frameHeight, int frameTimeMs) {
        // The identifier depends only on key, so registering the same key again returns the same
        // id, and computeIfAbsent keeps the first entry's path and timing.
        Identifier id = Identifier.fromNamespaceAndPath("evolution", "cosmetic/animated/" + key);
        ANIMATIONS.computeIfAbsent(id, k -> new Animation(key, k, stripResourcePath, frameHeight, frameTimeMs));
        return id;
    }

    /** Updates the current frame of every animation; does nothing off the client thread. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Texture creation and upload happen only on the client thread; calls from other threads
        // are dropped, not queued, so a later client-thread tick does the work.
        if (!mc.isSameThread()) {
            return;
        }
        for (Animation animation : ANIMATIONS.values()) {
            animation.tick(mc);
        }
    }

    private static final class Animation {

        private final String key;
        private final Identifier id;
        private final String stripResourcePath;
        private final int frameHeight;
        private final int frameTimeMs;
        /**
         * All four stay null until load succeeds; canvas is the image owned by texture, and each
         * tick overwrites it with one of frames.
         */
        private NativeImage[] frames;
        private NativeImage canvas;
        private DynamicTexture texture;
        /**
         * Starts at -1 so nothing matches before load, which sets it to 0 because the canvas
         * already holds frame 0.
         */
        private int lastFrame = -1;
        private boolean failed;

        Animation(String key, Identifier id, String stripResourcePath, int frameHeight, int frameTimeMs) {
            this.key = key;
            this.id = id;
            this.stripResourcePath = stripResourcePath;
            this.frameHeight = frameHeight;
            this.frameTimeMs = frameTimeMs;
        }

        void tick(Minecraft mc) {
            if (failed) {
                return;
            }
            if (texture == null) {
                load(mc);
                if (texture == null) {
                    return;
                }
            }
            // Derived from wall-clock time, so every animation with the same timing stays in step;
            // frameTimeMs must be positive. Example: 100 ms per frame, 8 frames, time 12345 ms
            // gives 123 % 8 = 3.
            int frame = (int) ((System.currentTimeMillis() / frameTimeMs) % frames.length);
            if (frame == lastFrame) {
                return;
            }
            lastFrame = frame;
            canvas.copyFrom(frames[frame]);
            // Upload sends the edited canvas to the GPU; the early return above limits this to
            // ticks where the frame index changes.
            texture.upload();
        }

        private void load(Minecraft mc) {
            // Any exception while reading or slicing is caught below, closes any frames and canvas
            // already made, and sets failed; the strip and stream are closed here, while after a
            // successful load frames and canvas are separate images that stay alive.
            try (InputStream in = AnimationRegistry.class.getResourceAsStream(stripResourcePath);
                 NativeImage strip = NativeImage.read(in)) {
                // Rows below the last full frame are dropped: a 256-pixel strip with frameHeight
                // 32 gives 8 frames, and with frameHeight 60 it gives 4 frames, leaving 16 rows
                // unused.
                int frameCount = Math.max(1, strip.getHeight() / frameHeight);
                frames = new NativeImage[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    NativeImage frame = new NativeImage(strip.getWidth(), frameHeight, false);
                    frames[f] = frame;
                    for (int y = 0; y < frameHeight; y++) {
                        for (int x = 0; x < strip.getWidth(); x++) {
                            frame.setPixel(x, y, strip.getPixel(x, y + f * frameHeight));
                        }
                    }
                }
                canvas = new NativeImage(strip.getWidth(), frameHeight, false);
                canvas.copyFrom(frames[0]);
                texture = new DynamicTexture(() -> key, canvas);
                mc.getTextureManager().register(id, texture);
                lastFrame = 0;
            } catch (Exception e) {
                if (frames != null) {
                    for (NativeImage frame : frames) {
                        if (frame != null) {
                            frame.close();
                        }
                    }
                }
                if (canvas != null) {
                    canvas.close();
                }
                frames = null;
                canvas = null;
                texture = null;
                failed = true;
            }
        }
    }
}
