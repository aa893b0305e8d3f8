// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    net.minecraft.resources.Identifier getLocation();
}
