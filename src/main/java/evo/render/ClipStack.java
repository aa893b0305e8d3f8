/*
 * Keeps nested clip rectangles, each converted from GUI coordinates to framebuffer pixels and
 * given a soft fade width per edge. Every push intersects the new rectangle with the current top,
 * stores it and applies it to the shape mask, the font mask and the scissor box; pop re-applies
 * the entry below, or turns clipping off when none is left. All state is static and shared, so
 * pushes and pops must be balanced, and reset recovers from an unbalanced sequence.
 */
package evo.render;

import com.mojang.blaze3d.systems.RenderSystem;

import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.util.MinecraftAccess;

import org.joml.Matrix3x2f;

public final class ClipStack {

    /**
     * Pushes beyond this many nested clips are applied but not stored; the array holds MAX_DEPTH
     * times STRIDE floats.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Each entry takes eight consecutive floats, addressed by the offsets below.
     */
    private static final int STRIDE = 8;

    /**
     * LO and HI offsets hold edges in framebuffer pixels; the FADE offsets hold per-edge fade
     * widths, also in pixels.
     */
    private static final int LO_X = 0;

    private static final int HI_X = 1;

    private static final int LO_Y = 2;

    private static final int HI_Y = 3;

    private static final int FADE_LO_X = 4;

    private static final int FADE_HI_X = 5;

    private static final int FADE_LO_Y = 6;

    private static final int FADE_HI_Y = 7;

    /**
     * Sentinel mask coordinate passed to both renderers when no clip is active.
     */
    private static final float DISABLED = -1f;

    private static final float NO_FADE = 0f;

    private static final float EDGE_FADE_MULTIPLIER = 2.5f;

    private static final float MIN_EXTENT = 0f;

    /**
     * Half-pixel tolerance, so a child edge that lies on the parent's edge despite rounding still
     * counts as touching it and inherits its fade.
     */
    private static final float BOUNDARY_EPSILON = 0.5f;

    private static final float[] stack = new float[MAX_DEPTH * STRIDE];
    private static int depth;
    /**
     * Cache of the last scissor box sent, so identical boxes are not sent again; the cached values
     * mean something only while scissorActive is true.
     */
    private static boolean scissorActive;
    private static int scissorX;
    private static int scissorY;
    private static int scissorWidth;
    private static int scissorHeight;

    private ClipStack() {}

    /**
     * Default edge fade is the theme's MD spacing times 2.5; for example, a spacing of 8 gives 20
     * GUI units.
     */
    public static float edgeFade() {
        return ResolvedTheme.current().spacing(SpacingStep.MD) * EDGE_FADE_MULTIPLIER;
    }

    public static float revealFade() {
        return ResolvedTheme.current().spacing(SpacingStep.LG);
    }

    /**
     * The overloads fill in the fades: none at all, one width for every edge, or separate widths
     * where fadeX goes to left and right and fadeY goes to top and bottom.
     */
    public static void push(Matrix3x2f matrix, float x, float y, float width, float height) {
        push(matrix, x, y, width, height, NO_FADE);
    }

    public static void push(Matrix3x2f matrix, float x, float y, float width, float height, float fade) {
        push(matrix, x, y, width, height, fade, fade);
    }

    public static void push(Matrix3x2f matrix, float x, float y, float width, float height, float fadeX,
            float fadeY) {
        push(matrix, x, y, width, height, fadeY, fadeY, fadeX, fadeX);
    }

