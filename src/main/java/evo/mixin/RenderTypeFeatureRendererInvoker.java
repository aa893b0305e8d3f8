/*
 * Exposes RenderTypeFeatureRenderer's getVertexBuilder so other code can fetch the vertex consumer
 * it uses for a given RenderType.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderTypeFeatureRenderer.class)
public interface RenderTypeFeatureRendererInvoker {
    @Invoker("getVertexBuilder")
    VertexConsumer evo$getVertexBuilder(RenderType renderType);
}
