// Stand-in for the host's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Draws a frame's submitted features in their passes: the stand-in draws the submitted models and custom geometry. */
public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage;
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();

    public FeatureRenderDispatcher(SubmitNodeStorage submitNodeStorage) {
        this.submitNodeStorage = submitNodeStorage;
    }

    /** The last model and custom geometry submits drawn; a later call of the same frame draws only those submitted after them. */
    private ModelFeatureRenderer.Submit<?> lastDrawn;
    private SubmitNodeStorage.CustomGeometrySubmit lastGeometryDrawn;

    /**
     * Writes the frame's models and custom geometry submitted since the last call into the staged vertex buffer, uploads
     * it and draws it into the main target.
     */
    public void renderAllFeatures() {
        List<ModelFeatureRenderer.Submit<?>> submits = submitNodeStorage.modelSubmits();
        List<SubmitNodeStorage.CustomGeometrySubmit> geometry = submitNodeStorage.getCustomGeometrySubmits();
        int modelsFrom = after(submits, lastDrawn), geometryFrom = after(geometry, lastGeometryDrawn);
        stagedVertexBuffer.reset();
        if (modelsFrom == 0 && geometryFrom == 0) stagedVertexBuffer.beginFrame();
        modelFeatureRenderer.render(submits.subList(modelsFrom, submits.size()), stagedVertexBuffer);
        if (!submits.isEmpty()) lastDrawn = submits.getLast();
        for (SubmitNodeStorage.CustomGeometrySubmit submit : geometry.subList(geometryFrom, geometry.size())) {
            submit.customGeometryRenderer().render(submit.pose(), stagedVertexBuffer.getBuffer(submit.renderType()));
        }
        if (!geometry.isEmpty()) lastGeometryDrawn = geometry.getLast();
        stagedVertexBuffer.upload();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "features", main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            stagedVertexBuffer.execute(pass);
        }
    }

    /** The index after the last drawn submit in the frame's list; 0 in a new frame, where it is gone. */
    private static <T> int after(List<T> submits, T lastDrawn) {
        for (int i = submits.size() - 1; i >= 0; i--) if (submits.get(i) == lastDrawn) return i + 1;
        return 0;
    }

    /**
     * Prepares the features submitted after the level's were drawn (the hands) as a frame. Its outline pass draws the
     * items submitted with an outline colour, in that colour, into the output: the override texture while one is set.
     */
    public PreparedFrame prepare() {
        PreparedFrame frame = new PreparedFrame();
        List<SubmitNodeStorage.ItemOutline> outlined = List.copyOf(submitNodeStorage.itemOutlines());
        frame.addOutlinePass(() -> drawOutlines(outlined));
        return frame;
    }

    /** One draw per outlined item; the stand-in keeps no pixels. */
    private static void drawOutlines(List<SubmitNodeStorage.ItemOutline> items) {
        if (items.isEmpty()) return;
        GpuTextureView output = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "outline", output, Optional.empty())) {
            pass.setPipeline(RenderPipelines.ENTITY_CUTOUT_NO_CULL);
            for (SubmitNodeStorage.ItemOutline item : items) pass.draw(item.quads().size() * 4, 1, 0, 0);
        }
    }

    /** Vertices the frame wrote in a render type, over each call, for the stand-in host to report. */
    public int vertexCount(net.minecraft.client.renderer.rendertype.RenderType renderType) {
        return stagedVertexBuffer.vertexCount(renderType);
    }

    /** A frame's features, ready to run; each pass is a task the host queued. */
    public static class PreparedFrame {
        private final List<Runnable> outlinePasses = new ArrayList<>();

        public void addOutlinePass(Runnable pass) {
            outlinePasses.add(pass);
        }

        /** Draws the frame's features into the main target; the stand-in draws no items, so a frame of hands draws nothing. */
        public void execute() {
        }

        public void executeOutline() {
            outlinePasses.forEach(Runnable::run);
        }
    }
}
