/*
 * Drops vanilla's menu-background blur while the open screen is shown as a spatial GUI panel, so
 * the world around the panel stays sharp; the spatial GUI's own world blur (Blur World) still runs.
 */
package evo.mixin;

import evo.systems.spatial.SpatialBlurState;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class SpatialMenuBlurMixin {
    @Inject(method = "processBlurEffect", at = @At("HEAD"), cancellable = true)
    private void evo$dropMenuBlur(CallbackInfo ci) {
        if (SpatialGuiState.ownsScreen(Minecraft.getInstance().gui.screen()) && !SpatialBlurState.isApplyingBlur()) ci.cancel();
    }
}
