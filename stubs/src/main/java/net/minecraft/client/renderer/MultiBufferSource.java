// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource: only what the stand-in host calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out a buffer for each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
