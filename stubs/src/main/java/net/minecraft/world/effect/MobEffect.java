// Stand-in for the host's net.minecraft.world.effect.MobEffect: only what the mod calls (see README).
package net.minecraft.world.effect;

public class MobEffect {
}
