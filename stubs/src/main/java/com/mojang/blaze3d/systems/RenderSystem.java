// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** The render thread's global state: one device, the model-view stack, projection and scissor for render-type draws. */
public class RenderSystem {
    /** When set, render-type draws go to these views instead of the main target. */
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Deque<GpuBufferSlice> SAVED_PROJECTIONS = new ArrayDeque<>();
    private static final ScissorState SCISSOR = new ScissorState();
    private static Thread renderThread = Thread.currentThread();
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType = ProjectionType.ORTHOGRAPHIC;
    private static GpuBuffer globalSettings;

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static GpuDevice tryGetDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    /** The stand-in host calls this from the thread it renders on. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projection = buffer;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTIONS.push(projection == null ? new GpuBufferSlice(null, 0, 0) : projection);
    }

    public static void restoreProjectionMatrix() {
        GpuBufferSlice saved = SAVED_PROJECTIONS.poll();
        projection = saved;
    }

    public static GpuBuffer getGlobalSettingsUniform() {
        return globalSettings;
    }

    public static void setGlobalSettingsUniform(GpuBuffer buffer) {
        globalSettings = buffer;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        if (projection != null) pass.setUniform("Projection", projection);
        if (globalSettings != null) pass.setUniform("Globals", globalSettings);
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        SCISSOR.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws() {
        SCISSOR.disable();
    }

    public static ScissorState getScissorStateForRenderTypeDraws() {
        return SCISSOR;
    }

    /** Runs the task once the GPU work queued so far is done; the stand-in has none queued, so it runs at once. */
    public static void queueFencedTask(Runnable task) {
        task.run();
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer(topology);
    }

    /** An index buffer that counts up through the vertices of each primitive, grown to the asked index count. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            long bytes = (long) indexCount * Integer.BYTES;
            if (buffer == null || buffer.size() < bytes) {
                buffer = DEVICE.createBuffer(() -> "sequential_indices_" + topology, GpuBuffer.USAGE_INDEX, bytes);
            }
            return buffer;
        }

        public IndexType type() {
            return IndexType.INT;
        }
    }
}
