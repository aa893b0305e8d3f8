// Stand-in for the host's net.minecraft.world.effect.MobEffects: only what the mod calls (see README).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The effects the mod names, registered in BuiltInRegistries.MOB_EFFECT. */
public class MobEffects {
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health");
    public static final Holder<MobEffect> NAUSEA = register("nausea");

    private static Holder<MobEffect> register(String path) {
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(path), new MobEffect());
        return () -> effect;
    }
}
