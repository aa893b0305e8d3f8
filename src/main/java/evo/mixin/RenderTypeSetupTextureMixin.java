/*
 * Carries the texture one step further, from RenderSetup to RenderType. When RenderType.create
 * builds a layer from a setup, any texture that EvoRenderTypes holds for that setup is registered
 * against the returned RenderType. The setup's texture must already have been recorded when the
 * builder built it.
 */
package evo.mixin;

import evo.render.EvoRenderTypes;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderType.class)
public abstract class RenderTypeSetupTextureMixin {
    @Inject(method = "create(Ljava/lang/String;Lnet/minecraft/client/renderer/rendertype/RenderSetup;)Lnet/minecraft/client/renderer/rendertype/RenderType;",
            at = @At("RETURN"))
    private static void evo$onCreate(String name, RenderSetup setup, CallbackInfoReturnable<RenderType> cir) {
        // A setup with no recorded texture gives null, and the new layer stays unregistered.
        Identifier tex = EvoRenderTypes.getSetupTexture(setup);
        if (tex != null) EvoRenderTypes.registerLayerTexture(cir.getReturnValue(), tex);
    }
}
