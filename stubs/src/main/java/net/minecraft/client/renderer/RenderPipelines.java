// Stand-in for the host's net.minecraft.client.renderer.RenderPipelines: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The host's built-in pipelines the mod draws with, and the registry mods add theirs to. */
public class RenderPipelines {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder()
            .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder()
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .buildSnippet();
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .buildSnippet();

    public static final RenderPipeline GUI = register(RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build());
    public static final RenderPipeline DEBUG_QUADS = register(RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads")).withCull(false).build());
    public static final RenderPipeline DEBUG_FILLED_BOX = register(RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_filled_box"))
            .withDepthStencilState(DepthStencilState.DEFAULT).build());
    public static final RenderPipeline LINES = register(RenderPipeline.builder(GUI_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/lines"))
            .withDepthStencilState(DepthStencilState.DEFAULT).build());
    public static final RenderPipeline GLINT = register(RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/glint"))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).build());
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent"))
            .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false).build());

    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = register(RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_no_cull"))
            .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false).build());

    public static RenderPipeline register(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }

    public static List<RenderPipeline> getStaticPipelines() {
        return List.copyOf(REGISTERED);
    }
}
