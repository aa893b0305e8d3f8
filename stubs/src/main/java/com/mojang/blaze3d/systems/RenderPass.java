// Stand-in for the host's com.mojang.blaze3d.systems.RenderPass: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BindGroupLayouts;

/**
 * One pass of draws into a color (and optional depth) target. The stand-in checks that a
 * pipeline is set before drawing and that every uniform block of the pipeline's own bind groups
 * (not the shared ones of BindGroupLayouts) is bound, and counts the draws; it rasterizes nothing.
 */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView colorTarget;
    private final GpuTextureView depthTarget;
    private final Map<String, Object> bindings = new HashMap<>();
    private RenderPipeline pipeline;
    private int draws;
    /** Draws of every pass so far, in all and by pass label, for the stand-in host to report. */
    private static long allDraws;
    private static final Map<String, Long> DRAWS_BY_LABEL = new java.util.concurrent.ConcurrentHashMap<>();
    /** Shown each draw as it is made, for the stand-in host to read what the draw was handed; none by default. */
    private static Consumer<RenderPass> drawWatcher = pass -> { };
    private boolean closed;
    private static final List<BindGroupLayout> SHARED = List.of(BindGroupLayouts.MATRICES_PROJECTION,
            BindGroupLayouts.FOG, BindGroupLayouts.GLOBALS, BindGroupLayouts.LIGHTING);

    RenderPass(String label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        bindings.put(name, view);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        bindings.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        bindings.put(name, slice);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice vertices) {
        bindings.put("vertex" + slot, vertices);
    }

    public void setVertexBuffer(int slot, GpuBuffer vertices) {
        bindings.put("vertex" + slot, vertices);
    }

    public void setIndexBuffer(GpuBuffer indices, IndexType type) {
        bindings.put("index", indices);
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void disableScissor() {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        checkDrawable();
        draws++;
        allDraws++;
        DRAWS_BY_LABEL.merge(label, 1L, Long::sum);
        drawWatcher.accept(this);
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        checkDrawable();
        draws++;
        allDraws++;
        DRAWS_BY_LABEL.merge(label, 1L, Long::sum);
        drawWatcher.accept(this);
    }

    private void checkDrawable() {
        if (closed) throw new IllegalStateException("Render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("Render pass " + label + " has no pipeline");
        for (BindGroupLayout layout : pipeline.getBindGroupLayouts()) {
            if (SHARED.contains(layout)) continue;
            for (String name : layout.uniforms().keySet()) {
                if (!bindings.containsKey(name)) {
                    throw new IllegalStateException("Render pass " + label + " draws " + pipeline
                            + " without its uniform block " + name);
                }
            }
        }
    }

    public static long allDraws() {
        return allDraws;
    }

    /** Draws so far of the passes with this label. */
    public static long draws(String label) {
        return DRAWS_BY_LABEL.getOrDefault(label, 0L);
    }

    /** Shows every draw from now on to the watcher (null: to none). */
    public static void watchDraws(Consumer<RenderPass> watcher) {
        drawWatcher = watcher == null ? pass -> { } : watcher;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    /** The bytes of the buffer slice bound under that name (a uniform block, "vertex0") at this draw, or null. */
    public ByteBuffer bound(String name) {
        if (!(bindings.get(name) instanceof GpuBufferSlice slice)) return null;
        try (GpuBufferSlice.MappedView view = slice.map(true, false)) {
            return view.data().order(ByteOrder.nativeOrder());
        }
    }

    public int drawCount() {
        return draws;
    }

    @Override
    public void close() {
        closed = true;
    }
}
