// Stand-in for the host's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Draws a frame's submitted features in their passes: the stand-in draws the submitted models. */
public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage;
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();

    public FeatureRenderDispatcher(SubmitNodeStorage submitNodeStorage) {
        this.submitNodeStorage = submitNodeStorage;
    }

    /** The last model submit drawn; a later call of the same frame draws only those submitted after it. */
    private ModelFeatureRenderer.Submit<?> lastDrawn;

    /** Writes the frame's models submitted since the last call into the staged vertex buffer, uploads it and draws it into the main target. */
    public void renderAllFeatures() {
        List<ModelFeatureRenderer.Submit<?>> submits = submitNodeStorage.modelSubmits();
        int from = submits.lastIndexOf(lastDrawn) + 1; // 0 in a new frame, where it is gone
        stagedVertexBuffer.reset();
        modelFeatureRenderer.render(submits.subList(from, submits.size()), stagedVertexBuffer);
        if (!submits.isEmpty()) lastDrawn = submits.getLast();
        stagedVertexBuffer.upload();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "features", main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            stagedVertexBuffer.execute(pass);
        }
    }

    /** A frame's features, ready to run; each pass is a task the host queued. */
    public static class PreparedFrame {
        private final List<Runnable> outlinePasses = new ArrayList<>();

        public void addOutlinePass(Runnable pass) {
            outlinePasses.add(pass);
        }

        public void executeOutline() {
            outlinePasses.forEach(Runnable::run);
        }
    }
}
