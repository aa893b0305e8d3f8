/*
 * Draws the client overlay (HudRenderPass) at the end of every game render, on top of what vanilla
 * drew this frame.
 */
package evo.mixin;

import evo.render.HudRenderPass;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererHudMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void evo$renderHud(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        HudRenderPass.render(deltaTracker);
    }
}
