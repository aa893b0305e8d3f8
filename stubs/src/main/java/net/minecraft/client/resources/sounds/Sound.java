// Stand-in for the host's net.minecraft.client.resources.sounds.Sound: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public class Sound {
}
