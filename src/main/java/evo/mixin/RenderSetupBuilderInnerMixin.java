/*
 * Tracks which texture a render-setup builder binds to the "Sampler0" slot and carries it onto the
 * RenderSetup that the builder produces, using EvoRenderTypes' builder and setup registries.
 * withTexture records the texture against the builder it returns, and createRenderSetup looks it
 * up by this builder. The texture must therefore be set before the build call for it to pass on.
 */
package evo.mixin;

import evo.render.EvoRenderTypes;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSetup.RenderSetupBuilder.class)
public abstract class RenderSetupBuilderInnerMixin {
    @Inject(method = "withTexture(Ljava/lang/String;Lnet/minecraft/resources/Identifier;)Lnet/minecraft/client/renderer/rendertype/RenderSetup$RenderSetupBuilder;",
            at = @At("RETURN"))
    private void evo$onTexture(String name, Identifier texture, CallbackInfoReturnable<RenderSetup.RenderSetupBuilder> cir) {
        // Only the Sampler0 slot is recorded; other sampler names and a null texture are ignored.
        if ("Sampler0".equals(name) && texture != null)
            EvoRenderTypes.registerBuilderTexture(cir.getReturnValue(), texture);
    }

    @Inject(method = "createRenderSetup", at = @At("RETURN"))
    private void evo$onBuild(CallbackInfoReturnable<RenderSetup> cir) {
        // Looked up by this builder instance; null means no Sampler0 texture was recorded for it.
        Identifier tex = EvoRenderTypes.getBuilderTexture(this);
        if (tex != null) EvoRenderTypes.registerSetupTexture(cir.getReturnValue(), tex);
    }
}
