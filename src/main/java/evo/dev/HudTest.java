/*
 * Calls Hud.getMobEffectSprite for the given effect holder and returns the sprite identifier it
 * yields.
 */
package evo.dev;

import net.minecraft.client.gui.Hud;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class HudTest {
    public Identifier test(Holder<MobEffect> effect) {
        return Hud.getMobEffectSprite(effect);
    }
}
