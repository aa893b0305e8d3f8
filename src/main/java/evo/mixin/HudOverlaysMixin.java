/*
 * Hides the nausea overlay while NoRenderModule's remove-bad-effects option is on, and the boss
 * bars while its remove-boss-bar option is on.
 */
package evo.mixin;

import evo.systems.base.modules.impl.misc.NoRenderModule;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudOverlaysMixin {
    @Inject(method = "extractConfusionOverlay", at = @At("HEAD"), cancellable = true)
    private void evo$removeConfusionOverlay(GuiGraphicsExtractor graphics, float strength, CallbackInfo ci) {
        if (NoRenderModule.INSTANCE.isRemoveBadEffect()) ci.cancel();
    }

    @Inject(method = "extractBossOverlay", at = @At("HEAD"), cancellable = true)
    private void evo$removeBossBar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (NoRenderModule.INSTANCE.isRemoveBossBar()) ci.cancel();
    }
}
