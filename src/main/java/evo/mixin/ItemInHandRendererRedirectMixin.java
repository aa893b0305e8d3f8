/*
 * Brackets the first-person hand render so HandShaderTarget can draw the hands into its own
 * target while CustomHandModule's shader is on; HudRenderPass composites them later in the frame.
 */
package evo.mixin;

import evo.render.shader.HandShaderTarget;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererRedirectMixin {
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"))
    private void evo$beginHandRedirect(CallbackInfo ci) {
        HandShaderTarget.beginRedirect();
    }

    @Inject(method = "submitHandsWithItems", at = @At("RETURN"))
    private void evo$endHandRedirect(CallbackInfo ci) {
        HandShaderTarget.endRedirect();
    }
}
