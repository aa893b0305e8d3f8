/*
 * Draws a settings row with an icon, the setting name and a small square chip at the trailing
 * edge. Clicking the chip opens an item picker popup for the BlockListSetting. Every render pass
 * stores the chip bounds and resizes and re-anchors the shared boundsColor rectangle below the
 * chip. The click handler hands that same rectangle to the popup, so the popup opens where the
 * last frame placed it.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.settings.BlockListSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.popups.ItemPickerPopup;
import evo.util.color.Color;
import evo.util.input.MouseButton;

public class ItemListRow extends SettingRow {

    private static final float POPUP_GAP = 20f;
    private static final String CHIP_HINT = "Click to choose the items";

    private static final float POPUP_WIDTH = 150f;
    private static final float POPUP_HEIGHT = 224f;

    private static final String ICON_GLYPH = "V";

    private static final float ROW_HEIGHT = 8f;

    private static final float CHIP_SIZE = 8f;
    private static final float CHIP_GLOW_SOFTNESS = 8f;
    private static final float CHIP_GLOW_ALPHA = 0.35f;

    private static final float CHIP_TINT = 0.25f;
    private static final float CHIP_FILL_ALPHA = 0.2f;
    private static final float ACTIVE_MIN = 0.05f;

    private static CornerRadii CHIP_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    private final BlockListSetting setting;
    private final BoundsCache bounds = new BoundsCache();

    /**
     * The constructor's initial size is replaced on every render by POPUP_WIDTH by POPUP_HEIGHT
     * before anchoring, so only the rendered size reaches the popup.
     */
    private Rect boundsColor;

    public ItemListRow(BlockListSetting setting) {
        this.setting = setting;
        this.boundsColor = new Rect(0, 0, POPUP_WIDTH - 72, POPUP_HEIGHT - 128);
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float hoverProgress, float activation, int color, int glowColor, int baseY, Theme theme) {
        beginRow(context, mouseX, mouseY, x, y, width, hoverProgress, theme);

        drawRowIcon(context, ICON_GLYPH, x, y, color);

        float chipX = rowTrailingX(x, width, CHIP_SIZE);
        float chipY = rowCenterY(y) - CHIP_SIZE / 2f;

        drawRowLabel(context, setting.getName(), x, y, rowLabelLimit(x, chipX, 6f), glowColor, theme);

        // The glow is skipped once hoverProgress drops to ACTIVE_MIN or below, so a faded row
        // draws no shadow at all.
        if (hoverProgress > ACTIVE_MIN) {
            ShapeRenderer.drawShadow(context.pose(), chipX, chipY, CHIP_SIZE, CHIP_SIZE, CHIP_GLOW_SOFTNESS, CHIP_RADIUS(), Color.getRGBWithAlpha(color, hoverProgress * CHIP_GLOW_ALPHA));
        }

        // Both the tint amount and the fill strength are passed to mixRGB, and the fill strength
        // grows with hoverProgress.
        int chipColor = Color.mixRGB(theme.getWhite().getRGB(), color, CHIP_TINT, hoverProgress * CHIP_FILL_ALPHA);
        context.drawSurface(SurfaceKind.CONTROL, chipX, chipY, CHIP_SIZE, CHIP_SIZE, CHIP_RADIUS(), chipColor);

        bounds.set(chipX, chipY, CHIP_SIZE, CHIP_SIZE);
        boundsColor.setWidth(POPUP_WIDTH);
        boundsColor.setHeight(POPUP_HEIGHT);
        // Anchors the popup below the chip's bottom edge with POPUP_GAP spacing, reusing the same
        // Rect instance so that an open popup holding it sees later positions.
        anchorPopup(boundsColor, chipX, chipY + CHIP_SIZE, POPUP_GAP);
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Any mouse button inside the chip opens the picker. The dropdown sound plays only when a
        // sound manager exists, and a missing manager does not stop the popup from opening.
        double scaledX = scaleMouseX(mouseX), scaledY = scaleMouseY(mouseY);
        if (bounds.contains(scaledX, scaledY)) {
            Evolution.getInstance().getMenuScreen().addPopupMenuSetting(new ItemPickerPopup(setting, boundsColor));
            if (Evolution.getInstance().getSoundManager() != null) {
                Evolution.getInstance().getSoundManager().playDropdown();
            }
        }
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        // Shows CHIP_HINT only while the cursor is over the chip; elsewhere in the row it falls
        // back to the parent's description.
        return bounds.contains(scaleMouseX(mouseX), scaleMouseY(mouseY)) ? CHIP_HINT : super.getHoverDescription(mouseX, mouseY);
    }

    @Override
    public float getWidth() {
        return 0f;
    }

    @Override
    public float getHeight() {
        return ROW_HEIGHT;
    }

    @Override
    public boolean isVisible() {
        return setting.isVisible();
    }

    @Override
    public BlockListSetting getSetting() {
        return setting;
    }
}
