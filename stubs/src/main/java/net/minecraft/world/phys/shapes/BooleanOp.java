// Stand-in for the host's net.minecraft.world.phys.shapes.BooleanOp: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