    /**
     * Both corners are mapped through the affine 2D matrix, scaled by the GUI scale and flipped
     * into framebuffer space. With an identity matrix, a scale of 2 and a framebuffer height of
     * 1000, push(10, 20, 100, 50) yields loX 20, hiX 220, loY 860 and hiY 960. Fade widths use
     * only the matrix's diagonal scale, so rotation or shear does not change them.
     */
    public static void push(Matrix3x2f matrix, float x, float y, float width, float height, float fadeTop,
            float fadeBottom, float fadeLeft, float fadeRight) {
        float right = x + width;
        float bottom = y + height;
        float ax = matrix.m00 * x + matrix.m10 * y + matrix.m20;
        float ay = matrix.m01 * x + matrix.m11 * y + matrix.m21;
        float bx = matrix.m00 * right + matrix.m10 * bottom + matrix.m20;
        float by = matrix.m01 * right + matrix.m11 * bottom + matrix.m21;
        int guiScale = MinecraftAccess.mc.getWindow().getGuiScale();
        int framebufferHeight = MinecraftAccess.mc.getWindow().getHeight();
        // Framebuffer coordinates: Y grows upwards
        float loX = Math.min(ax, bx) * guiScale;
        float hiX = Math.max(ax, bx) * guiScale;
        float loY = framebufferHeight - Math.max(ay, by) * guiScale;
        float hiY = framebufferHeight - Math.min(ay, by) * guiScale;
        float scaleX = Math.abs(guiScale * matrix.m00);
        float scaleY = Math.abs(guiScale * matrix.m11);
        // A mirroring matrix swaps which GUI side lands on the low edge, so the fades are swapped
        // with it; when nothing is flipped, the GUI bottom becomes the framebuffer's low Y.
        boolean flipX = ax > bx;
        boolean flipY = ay > by;
        float fadeLoX = (flipX ? fadeRight : fadeLeft) * scaleX;
        float fadeHiX = (flipX ? fadeLeft : fadeRight) * scaleX;
        float fadeLoY = (flipY ? fadeTop : fadeBottom) * scaleY;
        float fadeHiY = (flipY ? fadeBottom : fadeTop) * scaleY;
        if (depth > 0) {
            // Intersect with the parent; edges reaching the parent's edge take over its fade
            int parent = (depth - 1) * STRIDE;
            float parentLoX = stack[parent + LO_X];
            float parentHiX = stack[parent + HI_X];
            float parentLoY = stack[parent + LO_Y];
            float parentHiY = stack[parent + HI_Y];
            // For example, a parent loX of 100 with fade 20 and a child loX of 90 give loX 100
            // with fade 20, while a child at 150 keeps its own edge and fade.
            if (loX <= parentLoX + BOUNDARY_EPSILON) {
                fadeLoX = stack[parent + FADE_LO_X];
                loX = Math.max(loX, parentLoX);
            }
            if (hiX >= parentHiX - BOUNDARY_EPSILON) {
                fadeHiX = stack[parent + FADE_HI_X];
                hiX = Math.min(hiX, parentHiX);
            }
            if (loY <= parentLoY + BOUNDARY_EPSILON) {
                fadeLoY = stack[parent + FADE_LO_Y];
                loY = Math.max(loY, parentLoY);
            }
            if (hiY >= parentHiY - BOUNDARY_EPSILON) {
                fadeHiY = stack[parent + FADE_HI_Y];
                hiY = Math.min(hiY, parentHiY);
            }
        }
        // A child that does not overlap its parent collapses to a zero-size rectangle instead of
        // an inverted one.
        if (hiX < loX) {
            hiX = loX;
        }
        if (hiY < loY) {
            hiY = loY;
        }
        // Stack full: apply the clip without recording it
        if (depth >= MAX_DEPTH) {
            apply(loX, hiX, loY, hiY, fadeLoX, fadeHiX, fadeLoY, fadeHiY);
            return;
        }
        // The entry is recorded so later children intersect against it and popping them restores
        // it.
        int base = depth * STRIDE;
        stack[base + LO_X] = loX;
        stack[base + HI_X] = hiX;
        stack[base + LO_Y] = loY;
        stack[base + HI_Y] = hiY;
        stack[base + FADE_LO_X] = fadeLoX;
        stack[base + FADE_HI_X] = fadeHiX;
        stack[base + FADE_LO_Y] = fadeLoY;
        stack[base + FADE_HI_Y] = fadeHiY;
        depth++;
        apply(loX, hiX, loY, hiY, fadeLoX, fadeHiX, fadeLoY, fadeHiY);
    }

