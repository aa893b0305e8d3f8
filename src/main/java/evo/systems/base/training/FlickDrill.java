/*
 * Runs an aim drill in which a fixed number of square targets stay on a field anchored in front of
 * the player, and each hit is swapped for a new target right away. onStart fills the field,
 * onClick casts the view ray, scores a hit or a miss and adds a replacement, and onTick ends a
 * timed run and refills the field if targets went missing. Placement splits the field into a 4x4
 * grid of jittered cells. It keeps cells that are clear and far enough from live targets, and
 * prefers cells away from where the crosshair currently meets the field plane. Reaction times of
 * hits are added up and averaged for the HUD and the final result.
 */
package evo.systems.base.training;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

/**
 * Flick training: targets appear around the anchored field. Each hit is
 * scored and instantly replaced by a new target, preferably placed away from
 * the player's current aim spot ({@link #pickPosition(double)}).
 */
public final class FlickDrill extends AnchoredDrill {

    /** Fill color used for the flick targets. */
    private static final int FILL_COLOR = 0x55C93E;
    /** Outline color used for the flick targets. */
    private static final int OUTLINE_COLOR = 0x8CFF5A;

    /** Widens the ray test by a hair so edge hits don't get eaten by float error. */
    private static final double AIM_MARGIN = 0.02d;

    /** Flicking grid resolution: the field is split 4x4. */
    private static final int GRID_CELLS = 4;
    /** Random offset retained within each grid cell so targets never sit dead-centre. */
    private static final double CELL_JITTER = 0.55d;
    /** A new target should land at least this many cell sizes away from the aim spot, so it reads as an actual flick. */
    private static final double MIN_FLICK_CELLS = 1.2d;
    /** Minimum clear space from already-live targets, as a multiple of the target size. */
    private static final double MIN_SEPARATION_FACTOR = 1.7d;

    /**
     * Sum of the non-negative reaction times of all hits; averageReaction() divides it by hits.
     */
    private long reactionSum;

    @Override
    public TrainingType getType() {
        return TrainingType.FLICKING;
    }

    @Override
    protected void onStart() {
        // Without a player neither the anchor nor any targets are set up.
        if (mc.player == null) return;
        reactionSum = 0L;
        anchorToPlayer();

        int count = TrainingManager.INSTANCE.getTargetCount();
        for (int i = 0; i < count; i++) {
            // Targets are added one at a time, so each placement keeps its separation from the
            // targets placed before it.
            targets.add(spawnTarget());
        }
    }

    @Override
    protected void onTick() {
        if (mc.player == null) return;

        long duration = TrainingManager.INSTANCE.getDurationMillis();
        // A duration of zero or less means the run has no time limit.
        if (duration > 0 && getElapsedMillis() >= duration) {
            finish();
            return;
        }

        updateAnchor();

        // Keep the field full in case a target was lost without being hit.
        int count = TrainingManager.INSTANCE.getTargetCount();
        // Hit targets can stay in the list until they expire, so only unhit ones count toward the
        // target count.
        long live = targets.stream().filter(t -> !t.isHit()).count();
        while (live < count) {
            targets.add(spawnTarget());
            live++;
        }
    }

    @Override
    public void onClick(boolean attack) {
        // Only attack clicks are scored; other clicks are ignored, not counted as misses.
        if (!attack || mc.player == null) return;

        DrillTarget hit = raycast();
        if (hit == null) {
            // A click whose ray meets no unhit target counts as a miss, which lowers accuracy.
            misses++;
            return;
        }

        hit.setHitMillis(System.currentTimeMillis());
        hits++;
        // A negative reaction time is counted as zero, so it cannot lower the sum.
        reactionSum += Math.max(0L, hit.getReactionMillis());

        // The chain never breaks: trade the hit target for the next one.
        targets.add(spawnTarget());
        TrainingManager.INSTANCE.playHitFeedback();
    }

