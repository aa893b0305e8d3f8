/*
 * Keeps the list of menu backgrounds, made of bundled videos whose resource exists followed by the
 * style enum's menu entries. It lazily creates and caches one FrameExtractor per id, and persists
 * the chosen id to a file in the Evolution directory. select swaps the active id, keeps the old
 * provider in previous and arms a circular reveal. renderImmediate draws previous full-screen and
 * the new provider clipped to a growing eased circle until progress reaches 1, then retires the
 * old one. Retired providers are stopped, and maintain releases them once releaseIfStopped reports
 * success.
 */
package evo.systems.client;

import evo.Evolution;
import evo.render.FrameExtractor;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.client.screens.menu.EvoScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/** Owns the active frame provider, its selector, and its two-phase reveal. */
public final class MenuBackgroundManager {
    /** One selector option. Video and generated providers share this shape. */
    public record Entry(
            String id,
            String label,
            String icon,
            Supplier<FrameExtractor> factory
    ) {
    }

    /**
     * available checks resourcePath on the classpath before the candidate becomes an Entry.
     */
    private record VideoCandidate(
            String id,
            String label,
            String icon,
            String resourcePath
    ) {
    }

    private static final String RESOURCE_DIR = "/assets/evolution/videos/";
    private static final String CHOICE_FILE = "menu_background_v2.txt";
    private static final String LEGACY_CHOICE_FILE = "menu_background.txt";
    private static final String LEGACY_CLEANUP_FAILURE = "legacy menu background choice not removed";
    private static final String CHOICE_READ_FAILURE = "menu background choice unreadable";
    private static final String CHOICE_WRITE_FAILURE = "menu background choice not saved";
    /**
     * Length of the reveal once it has started.
     */
    private static final long SWEEP_MILLIS = 500L;
    /**
     * Longest wait for the new provider's first usable frame before the reveal starts anyway.
     */
    private static final long SWEEP_WAIT_MILLIS = 1200L;
    /**
     * Inner control points (0.32, 0.72) and (0, 1) of an easing curve whose endpoints are fixed at
     * (0, 0) and (1, 1).
     */
    private static final float BEZIER_X1 = 0.32f;
    private static final float BEZIER_Y1 = 0.72f;
    private static final float BEZIER_X2 = 0.0f;
    private static final float BEZIER_Y2 = 1.0f;
    /**
     * Caps the Newton iterations in ease.
     */
    private static final int BEZIER_STEPS = 6;
    private static final float BEZIER_EPSILON = 1.0e-5f;
    private static final float THIRD = 3.0f;
    private static final int POSE_STACK_DEPTH = 4;
    // Bundled clips; a candidate whose resource is absent is left out of the catalog.
    private static final List<VideoCandidate> VIDEO_CANDIDATES = List.of(
            new VideoCandidate("aurora", "Aurora", "8", RESOURCE_DIR + "menu_bg.mp4")
    );

    /**
     * Must be initialised before activeId, because restore checks the stored id against CATALOG;
     * the declaration order guarantees this.
     */
    private static final List<Entry> CATALOG = available();
    /**
     * Holds one provider per id, created on first request and never removed, so reselecting an id
     * reuses its earlier instance.
     */
    private static final Map<String, FrameExtractor> SOURCES = new HashMap<>();
    private static String activeId = restore();
    /**
     * Non-null only while a reveal is in progress; it is the provider being revealed over.
     */
    private static FrameExtractor previous;
    /**
     * Single slot for a stopped provider still waiting for its release.
     */
    private static FrameExtractor retired;
    /**
     * Zero means the reveal is selected but not yet armed; sweepPendingSince records when select
     * ran.
     */
    private static long sweepStart;
    private static long sweepPendingSince;
    private static float sweepX;
    private static float sweepY;

    private MenuBackgroundManager() {
    }

    /** Returns the immutable option list. */
    public static List<Entry> catalog() {
        return CATALOG;
    }

    /** Returns whether an option is the persisted active background. */
    public static boolean isActive(String id) {
        return activeId.equals(id);
    }

    /** Selects a background and starts a circular reveal from the given point. */
    public static void select(String id, float originX, float originY) {
        FrameExtractor next = null;
        FrameExtractor current = null;
        if (activeId.equals(id)) {
            return;
        }
        if ((next = source(id)) == null) {
            return;
        }
        current = source(activeId);
        if (previous != null && previous != current && previous != next) {
            retire(previous);
        }
        previous = current;
        activeId = id;
        sweepX = originX;
        sweepY = originY;
        // Zero defers the reveal clock to armSweep, so it starts when the new provider first has a
        // frame.
        sweepStart = 0L;
        sweepPendingSince = System.currentTimeMillis();
        next.start();
        store(id);
    }

