// Stand-in for the host's net.minecraft.client.sounds.WeighedSoundEvents: only what the mod calls (see README).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
