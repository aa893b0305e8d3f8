/*
 * Holds what all drills share: a target list, hit and miss counters, a wall-clock start time and a
 * finished flag. start() resets all of it before calling the subclass hook, and tick() removes
 * expired targets before its own hook, so subclasses never see stale state. A subclass ends a
 * timed run with finish(); the caller reads isFinished(), builds the result and calls stop(). HUD
 * tiles are pairs of value and label, with a shared TIME tile first.
 */
package evo.systems.base.training;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

/**
 * One self-contained training activity.
 *
 * <p>A drill owns its targets and scoring state, has a
 * {@link #start()} / {@link #tick()} / {@link #stop()} lifecycle, receives
 * clicks through {@link #onClick(boolean)} and exposes its targets through
 * {@link #getTargets()}. Each drill supplies its own HUD tiles and final
 * {@link TrainingResult}.</p>
 */
public abstract class TrainingDrill implements MinecraftAccess {

    /** Live targets owned by the drill. */
    protected final List<DrillTarget> targets = new ArrayList<>();
    /**
     * Wall-clock milliseconds set in start(); getElapsedMillis() measures from it.
     */
    protected long startMillis;
    protected int hits;
    protected int misses;

    private boolean finished;

    public abstract TrainingType getType();

    public void start() {
        // The reset comes before onStart(), so subclasses add their first targets to an empty list
        // with zeroed counters.
        targets.clear();
        hits = 0;
        misses = 0;
        finished = false;
        startMillis = System.currentTimeMillis();
        onStart();
    }

    protected void onStart() {
    }

    public void tick() {
        // Expired targets go first, so subclass live counts and ray tests only see current
        // targets.
        targets.removeIf(DrillTarget::isExpired);
        onTick();
    }

    protected void onTick() {
    }

    /** Handles a click; ignored by default. */
    public void onClick(boolean attack) {
    }

    /** Renders this drill's own targets. */
    public void renderWorld(PoseStack stack, SubmitNodeCollector collector, Vec3 cameraPos) {
    }

    /** Elapsed + drill-specific HUD tiles as {value, unit} pairs in display order. */
    public abstract String[][] getHudSections(float elapsedSeconds);

    public abstract TrainingResult buildResult();

    /** Prepends the shared TIME tile to a drill's own tiles. */
    protected String[][] timedSections(float elapsedSeconds, String[]... drillSections) {
        // Two drill tiles give an array of three, with TIME at index 0.
        String[][] sections = new String[drillSections.length + 1][];
        sections[0] = new String[]{String.format("%.1f", elapsedSeconds), "TIME"};
        System.arraycopy(drillSections, 0, sections, 1, drillSections.length);
        return sections;
    }

    /** Hit accuracy as a percentage — shared by the drills that score hits vs misses. */
    protected float getAccuracyPercent() {
        int shots = hits + misses;
        // With no shots this returns 0 instead of dividing by zero.
        return shots == 0 ? 0.0f : (hits / (float) shots) * 100.0f;
    }

    public List<DrillTarget> getTargets() {
        // Returns the live list itself, so callers see later changes to it.
        return targets;
    }

    public long getElapsedMillis() {
        // Keeps growing after finish(), since only start() resets startMillis.
        return System.currentTimeMillis() - startMillis;
    }

    /** True once the drill ended itself (e.g. a timed run expired). */
    public boolean isFinished() {
        return finished;
    }

    protected void finish() {
        finished = true;
    }

    public void stop() {
        // Only targets are cleared; the counters stay, so buildResult() still works after stop().
        targets.clear();
    }
}
