// Stand-in for the host's net.minecraft.world.damagesource.DamageSource: only what the mod calls (see README).
package net.minecraft.world.damagesource;

/** What hurt an entity; the stand-in has no damage types, so it carries nothing. */
public class DamageSource {
}
