/*
 * The client's own render types, and the immediate-mode draw path built on them. begin hands out a
 * BufferBuilder over a fresh byte buffer; draw builds its mesh and draws it with the active
 * ShaderProgram when one is in use, or with the render type's own pipeline otherwise, then closes
 * the byte buffer begin made for it. The current
 * layer set by setCurrentLayer names the texture that ShaderProgram binds as Sampler0 when no
 * texture was bound by hand. The texture registries follow a Sampler0 texture from a setup
 * builder to its RenderSetup and on to the RenderType made from it (see the two RenderSetup
 * mixins), so extractTexture can read the texture of any layer, vanilla ones included.
 */
package evo.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import evo.render.shader.ShaderProgram;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class EvoRenderTypes {

    private static final String SAMPLER_TEXTURE = "Sampler0";
    private static final int INITIAL_BUFFER_BYTES = 4096;

    private static final Map<Object, Identifier> BUILDER_TEXTURES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RenderSetup, Identifier> SETUP_TEXTURES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<RenderType, Identifier> LAYER_TEXTURES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Identifier, RenderType> GUI_TEXTURED = new ConcurrentHashMap<>();
    /** The byte buffer begin made for each builder it handed out, until draw closes it. */
    private static final Map<BufferBuilder, ByteBufferBuilder> BEGUN_BUFFERS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final RenderType POSITION_COLOR = RenderType.create("evolution_position_color",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup());
    private static final RenderType POSITION_COLOR_DEPTH = RenderType.create("evolution_position_color_depth",
            RenderSetup.builder(RenderPipelines.DEBUG_FILLED_BOX).createRenderSetup());
    private static final RenderType POSITION_COLOR_DEPTH_NO_WRITE = RenderType.create("evolution_position_color_depth_no_write",
            RenderSetup.builder(RenderPipelines.DEBUG_FILLED_BOX).createRenderSetup());
    private static final RenderType FILLED_BOX = RenderType.create("evolution_filled_box",
            RenderSetup.builder(RenderPipelines.DEBUG_FILLED_BOX).createRenderSetup());
    private static final RenderType LINES = RenderType.create("evolution_lines",
            RenderSetup.builder(RenderPipelines.LINES).createRenderSetup());
    private static final RenderType GLOW = RenderType.create("evolution_glow",
            RenderSetup.builder(RenderPipelines.GUI).createRenderSetup());
    private static final RenderType GUI_TEXTURED_NO_TEXTURE = RenderType.create("evolution_gui_textured_no_texture",
            RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());

    private static RenderType currentLayer;

    private EvoRenderTypes() {
    }

    public static RenderType positionColor() {
        return POSITION_COLOR;
    }

    public static RenderType positionColorDepth() {
        return POSITION_COLOR_DEPTH;
    }

    public static RenderType positionColorDepthNoWrite() {
        return POSITION_COLOR_DEPTH_NO_WRITE;
    }

    public static RenderType filledBox() {
        return FILLED_BOX;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType glow() {
        return GLOW;
    }

    public static RenderType guiTexturedNoTexture() {
        return GUI_TEXTURED_NO_TEXTURE;
    }

    /** One layer per texture, created on first use and registered under that texture. */
    public static RenderType guiTextured(Identifier texture) {
        return GUI_TEXTURED.computeIfAbsent(texture, id -> {
            RenderType type = RenderType.create("evolution_gui_textured",
                    RenderSetup.builder(RenderPipelines.GUI_TEXTURED).withTexture(SAMPLER_TEXTURE, id).createRenderSetup());
            registerLayerTexture(type, id);
            return type;
        });
    }

    // ── Immediate drawing ──

    public static BufferBuilder begin(PrimitiveTopology topology, VertexFormat format) {
        ByteBufferBuilder buffer = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
        BufferBuilder builder = new BufferBuilder(buffer, topology, format);
        BEGUN_BUFFERS.put(builder, buffer);
        return builder;
    }

    public static BufferBuilder begin(RenderType type) {
        return begin(type.primitiveTopology(), type.format());
    }

    public static void setCurrentLayer(RenderType layer) {
        currentLayer = layer;
    }

    public static void drawCurrent(BufferBuilder builder) {
        draw(currentLayer == null ? POSITION_COLOR : currentLayer, builder);
    }

    /**
     * An empty builder draws nothing. The active program takes the mesh when a program is in use,
     * and the current layer is what that program samples. A builder's byte buffer from begin is
     * closed once its mesh is drawn; one the caller made itself (the font batches') is left open.
     */
    public static void draw(RenderType type, BufferBuilder builder) {
        try (ByteBufferBuilder buffer = BEGUN_BUFFERS.remove(builder)) {
            MeshData mesh = builder.build();
            if (mesh == null) {
                ShaderProgram.clearActive();
                return;
            }
            ShaderProgram program = ShaderProgram.getActive();
            RenderType previous = currentLayer;
            currentLayer = type;
            try {
                if (program != null) program.draw(type, mesh);
                else type.draw(mesh);
            } finally {
                currentLayer = previous;
            }
        }
    }

    public static Identifier getCurrentTexture() {
        return currentLayer == null ? null : LAYER_TEXTURES.get(currentLayer);
    }

    // ── Texture registries ──

    public static void registerBuilderTexture(Object builder, Identifier texture) {
        BUILDER_TEXTURES.put(builder, texture);
    }

    public static Identifier getBuilderTexture(Object builder) {
        return BUILDER_TEXTURES.get(builder);
    }

    public static void registerSetupTexture(RenderSetup setup, Identifier texture) {
        SETUP_TEXTURES.put(setup, texture);
    }

    public static Identifier getSetupTexture(RenderSetup setup) {
        return SETUP_TEXTURES.get(setup);
    }

    public static void registerLayerTexture(RenderType layer, Identifier texture) {
        LAYER_TEXTURES.put(layer, texture);
    }

    public static Identifier extractTexture(RenderType layer) {
        return layer == null ? null : LAYER_TEXTURES.get(layer);
    }
}
