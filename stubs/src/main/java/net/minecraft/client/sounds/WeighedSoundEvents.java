// Stand-in for the host's net.minecraft.client.sounds.WeighedSoundEvents: only what the mod calls (see README).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
    private final java.util.List<net.minecraft.client.resources.sounds.Sound> sounds = new java.util.ArrayList<>();

    public WeighedSoundEvents(net.minecraft.resources.Identifier location, String subtitle) {
    }

    public void addSound(net.minecraft.client.resources.sounds.Sound sound) {
        sounds.add(sound);
    }
}
