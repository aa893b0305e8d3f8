// Stand-in for the host's net.minecraft.world.phys.HitResult: only what the mod calls (see README).
package net.minecraft.world.phys;

public class HitResult {
}
