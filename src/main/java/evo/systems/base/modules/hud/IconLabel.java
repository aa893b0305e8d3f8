/*
 * Lays out and draws a one-line HUD widget: an icon glyph, a text value read fresh from a supplier
 * on each call, and a gray suffix after it. calculateWidth must run before drawContent, because it
 * stores the width that drawContent centres the content within; until then width is 0. The prefix
 * field is drawn after the value, not before it.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.util.color.Color;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Reusable HUD component that displays an icon followed by centered text and a gray suffix.
 */
@RequiredArgsConstructor
public class IconLabel {

    /**
     * drawContent draws the icon in the icon font at this fixed size, independent of the text
     * font.
     */
    private static final float ICON_FONT_SIZE = 6f;

    private final String icon;

    private final Supplier<String> text;

    private final String prefix;

    @Getter
    private float width;

    public IconLabel(String icon, Supplier<String> text) {
        this(icon, text, "");
    }

    /**
     * Calculates the widget width based on positioning requirements.
     *
     * @param f             The font to use
     * @param scaleFactor   The scale factor of the minecraft window
     * @param padding       The horizontal padding, in pixels, to add on either side of the content
     * @param widgetPadding The padding to use between the icon and text
     */
    public void calculateWidth(SizedFont f, float scaleFactor, float padding, float widgetPadding) {
        float textWidth = 0;

        if (text != null) {
            // A non-empty prefix adds a 1-pixel gap; with text 20 wide and an empty prefix, the
            // text part is 20.
            textWidth = f.width(text.get()) + f.width(prefix) + (prefix.isEmpty() ? 0 : 1 /* Gap */);
        }

        // The width is both side paddings plus icon, icon spacing and text: padding 4, icon 6,
        // spacing 3 and text 20 give 8 + 6 + 3 + 20 = 37.
        width = padding * 2;
        width += f.width(icon) + widgetPadding + textWidth;
    }

    /**
     * Renders the item's content.
     *
     * @param g             The graphics to draw with
     * @param s             The starting x-position of the widget
     * @param y             The vertical position from where the content borders are rendered
     * @param height        The height of the content
     * @param entityWidth   The width the icon advances the cursor by
     * @param entityPadding The padding after the icon
     * @param color         The color to use for the icon
     * @param textColor     The color to use for the text
     * @param f             The font to use for the text
     */
    public void drawContent(EvoGraphics g, float s, float y, float height, float entityWidth, float entityPadding, Color color, Color textColor, SizedFont f) {
        // With no supplier nothing is drawn; calculateWidth then counts only the padding, the icon
        // and the icon spacing.
        if (text == null) return;

        SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT_SIZE);
        float textHeight = f.height();
        float vTextCenter = y + (height - textHeight) / 2f;

        String valueToDraw = text.get();
        float valueWidth = f.width(valueToDraw);
        float combinedWidth =
                valueWidth + f.width(prefix) + (prefix.isEmpty() ? 0 : 1 /* Gap */) + f.width(icon) + entityPadding;

        // Centres the content inside the stored width; the content span counts the icon spacing
        // once.
        float x = s + (width - combinedWidth) / 2f;
        if (icon != null) {
            g.drawText(iconFont, icon, x, vTextCenter, color);
            x += entityWidth + entityPadding;
        }
        g.drawText(f, valueToDraw, x, vTextCenter, textColor);
        // The suffix follows the value after the same 1-pixel gap and takes the theme's light
        // gray, not textColor.
        g.drawText(f, prefix, x + valueWidth + 1, vTextCenter, Evolution.getInstance().getThemeManager().getCurrentTheme().getGrayLight());
    }

}
