/*
 * The HUD draws the spyglass overlay among the camera overlays when Zoom's Spyglass Overlay says
 * so: also while zooming, or never.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import evo.systems.base.modules.impl.misc.ZoomModule;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Hud.class)
public class HudSpyglassOverlayMixin {
    @ModifyExpressionValue(method = "extractCameraOverlays", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;isScoping()Z"))
    private boolean evo$spyglassOverlay(boolean scoping) {
        return ZoomModule.INSTANCE.shouldRenderOverlay(scoping);
    }
}
