// Stand-in for the host's net.minecraft.world.phys.shapes.BooleanOp: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

/** How two shapes are combined; ONLY_FIRST keeps what the first has and the second lacks. */
public enum BooleanOp {
    ONLY_FIRST
}