    /** Nearest not-yet-hit target under the crosshair. */
    private DrillTarget raycast() {
        // The ray reaches well past the field: a distance of 10 gives 10 * 2 + 8 = 28 blocks.
        double reach = TrainingManager.INSTANCE.getDistance() * 2.0d + 8.0d;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1.0f).scale(reach));

        DrillTarget best = null;
        double bestDist = Double.MAX_VALUE;
        for (DrillTarget target : targets) {
            if (target.isHit()) continue;

            var inflated = target.getBox().inflate(AIM_MARGIN);
            var clip = inflated.clip(eye, end);
            if (clip.isEmpty()) continue;

            // Squared distance is enough to compare hits, so the nearest box along the ray wins
            // when targets overlap on screen.
            double dist = eye.distanceToSqr(clip.get());
            if (dist < bestDist) {
                bestDist = dist;
                best = target;
            }
        }
        return best;
    }

    /**
     * Places a square target in scattered 4x4 cells, preferring cells away
     * from the player's current aim spot and keeping clearance from targets
     * still alive.
     */
    private DrillTarget spawnTarget() {
        double size = TrainingManager.INSTANCE.getTargetSize();
        return new DrillTarget(pickPosition(size), size, size);
    }

    private Vec3 pickPosition(double size) {
        TrainingManager t = TrainingManager.INSTANCE;
        double distance = t.getDistance();
        double halfField = t.getFieldSize() / 2.0d;
        // The field's lower edge is raised to lowestOffset(size) when that is higher, so rows fill
        // only the usable height.
        double lowest = Math.max(-halfField, lowestOffset(size));
        double cellW = (2.0d * halfField) / GRID_CELLS;
        // For a field size of 8 with lowest at -4, cells are 2 wide and 2 tall, and minSeparation
        // becomes 2 * 1.2 = 2.4.
        double cellH = (halfField - lowest) / GRID_CELLS;

        // The spot the player is aiming at — targets prefer to spawn away from it.
        double[] aim = aimOnPlane(distance);
        // The larger cell side is used, so a flick always spans more than one cell in the bigger
        // direction.
        double minSeparation = Math.max(cellW, cellH) * MIN_FLICK_CELLS;

        List<Vec3> clear = new ArrayList<>();
        List<Vec3> fastFlicks = new ArrayList<>();
        for (int col = 0; col < GRID_CELLS; col++) {
            for (int row = 0; row < GRID_CELLS; row++) {
                // Starts from the cell centre and shifts it by jitter() times half of CELL_JITTER
                // of the cell size, so targets scatter within their cells.
                double x = -halfField + cellW * (col + 0.5d) + jitter() * cellW * CELL_JITTER / 2.0d;
                double y = lowest + cellH * (row + 0.5d) + jitter() * cellH * CELL_JITTER / 2.0d;
                Vec3 candidate = toWorld(x, y, distance);

                if (!isClear(candidate, size, size)) continue;
                // Separation is measured between world positions and grows with target size: at
                // size 1 a candidate must be at least 1.7 from every unhit target.
                if (clearanceFromLiveTargets(candidate) < size * MIN_SEPARATION_FACTOR) continue;

                clear.add(candidate);
                // With no aim point every clear cell counts as a flick cell.
                if (aim == null || Math.hypot(x - aim[0], y - aim[1]) >= minSeparation) {
                    fastFlicks.add(candidate);
                }
            }
        }

        // Far-from-aim cells are preferred, but clear cells near the aim still win over no target
        // at all.
        List<Vec3> pool = !fastFlicks.isEmpty() ? fastFlicks : clear;
        if (pool.isEmpty()) {
            // No clear cell left: drop anywhere inside the field.
            return toWorld(jitter() * halfField, lowest + random.nextDouble() * (halfField - lowest), distance);
        }
        return pool.get(random.nextInt(pool.size()));
    }

    private double clearanceFromLiveTargets(Vec3 pos) {
        // With no unhit targets this stays at MAX_VALUE, so the separation check passes.
        double min = Double.MAX_VALUE;
        for (DrillTarget target : targets) {
            if (target.isHit()) continue;
            min = Math.min(min, pos.distanceTo(target.getCenter()));
        }
        return min;
    }

    @Override
    public void renderWorld(PoseStack stack, SubmitNodeCollector collector, Vec3 cameraPos) {
        DrillTargetRenderer.render(stack, collector, cameraPos, targets, FILL_COLOR, OUTLINE_COLOR);
    }

    @Override
    public String[][] getHudSections(float elapsedSeconds) {
        return timedSections(elapsedSeconds,
                new String[]{String.valueOf(hits), "HITS"},
                new String[]{averageReaction() + "ms", "REACTION"},
                new String[]{String.format("%.0f%%", getAccuracyPercent()), "ACCURACY"});
    }

    private long averageReaction() {
        // Integer division rounds down, and zero hits give 0 ms rather than a division by zero.
        return hits == 0 ? 0L : reactionSum / (long) hits;
    }

    @Override
    public TrainingResult buildResult() {
        // The average reaction time goes in the result's first value slot.
        return new TrainingResult(getType(), averageReaction(), hits, misses, getElapsedMillis());
    }
}
