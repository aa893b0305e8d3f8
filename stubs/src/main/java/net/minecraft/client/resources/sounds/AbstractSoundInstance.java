// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