    /** Draws the background immediately, revealing a new selection over the previous one. */
    public static boolean renderImmediate(Matrix3x2fStack pose, int width, int height) {
        FrameExtractor current = null;
        FrameExtractor old = null;
        boolean currentUsable = false;
        boolean oldUsable = false;
        float progress = 0.0f;
        // Runs first so a provider retired earlier gets another chance to be released.
        maintain();
        if ((current = source(activeId)) == null) {
            return false;
        }
        currentUsable = current.prepare();
        if ((old = previous) == null) {
            if (!currentUsable) {
                return false;
            }
            current.drawImmediate(pose, width, height);
            return true;
        }
        if (oldUsable = old.prepare()) {
            old.drawImmediate(pose, width, height);
        }
        // Until the reveal is armed, only the old background shows.
        if (!armSweep(currentUsable)) {
            return oldUsable;
        }
        progress = sweepProgress();
        if (currentUsable) {
            current.drawImmediateCircle(pose, width, height, sweepX, sweepY,
                    ease(progress) * maxRadius(width, height));
        }
        // Clearing previous once progress reaches 1 sends the next frame down the single-provider
        // path. The old provider is retired even if the reveal was armed by timeout and the new
        // one has not drawn yet.
        if (progress >= 1.0f) {
            retire(old);
            previous = null;
        }
        return oldUsable || currentUsable;
    }

    /** Queues the settled background when both providers support extraction. */
    public static boolean renderExtracted(GuiGraphicsExtractor graphics, int width, int height) {
        FrameExtractor source = null;
        maintain();
        if (needsImmediatePass()) {
            return false;
        }
        if ((source = source(activeId)) == null || !source.prepare()) {
            return false;
        }
        source.drawExtracted(graphics, width, height);
        return true;
    }

    /** Draws the background behind vanilla screens outside a world when an immediate pass is needed. */
    public static void renderVanillaScreen() {
        Minecraft client = Minecraft.getInstance();
        Screen screen = null;
        Matrix3x2fStack pose = null;
        // Skips inside a world, when extraction suffices, and on title or EvoScreen screens;
        // endGui runs in finally so the GUI bracket closes even if drawing throws.
        if (client.level != null || !needsImmediatePass()) {
            return;
        }
        if ((screen = client.gui.screen()) == null
                || screen instanceof TitleScreen
                || screen instanceof EvoScreen) {
            return;
        }
        pose = new Matrix3x2fStack(POSE_STACK_DEPTH);
        ShapeRenderer.beginGui();
        try {
            renderImmediate(pose,
                    client.getWindow().getGuiScaledWidth(),
                    client.getWindow().getGuiScaledHeight());
        } finally {
            ShapeRenderer.endGui();
        }
    }

    private static boolean needsImmediatePass() {
        FrameExtractor current = null;
        return ((current = source(activeId)) != null && !current.extractable())
                || (previous != null && !previous.extractable());
    }

