/*
 * Replaces the FOV modifier of a spyglass in use with the one Zoom's Spyglass Behav gives.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.ZoomModule;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AbstractClientPlayer.class)
public class AbstractClientPlayerSpyglassMixin {
    @ModifyConstant(method = "getFieldOfViewModifier", constant = @Constant(floatValue = 0.1F))
    private float evo$spyglassBehaviour(float modifier) {
        return ZoomModule.INSTANCE.spyglassModifier(modifier);
    }
}
