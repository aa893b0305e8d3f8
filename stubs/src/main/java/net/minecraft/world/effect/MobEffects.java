// Stand-in for the host's net.minecraft.world.effect.MobEffects: only what the mod calls (see README).
package net.minecraft.world.effect;

public class MobEffects {
}
