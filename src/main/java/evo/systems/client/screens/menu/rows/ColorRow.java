/*
 * Draws a settings row for a colour setting as a round swatch at the trailing edge, with a hex
 * readout that fades in as the row's value hover grows, and opens or closes a colour picker popup
 * when the swatch is left-clicked. render runs between beginRow and endRow. Each frame it stores
 * the swatch hit box in the bounds cache and re-anchors the popup rectangle beside the swatch.
 * onMouseClicked and getHoverDescription only read that cached hit box, so they reflect whatever
 * the last rendered frame placed there.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.popups.ColorPickerPopup;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import lombok.Getter;

public class ColorRow extends SettingRow {
    @Getter
    private final ColorSetting setting;
    private final BoundsCache bounds = new BoundsCache();
    /**
     * Popup rectangle, created at the origin with size 78 by 48. render re-anchors it every frame,
     * and this same instance is passed to each ColorPickerPopup this row creates.
     */
    private Rect boundsColor;

    private static final float POPUP_GAP = 22f;
    private static final String SWATCH_HINT = "Click to open the color picker";
    /**
     * The clickable area extends this far past the visible swatch on every side, so at rest the
     * 9-unit swatch has a 12-unit hit box.
     */
    private static final float SWATCH_HIT_PAD = 1.5f;

    private static final String ICON_GLYPH = "V";
    private static final String HEX_FORMAT = "#%02X%02X%02X";
    private static final float HEX_FONT_SIZE = 5.5f;
    /**
     * Below this hover level the hex text is neither measured nor drawn, so the label keeps its
     * full width while the row is idle.
     */
    private static final float HEX_THRESHOLD = 0.01f;

    private static final float ROW_HEIGHT = 8.0f;
    private static final float SWATCH_SIZE = 9.0f;
    /**
     * At full hover the swatch grows by 18 percent, from 9 to 10.62 units.
     */
    private static final float SWATCH_GROWTH = 0.18f;
    private static final float SWATCH_GLOW_PAD = 1.5f;
    private static final float SWATCH_GLOW_SOFTNESS = 5.0f;
    private static final float SWATCH_GLOW_ALPHA = 0.14f;
    private static final float SWATCH_GLOW_HOVER_ALPHA = 0.10f;
    private static final float SWATCH_BASE_ALPHA = 0.06f;
    private static final float SWATCH_FILL_ALPHA = 0.7f;
    private static final float GLOSS_RATIO = 0.35f;
    private static final float GLOSS_INSET_RATIO = 0.15f;
    private static final float GLOSS_ALPHA = 0.5f;

    public ColorRow(ColorSetting setting) {
        this.setting = setting;
        boundsColor = new Rect(0, 0, 78, 48);
    }

    @Override
    public void render(RenderContext context,
                       float mouseX, float mouseY,
                       float visibleX, float visibleY, float visibleWidth,
                       float stateAlpha, float rowAlpha,
                       int labelColor, int valueTextColor, int accentColor,
                       Theme theme) {
        SizedFont hexFont = Fonts.MEDIUM.getFont(HEX_FONT_SIZE);
        Color currentColor = setting.getColor();

        float valueHover = beginRow(context, mouseX, mouseY, visibleX, visibleY, visibleWidth, stateAlpha, theme);
        float rowCenterY = rowCenterY(visibleY);
        drawRowIcon(context, ICON_GLYPH, visibleX, visibleY, labelColor);

        float trailingWidth = SWATCH_SIZE;
        // rowTrailingX gives the left edge of a fixed 9-unit slot, so adding half the slot width
        // yields its centre. The swatch is centred there, which makes hover growth expand evenly
        // in all directions instead of pushing toward the label.
        float trailingRight = rowTrailingX(visibleX, visibleWidth, trailingWidth) + trailingWidth / 2.0f;
        // valueHover runs from 0 to 1. For example, a hover of 0.5 gives 9 * 1.09 = 9.81.
        float swatchSize = SWATCH_SIZE * (1.0f + SWATCH_GROWTH * valueHover);
        float swatchX = trailingRight - swatchSize / 2.0f;
        float swatchY = rowCenterY - swatchSize / 2.0f;

        // Only red, green and blue are formatted and alpha is ignored, so a colour of 255, 128, 0
        // reads "#FF8000".
        String hexText = String.format(HEX_FORMAT,
                currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue());
        float hexWidth = valueHover > HEX_THRESHOLD ? hexFont.width(hexText) : 0.0f;
        // The slot's unscaled left edge is used here, so the label limit and hex position do not
        // move as the swatch grows. Only crossing HEX_THRESHOLD shifts them, by the hex text width
        // plus the 6-unit gap.
        float swatchLeft = trailingRight - trailingWidth / 2.0f;
        float labelX = swatchLeft - 6.0f - hexWidth;

        drawRowLabel(context, setting.getName(), visibleX, visibleY,
                rowLabelLimit(visibleX, labelX, 6.0f), valueTextColor, theme);

        // The glow padding doubles from 1.5 to 3 at full hover. The glow alpha rises from 0.14 to
        // 0.24, scaled by stateAlpha.
        float glowPad = SWATCH_GLOW_PAD + SWATCH_GLOW_PAD * valueHover;
        float glowSize = swatchSize + glowPad * 2.0f;
        ShapeRenderer.drawShadow(context.pose(),
                swatchX - glowPad, swatchY - glowPad,
                glowSize, glowSize,
                SWATCH_GLOW_SOFTNESS, RadiusFactory.pill(glowSize),
                currentColor.mulAlpha(stateAlpha * (SWATCH_GLOW_ALPHA + SWATCH_GLOW_HOVER_ALPHA * valueHover)));

        int hoverStateColor = theme.getWhiteGray().getRGB();
        // Color.mixRGB receives the theme's white-gray, the setting colour, rowAlpha and
        // stateAlpha. Its result is then drawn at a fixed 0.7 alpha over a faint white base disc
        // of the same size.
        int interactedColor = Color.mixRGB(hoverStateColor, currentColor.getRGB(), rowAlpha, stateAlpha);
        context.drawRoundedRect(swatchX, swatchY, swatchSize, swatchSize, RadiusFactory.pill(swatchSize),
                theme.getWhite().mulAlpha(SWATCH_BASE_ALPHA * stateAlpha));
        context.drawRoundedRect(swatchX, swatchY, swatchSize, swatchSize, RadiusFactory.pill(swatchSize),
                Color.getRGBWithAlpha(interactedColor, SWATCH_FILL_ALPHA));

        // The gloss dot is 35 percent of the swatch, inset 15 percent from its top-left corner. At
        // rest that is a 3.15-unit dot offset by 1.35.
        float glossSize = swatchSize * GLOSS_RATIO;
        float glossX = swatchX + swatchSize * GLOSS_INSET_RATIO;
        float glossY = swatchY + swatchSize * GLOSS_INSET_RATIO;
        context.drawRoundedRect(glossX, glossY, glossSize, glossSize, RadiusFactory.pill(glossSize),
                Color.getRGBWithAlpha(Color.WHITE.getRGB(), stateAlpha * GLOSS_ALPHA));

        // The hex text starts at labelX, just left of the swatch slot, and its alpha follows
        // valueHover so it fades in. The 0.5 offset nudges it down against the row's vertical
        // centre.
        if (valueHover > HEX_THRESHOLD)
            context.drawText(hexFont, hexText,
                    labelX, rowCenterY - hexFont.height() / 2.0f + 0.5f,
                    Color.getRGBWithAlpha(accentColor, valueHover));

        // This cached hit box is the only area that responds to clicks and hover hints.
        bounds.set(swatchX - SWATCH_HIT_PAD, swatchY - SWATCH_HIT_PAD,
                swatchSize + SWATCH_HIT_PAD * 2.0f, swatchSize + SWATCH_HIT_PAD * 2.0f);

        // The popup is anchored at the swatch's horizontal centre, 4 units below the row centre.
        float popupX = swatchX + swatchSize / 2.0f;
        float popupY = rowCenterY + 4.0f;
        anchorPopup(boundsColor, popupX, popupY, POPUP_GAP);
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton mouseButton) {
        // Mouse coordinates are scaled into the same space the swatch was rendered in before being
        // tested against the cached bounds.
        double x = scaleMouseX(mouseX);
        double y = scaleMouseY(mouseY);

        if (!bounds.contains(x, y)) return;

        // Only a left click acts, and only while the current screen is a ClickGuiScreen.
        if (mouseButton == MouseButton.LEFT && MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen current) {
            // The popup is built before the open check and is simply dropped if a matching picker
            // already exists.
            ColorPickerPopup createdPopup = new ColorPickerPopup(boundsColor, setting);

            // Open pickers are matched by setting identity, so two colour settings sharing a name
            // each keep their own picker toggle.
            boolean alreadyOpen = current.getPopupSettings().stream()
                    .anyMatch(popup -> popup instanceof ColorPickerPopup && ((ColorPickerPopup) popup).getSetting() == setting);

            if (!alreadyOpen) {
                current.addPopupMenuSetting(createdPopup);
                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playDropdown();
                }
            } else {
                // Clicking an already open picker closes it by animating the scale of every
                // matching picker to 0 rather than removing it here.
                current.getPopupSettings().stream()
                        .filter(
                                popup -> popup instanceof ColorPickerPopup && ((ColorPickerPopup) popup).getSetting() == setting
                        )
                        .forEach(popup -> popup.getAnimationScale().animateTo(0.0f));
                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playClick();
                }
            }
        }
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        // The hint appears only over the swatch hit box; elsewhere the row falls back to the base
        // description.
        if (bounds.contains(scaleMouseX(mouseX), scaleMouseY(mouseY))) return SWATCH_HINT;
        return super.getHoverDescription(mouseX, mouseY);
    }

    @Override
    public float getWidth() { return 0.0f; }

    @Override
    public float getHeight() { return ROW_HEIGHT; }

    /**
     * Visibility is read from the setting's supplier on every call, so it can change from frame to
     * frame.
     */
    @Override
    public boolean isVisible() { return setting.getVisible().get(); }
}
