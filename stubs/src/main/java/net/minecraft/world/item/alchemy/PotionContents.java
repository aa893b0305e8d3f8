// Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: only what the mod calls (see README).
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion gives. */
public class PotionContents {
    public static final PotionContents EMPTY = new PotionContents();

    private final List<MobEffectInstance> effects;

    public PotionContents(List<MobEffectInstance> effects) {
        this.effects = List.copyOf(effects);
    }

    public PotionContents() {
        this(List.of());
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return effects;
    }
}
