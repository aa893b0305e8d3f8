/*
 * Singleton that runs at most one aim-training drill at a time, forwarding ticks, presses and
 * world rendering to it. When the drill reports finished, a valid result is folded into per-type
 * statistics and written to a JSON file under Evolution.DIRECTORY. Statistics are read lazily on
 * first access. The latest result stays available for a fixed window so its summary can be drawn.
 */
package evo.systems.base.training;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.util.MinecraftAccess;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class TrainingManager implements MinecraftAccess {
    public static final TrainingManager INSTANCE = new TrainingManager();

    private static final String DIRECTORY_NAME = "training";
    private static final String FILE_NAME = "stats.json";
    private static final long SUMMARY_DISPLAY_MILLIS = 4000L;
    private static final float HIT_SOUND_PITCH = 1.6f;
    private static final float HIT_SOUND_VOLUME = 0.4f;

    /**
     * Filled by ensureLoaded; types that are still absent are created on demand by getStats.
     */
    private final Map<TrainingType, TrainingStats> stats = new EnumMap<>(TrainingType.class);
    @Getter @Setter private int targetCount = 1;
    @Getter @Setter private float targetSize = 0.9f;
    @Getter @Setter private float distance = 3.0f;
    @Getter @Setter private float fieldSize = 6.0f;
    @Getter @Setter private float trackSpeed = 3.0f;
    @Getter @Setter private long durationMillis = 30_000L;
    @Getter @Nullable private TrainingDrill activeDrill;
    @Getter @Nullable private TrainingResult lastResult;
    @Getter private boolean lastResultWasRecord;
    @Getter private float lastResultDeltaPercent;
    private long lastResultMillis;
    private boolean loaded;

    private TrainingManager() {
    }

    public void ensureLoaded() {
        if (this.loaded) return;
        this.stats.putAll(TrainingStatsStore.load(this.statsFile()));
        this.loaded = true;
    }

    public void save() {
        // Skipped until the file has been read, so empty in-memory stats never overwrite stats
        // already on disk.
        if (!this.loaded) return;
        TrainingStatsStore.save(this.stats, this.statsFile());
    }

    private File statsFile() {
        return new File(new File(Evolution.DIRECTORY, DIRECTORY_NAME), FILE_NAME);
    }

    public TrainingStats getStats(TrainingType type) {
        this.ensureLoaded();
        return this.stats.computeIfAbsent(type, $ -> new TrainingStats());
    }

    public void resetStats(TrainingType type) {
        this.getStats(type).reset();
        this.save();
    }

    /**
     * Any running drill is stopped first, even when the type has no drill and the method returns
     * without starting one; clearing lastResult hides the old summary during the new run.
     */
    public void start(TrainingType type) {
        this.stop();

        TrainingDrill drill = null;
        switch (type) {
            case FLICKING -> drill = new FlickDrill();
            case TRACKING -> drill = new TrackingDrill();
            default -> drill = null;
        }
        if (drill == null) return;

        this.ensureLoaded();
        drill.start();
        this.activeDrill = drill;
        this.lastResult = null;
    }

    public void stop() {
        if (this.activeDrill == null) return;
        this.activeDrill.stop();
        this.activeDrill = null;
    }

    public boolean isRunning() {
        return this.activeDrill != null;
    }

    public void tick() {
        if (this.activeDrill == null) return;
        // Leaving the world during a drill abandons it without recording anything.
        if (mc.level == null || mc.player == null) {
            this.stop();
            return;
        }

        this.activeDrill.tick();
        if (this.activeDrill.isFinished()) this.complete();
    }

    /**
     * Result and type are read before the drill is stopped, and activeDrill is cleared even for an
     * invalid result, so an invalid run ends without touching stats or lastResult.
     */
    private void complete() {
        TrainingResult result = this.activeDrill.buildResult();
        TrainingType type = this.activeDrill.getType();
        this.activeDrill.stop();
        this.activeDrill = null;
        if (!result.isValid()) return;

        TrainingStats stats = this.getStats(type);
        boolean lower = type.isLowerBetter();
        float previousAverage = stats.getAverage();
        // Record flag and delta are taken before stats.record, which would move best and the
        // average to include this score. A positive delta means improvement either way: previous
        // average 200, reaction score 150 gives (200 - 150) / 200 * 100 = 25; with no prior runs
        // it is 0.
        this.lastResultWasRecord = stats.wouldBeRecord(result.getScore(), lower);
        this.lastResultDeltaPercent = previousAverage == 0.0f ? 0.0f
            : ((lower ? previousAverage - result.getScore() : result.getScore() - previousAverage) / previousAverage) * 100.0f;
        stats.record(result.getScore(), lower);
        this.save();

        this.lastResult = result;
        this.lastResultMillis = System.currentTimeMillis();
    }

    public boolean hasFreshResult() {
        return this.lastResult != null && System.currentTimeMillis() - this.lastResultMillis < SUMMARY_DISPLAY_MILLIS;
    }

    public float getResultFade() {
        if (this.lastResult == null) return 0.0f;
        long age = System.currentTimeMillis() - this.lastResultMillis;
        if (age >= SUMMARY_DISPLAY_MILLIS) return 0.0f;
        // Fully visible until the last 600 ms, then fades out linearly
        long fadeStart = SUMMARY_DISPLAY_MILLIS - 600L;
        // At age 3700 ms, fadeStart is 3400 and the result is 1 - 300 / 600 = 0.5.
        return age < fadeStart ? 1.0f : 1.0f - (age - fadeStart) / 600.0f;
    }

    public void onClick(int button, int action) {
        // Only presses reach the drill, and none while a screen is open; the left button maps to
        // true and every other button to false.
        if (this.activeDrill == null || action != GLFW.GLFW_PRESS || mc.gui.screen() != null) return;
        this.activeDrill.onClick(button == GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    public void renderWorld(PoseStack matrices, SubmitNodeCollector collector, Vec3 camera) {
        if (this.activeDrill == null) return;
        this.activeDrill.renderWorld(matrices, collector, camera);
    }

    public void playHitFeedback() {
        if (mc.level == null || mc.player == null) return;
        mc.level.playLocalSound(
            mc.player.getX(), mc.player.getY(), mc.player.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
            HIT_SOUND_VOLUME, HIT_SOUND_PITCH, false);
    }
}
