/*
 * Plays a shot style over wall-clock time. begin records the geometry, the style and the start
 * instant. Each sample then turns elapsed time into smoothed progress, lets the style place the
 * camera, raises it by the height offset and out of view-blocking blocks, and aims it. sample
 * needs begin first, because stop clears what it reads.
 */
package evo.systems.showcase;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Samples a {@link ShotStyle} over wall-clock time into a {@link CameraFrame}. */
public final class ShotPlayer {

    private static final double LEAD_IN_SECONDS = 0.35D;
    private static final double LEAD_OUT_SECONDS = 0.6D;
    private static final double NANOS_PER_SECOND = 1_000_000_000D;
    private static final double RADIANS_TO_DEGREES = 57.29577951308232D;
    private static final double MIN_FLIGHT_SECONDS = 0.5D;
    private static final double UNBLOCK_STEP = 0.5D;
    private static final int UNBLOCK_ATTEMPTS = 24;

    /**
     * Every sample reuses and returns this one frame, so each call overwrites what the previous
     * caller received.
     */
    private final CameraFrame frame = new CameraFrame();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    @Getter private ShotGeometry geometry;
    @Getter private ShotStyle shot;
    @Getter private boolean active;
    private double flightSeconds;
    private long startNanos;

    /** Begins playing {@code shot} over {@code seconds}. */
    public void begin(final ShotGeometry geometry, final ShotStyle shot, final double seconds) {
        this.geometry = geometry;
        this.shot = shot;
        // Flights shorter than 0.5 seconds are stretched to 0.5, which also keeps the division in
        // sample away from zero.
        this.flightSeconds = Math.max(seconds, MIN_FLIGHT_SECONDS);
        this.startNanos = System.nanoTime();
        this.active = true;
    }

    /** Ends playback. */
    public void stop() {
        this.active = false;
        this.geometry = null;
        this.shot = null;
    }

    /** The whole recording: lead-in, the flight, and the lead-out. */
    public double totalSeconds() {
        // A 4 second flight plays for 0.35 + 4 + 0.6 = 4.95 seconds.
        return LEAD_IN_SECONDS + flightSeconds + LEAD_OUT_SECONDS;
    }

    /** How far into the recording playback currently is, in seconds. */
    public double elapsedSeconds() {
        return (System.nanoTime() - startNanos) / NANOS_PER_SECOND;
    }

    /** Whether the recording has run its full course. */
    public boolean isFinished() {
        return !active || elapsedSeconds() >= totalSeconds();
    }

    /** The camera frame at {@code elapsedSeconds}, terrain-avoided and aimed at the target. */
    public CameraFrame sample(final BlockGetter level) {
        // Progress holds at 0 through the lead-in and at 1 through the lead-out. With a 4 second
        // flight, 2.35 seconds elapsed gives (2.35 - 0.35) / 4 = 0.5.
        final double flightProgress = (elapsedSeconds() - LEAD_IN_SECONDS) / flightSeconds;
        final double clamped = flightProgress <= 0.0D ? 0.0D : Math.min(flightProgress, 1.0D);
        shot.locate(geometry, smoother(clamped), frame);
        frame.setPosition(frame.getX(), frame.getY() + geometry.heightOffset(), frame.getZ());
        avoidTerrain(level);
        aimAtTarget();
        return frame;
    }

    /**
     * Computes 6t^5 - 15t^4 + 10t^3, which maps 0, 0.5 and 1 to themselves with zero speed and
     * acceleration at both ends, so the camera eases in and out.
     */
    private static double smoother(final double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private void avoidTerrain(final BlockGetter level) {
        // Tests only the block at the camera. If that block is blocked, the camera rises in
        // half-block steps up to 12 blocks; if every step is blocked, it stays where the style put
        // it.
        if (!obstructed(level, frame.getY())) return;
        for (int step = 1; step <= UNBLOCK_ATTEMPTS; step++) {
            final double liftedY = frame.getY() + step * UNBLOCK_STEP;
            if (!obstructed(level, liftedY)) {
                frame.setPosition(frame.getX(), liftedY, frame.getZ());
                return;
            }
        }
    }

    private boolean obstructed(final BlockGetter level, final double y) {
        probe.set(frame.getX(), y, frame.getZ());
        final BlockState state = level.getBlockState(probe);
        return state.isViewBlocking(level, probe);
    }

    private void aimAtTarget() {
        final double dx = frame.getTargetX() - frame.getX();
        final double dy = frame.getTargetY() - frame.getY();
        final double dz = frame.getTargetZ() - frame.getZ();
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        // A target straight along +X (dx 1, dz 0) gives yaw -90. A target 10 below and 10 across
        // gives pitch 45, so looking down is positive.
        frame.setRotation((float) (-Math.atan2(dx, dz) * RADIANS_TO_DEGREES),
                (float) (-Math.atan2(dy, horizontal) * RADIANS_TO_DEGREES));
    }
}
