// Stand-in for the host's net.minecraft.client.resources.sounds.Sound: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public class Sound {
    private final net.minecraft.resources.Identifier location;

    public Sound(net.minecraft.resources.Identifier location, net.minecraft.util.valueproviders.ConstantFloat volume,
            net.minecraft.util.valueproviders.ConstantFloat pitch, int weight, Type type, boolean stream, boolean preload,
            int attenuationDistance) {
        this.location = location;
    }

    /** Where the sound's data sits among the resources: sounds/<path>.ogg in the same namespace. */
    public net.minecraft.resources.Identifier getPath() {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
