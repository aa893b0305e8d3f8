/*
 * Wraps the vanilla GUI graphics context so that widgets can draw MSDF text, rounded shapes and
 * soft-edged clips through one object. Every draw call takes the current pose matrix and hands it
 * to ShapeRenderer or FontRenderer, which draw the shape or text. Clipping works on two separate
 * stacks. The scissor override keeps integer GPU scissor rectangles in evolutionScissorStack, and
 * ClipStack holds float clip regions with fade widths. FontRenderer batches text, so its batch is
 * flushed before each change to the GPU scissor; this keeps already queued glyphs inside the old
 * region. Each push on either stack must be matched by a pop on the same stack.
 */
package evo.render;

import com.mojang.blaze3d.systems.RenderSystem;

import evo.mixin.DrawContextAccessor;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.ColorProvider;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.MsdfFont;
import evo.systems.base.font.SizedFont;
import evo.systems.base.font.TextMeasurer;
import evo.systems.base.font.VanillaTextCollector;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

public class EvoGraphics extends GuiGraphicsExtractor implements MinecraftAccess {

    /**
     * Distance the marquee clip box extends past the text on its left, top and bottom.
     */
    private static final float MARQUEE_CLIP_BLEED    = 2f;
    /**
     * Added to the left fade width, so the left edge stays slightly soft even when the scroll
     * offset is zero.
     */
    private static final float MARQUEE_LEAD_BLEED    = 2f;
    /**
     * The marquee fade width is capped at this value and at MARQUEE_FADE_RATIO of the view width,
     * whichever is smaller.
     */
    private static final float MARQUEE_EDGE_FADE     = 6f;
    private static final float MARQUEE_FADE_RATIO    = 0.25f;
    private static final float NO_FADE               = 0f;
    /**
     * Distance each corner clip box in drawRoundedCorner reaches outside the border, so
     * antialiased outer pixels are not cut off.
     */
    private static final float CORNER_CLIP_BLEED     = 10f;
    private static final float CORNER_CLIP_FADE      = 0f;

    /**
     * Both constructors pass zero for the super constructor's two trailing int arguments.
     */
    public EvoGraphics(GuiRenderState state) {
        super(mc, state, 0, 0);
    }

    /**
     * Reads the wrapped context's render state through DrawContextAccessor, so anything drawn here
     * goes into the same state as the original context.
     */
    public EvoGraphics(GuiGraphicsExtractor context) {
        super(mc, ((DrawContextAccessor) context).getState(), 0, 0);
    }

    /**
     * Creates a new wrapper on every call, and the scissor stack and run list belong to each
     * instance, so a scissor pushed through one wrapper is not seen by another.
     */
    public static EvoGraphics of(GuiGraphicsExtractor context) {
        return new EvoGraphics(context);
    }

    /**
     * Maps both corners through the affine pose (x' = m00·x + m10·y + m20) and orders them with
     * min and max, so a mirrored pose still yields x1 ≤ x2. Floor and ceil make the box cover
     * every partly covered pixel. For example, a pose that translates by (10,5) and scales by 2
     * maps (0,0)–(3,4) to (10,5)–(16,13).
     */
    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Matrix3x2f m = pose();

        float minX = m.m00 * x1 + m.m10 * y1 + m.m20;
        float minY = m.m01 * x1 + m.m11 * y1 + m.m21;
        float maxX = m.m00 * x2 + m.m10 * y2 + m.m20;
        float maxY = m.m01 * x2 + m.m11 * y2 + m.m21;

        int ix1 = (int) Math.floor(Math.min(minX, maxX));
        int iy1 = (int) Math.floor(Math.min(minY, maxY));
        int ix2 = (int) Math.ceil(Math.max(minX, maxX));
        int iy2 = (int) Math.ceil(Math.max(minY, maxY));

