/*
 * Draws a full-width button plate inset within its row, with a centred, scrolling name, and
 * records the plate's rectangle during every render. A left click is mapped into row space with
 * scaleMouseX and scaleMouseY, tested against that recorded rectangle, and then calls the
 * setting's toggle. A click therefore hits where the button was last drawn, so a render must come
 * first.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.MouseButton;

/**
 * A "button" setting: a framed, clickable {@link SurfaceKind#CONTROL} plate with a centered label
 * that fires its setting on a left click.
 */
public class ActionButtonRow extends SettingRow {

    private static final float LABEL_PAD = 6f;

    /**
     * Builds a fresh radii value on every call, so the plate follows whatever RadiusRole.CONTROL
     * yields at draw time.
     */
    private static CornerRadii BUTTON_RADIUS() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    private final ButtonSetting button;
    /**
     * Written on every render and read by onMouseClicked; until the first render it holds whatever
     * BoundsCache starts with.
     */
    final BoundsCache bounds = new BoundsCache();

    public ActionButtonRow(ButtonSetting button) {
        this.button = button;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, float keyFocus, int hoverKind, int hoverFlags, int labelAlignment, Theme theme) {
        final float bx = x + rowInset();
        final float bw = width - rowInset() * 2;
        // Stored before drawing so the click test matches the exact inset rectangle drawn this
        // frame.
        bounds.set(bx, y, bw, rowHeight());
        beginRow(context, mouseX, mouseY, x, y, width, alpha, theme);
        // A thin white wash while the classic backdrop fades in, then the control surface.
        final float classic = GlassBackdrop.classicFade();
        if (classic > 0) {
            // The wash alpha is 0.05 × alpha × the fade, so at full opacity and a complete fade it
            // reaches 5%.
            context.drawRoundedRect(bx, y, bw, rowHeight(), BUTTON_RADIUS(), theme.getWhite().getRGBWithAlpha(0.05f * alpha * classic));
        }
        context.drawSurface(SurfaceKind.CONTROL, bx, y, bw, rowHeight(), BUTTON_RADIUS(), theme.getForegroundColor().getRGBWithAlpha(alpha * 0.7f));
        final SizedFont labelFont = rowLabelFont();
        // Clamped at zero so a row narrower than the two pads does not pass a negative text width.
        final float labelWidth = Math.max(0, bw - LABEL_PAD * 2);
        context.drawScrollingTextCentered(labelFont, button.getName(), bx + LABEL_PAD, y + (rowHeight() - labelFont.height()) / 2 + 0.5f, labelWidth, Color.getRGBWithAlpha(rowLabelColor(hoverFlags, theme), alpha));
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        mouseX = scaleMouseX(mouseX);
        mouseY = scaleMouseY(mouseY);
        if (bounds.contains(mouseX, mouseY) && button == MouseButton.LEFT) this.button.toggle();
    }

    @Override
    public float getWidth() {
        return 0;
    }

    @Override
    public float getHeight() {
        // A fixed height, whatever the name or font.
        return 16f;
    }

    @Override
    public boolean isVisible() {
        return button.isVisible();
    }
}
