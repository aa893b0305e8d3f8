/*
 * Reads StagedVertexBuffer's private state: the draw being built, the BufferBuilder last used for
 * vertices and the GPU buffer now in use. The returned Draw can be read further through
 * StagedVertexBufferDrawAccessor.
 */
package evo.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StagedVertexBuffer.class)
public interface StagedVertexBufferAccessor {
    @Accessor("lastBuildingDraw")
    StagedVertexBuffer.Draw evo$getLastBuildingDraw();

    @Accessor("lastVertexBuilder")
    BufferBuilder evo$getLastVertexBuilder();

    @Accessor("currentVertexBuffer")
    GpuBuffer evo$getCurrentVertexBuffer();
}
