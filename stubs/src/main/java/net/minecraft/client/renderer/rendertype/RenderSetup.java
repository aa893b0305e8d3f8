// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderSetup: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** What a render type draws with: its pipeline, named textures, transforms and output target. */
public class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final TextureTransform textureTransform;
    private final LayeringTransform layeringTransform;
    private final OutputTarget outputTarget;
    private final boolean outline;
    private final boolean sortOnUpload;

    private RenderSetup(RenderSetupBuilder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.textureTransform = builder.textureTransform;
        this.layeringTransform = builder.layeringTransform;
        this.outputTarget = builder.outputTarget;
        this.outline = builder.outline;
        this.sortOnUpload = builder.sortOnUpload;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public Map<String, Identifier> textures() {
        return textures;
    }

    public TextureTransform textureTransform() {
        return textureTransform;
    }

    public LayeringTransform layeringTransform() {
        return layeringTransform;
    }

    public OutputTarget outputTarget() {
        return outputTarget;
    }

    public boolean isOutline() {
        return outline;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public static class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private TextureTransform textureTransform;
        private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
        private boolean outline;
        private boolean sortOnUpload;

        RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture) {
            return withTexture(name, texture, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture, Supplier<GpuSampler> sampler) {
            textures.put(name, texture);
            return this;
        }

        public RenderSetupBuilder setTextureTransform(TextureTransform transform) {
            this.textureTransform = transform;
            return this;
        }

        public RenderSetupBuilder setLayeringTransform(LayeringTransform transform) {
            this.layeringTransform = transform;
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget target) {
            this.outputTarget = target;
            return this;
        }

        public RenderSetupBuilder setOutline(boolean outline) {
            this.outline = outline;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
