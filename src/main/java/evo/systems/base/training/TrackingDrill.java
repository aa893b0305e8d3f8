/*
 * Runs a tracking drill with one tall target that sweeps sideways across an anchored field,
 * bouncing at the edges and reversing at random. Each tick, onTick ends a timed run, moves the
 * anchor, moves the target and then tests whether the crosshair ray passes through its box. That
 * test counts as a hit or a miss and extends or breaks a streak. The share of on-target ticks and
 * the longest streak, in seconds, feed the HUD and the final result.
 */
package evo.systems.base.training;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Tracking training: one tall target drifts sideways on the anchored field and
 * randomly reverses. Accuracy is measured as the share of ticks the
 * crosshair ray spent on the target.
 */
public final class TrackingDrill extends AnchoredDrill {

    /** Fill color used for the tracking target. */
    private static final int FILL_COLOR = 0x55C93E;
    /** Outline color used for the tracking target. */
    private static final int OUTLINE_COLOR = 0x8CFF5A;

    /** Height/width ratio of the target. */
    private static final double HEIGHT_RATIO = 2.4d;

    /** Widens the ray test by a hair so edge tracking doesn't drop on float error. */
    private static final double AIM_MARGIN = 0.02d;

    // ---- difficulty tuning ----

    /** Seconds per game tick, for converting tick counters to seconds. */
    private static final double TICK_SECONDS = 0.05d;

    /** Chance per tick of reversing direction mid-sweep. */
    private static final double REVERSE_CHANCE = 0.045d;

    /** Spread of per-segment speed around the configured track speed. */
    private static final double SPEED_VARIANCE = 0.35d;

    /** Distance kept from the field edge. */
    private static final double EDGE_MARGIN = 0.5d;

    /**
     * Also kept in the inherited targets list so it is rendered; this field is the handle used for
     * moving it.
     */
    private DrillTarget target;
    /**
     * Horizontal position on the field relative to its centre, kept within plus or minus the limit
     * from moveTarget().
     */
    private double offset;
    /**
     * Signed speed in field units per second; its sign gives the direction.
     */
    private double velocity;
    private int onTargetTicks;
    private int totalTicks;
    /**
     * Current run of consecutive on-target ticks; bestStreak keeps the longest run.
     */
    private int streak;
    private int bestStreak;

    @Override
    public TrainingType getType() {
        return TrainingType.TRACKING;
    }

    @Override
    protected void onStart() {
        if (mc.player == null) return;
        anchorToPlayer();
        onTargetTicks = 0;
        totalTicks = 0;
        streak = 0;
        bestStreak = 0;
        offset = 0.0d;
        // Starts in a random direction at a randomised speed.
        velocity = randomSpeed() * (random.nextBoolean() ? 1.0d : -1.0d);
        target = new DrillTarget(positionFor(offset), width(), height());
        targets.add(target);
    }

    @Override
    protected void onTick() {
        // target stays null if onStart returned early without a player, so nothing moves or
        // scores.
        if (mc.player == null || target == null) return;

        long duration = TrainingManager.INSTANCE.getDurationMillis();
        if (duration > 0 && getElapsedMillis() >= duration) {
            finish();
            return;
        }

        updateAnchor();
        // The target moves before scoring, so the crosshair is tested against the position drawn
        // for this tick.
        moveTarget();
        scoreTick();
    }

    private void moveTarget() {
        // A field size of 8 and width 1 give 4 - 0.5 - 0.5 = 3. The max with zero pins the target
        // to the centre when the field is too narrow.
        double limit = Math.max(0.0d, TrainingManager.INSTANCE.getFieldSize() / 2.0d - width() / 2.0d - EDGE_MARGIN);
        // One tick adds a twentieth of the per-second speed: a velocity of 2 moves 0.1 per tick.
        offset += velocity * TICK_SECONDS;

        if (offset > limit || offset < -limit) {
            // Always bounce off the edges.
            offset = Mth.clamp(offset, -limit, limit);
            // Clamped back inside the limit, then sent the other way at a fresh random speed.
            velocity = Math.copySign(randomSpeed(), -velocity);
        } else if (random.nextDouble() < REVERSE_CHANCE) {
            // At 0.045 per tick a sweep lasts about 22 ticks on average before a random reversal.
            velocity = Math.copySign(randomSpeed(), -velocity);
        }

        target.moveTo(positionFor(offset));
    }

    private void scoreTick() {
        totalTicks++;
        if (isCrosshairOnTarget()) {
            onTargetTicks++;
            // hits and misses count ticks here, not clicks, so the inherited accuracy equals the
            // on-target share.
            hits++;
            streak++;
            bestStreak = Math.max(bestStreak, streak);
        } else {
            misses++;
            streak = 0;
        }
    }

    /** Checks whether the crosshair ray passes through the target. */
    private boolean isCrosshairOnTarget() {
        // Uses the same reach as the flick drill: twice the distance plus 8 blocks.
        double reach = TrainingManager.INSTANCE.getDistance() * 2.0d + 8.0d;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1.0f).scale(reach));
        return target.getBox().inflate(AIM_MARGIN).clip(eye, end).isPresent();
    }

    private Vec3 positionFor(double horizontal) {
        double h = height();
        return toWorld(
                horizontal,
                Math.max(-h / 2.0d + TrainingManager.INSTANCE.getTargetSize() / 2.0d, lowestOffset(h)),
                TrainingManager.INSTANCE.getDistance());
    }

    private double randomSpeed() {
        double base = TrainingManager.INSTANCE.getTrackSpeed();
        // The speed varies from 0.65 up to just under 1.35 times the configured track speed.
        return base * (0.65d + random.nextDouble() * SPEED_VARIANCE * 2.0d);
    }

    private double width() {
        return TrainingManager.INSTANCE.getTargetSize();
    }

    private double height() {
        return TrainingManager.INSTANCE.getTargetSize() * HEIGHT_RATIO;
    }

    @Override
    public void renderWorld(PoseStack stack, SubmitNodeCollector collector, Vec3 cameraPos) {
        DrillTargetRenderer.render(stack, collector, cameraPos, targets, FILL_COLOR, OUTLINE_COLOR);
    }

    @Override
    public String[][] getHudSections(float elapsedSeconds) {
        return timedSections(elapsedSeconds,
                new String[]{String.format("%.0f%%", onTargetPercent()), "ON TARGET"},
                new String[]{String.format("%.1fs", bestStreak * TICK_SECONDS), "BEST HOLD"});
    }

    private float onTargetPercent() {
        // Gives 0 before the first scored tick instead of dividing by zero.
        return totalTicks == 0 ? 0.0f : (onTargetTicks / (float) totalTicks) * 100.0f;
    }

    @Override
    public TrainingResult buildResult() {
        // The on-target percentage goes in the result's first value slot, where the flick drill
        // puts its average reaction time.
        return new TrainingResult(getType(), onTargetPercent(), hits, misses, getElapsedMillis());
    }
}
