// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderPipeline: only what the mod calls (see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A fixed draw state: shaders, vertex layout, bind groups, depth and color target. Plain data in the stand-in. */
public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Optional<DepthStencilState> depthStencilState;
    private final ColorTargetState colorTargetState;
    private final boolean cull;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.vertexFormat = builder.vertexFormat;
        this.topology = builder.topology;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.depthStencilState = builder.depthStencilState;
        this.colorTargetState = builder.colorTargetState;
        this.cull = builder.cull;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) snippet.applyTo(builder);
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public Optional<DepthStencilState> getDepthStencilState() {
        return depthStencilState;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public boolean isCull() {
        return cull;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A partial builder state that other pipelines start from. */
    public static final class Snippet {
        private final Builder parts;

        public Snippet(Builder parts) {
            this.parts = parts;
        }

        void applyTo(Builder builder) {
            if (parts.vertexShader != null) builder.vertexShader = parts.vertexShader;
            if (parts.fragmentShader != null) builder.fragmentShader = parts.fragmentShader;
            if (parts.vertexFormat != null) builder.vertexFormat = parts.vertexFormat;
            if (parts.topology != null) builder.topology = parts.topology;
            builder.bindGroupLayouts.addAll(parts.bindGroupLayouts);
            builder.depthStencilState = parts.depthStencilState;
            if (parts.colorTargetState != null) builder.colorTargetState = parts.colorTargetState;
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private Optional<DepthStencilState> depthStencilState = Optional.empty();
        private ColorTargetState colorTargetState = new ColorTargetState(BlendFunction.TRANSLUCENT);
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.ofNullable(state);
            return this;
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(this);
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
