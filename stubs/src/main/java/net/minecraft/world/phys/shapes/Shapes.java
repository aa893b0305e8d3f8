// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
