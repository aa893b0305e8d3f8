/*
 * Gives no render type to the vanilla body of a player who wears a full-body skin cosmetic, so
 * only the skin is drawn in its place; the body's layers still are.
 */
package evo.mixin;

import evo.systems.cosmetic.render.SkinRenderer;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererSkinMixin {
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void evo$hideVanillaBody(LivingEntityRenderState state, boolean isBodyVisible, boolean forceTransparent, boolean appearGlowing,
                                     CallbackInfoReturnable<RenderType> cir) {
        if (SkinRenderer.shouldHideVanilla(state.id)) {
            cir.setReturnValue(null);
        }
    }
}
