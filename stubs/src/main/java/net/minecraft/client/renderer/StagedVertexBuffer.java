// Stand-in for the host's net.minecraft.client.renderer.StagedVertexBuffer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Collects the frame's feature draws into one shared vertex buffer; each Draw is a vertex range of it, one per run of
 * submits that share a topology, format and sorting, written by one builder per render type in turn. upload puts
 * every draw into one GPU buffer and execute draws them, each render type's part with its pipeline and textures (a
 * texture not loaded yet is loaded then; the stand-in keeps no pixels).
 */
public class StagedVertexBuffer {
    private Draw lastBuildingDraw;
    private BufferBuilder lastVertexBuilder;
    private RenderType lastRenderType;
    private GpuBuffer currentVertexBuffer;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<Draw, ExecuteInfo> executeInfos = new IdentityHashMap<>();
    /** Vertices written of each render type since the frame began, for the stand-in host to report. */
    private final Map<RenderType, Integer> frameVertices = new IdentityHashMap<>();

    /** The builder a render type's vertices go to: the current one, or a new one in the same or a new draw. */
    public BufferBuilder getBuffer(RenderType renderType) {
        if (renderType == lastRenderType) return lastVertexBuilder;
        VertexSorting sorting = renderType.sortOnUpload() ? VertexSorting.DISTANCE_TO_ORIGIN : null;
        endBuilder();
        if (lastBuildingDraw == null || !lastBuildingDraw.matches(renderType.primitiveTopology(), renderType.format(), sorting)) {
            lastBuildingDraw = new Draw(renderType.primitiveTopology(), renderType.format(), sorting);
            draws.add(lastBuildingDraw);
        }
        lastRenderType = renderType;
        lastVertexBuilder = new BufferBuilder(new ByteBufferBuilder(256), renderType.primitiveTopology(), renderType.format());
        return lastVertexBuilder;
    }

    /** Adds the current builder's vertices to its draw. */
    private void endBuilder() {
        if (lastVertexBuilder == null) return;
        com.mojang.blaze3d.vertex.MeshData mesh = lastVertexBuilder.build();
        if (mesh != null) {
            lastBuildingDraw.parts.add(new Part(lastRenderType, lastBuildingDraw.vertexCount, mesh.drawState().vertexCount()));
            lastBuildingDraw.vertexCount += mesh.drawState().vertexCount();
            frameVertices.merge(lastRenderType, mesh.drawState().vertexCount(), Integer::sum);
        }
        lastVertexBuilder = null;
        lastRenderType = null;
    }

    /** Puts every draw's vertices into one GPU buffer, each draw after the one before. */
    public void upload() {
        endBuilder();
        int vertices = 0;
        long bytes = 0;
        for (Draw draw : draws) {
            executeInfos.put(draw, null);
            bytes += (long) draw.vertexCount * draw.format.getVertexSize();
        }
        currentVertexBuffer = RenderSystem.getDevice().createBuffer(() -> "staged_vertices", GpuBuffer.USAGE_VERTEX, Math.max(bytes, 1));
        for (Draw draw : draws) {
            executeInfos.put(draw, new ExecuteInfo(currentVertexBuffer, vertices));
            vertices += draw.vertexCount;
        }
    }

    /** Draws each uploaded draw, a render type's part at a time. */
    public void execute(RenderPass pass) {
        net.minecraft.client.renderer.texture.TextureManager textures = net.minecraft.client.Minecraft.getInstance().getTextureManager();
        for (Draw draw : draws) {
            ExecuteInfo info = executeInfos.get(draw);
            if (info == null || draw.vertexCount == 0) continue;
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(draw.primitiveTopology);
            pass.setIndexBuffer(sequential.getBuffer(indices(draw, draw.vertexCount)), sequential.type());
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            for (Part part : draw.parts) {
                pass.setPipeline(part.renderType().setup().pipeline());
                part.renderType().setup().textures().forEach((name, id) -> {
                    if (textures.getTexture(id) == null) textures.register(id, new net.minecraft.client.renderer.texture.AbstractTexture());
                    pass.bindTexture(name, textures.getTexture(id).getTextureView(), textures.getTexture(id).getSampler());
                });
                pass.drawIndexed(indices(draw, part.vertexCount()), 1, indices(draw, part.firstVertex()), info.baseVertex(), 0);
            }
        }
    }

    private static int indices(Draw draw, int vertices) {
        return draw.primitiveTopology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
    }

    /** Forgets the last frame's draws; the uploaded buffer stays until the next upload. */
    public void reset() {
        lastBuildingDraw = null;
        lastVertexBuilder = null;
        lastRenderType = null;
        draws.clear();
        executeInfos.clear();
    }

    /** A new frame begins: the vertices written are counted from naught. */
    public void beginFrame() {
        frameVertices.clear();
    }

    /** Vertices written of a render type since the frame began. */
    public int vertexCount(RenderType renderType) {
        return frameVertices.getOrDefault(renderType, 0);
    }

    /** Where a draw's vertices ended up once uploaded; null before upload. */
    public ExecuteInfo getExecuteInfo(Draw draw) {
        return executeInfos.get(draw);
    }

    /** One draw's vertex range: its count, topology, format and sorting, and the part of it each render type wrote. */
    public static class Draw {
        private int vertexCount;
        private final PrimitiveTopology primitiveTopology;
        private final VertexFormat format;
        private final VertexSorting quadSorting;
        private final List<Part> parts = new ArrayList<>();

        public Draw(PrimitiveTopology primitiveTopology, VertexFormat format, VertexSorting quadSorting) {
            this.primitiveTopology = primitiveTopology;
            this.format = format;
            this.quadSorting = quadSorting;
        }

        private boolean matches(PrimitiveTopology topology, VertexFormat format, VertexSorting sorting) {
            return primitiveTopology == topology && this.format == format && quadSorting == sorting;
        }
    }

    private record Part(RenderType renderType, int firstVertex, int vertexCount) {
    }

    /** The uploaded buffer holding a draw and the draw's first vertex in it. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, int baseVertex) {
    }
}
