// Stand-in for the host's net.minecraft.world.effect.MobEffectInstance: only what the mod calls (see README).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect applied for a number of ticks at an amplifier (0 is level I). */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    /** A duration of -1 never runs out. */
    public boolean isInfiniteDuration() {
        return duration == -1;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.value() == other.value();
    }
}
