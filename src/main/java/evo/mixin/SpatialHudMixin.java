/*
 * Leaves the HUD out while a spatial GUI panel is up with Hide HUD on, and the hotbar's
 * decorations (health and food), the effects and the boss bars with Hide Hotbar on.
 */
package evo.mixin;

import evo.systems.spatial.SpatialGuiManager;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class SpatialHudMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void evo$spatialHideHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.hidesHud()) ci.cancel();
    }

    @Inject(method = "extractPlayerHealth", at = @At("HEAD"), cancellable = true)
    private void evo$spatialHideHotbar(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.hidesHotbar()) ci.cancel();
    }

    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void evo$spatialHideEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.hidesHotbar()) ci.cancel();
    }

    @Inject(method = "extractBossOverlay", at = @At("HEAD"), cancellable = true)
    private void evo$spatialHideBossBars(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        SpatialGuiManager manager = SpatialGuiState.renderer();
        if (manager != null && manager.hidesHotbar()) ci.cancel();
    }
}
