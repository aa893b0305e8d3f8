// Stand-in for the host's net.minecraft.sounds.SoundEvent: only what the mod calls (see README).
package net.minecraft.sounds;

public class SoundEvent {
    private final net.minecraft.resources.Identifier location;

    private SoundEvent(net.minecraft.resources.Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(net.minecraft.resources.Identifier location) {
        return new SoundEvent(location);
    }

    public net.minecraft.resources.Identifier location() {
        return location;
    }
}
