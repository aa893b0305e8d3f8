/*
 * Scales the view bobbing by Zoom's bobbing scale, so with Relative View Bobbing a zoomed view bobs
 * no more on screen than an unzoomed one.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import evo.systems.base.modules.impl.misc.ZoomModule;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
public class GameRendererZoomMixin {
    @ModifyExpressionValue(method = "bobView", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/entity/ClientAvatarState;getInterpolatedBob(F)F"))
    private float evo$relativeViewBobbing(float bob) {
        return (float) (bob * ZoomModule.INSTANCE.bobbingScale());
    }
}