    /**
     * Restores the clip that was current before the last push. An extra, unbalanced pop does
     * nothing, and popping the last entry turns all clipping off.
     */
    public static void pop() {
        if (depth == 0) {
            return;
        }
        depth--;
        if (depth == 0) {
            disable();
            return;
        }
        // Stored entries are already intersected with their parents, so re-applying the new top
        // needs no recomputation.
        int base = (depth - 1) * STRIDE;
        apply(stack[base + LO_X], stack[base + HI_X], stack[base + LO_Y], stack[base + HI_Y],
                stack[base + FADE_LO_X], stack[base + FADE_HI_X], stack[base + FADE_LO_Y], stack[base + FADE_HI_Y]);
    }

    /**
     * Sets the masks and scissor directly from framebuffer coordinates, bypassing the stack and
     * leaving it unchanged, so the next push or pop replaces this clip. The y pair reaches the
     * masks in the given order, but the scissor takes min and max, so either order scissors the
     * same area.
     */
    public static void overrideFramebuffer(float y0, float y1, float fadeY, float x0, float x1, float fadeX) {
        ShapeRenderer.setMask(y0, y1, fadeY, fadeY, x0, x1, fadeX, fadeX);
        FontRenderer.flushBatch();
        FontRenderer.setMask(y0, y1, fadeY, fadeY, x0, x1, fadeX, fadeX);
        applyScissor(Math.min(x0, x1), Math.max(x0, x1), Math.min(y0, y1), Math.max(y0, y1));
    }

    /**
     * Drops every entry at once, for example after unbalanced pushes, and turns clipping off.
     */
    public static void reset() {
        depth = 0;
        disable();
    }

    public static boolean isEmpty() {
        return depth == 0;
    }

    private static void apply(float loX, float hiX, float loY, float hiY, float fadeLoX, float fadeHiX,
            float fadeLoY, float fadeHiY) {
        // Y edges go in top-first, hiY then loY, each with its matching fade.
        ShapeRenderer.setMask(hiY, loY, fadeHiY, fadeLoY, loX, hiX, fadeLoX, fadeHiX);
        // Batched text is flushed before the font mask changes, so it is drawn under the mask it
        // was queued with.
        FontRenderer.flushBatch();
        FontRenderer.setMask(hiY, loY, fadeHiY, fadeLoY, loX, hiX, fadeLoX, fadeHiX);
        applyScissor(loX, hiX, loY, hiY);
    }

    private static void disable() {
        ShapeRenderer.setMask(DISABLED, DISABLED, NO_FADE, NO_FADE, DISABLED, DISABLED, NO_FADE, NO_FADE);
        FontRenderer.flushBatch();
        FontRenderer.setMask(DISABLED, DISABLED, NO_FADE, NO_FADE, DISABLED, DISABLED, NO_FADE, NO_FADE);
        // The scissor is disabled only if it was enabled, which avoids a redundant state change.
        if (scissorActive) {
            scissorActive = false;
            RenderSystem.disableScissorForRenderTypeDraws();
        }
    }

    private static void applyScissor(float loX, float hiX, float loY, float hiY) {
        int framebufferWidth = MinecraftAccess.mc.getWindow().getWidth();
        int framebufferHeight = MinecraftAccess.mc.getWindow().getHeight();
        // Edges are rounded to whole pixels and clamped to the framebuffer; for example, loX -10.4
        // and hiX 50.6 on a buffer 1920 wide give x 0 and width 51.
        int x = clamp(Math.round(loX), framebufferWidth);
        int y = clamp(Math.round(loY), framebufferHeight);
        int width = clamp(Math.round(hiX), framebufferWidth) - x;
        int height = clamp(Math.round(hiY), framebufferHeight) - y;
        // These guards keep width and height non-negative.
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        // Skip redundant scissor updates
        if (scissorActive && x == scissorX && y == scissorY && width == scissorWidth && height == scissorHeight) {
            return;
        }
        scissorActive = true;
        scissorX = x;
        scissorY = y;
        scissorWidth = width;
        scissorHeight = height;
        RenderSystem.enableScissorForRenderTypeDraws(x, y, width, height);
    }

    /**
     * Limits the value to the range 0 to max inclusive.
     */
    private static int clamp(int value, int max) {
        return value < 0 ? 0 : Math.min(value, max);
    }

    /**
     * Fade width equal to the HUD border thickness, never negative.
     */
    public static float hairlineFade() {
        return Math.max(MIN_EXTENT, HudMetrics.borderThickness());
    }
}
