// Stand-in for the host's net.minecraft.world.entity.Avatar: only what the mod calls (see README).
package net.minecraft.world.entity;

public class Avatar extends LivingEntity {
    public Avatar(net.minecraft.world.level.Level level) {
        super(level);
    }

    protected Avatar() {
        this(null);
    }

    /** The skin layers the player shows; the stand-in shows them all. */
    public boolean isModelPartShown(net.minecraft.world.entity.player.PlayerModelPart part) {
        return true;
    }
}
