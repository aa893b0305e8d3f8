// Stand-in for the host's net.minecraft.world.level.material.Fluid: only what the mod calls (see README).
package net.minecraft.world.level.material;

/** A kind of fluid; the stand-in names none. */
public class Fluid {
}
