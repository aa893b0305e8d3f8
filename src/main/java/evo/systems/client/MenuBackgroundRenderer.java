/*
 * Draws a shader-generated menu backdrop through ShapeRenderer, tinted with the current theme's
 * accent ramp. It has no extracted path and no lifecycle of its own. prepare allows drawing only
 * when the backdrop shader is ready and a theme accent exists. Both immediate draw methods go
 * through one private draw, which reads the accent again on every call.
 */
package evo.systems.client;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.FrameExtractor;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.theme.AccentRamp;
import evo.systems.base.theme.Theme;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public final class MenuBackgroundRenderer implements FrameExtractor {

    private static final CornerRadii SQUARE = CornerRadii.all(0f);
    private static final float ALPHA = 1f;
    private static final float DIAMETER_FACTOR = 2f;

    private final MenuBackgroundStyle style;

    MenuBackgroundRenderer(MenuBackgroundStyle style) {
        this.style = style;
    }

    @Override
    public boolean extractable() {
        return false;
    }

    @Override
    public boolean prepare() {
        return ShapeRenderer.isMenuBackdropReady() && accent() != null;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean releaseIfStopped() {
        // Holds no resources, so it can always be released.
        return true;
    }

    @Override
    public void drawExtracted(GuiGraphicsExtractor g, int w, int h) {
    }

    @Override
    public void drawImmediate(Matrix3x2fStack pose, int w, int h) {
        // Full-screen rectangle with square corners; the screen size is passed both as the
        // rectangle and as the screen dimensions.
        draw(pose, 0f, 0f, w, h, SQUARE, w, h);
    }

    @Override
    public void drawImmediateCircle(Matrix3x2fStack pose, int w, int h, float cx, float cy, float radius) {
        if (radius <= 0f) return;
        final float diameter = radius * DIAMETER_FACTOR;
        // A circle is a square of side 2r with all corner radii r; e.g. radius 10 at (50, 40)
        // gives a 20x20 box at (40, 30).
        draw(pose, cx - radius, cy - radius, diameter, diameter, CornerRadii.all(radius), w, h);
    }

    private void draw(Matrix3x2fStack pose, float x, float y, float w, float h, CornerRadii r, int sw, int sh) {
        final AccentRamp a = accent();
        // The accent is read again here, so the drawing follows the current theme; with no theme
        // nothing is drawn.
        if (a == null) return;
        ShapeRenderer.drawMenuBackdrop(pose, x, y, w, h, r, style.shaderId(), a, sw, sh, ALPHA);
    }

    @Nullable
    private static AccentRamp accent() {
        final Theme t = Evolution.getInstance().getThemeManager().getCurrentTheme();
        return t == null ? null : t.getAccent();
    }
}