        // Intersect with the enclosing scissor, if any
        int[] prev = evolutionScissorStack.peek();
        // Intersecting with the parent keeps a nested scissor from ever growing past the region
        // that encloses it.
        if (prev != null) {
            ix1 = Math.max(ix1, prev[0]);
            iy1 = Math.max(iy1, prev[1]);
            ix2 = Math.min(ix2, prev[2]);
            iy2 = Math.min(iy2, prev[3]);
        }

        // When the region does not overlap its parent, the result would have negative size. It
        // collapses to zero width instead: with a parent of {0,0,10,10} and ix1 = 20, ix2 becomes
        // 20.
        if (ix2 < ix1) { ix2 = ix1; }
        if (iy2 < iy1) { iy2 = iy1; }

        // The region is pushed even when it equals its parent, so every call here is matched by
        // exactly one pop in disableScissor.
        int[] scissor = {ix1, iy1, ix2, iy2};
        evolutionScissorStack.push(scissor);
        // Unchanged region: skip the batch flush
        if (prev != null && prev[0] == ix1 && prev[1] == iy1 && prev[2] == ix2 && prev[3] == iy2) return;
        FontRenderer.flushBatch();
        applyScissor(scissor);
    }

    /**
     * Holds the active scissor rectangles as GUI-space {x1, y1, x2, y2} values, already
     * transformed and intersected. The top entry is the one applied on the GPU.
     */
    private final Deque<int[]> evolutionScissorStack = new ArrayDeque<>();
    /**
     * Receives the runs that TextMeasurer.split produces when a component mixes MSDF and vanilla
     * glyphs.
     */
    private final List<TextMeasurer.Run> textRuns = new ArrayList<>();

    /**
     * Goes straight to the vanilla scissor, which neither touches evolutionScissorStack nor
     * flushes the font batch. Pair it with disableItemScissor.
     */
    public void enableItemScissor(int x1, int y1, int x2, int y2) {
        super.enableScissor(x1, y1, x2, y2);
    }

    public void disableItemScissor() {
        super.disableScissor();
    }

    @Override
    public void disableScissor() {
        // poll returns null on an empty stack, so an unmatched call still flushes and then turns
        // the scissor off. When the popped region equals the new top, the GPU state is already
        // correct and the flush is skipped.
        int[] prev = evolutionScissorStack.poll();
        int[] next = evolutionScissorStack.peek();
        if (prev != null && next != null && prev[0] == next[0] && prev[1] == next[1] && prev[2] == next[2] && prev[3] == next[3]) return;
        FontRenderer.flushBatch();
        if (next != null) applyScissor(next);
        else RenderSystem.disableScissorForRenderTypeDraws();
    }

    /**
     * Converts GUI units to framebuffer pixels and flips Y, because the scissor origin is at the
     * bottom. With scale 2, a height of 1080 and r = {10,20,110,70}, this gives sx = 20, sy = 1080
     * − 140 = 940, sw = 200 and sh = 100. A negative origin shrinks the size by the same amount,
     * the size is capped at the screen edge, and it never goes below zero.
     */
    private void applyScissor(int[] r) {
        int scale  = mc.getWindow().getGuiScale();
        int screenH = mc.getWindow().getHeight();
        int screenW = mc.getWindow().getWidth();
        int sx = r[0] * scale, sy = screenH - r[3] * scale;
        int sw = (r[2] - r[0]) * scale, sh = (r[3] - r[1]) * scale;
        if (sx < 0) { sw += sx; sx = 0; }
        if (sy < 0) { sh += sy; sy = 0; }
        sw = Math.min(sw, screenW - sx);
        sh = Math.min(sh, screenH - sy);
        if (sw < 0) sw = 0;
        if (sh < 0) sh = 0;
        RenderSystem.enableScissorForRenderTypeDraws(sx, sy, sw, sh);
    }

    /**
     * These clip methods push onto ClipStack with the current pose and leave the GPU scissor stack
     * alone. Each push needs a matching popClip.
     */
    public void pushClip(float x, float y, float w, float h) {
        ClipStack.push(pose(), x, y, w, h);
    }

    public void pushClip(float x, float y, float w, float h, float r) {
        ClipStack.push(pose(), x, y, w, h, r);
    }

    /**
     * Builds x, y, w and h from two corners, so the corners can be given in any order.
     */
    public void pushClipBounds(float x1, float y1, float x2, float y2) {
        ClipStack.push(pose(), Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void pushClipBounds(float x1, float y1, float x2, float y2, float softness) {
        ClipStack.push(pose(), Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), softness);
    }

    /**
     * Uses the same fade width on the top and bottom edges and none on the left or right.
     */
    public void clipScroll(float x, float y, float w, float h, float fade) {
        pushClipEdges(x, y, w, h, fade, fade, NO_FADE, NO_FADE);
    }

    public void clipScroll(float x, float y, float w, float h, float topFade, float bottomFade) {
        pushClipEdges(x, y, w, h, topFade, bottomFade, NO_FADE, NO_FADE);
    }

    public void clipTrailing(float x, float y, float w, float h, float rightFade) {
        pushClipEdges(x, y, w, h, NO_FADE, NO_FADE, NO_FADE, rightFade);
    }

    public void clipTrailingDown(float x, float y, float w, float h, float bottomFade) {
        pushClipEdges(x, y, w, h, NO_FADE, bottomFade, NO_FADE, NO_FADE);
    }

    public void clipHard(float x1, float y1, float x2, float y2) {
        pushClipBounds(x1, y1, x2, y2);
    }

    public void clipSoft(float x1, float y1, float x2, float y2, float softness) {
        pushClipBounds(x1, y1, x2, y2, softness);
    }

    /**
     * Treats its first four arguments as two opposite corners and normalizes them. Each edge gets
     * its own fade width, and NO_FADE leaves that edge hard.
     */
    public void pushClipEdges(float x1, float y1, float x2, float y2, 
            float topFade, float bottomFade, float leftFade, float rightFade) {
        ClipStack.push(pose(), Math.min(x1, x2), Math.min(y1, y2),
                Math.abs(x2 - x1), Math.abs(y2 - y1), topFade, bottomFade, leftFade, rightFade);
    }

    /**
     * Pops only ClipStack; scissors pushed with enableScissor are removed by disableScissor.
     */
    public void popClip() {
        ClipStack.pop();
    }

    /**
     * All the string drawText overloads convert the 2D pose to a Matrix4f for FontRenderer and
     * differ only in how the colour is given.
     */
    public void drawText(SizedFont sf, String text, float x, float y, Color color) {
        FontRenderer.renderText(sf.getFont(), text, sf.getSize(), color.getRGB(), currentMatrix(), x, y, 0f);
    }

    public void drawText(SizedFont sf, String text, float x, float y, int color) {
        FontRenderer.renderText(sf.getFont(), text, sf.getSize(), color, currentMatrix(), x, y, 0f);
    }

    public void drawText(SizedFont sf, String text, float x, float y, CornerColors color) {
        FontRenderer.renderText(sf.getFont(), text, sf.getSize(), color, currentMatrix(), x, y, 0f);
    }

    public void drawText(SizedFont sf, String text, float x, float y, ColorProvider provider) {
        FontRenderer.renderText(sf.getFont(), text, sf.getSize(), provider, currentMatrix(), x, y, 0f);
    }

    public void drawScrollingText(SizedFont sf, String text, float x, float y, float viewWidth, Color color) {
        drawScrollingText(sf, text, x, y, viewWidth, color.getRGB());
    }

    public void drawScrollingText(SizedFont sf, String text, float x, float y, float viewWidth, int color) {
        drawScrollingText(sf, text, x, y, viewWidth, color, true);
    }

    public void drawScrollingText(SizedFont sf, String text, float x, float y, float viewWidth, Color color, boolean hovered) {
        drawScrollingText(sf, text, x, y, viewWidth, color.getRGB(), hovered);
    }

    /**
     * For example, take text 120 wide in a view 100 wide: overflow is 20 and maxEdge = min(6, 25)
     * = 6. At scroll 5, the left fade is 5 + 2 = 7 and the right fade is min(15, 6) = 6. Text that
     * already fits is drawn plainly with no clip.
     */
    public void drawScrollingText(SizedFont sf, String text, float x, float y, float viewWidth, int color, boolean hovered) {
        float overflow = sf.width(text) - viewWidth;
        if (overflow <= 0) {
            drawText(sf, text, x, y, color);
            return;
        }

        // Only a hovered label advances MarqueeScroller. A label that is not hovered shows its
        // start, with scroll at 0.
        if (hovered) MarqueeScroller.observe(overflow);
        float scroll = hovered ? MarqueeScroller.offset(overflow) : 0f;

        // Fade the edges only where text is actually hidden
        float maxEdge = Math.min(MARQUEE_EDGE_FADE, viewWidth * MARQUEE_FADE_RATIO);
        float lead  = Math.min(scroll, maxEdge);
        float trail = Math.min(overflow - scroll, maxEdge);

        // The clip reaches past the text on the left, top and bottom, but its right edge sits
        // exactly at x + viewWidth, so overflowing text is cut off at the view boundary.
        pushClipEdges(
                x      - MARQUEE_CLIP_BLEED,
                y      - MARQUEE_CLIP_BLEED,
                x + viewWidth,
                y + sf.height() + MARQUEE_CLIP_BLEED,
                NO_FADE, NO_FADE, lead + MARQUEE_LEAD_BLEED, trail);

        drawText(sf, text, x - scroll, y, color);
        popClip();
    }

    /**
     * Text is centred only when it fits. Text that overflows scrolls left-aligned and is always
     * treated as hovered.
     */
    public void drawScrollingTextCentered(SizedFont sf, String text, float x, float y, float viewWidth, int color) {
        float w = sf.width(text);
        if (w <= viewWidth) {
            drawText(sf, text, x + (viewWidth - w) / 2f, y, color);
            return;
        }

        drawScrollingText(sf, text, x, y, viewWidth, color, true);
    }

    public void pushClipBoundsAxis(float x1, float y1, float x2, float y2, float hFade, float vFade) {
        ClipStack.push(pose(), Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), hFade, vFade);
    }

    public void drawText(SizedFont sf, Component component, float x, float y) {
        drawText(sf, component, x, y, Color.WHITE);
    }

    public void drawText(SizedFont sf, Component component, float x, float y, Color color) {
        drawText(sf, component, x, y, color.getRGB());
    }

    /**
     * Takes the fast path when the MSDF font covers the whole component. Otherwise it draws the
     * component run by run and moves a cursor along: each run starts where the previous one ended,
     * so the order of runs matters.
     */
    public void drawText(SizedFont sf, Component component, float x, float y, int color) {
        MsdfFont msdf = sf.getFont();
        float size = sf.getSize();

        if (!TextMeasurer.needsFallback(component, msdf)) {
            FontRenderer.renderText(msdf, component, size, color, currentMatrix(), x, y, 0);
            return;
        }

        // Mixed text: glyphs missing from the MSDF font are drawn with the vanilla renderer
        TextMeasurer.split(component, msdf, color, textRuns);
        float vanillaScale = TextMeasurer.vanillaScale(size);
        float baselineY = y + TextMeasurer.baselineOffset(size);
        float cursor = x;
        for (TextMeasurer.Run run : textRuns) {
            if (run.vanilla()) {
                pose().pushMatrix();
                // Puts the vanilla run's origin 7 scaled units above the MSDF baseline and then
                // scales it down. The run is drawn at (0,0) inside this pushed matrix, which is
                // popped right after.
                pose().translate(cursor, baselineY - 7f * vanillaScale);
                pose().scale(vanillaScale, vanillaScale);
                VanillaTextCollector.draw(run.text(), run.style(), currentMatrix(), 0, 0, run.color());
                pose().popMatrix();
                // The vanilla width is in unscaled units, so it is multiplied by the same scale
                // that was used to draw the run.
                cursor += TextMeasurer.vanillaWidth(run) * vanillaScale;
            } else {
                // MSDF runs are drawn at the top y rather than at baselineY and advance by the
                // font's own measured width.
                FontRenderer.renderRun(msdf, run.text(), size, run.color(), currentMatrix(), cursor, y, 0);
                cursor += msdf.getWidth(run.text(), size);
            }
        }
    }

    /**
     * The shape methods pass the live Matrix3x2f pose straight through, while the text methods
     * convert it with currentMatrix.
     */
    public void drawSquircle(float x, float y, float width, float height, float n, CornerRadii r, Color color) {
        ShapeRenderer.drawSquircle(pose(), x, y, width, height, n, r, color);
    }

    public void drawRoundedRect(float x, float y, float width, float height, CornerRadii r, Color color) {
        ShapeRenderer.drawRoundedRect(pose(), x, y, width, height, r, color);
    }

    public void drawRoundedRect(float x, float y, float width, float height, CornerRadii r, int rgb) {
        ShapeRenderer.drawRoundedRect(pose(), x, y, width, height, r, rgb);
    }

    public void drawSurface(SurfaceKind kind, float x, float y, float width, float height, CornerRadii r, int fillArgb) {
        ShapeRenderer.drawSurface(pose(), kind, x, y, width, height, r, fillArgb);
    }

    public void drawSurface(SurfaceKind kind, float x, float y, float width, float height, CornerRadii r, Color fill) {
        ShapeRenderer.drawSurface(pose(), kind, x, y, width, height, r, fill.getRGB());
    }

    public void drawGlassOverlay(SurfaceKind kind, float x, float y, float width, float height, CornerRadii r, float strength) {
        ShapeRenderer.drawGlassOverlay(pose(), kind, x, y, width, height, r, strength);
    }

    public void drawRoundedRect(float x, float y, float width, float height, CornerRadii r, CornerColors colors) {
        ShapeRenderer.drawRoundedRect(pose(), x, y, width, height, r, colors);
    }

    public void drawRect(float x, float y, float w, float h, Color color) {
        ShapeRenderer.drawRect(pose(), x, y, w, h, color);
    }

    /**
     * Uses 0 for the radius parameter.
     */
    public void drawCoverageRect(float x, float y, float w, float h, int argb) {
        ShapeRenderer.drawCoverageRect(pose(), x, y, w, h, 0f, argb);
    }

    public void drawCoverageRect(float x, float y, float w, float h, float radius, int argb) {
        ShapeRenderer.drawCoverageRect(pose(), x, y, w, h, radius, argb);
    }

    public void drawRing(float x, float y, float w, float h, float inset, int argb) {
        // Returns without drawing when the alpha byte is zero (for example 0x00FFFFFF >>> 24 is 0)
        // or when either size is not positive.
        if (argb >>> 24 == 0 || w <= 0f || h <= 0f) { return; }
        ShapeRenderer.drawRing(pose(), x, y, w, h, inset, argb);
    }

    public void drawGlossSweep(float x, float y, float width, float height, CornerRadii r, float start, float end, Color color) {
        ShapeRenderer.drawGlossSweep(pose(), x, y, width, height, r, start, end, color);
    }

    public int drawTextWithBackground(Font font, Component component, int x, int y, int textWidth, CornerRadii r, Color textColor, Color bgColor) {
        // The background is padded 3 units left and right and 2 units above and below. Its width
        // comes from the caller's textWidth, but the return value is x plus the font's measured
        // width with no padding added.
        int bgX = x- 3, bgY = y -2, bgWidth = textWidth + 6, bgHeight = font.lineHeight + 4;
        drawRoundedRect(bgX, bgY, bgWidth, bgHeight, r, bgColor);
        text(font, component, x, y, textColor.getRGB(), true);
        return x + font.width(component);
    }

    public void drawSprite(TextureRef tex, float x, float y, float width, float height, Color color) {
        ShapeRenderer.drawSprite(pose(), tex, x, y, width, height, color);
    }

    // Draws only the four corner pieces of a rounded border, each clipped to its corner region
    public void drawRoundedCorner(float x, float y, float width, float height, float thickness, float margin, Color color, CornerRadii radius) {
        // Width and height are rounded but x and y are not, so the four corner boxes line up with
        // the border drawn at that rounded size.
        float borderX = x;
        float borderY = y;
        float borderWidth = Math.round(width);
        float borderHeight = Math.round(height);
        
        // Each clip box runs from 10 units outside the border to margin units inside it. With x =
        // 0, width 100 and margin 8, the top-left box is (−10,−10)–(8,8) and the top-right box is
        // (92,−10)–(110,8).
        drawCornerSegment(borderX - CORNER_CLIP_BLEED, borderY - CORNER_CLIP_BLEED, 
                borderX + margin, borderY + margin,
                borderX, borderY, borderWidth, borderHeight, thickness, radius, color);
        
        drawCornerSegment(borderX + borderWidth - margin, borderY - CORNER_CLIP_BLEED,
                borderX + borderWidth + CORNER_CLIP_BLEED, borderY + margin,
                borderX, borderY, borderWidth, borderHeight, thickness, radius, color);
        
        drawCornerSegment(borderX - CORNER_CLIP_BLEED, borderY + borderHeight - margin,
                borderX + margin, borderY + borderHeight + CORNER_CLIP_BLEED,
                borderX, borderY, borderWidth, borderHeight, thickness, radius, color);
        
        drawCornerSegment(borderX + borderWidth - margin, borderY + borderHeight - margin,
                borderX + borderWidth + CORNER_CLIP_BLEED, borderY + borderHeight + CORNER_CLIP_BLEED,
                borderX, borderY, borderWidth, borderHeight, thickness, radius, color);
    }

    /**
     * Draws the whole rounded border under a hard clip (fade 0), so only the part inside the clip
     * box shows, then pops that clip.
     */
    private void drawCornerSegment(float clipX1, float clipY1, float clipX2, float clipY2,
            float rectX, float rectY, float rectW, float rectH,
            float borderWidth, CornerRadii radius, Color color) {
        pushClipBounds(clipX1, clipY1, clipX2, clipY2, CORNER_CLIP_FADE);
        drawRoundedBorder(rectX, rectY, rectW, rectH, borderWidth, radius, color);
        popClip();
    }

    public void drawRoundedBorder(float x, float y, float width, float height, float thickness, CornerRadii r, int color) {
        ShapeRenderer.drawRoundedBorder(pose(), x, y, width, height, thickness, r, color);
    }

    public void drawRoundedBorder(float x, float y, float width, float height, float thickness, CornerRadii r, Color color) {
        ShapeRenderer.drawRoundedBorder(pose(), x, y, width, height, thickness, r, color);
    }

    public void drawTexture(Identifier texture, float x, float y, float width, float height, Color color) {
        ShapeRenderer.drawTexture(pose(), texture, x, y, width, height, color);
    }

    public void drawRoundedTextureWithUV(Identifier texture, float x, float y, float width, float height,
                                     CornerRadii r, Color color, float u0, float v0, float u1, float v1) {
        ShapeRenderer.drawRoundedTextureWithUV(pose(), texture, x, y, width, height, 
                r, color, u0, v0, u1, v1);
    }

    /**
     * pushMatrix and popMatrix act on the same pose that every draw call reads, so they must stay
     * balanced.
     */
    public void pushMatrix() {
        pose().pushMatrix();
    }

    public void popMatrix() {
        pose().popMatrix();
    }

    /**
     * Turns the 2D pose into the Matrix4f form that the FontRenderer calls take.
     */
    private Matrix4f currentMatrix() {
        return MatrixScratch.toMatrix4f(pose());
    }
}
