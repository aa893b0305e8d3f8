/*
 * Draws MSDF text through one shared shader program, either at once as one DrawCall per string or,
 * between beginBatch and endBatch, by appending glyph quads to per-atlas buffers that flushBatch
 * submits together. Lombok's UtilityClass makes every field and method static, so the shader, its
 * mask uniforms and the batch arrays are shared by all callers. Each renderText overload picks a
 * color form (int, Component segments, CornerColors or ColorProvider), sets uniforms through
 * prepareShader when it draws at once, and hands layout to MsdfFont.applyGlyphs. The shader is
 * created lazily by init, and the mask setters do nothing until it exists.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.systems.base.theme.ThemeResolver;
import evo.util.color.Color;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

@UtilityClass
public class FontRenderer {

    /**
     * Created on the first init or prepareShader call and null until then, which is why every mask
     * setter checks it.
     */
    private ShaderProgram msdfProgram;

    /**
     * Writes all eight mask uniforms straight into the program. Unlike setMaskBypass, this does
     * not flush pending batched glyphs first.
     */
    public void setMask(float topY, float bottomY, float fadeTop, float fadeBottom,
                        float leftX, float rightX, float fadeLeft, float fadeRight) {
        if (msdfProgram != null) {
            msdfProgram.setMaskTopY(topY);
            msdfProgram.setMaskBottomY(bottomY);
            msdfProgram.setMaskFadeTop(fadeTop);
            msdfProgram.setMaskFadeBottom(fadeBottom);
            msdfProgram.setMaskLeftX(leftX);
            msdfProgram.setMaskRightX(rightX);
            msdfProgram.setMaskFadeLeft(fadeLeft);
            msdfProgram.setMaskFadeRight(fadeRight);
        }
    }

    /**
     * Vertical-only scroll mask: a uniform {@code fade} shared by both edges, with
     * the horizontal mask disabled (sentinel bounds + no fade).
     */
    public void setMask(float topY, float bottomY, float fade) {
        setMask(topY, bottomY, fade, fade, -1f, -1f, 0f, 0f);
    }

    /**
     * Set the bottom fade out distance for text clipping
     * @param fadeBottom fade distance from bottom clipping plane
     */
    public void setMaskFadeBottom(float fadeBottom) {
        // Like the full setMask, the single-edge setters do not flush the batch.
        if (msdfProgram != null) {
            msdfProgram.setMaskFadeBottom(fadeBottom);
        }
    }
    
    /**
     * Set the top fade out distance for text clipping
     * @param fadeTop fade distance from top clipping plane  
     */
    public void setMaskFadeTop(float fadeTop) {
        if (msdfProgram != null) {
            msdfProgram.setMaskFadeTop(fadeTop);
        }
    }
    
    /**
     * Toggle bypassing the text scroll mask in the shader.
     * @param bypass true to disable masking
     */
    public void setMaskBypass(boolean bypass) {
        if (msdfProgram != null) {
            // Flush any pending glyph batch first so the toggle cannot affect already-recorded geometry.
            flushBatch();
            // The shader takes the flag as a float uniform, 1 for bypass and 0 otherwise.
            msdfProgram.setMaskBypass(bypass ? 1f : 0f);
        }
    }

    /** Glyph-thickness and edge-smoothness uniforms shared by the single-draw and batched paths. */
    private static final float GLYPH_THICKNESS = 0.1f;
    private static final float EDGE_SMOOTHNESS = 0.5f;

    /** Initial batch capacity; the per-atlas arrays double when full. */
    private static final int INITIAL_BATCH_SLOTS = 6;

    /**
     * True between beginBatch and endBatch; while set, draws without fadeout go to the per-atlas
     * buffers below instead of being drawn at once.
     */
    private boolean batching;
    /**
     * The three arrays are parallel: slot i holds a font, the byte storage for its vertices and
     * the builder writing into it. Only the first batchSlotCount slots are live.
     */
    private MsdfFont[] batchFonts = new MsdfFont[INITIAL_BATCH_SLOTS];
    private ByteBufferBuilder[] batchStorages = new ByteBufferBuilder[INITIAL_BATCH_SLOTS];
    private BufferBuilder[] batchBuilders = new BufferBuilder[INITIAL_BATCH_SLOTS];
    private int batchSlotCount;

    /** Start merging {@link #renderText} (non-fadeout) glyph draws into a few per-atlas DrawCalls. */
    public void beginBatch() {
        // Nothing is allocated here; slots are created by batchBuilderFor on the first glyph for
        // each atlas.
        batching = true;
    }

    /** Flush any pending glyphs and return to immediate (per-string DrawCall) drawing. */
    public void endBatch() {
        // Flushing before clearing the flag means no queued glyphs are left behind when drawing
        // switches back to immediate mode.
        flushBatch();
        batching = false;
    }

    /**
     * Submit buffered glyphs grouped by atlas (each atlas → one prepared shader state and one DrawCall).
     */
    public void flushBatch() {
        // An empty batch returns at once, so extra flush calls, or calls outside a batch, do no
        // work.
        if (batchSlotCount == 0) return;
        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;
        for (int i = 0; i < batchSlotCount; i++) {
            MsdfFont font = batchFonts[i];
            // Every atlas is drawn with fadeout off, a max width of 1 and a left bound of 0. This
            // is why fadeout strings are never deferred: their per-string uniforms would not
            // survive this shared flush.
            prepareShader(font, thickness, smoothness, false, 0.0f, 1.0f, 1.0f, 0.0f);
            EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), batchBuilders[i]);
            // Fonts and builders are cleared, but batchStorages keeps its ByteBufferBuilders so
            // the next batch reuses their memory.
            batchFonts[i] = null;
            batchBuilders[i] = null;
        }
        batchSlotCount = 0;
    }

    /** Buffer for {@code font}'s atlas in the current batch, reusing its storage or creating a new atlas slot. */
    private BufferBuilder batchBuilderFor(MsdfFont font) {
        // Fonts are matched by reference, so two distinct MsdfFont objects get separate slots and
        // separate DrawCalls.
        for (int i = 0; i < batchSlotCount; i++) {
            if (batchFonts[i] == font) return batchBuilders[i];
        }
        // New atlas slot; grow the arrays geometrically when they are full.
        if (batchSlotCount == batchFonts.length) {
            // Doubling from 6 gives 12, then 24 slots. All three arrays grow together so their
            // indices stay aligned.
            int newLength = batchFonts.length * 2;
            batchFonts = Arrays.copyOf(batchFonts, newLength);
            batchStorages = Arrays.copyOf(batchStorages, newLength);
            batchBuilders = Arrays.copyOf(batchBuilders, newLength);
        }
        // Storage left in this slot by an earlier batch is reused; only a slot never used before
        // allocates a new BATCH_BUFFER_SIZE buffer.
        ByteBufferBuilder storage = batchStorages[batchSlotCount];
        if (storage == null) {
            storage = new ByteBufferBuilder(BATCH_BUFFER_SIZE);
            batchStorages[batchSlotCount] = storage;
        }
        // A fresh builder is made for each batch over the kept storage, in the same quad format
        // the immediate path uses.
        BufferBuilder builder = new BufferBuilder(storage, PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        batchFonts[batchSlotCount] = font;
        batchBuilders[batchSlotCount] = builder;
        batchSlotCount++;
        return builder;
    }

    /** {@code color} with its alpha multiplied by {@code factor} (no-op at full alpha). */
    private static int scaleAlpha(int color, float factor) {
        // Factors of 1 or more return the color unchanged rather than raising alpha; negative
        // factors are clamped to 0.
        if (factor >= 1.0f) return color;
        // Only the top byte changes: for 0x80FFFFFF and factor 0.5 the alpha 128 becomes 64,
        // giving 0x40FFFFFF.
        return (Math.round(((color >>> ALPHA_SHIFT) & COLOR_CHANNEL_MASK) * Math.max(0.0f, factor)) << ALPHA_SHIFT)
                | (color & 0xFFFFFF);
    }

    public static void init() {
        // The program is built once and reused for every later draw, so repeated calls cost only
        // the null check.
        if (msdfProgram == null) {
            msdfProgram = new ShaderProgram(Evolution.id("msdf_font/data"), DefaultVertexFormat.POSITION_TEX_COLOR);
        }
    }

    /**
     * Bind the MSDF shader and set every per-state uniform that applies to a whole string (atlas range,
     * thickness/smoothness, outline, fadeout, text position and the theme's text glow).
     */
    private static void prepareShader(MsdfFont font, float thickness, float smoothness,
                                      boolean enableFadeout, float fadeoutStart, float fadeoutEnd,
                                      float maxTextWidth, float leftBound) {
        init();
        // A zero or negative width, as the plain overloads pass with 0.0f, is replaced by 1 before
        // it reaches the shader.
        if (maxTextWidth <= 0) maxTextWidth = 1.0f;

        msdfProgram.use();

        // The returned texture is not used; only the call on the texture manager is kept.
        Minecraft.getInstance().getTextureManager().getTexture(font.getAtlasIdentifier());
        // The range comes from the font's own atlas, so each atlas needs its own prepareShader
        // call; flushBatch makes one per slot.
        msdfProgram.setRange(font.getAtlas().range());

        msdfProgram.setThickness(thickness);
        msdfProgram.setSmoothness(smoothness, smoothness);
        // Outline is switched off on every call, so no outline state carries over from an earlier
        // string.
        msdfProgram.setOutline(0.0f);
        msdfProgram.setOutlineThickness(0.0f);
        msdfProgram.setOutlineColor(0.0f, 0.0f, 0.0f, 0.0f);

        msdfProgram.setEnableFadeout(enableFadeout ? 1.0f : 0.0f);
        msdfProgram.setFadeoutStart(fadeoutStart);
        msdfProgram.setFadeoutEnd(fadeoutEnd);
        msdfProgram.setMaxWidth(maxTextWidth);
        msdfProgram.setTextPosX(leftBound);

        // Glow is read from the current theme at draw time, so a theme change applies to the next
        // prepared string or flush.
        applyTextGlow();
    }

    /**
     * Push the active theme's text-glow uniforms into the MSDF shader; the glow color is only set
     * when the intensity is positive.
     */
    private static void applyTextGlow() {
        ThemeResolver ctx = ThemeResolver.current();
        float intensity =ctx.textGlowIntensity();
        msdfProgram.setGlow(ctx.textGlowRadius(), intensity);
        // Radius and intensity are written on every call, but with zero or negative intensity the
        // glow color uniform keeps whatever an earlier call left.
        if (intensity <=0) return;
        int c = ctx.textGlowColor();
        // The int is unpacked as ARGB into RGBA floats: 0xFF336699 gives 0.2, 0.4, 0.6 and alpha
        // 1.0.
        msdfProgram.setGlowColor(((c >>> 16) & COLOR_CHANNEL_MASK) / COLOR_CHANNEL_SCALE,
                ((c >>> 8) & COLOR_CHANNEL_MASK) / COLOR_CHANNEL_SCALE,
                (c & COLOR_CHANNEL_MASK) / COLOR_CHANNEL_SCALE,
                ((c >>> ALPHA_SHIFT) & COLOR_CHANNEL_MASK) / COLOR_CHANNEL_SCALE);
    }

    public void renderText(MsdfFont font, String text, float fontSize, int color, Matrix4f matrix,
                           float startX, float baselineY, float depth) {
        // No fadeout and a width of 0, which prepareShader turns into 1.
        renderText(font, text, fontSize, color, matrix, startX, baselineY, depth,
                false, 0.0f, 1.0f, 0.0f);
    }

    public void renderText(MsdfFont font, String text, float fontSize, int color, Matrix4f matrix,
                           float startX, float baselineY, float depth,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd, float maxTextWidth) {
        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;
        float spacing = 0.0f;
        // The shader's left bound and the glyph start both sit 0.75 units left of startX.
        float leftBound = startX - 0.75f;

        // Fadeout strings are drawn at once even while batching, so they reach the screen before
        // glyphs still queued for the flush.
        boolean deferred = batching && !enableFadeout;
        if (!deferred) prepareShader(font, thickness, smoothness, enableFadeout, fadeoutStart, fadeoutEnd, maxTextWidth, leftBound);
        BufferBuilder builder = deferred
                ? batchBuilderFor(font)
                : EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The vertical reference passed in is baselineY plus 0.7 of the size, 107 for baselineY
        // 100 and fontSize 10; the value after fontSize is 0.05 times fontSize, 0.5 at that size.
        font.applyGlyphs(matrix, builder, text, fontSize, thickness * 0.5f * fontSize, spacing,
                startX - 0.75f, baselineY + fontSize * 0.7f, depth, color);
        // Only the immediate path draws here; deferred glyphs stay in the atlas buffer until
        // flushBatch.
        if (!deferred) EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), builder);
    }

    public void renderText(MsdfFont font, String text, float fontSize, int color, Matrix4f matrix,
                           float startX, float baselineY, float depth,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd) {
        // The max width defaults to twice the measured width, for example 160 for text 80 units
        // wide.
        renderText(font, text, fontSize, color, matrix, startX, baselineY, depth,
                enableFadeout, fadeoutStart, fadeoutEnd, font.getWidth(text, fontSize) * 2.0f);
    }

    /**
     * Render localized text (components). Supports color formatting and localization.
     */
    public void renderText(MsdfFont font, Component text, float fontSize, Matrix4f matrix,
                           float startX, float baselineY, float depth) {
        // Delegates with white as the default color, no fadeout and width 0.
        renderText(font, text, fontSize, matrix, startX, baselineY, depth, false, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Render localized text (components) with explicit default color.
     */
    public void renderText(MsdfFont font, Component text, float fontSize, int defaultColor, Matrix4f matrix,
                           float startX, float baselineY, float depth) {
        renderText(font, text, fontSize, defaultColor, matrix, startX, baselineY, depth, false, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Render a single-colour string as is, with {@link #RUN_SPACING} letter spacing.
     */
    public void renderRun(MsdfFont font, String text, float fontSize, int color, Matrix4f matrix,
                          float startX, float baselineY, float depth) {
        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;

        // renderRun has no fadeout option, so it is deferred whenever a batch is open.
        boolean deferred = batching;
        // The width of 0 here becomes 1 in prepareShader.
        if (!deferred) prepareShader(font, thickness, smoothness, false, 0.0f, 1.0f, 0.0f, startX - 0.75f);
        BufferBuilder builder = deferred
                ? batchBuilderFor(font)
                : EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        // RUN_SPACING of -0.3 is passed as the spacing, where the String overloads of renderText
        // pass 0.
        font.applyGlyphs(matrix, builder, text, fontSize, thickness * 0.5f * fontSize, RUN_SPACING,
                startX - 0.75f, baselineY + fontSize * 0.7f, depth, color);

        if (!deferred) EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), builder);
    }

    /**
     * Render localized text (components) with fadeout control, using white as the default color.
     */
    public void renderText(MsdfFont font, Component text, float fontSize, Matrix4f matrix,
                           float startX, float baselineY, float depth,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd, float maxTextWidth) {
        renderText(font, text, fontSize, Color.WHITE.getRGB(), matrix, startX, baselineY, depth,
                enableFadeout, fadeoutStart, fadeoutEnd, maxTextWidth);
    }

    /**
     * Render localized text (components) with explicit default color and fadeout control.
     * The component is split into colored segments that are drawn one after another.
     */
    public void renderText(MsdfFont font, Component text, float fontSize, int defaultColor, Matrix4f matrix,
                           float startX, float baselineY, float depth,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd, float maxTextWidth) {
        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;
        float spacing = 0.0f;
        float leftBound = startX - 0.75f;

        // Deferral follows the same rule as the String overload: only calls without fadeout are
        // queued.
        boolean deferred = batching && !enableFadeout;
        if (!deferred) prepareShader(font, thickness, smoothness, enableFadeout, fadeoutStart, fadeoutEnd, maxTextWidth, leftBound);
        // Flatten the component into segments once, then emit every segment into the same buffer and DrawCall.
        List<TextSegmenter.TextSegment> segments = TextSegmenter.processText(text, defaultColor);
        // The default color's alpha acts as a global opacity for every segment: alpha 0x80 gives
        // about 0.502, so an opaque segment color ends with alpha 128.
        float globalAlpha = ((defaultColor >>> ALPHA_SHIFT) & COLOR_CHANNEL_MASK) / COLOR_CHANNEL_SCALE;
        // x is the running pen position; each segment starts where the previous segment's measured
        // width ended.
        float x = startX;
        BufferBuilder builder = deferred
                ? batchBuilderFor(font)
                : EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (TextSegmenter.TextSegment segment : segments) {
            // spacing + RUN_SPACING is -0.3, the same spacing renderRun uses.
            font.applyGlyphs(matrix, builder, segment.text(), fontSize,
                    thickness * 0.5f * fontSize, spacing + RUN_SPACING, x - 0.75f, baselineY + fontSize * 0.7f, depth,
                    scaleAlpha(segment.color(), globalAlpha));
            // Advance by the segment's width.
            x += font.getWidth(segment.text(), fontSize);
        }
        if (!deferred) EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), builder);
    }

    /**
     * Render localized text (components) with explicit fadeout control, using default color.
     */
    public void renderText(MsdfFont font, Component text, float fontSize, Matrix4f matrix,
                           float startX, float baselineY, float depth,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd) {
        // The max width defaults to twice the component's width, measured with getTextWidth rather
        // than getWidth.
        renderText(font, text, fontSize, matrix, startX, baselineY, depth, enableFadeout, fadeoutStart, fadeoutEnd,
                font.getTextWidth(text, fontSize) * 2.0f);
    }

    /**
     * Render text with anti-aliasing, supporting different colors for each corner, without fadeout.
     * All characters will be rendered in the same font specified by the font parameter
     *
     * @param text        The text to render
     * @param fontSize    Font size in pixels
     * @param cornerColors The colors for each corner
     * @param matrix      Transformation matrix
     * @param startX      Starting X position
     * @param y           Y position
     * @param z           Z position
     */
    public void renderText(MsdfFont font, String text, float fontSize, CornerColors cornerColors,
                           Matrix4f matrix, float startX, float y, float z) {
        // Corner colors with no fadeout and width 0.
        renderText(font, text, fontSize, cornerColors, matrix, startX, y, z, false, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Render text with anti-aliasing and per-glyph colors supplied by {@code colors}, without fadeout.
     */
    public void renderText(MsdfFont font, String text, float fontSize, ColorProvider colors,
                           Matrix4f matrix, float startX, float y, float z) {
        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;
        float spacing = 0.0f;
        float leftBound = startX - 0.75f;

        // With no fadeout parameter, this path defers exactly when batching is on; the immediate
        // path passes twice the string width as max width.
        if (!batching) prepareShader(font, thickness, smoothness, false, 0.0f, 1.0f,
                font.getWidth(text, fontSize) * 2.0f, leftBound);
        BufferBuilder builder = batching
                ? batchBuilderFor(font)
                : EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The ColorProvider is handed to applyGlyphs in place of a single color.
        font.applyGlyphs(matrix, builder, text, fontSize, thickness * 0.5f * fontSize, spacing,
                leftBound, y + fontSize * 0.7f, z, colors);
        if (!batching) EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), builder);
    }

    /**
     * Render text with anti-aliasing and fadeout effects, supporting different colors for each corner
     *
     * @param text        The text to render
     * @param fontSize    Font size in pixels
     * @param cornerColors The colors for each corner
     * @param matrix      Transformation matrix
     * @param startX      Starting X position
     * @param y           Y position
     * @param z           Z position
     * @param enableFadeout Whether to enable fadeout effect
     * @param fadeoutStart Start position for fadeout effect
     * @param fadeoutEnd   End position for fadeout effect
     * @param maxTextWidth Maximum text width for fadeout calculation
     */
    public void renderText(MsdfFont font, String text, float fontSize, CornerColors cornerColors,
                           Matrix4f matrix, float startX, float y, float z,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd, float maxTextWidth) {
        // Replace Cyrillic і/І with their Latin counterparts
        text = text.replace("і", "i").replace("І", "I");

        float thickness = GLYPH_THICKNESS;
        float smoothness = EDGE_SMOOTHNESS;
        float spacing = 0.0f;
        float leftBound = startX - 0.75f;

        boolean deferred = batching && !enableFadeout;
        if (!deferred) prepareShader(font, thickness, smoothness, enableFadeout, fadeoutStart, fadeoutEnd, maxTextWidth, leftBound);
        BufferBuilder builder = deferred
                ? batchBuilderFor(font)
                : EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The corner colors are passed through to applyGlyphs unchanged.
        font.applyGlyphs(matrix, builder, text, fontSize, thickness * 0.5f * fontSize, spacing,
                startX - 0.75f, y + fontSize * 0.7f, z, cornerColors);
        if (!deferred) EvoRenderTypes.draw(EvoRenderTypes.guiTextured(font.getAtlasIdentifier()), builder);
    }

    /**
     * Render text with corner colors and explicit fadeout control, using proportional max width.
     */
    public void renderText(MsdfFont font, String text, float fontSize, CornerColors cornerColors,
                           Matrix4f matrix, float startX, float y, float z,
                           boolean enableFadeout, float fadeoutStart, float fadeoutEnd) {
        // The max width defaults to twice the measured width, as in the int-color overload.
        renderText(font, text, fontSize, cornerColors, matrix, startX, y, z, enableFadeout, fadeoutStart, fadeoutEnd,
                font.getWidth(text, fontSize) * 2.0f);
    }

    /** Initial capacity of each batched atlas's ByteBufferBuilder. */
    private static final int BATCH_BUFFER_SIZE = 4096;
    private static final int COLOR_CHANNEL_MASK = 0xFF;
    private static final float COLOR_CHANNEL_SCALE = 255.0f;
    private static final int ALPHA_SHIFT = 24;
    private static final int COLOR_MASK = 0xFF;
    /**
     * Letter spacing used by {@link #renderRun} and the component overloads of {@link #renderText}.
     */
    private static final float RUN_SPACING = -0.3f;
}
