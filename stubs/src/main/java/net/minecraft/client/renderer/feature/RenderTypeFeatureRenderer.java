// Stand-in for the host's net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

/** Collects the frame's vertices per render type. */
public class RenderTypeFeatureRenderer {
    private final java.util.Map<net.minecraft.client.renderer.rendertype.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> builders = new java.util.HashMap<>();

    private com.mojang.blaze3d.vertex.VertexConsumer getVertexBuilder(net.minecraft.client.renderer.rendertype.RenderType renderType) {
        return builders.computeIfAbsent(renderType, type -> new com.mojang.blaze3d.vertex.BufferBuilder(
                new com.mojang.blaze3d.vertex.ByteBufferBuilder(256), type.primitiveTopology(), type.format()));
    }
}
