/*
 * Holds one drill target's centre, half extents and timestamps, all taken from the wall clock. A
 * hitMillis of zero means the target is still alive. Setting it through the Lombok setter starts
 * the death fade, and isExpired, getFade and getReactionMillis are all derived from it. Lombok
 * generates getters for every field.
 */
package evo.systems.base.training;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One box-shaped target in a drill.
 */
@Getter
public final class DrillTarget {

    /** How long a hit target lingers, fading, before it expires. */
    private static final float DEATH_FADE_MILLIS = 180f;

    /** Centre, in world space. */
    private Vec3 center;

    /** Half-width / half-height, in world units. */
    private final double halfWidth;
    private final double halfHeight;

    /** When this target was created. */
    private final long spawnMillis;

    /** When this target was hit. Zero while still alive. */
    @Setter
    private long hitMillis;

    /**
     * Width and height are halved once here, and the spawn time is stamped from the wall clock.
     */
    public DrillTarget(Vec3 center, double width, double height) {
        this.center = center;
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        this.spawnMillis = System.currentTimeMillis();
    }

    /** Re-centres the target in place, without re-stamping its spawn time. */
    public void moveTo(Vec3 center) {
        this.center = center;
    }

    public AABB getBox() {
        return new AABB(this.center.x - this.halfWidth, this.center.y - this.halfHeight, this.center.z - this.halfWidth,
                this.center.x + this.halfWidth, this.center.y + this.halfHeight, this.center.z + this.halfWidth);
    }

    public boolean isHit() {
        return this.hitMillis != 0;
    }

    /** Milliseconds from spawn to now. */
    public long getLifetimeMillis() {
        return System.currentTimeMillis() - this.spawnMillis;
    }

    /** Milliseconds from spawn to the hit. Only meaningful once {@link #isHit()} is true. */
    public long getReactionMillis() {
        // Before a hit, hitMillis is zero, so this returns the negative of spawnMillis.
        return this.hitMillis - this.spawnMillis;
    }

    public boolean isExpired() {
        // A target expires only after it has been hit and more than 180 ms have passed since.
        return isHit() && System.currentTimeMillis() - this.hitMillis > DEATH_FADE_MILLIS;
    }

    /** 1 while alive, falling to 0 as a hit target fades out. */
    public float getFade() {
        if (!isHit()) return 1F;
        float elapsed = System.currentTimeMillis() - this.hitMillis;
        // Example: 90 ms after a hit the fade is 1 - 90/180 = 0.5; from 180 ms on it stays clamped
        // at 0.
        return Math.max(0F, 1F - elapsed / DEATH_FADE_MILLIS);
    }
}
