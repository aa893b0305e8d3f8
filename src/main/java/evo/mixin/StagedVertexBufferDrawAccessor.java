/*
 * Reads the fields of a StagedVertexBuffer.Draw that describe its geometry: vertex count,
 * primitive topology, vertex format and quad sorting. A Draw to read can come from
 * StagedVertexBufferAccessor.evo$getLastBuildingDraw.
 */
package evo.mixin;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StagedVertexBuffer.Draw.class)
public interface StagedVertexBufferDrawAccessor {
    @Accessor("vertexCount")
    int evo$getVertexCount();

    @Accessor("primitiveTopology")
    PrimitiveTopology evo$getPrimitiveTopology();

    @Accessor("format")
    VertexFormat evo$getFormat();

    @Accessor("quadSorting")
    VertexSorting evo$getQuadSorting();
}
