/*
 * Leaves out vanilla's effect icons, scoreboard sidebar and player list while the Interface module
 * draws its own Effects, Scoreboard and Tab List elements in their place.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.InterfaceModule;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class InterfaceVanillaHudMixin {
    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void evo$skipEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (InterfaceModule.INSTANCE.isEnabled() && InterfaceModule.INSTANCE.isEnablePotions()) ci.cancel();
    }

    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void evo$skipSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (InterfaceModule.INSTANCE.isEnabled() && InterfaceModule.INSTANCE.isEnableScoreBar()) ci.cancel();
    }

    @Inject(method = "extractTabList", at = @At("HEAD"), cancellable = true)
    private void evo$skipTabList(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (InterfaceModule.INSTANCE.isEnabled() && InterfaceModule.INSTANCE.isEnableTab()) ci.cancel();
    }
}
