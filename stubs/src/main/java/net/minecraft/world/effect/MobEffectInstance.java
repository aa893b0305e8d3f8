// Stand-in for the host's net.minecraft.world.effect.MobEffectInstance: only what the mod calls (see README).
package net.minecraft.world.effect;

public class MobEffectInstance {
}
