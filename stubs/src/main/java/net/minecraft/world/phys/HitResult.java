// Stand-in for the host's net.minecraft.world.phys.HitResult: only what the mod calls (see README).
package net.minecraft.world.phys;

/** What a ray met: nothing, a block or an entity, and where. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
