// Stand-in for the host's net.minecraft.world.level.material.FluidState: only what the mod calls (see README).
package net.minecraft.world.level.material;

/** The fluid in a block: none, or water/lava by the block's own say. */
public class FluidState {
    /** The stand-in's only fluid is water, so a fluid carries the water tag alone. */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return fluid && tag.equals(net.minecraft.tags.FluidTags.WATER);
    }

    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState SOURCE = new FluidState(true);

    private final boolean fluid;

    public FluidState(boolean fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return !fluid;
    }
}