    /**
     * Starts the clock on the first frame where the new provider is usable, or after 1200 ms of
     * waiting. For example, a video that is still loading at 1200 ms is revealed anyway, and the
     * old background is covered by nothing new until it appears. Returns whether the reveal is
     * running.
     */
    private static boolean armSweep(boolean hasCurrentFrame) {
        if (sweepStart != 0L) {
            return true;
        }
        if (hasCurrentFrame
                || System.currentTimeMillis() - sweepPendingSince >= SWEEP_WAIT_MILLIS) {
            sweepStart = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Only one provider is tracked for release: an earlier occupant gets one last releaseIfStopped
     * attempt and is then no longer tracked, whatever that call returns.
     */
    private static void retire(FrameExtractor source) {
        if (retired != null && retired != source) {
            retired.releaseIfStopped();
        }
        source.stop();
        retired = source;
    }

    private static void maintain() {
        if (retired != null && retired.releaseIfStopped()) {
            retired = null;
        }
    }

    /**
     * elapsed / 500 clamped to 1, e.g. 250 ms gives 0.5; unarmed or non-positive elapsed gives 0.
     */
    private static float sweepProgress() {
        long elapsed = 0L;
        if (sweepStart == 0L || (elapsed = System.currentTimeMillis() - sweepStart) <= 0L) {
            return 0.0f;
        }
        return Math.min(1.0f, elapsed / (float) SWEEP_MILLIS);
    }

    /**
     * Distance from the origin to the farthest corner, so the full radius covers the screen; an
     * origin of (100, 50) on 400x300 gives hypot(300, 250) ≈ 390.5.
     */
    private static float maxRadius(int width, int height) {
        return (float) Math.hypot(
                Math.max(sweepX, width - sweepX),
                Math.max(sweepY, height - sweepY)
        );
    }

    /** Cubic-bezier easing: solves x for the input with Newton steps, then returns y. */
    private static float ease(float value) {
        int iteration = 0;
        float slope = 0.0f;
        float x = 0.0f;
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        // The input is the first guess for the curve parameter; Newton steps refine it until the x
        // error is below epsilon or the slope is flat, and the parameter is clamped to [0, 1]
        // before y is evaluated.
        x = value;
        for (iteration = 0; iteration < BEZIER_STEPS; iteration++) {
            float error = bezier(x, BEZIER_X1, BEZIER_X2) - value;
            if (Math.abs(error) < BEZIER_EPSILON) {
                break;
            }
            slope = bezierSlope(x, BEZIER_X1, BEZIER_X2);
            if (Math.abs(slope) < BEZIER_EPSILON) {
                break;
            }
            x -= error / slope;
        }
        return bezier(Math.min(1.0f, Math.max(0.0f, x)), BEZIER_Y1, BEZIER_Y2);
    }

    /**
     * One axis of a cubic Bézier curve with end values 0 and 1: 3(1-t)²t·p1 + 3(1-t)t²·p2 + t³.
     */
    private static float bezier(float x, float p1, float p2) {
        float inverse = 1.0f - x;
        return THIRD * inverse * inverse * x * p1
                + THIRD * inverse * x * x * p2
                + x * x * x;
    }

    /**
     * Derivative of bezier with respect to t, used as the Newton slope.
     */
    private static float bezierSlope(float x, float p1, float p2) {
        float inverse = 1.0f - x;
        return THIRD * inverse * inverse * p1
                + 2.0f * THIRD * inverse * x * (p2 - p1)
                + THIRD * x * x * (1.0f - p2);
    }

    /**
     * Linear search over the catalog; an unknown id returns null and caches nothing.
     */
    private static @Nullable FrameExtractor source(String id) {
        int index = 0;
        for (index = 0; index < CATALOG.size(); index++) {
            Entry entry = CATALOG.get(index);
            if (entry.id().equals(id)) {
                return SOURCES.computeIfAbsent(id, key -> entry.factory().get());
            }
        }
        return null;
    }

    /**
     * Videos come first in candidate order, then styles flagged as menu backgrounds in enum order;
     * the result is immutable.
     */
    private static List<Entry> available() {
        List<Entry> catalog = new ArrayList<>(
                VIDEO_CANDIDATES.size() + MenuBackgroundStyle.values().length);
        for (VideoCandidate video : VIDEO_CANDIDATES) {
            // The leading slash in the resource path makes getResource resolve it from the
            // classpath root.
            if (MenuBackgroundManager.class.getResource(video.resourcePath()) == null) {
                continue;
            }
            catalog.add(new Entry(video.id(), video.label(), video.icon(),
                    () -> new MenuVideoBackground(video.id(), video.resourcePath())));
        }
        for (MenuBackgroundStyle style : MenuBackgroundStyle.values()) {
            if (style.isMenuBackground()) {
                catalog.add(new Entry(style.getId(), style.getLabel(), style.getIcon(),
                        () -> new MenuBackgroundRenderer(style)));
            }
        }
        return List.copyOf(catalog);
    }

    /**
     * Runs during class initialisation and deletes the legacy file first. It falls back to EMBER's
     * id when the file is missing, unreadable, or names an id not in the catalog, such as a video
     * whose resource is absent; trimming drops a trailing line break.
     */
    private static String restore() {
        String fallback = MenuBackgroundStyle.EMBER.getId();
        String stored = null;
        File file = null;
        discardLegacyChoice();
        file = new File(Evolution.DIRECTORY, CHOICE_FILE);
        if (!file.isFile()) {
            return fallback;
        }
        try {
            stored = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.RENDER, CHOICE_READ_FAILURE, exception);
            return fallback;
        }
        for (int index = 0; index < CATALOG.size(); index++) {
            if (CATALOG.get(index).id().equals(stored)) {
                return stored;
            }
        }
        return fallback;
    }

    private static void discardLegacyChoice() {
        try {
            Files.deleteIfExists(new File(Evolution.DIRECTORY, LEGACY_CHOICE_FILE).toPath());
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.RENDER, LEGACY_CLEANUP_FAILURE, exception);
        }
    }

    /**
     * Creates the directory when needed and returns silently if that fails; write errors are only
     * logged, so the in-memory selection stays in effect either way.
     */
    private static void store(String id) {
        File directory = null;
        File file = null;
        try {
            if (!(directory = Evolution.DIRECTORY).isDirectory() && !directory.mkdirs()) {
                return;
            }
            file = new File(directory, CHOICE_FILE);
            Files.writeString(file.toPath(), id, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.RENDER, CHOICE_WRITE_FAILURE, exception);
        }
    }
}
