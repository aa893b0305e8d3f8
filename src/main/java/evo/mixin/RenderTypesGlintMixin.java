/*
 * Swaps the vanilla enchantment glint render types for EnchantGlintModule's own, whenever
 * GlintRenderTypes hands one out; a null answer leaves the vanilla glint in place.
 */
package evo.mixin;

import evo.render.glint.GlintRenderTypes;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypes.class)
public class RenderTypesGlintMixin {
    @Inject(method = "glint", at = @At("HEAD"), cancellable = true)
    private static void evo$itemGlint(CallbackInfoReturnable<RenderType> cir) {
        RenderType type = GlintRenderTypes.item();
        if (type != null) cir.setReturnValue(type);
    }

    @Inject(method = "glintTranslucent", at = @At("HEAD"), cancellable = true)
    private static void evo$itemGlintTranslucent(CallbackInfoReturnable<RenderType> cir) {
        RenderType type = GlintRenderTypes.itemTranslucent();
        if (type != null) cir.setReturnValue(type);
    }

    @Inject(method = "entityGlint", at = @At("HEAD"), cancellable = true)
    private static void evo$entityGlint(CallbackInfoReturnable<RenderType> cir) {
        RenderType type = GlintRenderTypes.entity();
        if (type != null) cir.setReturnValue(type);
    }

    @Inject(method = "armorEntityGlint", at = @At("HEAD"), cancellable = true)
    private static void evo$armorGlint(CallbackInfoReturnable<RenderType> cir) {
        RenderType type = GlintRenderTypes.armor();
        if (type != null) cir.setReturnValue(type);
    }
}
