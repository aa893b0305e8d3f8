/*
 * Forces SpatialGuiManager.skipWindowOverride on for the whole of
 * SubtitleOverlay.extractRenderState. At return it puts back whatever value the flag had on entry.
 */
package evo.mixin;

import evo.systems.spatial.SpatialGuiManager;

import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubtitleOverlay.class)
public class SubtitleOverlayMixin {
    /**
     * Saved at HEAD, so a flag an outer caller had already set stays set after the method returns.
     */
    @Unique private boolean wasSkipped;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void spatialGUI$skipWindowOverrideSubtitles(CallbackInfo ci) {
        wasSkipped = SpatialGuiManager.skipWindowOverride;
        SpatialGuiManager.skipWindowOverride = true;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void spatialGUI$restoreWindowOverrideSubtitles(CallbackInfo ci) {
        SpatialGuiManager.skipWindowOverride = wasSkipped;
    }
}
