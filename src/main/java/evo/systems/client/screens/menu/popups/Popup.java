package evo.systems.client.screens.menu.popups;

import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.rows.SettingRow;

import lombok.Generated;

/**
 * A floating surface with its own absolute bounds and an open/close scale animation. It extends
 * {@link SettingRow} so it takes the same input calls, but draws through its own
 * {@link #render(RenderContext, float, float, float, Theme)} and maps screen coordinates into its
 * scaled space for hit testing.
 */
public abstract class Popup extends SettingRow {

    /** Absolute location and size — the anchor for positioning and containment. */
    protected final Rect bounds;

    /** Open/close scale spring; starts just above zero. */
    protected Spring animationScale = Spring.layout(MotionRole.MEDIUM, 0.01f);

    protected Popup(Rect bounds) {
        this.bounds = bounds;
    }

    public double toPopupX(double screenX) {
        final float scale = animationScale.value();
        if (scale <= 0) return screenX;
        final float x = bounds.getX();
        return x + (screenX - x) / scale;
    }

    public double toPopupY(double screenY) {
        final float scale = animationScale.value();
        if (scale <= 0) return screenY;
        final float centerY = bounds.getY() + bounds.getHeight() / 2;
        return centerY + (screenY - centerY) / scale;
    }

    /** Whether the cursor sits inside this popup's bounds, in scaled coordinates. */
    public boolean containsCursor(double mouseX, double mouseY) {
        return bounds.contains(toPopupX(mouseX), toPopupY(mouseY));
    }

    /** Draws the popup at {@code partialTicks} alpha. */
    public abstract void render(RenderContext context, float mouseX, float mouseY, float partialTicks, Theme theme);

    /**
     * Popups anchor at {@link #bounds}, not a row — they're drawn by {@link #render(RenderContext, float, float, float, Theme)}
     * instead. This inherited row method does nothing.
     */
    @Override
    public final void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, float keyFocus, int hoverKind, int hoverFlags, int labelAlignment, Theme theme) {
    }

    @Override
    public abstract boolean charTyped(char character, int modifiers);

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    @Generated
    public Rect getBounds() {
        return bounds;
    }

    @Generated
    public Spring getAnimationScale() {
        return animationScale;
    }
}
