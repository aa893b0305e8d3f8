/*
 * Draws a single word as signed-distance-field glyph quads whose world-space vertices are mapped
 * through a projecting vertex consumer, using a lazily created shader fed with per-word style and
 * animation uniforms. renderWord3D first projects the four corners of the word's box, and from
 * them derives the projected left edge, width and average edge height that the shader receives. It
 * then flushes any pending screen batch and sets the uniforms. Next it binds a fresh quad buffer
 * to the consumer so the font's glyph vertices are projected into it, unbinds it, and draws with
 * the atlas texture. The corner vectors and the program are static and shared by every call.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;

import lombok.experimental.UtilityClass;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@UtilityClass
public class WordRenderer3D {

    /**
     * Resource path of the shader, resolved through Evolution.id when the program is first built.
     */
    private static final String PROGRAM_PATH = "lyrics_font/data";

    /** Shader thickness for body glyphs; halo passes use {@link #HALO_THICKNESS}. */
    private static final float THICKNESS = 0.1f;
    private static final float HALO_THICKNESS = 0.02f;

    /** Edge smoothness passed to the shader. */
    private static final float SMOOTHNESS = 0.34f;

    /** Horizontal pen offset subtracted from the word's start position. */
    private static final float PEN_OFFSET = 0.75f;

    /** Vertical position of the text baseline as a fraction of the word cell height. */
    private static final float BASELINE_RATIO = 0.7f;

    private static final float CHANNEL_SCALE = 255f;
    private static final int CHANNEL_MASK = 0xFF;
    private static final float HALF = 0.5f;
    /**
     * Pass values reach the shader through setStripeWidth. Any value other than PASS_BODY makes
     * WordStyle.halo true and selects HALO_THICKNESS.
     */
    public static final float PASS_BODY = 0f;
    public static final float PASS_SHADOW = 1f;

    /**
     * Glyphs are laid out with an identity matrix because all positioning goes through the
     * projecting consumer.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Created on the first render that gets past projection, then kept for later calls.
     */
    private static ShaderProgram program;

    // Scratch vectors reused across calls.
    private static final Vector3f cornerA = new Vector3f();
    private static final Vector3f cornerB = new Vector3f();
    private static final Vector3f cornerC = new Vector3f();
    private static final Vector3f cornerD = new Vector3f();

    /**
    * Per-word colour and shading parameters for {@link #renderWord3D}.
    */
    public record WordStyle(
        /** Packed ARGB body colour. */
        int color,
        /** Packed ARGB accent colour used for the shader tint and glow. */
        int accent,
        float glowIntensity,
        float glowRadius,
        /** One of {@link #PASS_BODY} or {@link #PASS_SHADOW}. */
        float pass,
        float sung,
        float gradient
    ) {
        /**
         * True for every pass value except PASS_BODY, not only for PASS_SHADOW.
         */
        boolean halo() {
            return this.pass != PASS_BODY;
        }
    }

    /**
     * Rasterises one word as SDF glyph quads projected through the given consumer.
     *
     * @return {@code false} if the word is empty or one of its corners cannot be projected
     */
    public static boolean renderWord3D(MsdfFont font, String word, float fontSize,
                                       WordStyle style, float progress, float fade, float alpha, float time,
                                       ProjectingVertexConsumer projectingConsumer,
                                       float worldX, float worldY) {
        // Empty words draw nothing and leave shader state untouched.
        if (word.isEmpty()) {
            return false;
        }

        // Corners A and B lie on worldY, and C and D on worldY plus fontSize. A and C share the
        // left edge, B and D the right.
        float wordWidth = font.getWidth(word, fontSize);
        // Project all four corners; skip the word if any of them fails.
        if (!projectingConsumer.project(worldX, worldY, cornerA)
                || !projectingConsumer.project(worldX + wordWidth, worldY, cornerB)
                || !projectingConsumer.project(worldX, worldY + fontSize, cornerC)
                || !projectingConsumer.project(worldX + wordWidth, worldY + fontSize, cornerD)) {
            return false;
        }

        // Taking the min and max over all four corners keeps the horizontal span correct even when
        // the projection mirrors or tilts the box.
        float projectedLeft = Math.min(Math.min(cornerA.x, cornerB.x), Math.min(cornerC.x, cornerD.x));
        float projectedRight = Math.max(Math.max(cornerA.x, cornerB.x), Math.max(cornerC.x, cornerD.x));
        // Average projected height of the left and right edges.
        float offset = HALF * (cornerA.distance(cornerC) + cornerB.distance(cornerD));

        if (program == null) {
            program = new ShaderProgram(Evolution.id(PROGRAM_PATH), DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        // Drain any in-flight screen MSDF batch before swapping shaders.
        FontRenderer.flushBatch();
        program.use();
        program.setBlurRadius(font.getAtlas().range());
        program.setThickness(style.halo() ? HALO_THICKNESS : THICKNESS);
        program.setSmoothness(SMOOTHNESS, SMOOTHNESS);
        program.setStripeWidth(style.pass());
        program.setProgress(progress);
        program.setFade(fade);
        program.setTime(time);
        program.setOffset(offset);
        program.setTextPosX(projectedLeft);
        // Clamped to at least 1 so the shader never gets a zero or negative width, for example
        // when the word projects onto a single column.
        program.setMaxWidth(Math.max(projectedRight - projectedLeft, 1f));
        program.setSaturation(style.sung());
        program.setTintIntensity(style.gradient());
        // Each channel is normalised to 0..1 from the accent, but the accent's own alpha is
        // replaced by the caller's alpha here. The glow colour below keeps the accent's alpha.
        program.setTopLeftColor(channel(style.accent(), 16), channel(style.accent(), 8), channel(style.accent(), 0), alpha);
        program.setGlow(style.glowRadius(), style.glowIntensity());
        program.setGlowColor(channel(style.accent(), 16), channel(style.accent(), 8), channel(style.accent(), 0), channel(style.accent(), 24));

        BufferBuilder buf = EvoRenderTypes.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        // Route glyph vertices through the projecting consumer.
        projectingConsumer.bind(buf);
        // For fontSize 10 at worldY 0, the baseline sits at 7.
        float baseline = worldY + fontSize * BASELINE_RATIO;
        font.applyGlyphs(IDENTITY, projectingConsumer, word, fontSize, 0.05f * fontSize, 0f, worldX - PEN_OFFSET, baseline, 0f, style.color());
        // Unbinding after layout stops later vertices from being routed into this buffer once it
        // is drawn.
        projectingConsumer.bind(null);
        EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), buf);
        return true;
    }

    /**
     * Extracts one 8-bit channel at the given shift and scales it to 0..1. For 0xFF8040C0 with
     * shift 16, the byte 0x80 gives 128 / 255, about 0.502.
     */
    private static float channel(final int argb, final int shift) {
        return ((argb >>> shift) & CHANNEL_MASK) / CHANNEL_SCALE;
    }
}
