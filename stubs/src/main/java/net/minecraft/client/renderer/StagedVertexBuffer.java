// Stand-in for the host's net.minecraft.client.renderer.StagedVertexBuffer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Collects the frame's feature draws into one shared vertex buffer; each Draw is a vertex range of
 * it. The stand-in host fills it while it submits features, and executes nothing.
 */
public class StagedVertexBuffer {
    private Draw lastBuildingDraw;
    private BufferBuilder lastVertexBuilder;
    private GpuBuffer currentVertexBuffer;
    private final Map<Draw, ExecuteInfo> executeInfos = new IdentityHashMap<>();

    /** Where a draw's vertices ended up once uploaded; null before upload. */
    public ExecuteInfo getExecuteInfo(Draw draw) {
        return executeInfos.get(draw);
    }

    /** One draw's vertex range: its count, topology, format and sorting. */
    public static class Draw {
        private int vertexCount;
        private final PrimitiveTopology primitiveTopology;
        private final VertexFormat format;
        private final VertexSorting quadSorting;

        public Draw(PrimitiveTopology primitiveTopology, VertexFormat format, VertexSorting quadSorting) {
            this.primitiveTopology = primitiveTopology;
            this.format = format;
            this.quadSorting = quadSorting;
        }
    }

    /** The uploaded buffer holding a draw and the draw's first vertex in it. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, int baseVertex) {
    }
}
