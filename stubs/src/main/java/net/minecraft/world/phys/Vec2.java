// Stand-in for the host's net.minecraft.world.phys.Vec2: only what the mod calls (see README).
package net.minecraft.world.phys;

/** A 2D point. */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
