/*
 * Draws a labelled grid of action tiles and runs the clicked action with a popup context anchored
 * beside it. Each render computes tile positions with TileGrid and caches them in buttonX and
 * buttonY, finds the first tile under the cursor, and moves a single gliding hover surface there.
 * While a tile is hovered, the label switches to that action's description. onMouseClicked
 * hit-tests the cached positions, so it acts on the layout from the last render. The position
 * arrays are sized once in the constructor from the action count, and both render and click index
 * them by action position.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.RenderContext;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.ButtonGroupSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.HoverTracks;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.List;

/**
 * A labelled row of buttons laid out in a tile grid. Actions come from
 * {@link ButtonGroupSetting#actions()}; clicking one runs it with a list-popup context anchored at
 * the button's right edge.
 */
public class ButtonGroupRow extends SettingRow {

    private static final String ICON_GLYPH = "K";
    private static final float LABEL_ROW_HEIGHT = 8;
    private static final float BUTTONS_TOP_GAP = 4;
    private static final float BUTTON_HEIGHT = 15;
    private static final float BOTTOM_PAD = 1;
    private static final float HALF = 0.5f;
    private static final int NO_BUTTON = -1;

    private final ButtonGroupSetting setting;
    private final FadingLabel label;
    private final HoverTracks hovers = new HoverTracks();
    private final TileGlide hoverGlide = TileGlide.hover();
    private final float[] buttonX;
    private final float[] buttonY;
    private float buttonWidth;
    private int hoveredIndex = NO_BUTTON;
    private boolean overLabel;

    public ButtonGroupRow(ButtonGroupSetting setting) {
        this.setting = setting;
        this.label = new FadingLabel(setting.getName());
        this.buttonX = new float[setting.actions().size()];
        this.buttonY = new float[setting.actions().size()];
    }

    @Override
    protected float rowHeight() {
        // The label row owns a short band; the buttons start below it in getHeight().
        return LABEL_ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, float keyFocus, int accent, int textColor, int valueColor, Theme theme) {
        // The row background spans the full getHeight, covering the label band, the gap, the tiles
        // and the bottom pad.
        beginGroupRow(context, mouseX, mouseY, x, y, width, alpha, theme, getHeight());

        // Converted into row space once, so every hit test below and the overLabel check use the
        // same coordinates as the cached tiles.
        mouseX = (float) scaleMouseX(mouseX);
        mouseY = (float) scaleMouseY(mouseY);
        // Remembered so getHoverDescription only shows the setting's tooltip while the cursor is
        // over the label band, not over the tiles.
        overLabel = MathUtil.isHovered(mouseX, mouseY, x, y, width, LABEL_ROW_HEIGHT);
        final List<ButtonGroupSetting.Action> actions = setting.actions();
        final float contentX = x + rowInset();
        final float contentWidth = width - rowInset() * 2;
        final int columns = setting.columns();
        buttonWidth = TileGrid.tileWidth(contentWidth, columns);
        final float buttonsY = y + LABEL_ROW_HEIGHT + BUTTONS_TOP_GAP;
        final SizedFont font = rowLabelFont();
        int foundHoveredIndex = NO_BUTTON;

        for (int i = 0; i < actions.size(); i++) {
            final float tileX = TileGrid.tileX(contentX, i, columns, buttonWidth);
            final float tileY = TileGrid.tileY(buttonsY, i, columns, BUTTON_HEIGHT);
            buttonX[i] = tileX;
            buttonY[i] = tileY;
            // Only the first matching tile is taken, so if tiles ever overlap the lower index
            // wins.
            if (foundHoveredIndex == NO_BUTTON && MathUtil.isHovered(mouseX, mouseY, tileX, tileY, buttonWidth, BUTTON_HEIGHT)) foundHoveredIndex = i;
            TileStyle.base(context, tileX, tileY, buttonWidth, BUTTON_HEIGHT, alpha, theme);
        }
        hoveredIndex = foundHoveredIndex;
        // One hover surface glides between tiles, positioned relative to the grid origin.
        hoverGlide.update(foundHoveredIndex != NO_BUTTON, foundHoveredIndex == NO_BUTTON ? 0 : buttonX[foundHoveredIndex] - contentX, foundHoveredIndex == NO_BUTTON ? 0 : buttonY[foundHoveredIndex] - buttonsY);
        TileStyle.hover(context, contentX + hoverGlide.x(), buttonsY + hoverGlide.y(), buttonWidth, BUTTON_HEIGHT, alpha, hoverGlide.presence(), theme);
        for (int i = 0; i < actions.size(); i++) {
            // Per-tile hover amounts are keyed by action index and clamped to 0..1 before they
            // lift the text colour.
            final float hover = Math.max(0, Math.min(1, hovers.hover(i, i == foundHoveredIndex)));
            context.drawScrollingTextCentered(font, actions.get(i).label(), buttonX[i], buttonY[i] + (BUTTON_HEIGHT - font.height()) * HALF, buttonWidth, HoverPlates.liftText(Color.getRGBWithAlpha(textColor, alpha), theme, hover));
        }
        hovers.endFrame();

        // The label shows the hovered button's description; null when no button is hovered.
        this.label.setValue(foundHoveredIndex == NO_BUTTON ? null : actions.get(foundHoveredIndex).description());

        drawRowIcon(context, ICON_GLYPH, x, y, accent);
        final float labelX = rowLabelX(x);
        // The label runs from the label start to the row's right inset, so long descriptions
        // scroll within that span.
        this.label.draw(context, font, labelX, rowTextY(y, font), x + width - rowInset(), rowLabelColor(textColor, theme), valueColor);

        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) return;
        mouseX = scaleMouseX(mouseX);
        mouseY = scaleMouseY(mouseY);
        final List<ButtonGroupSetting.Action> actions = setting.actions();
        // Uses the positions cached by the last render rather than recomputing the layout.
        for (int i = 0; i < actions.size(); i++) {
            if (MathUtil.isHovered(mouseX, mouseY, buttonX[i], buttonY[i], buttonWidth, BUTTON_HEIGHT)) {
                if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
                // The popup anchor is the tile's right edge at its vertical middle, converted from
                // row space back to screen space with rowToScreenX and rowToScreenY.
                actions.get(i).run().accept(listPopupContext(rowToScreenX(buttonX[i] + buttonWidth), rowToScreenY(buttonY[i] + BUTTON_HEIGHT / 2)));
                // Stops after the first hit, so one click runs only one action.
                return;
            }
        }
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        return overLabel ? super.getHoverDescription(mouseX, mouseY) : null;
    }

    @Override
    public Setting getSetting() {
        return setting;
    }

    @Override
    public float getWidth() {
        return 0;
    }

    @Override
    public float getHeight() {
        // Label row + gap + the tile grid + a small bottom pad. Rows follow the configured column count.
        final int rows = TileGrid.rows(setting.actions().size(), setting.columns());
        // A fixed 8 + 4 + 1 = 13 units plus the grid height for the row count that TileGrid
        // derives from the action count and column setting.
        return LABEL_ROW_HEIGHT + BUTTONS_TOP_GAP + TileGrid.height(rows, BUTTON_HEIGHT) + BOTTOM_PAD;
    }

    @Override
    public boolean isVisible() {
        // The supplier's value is cast to Boolean and unboxed, so it must return a non-null
        // Boolean.
        return (Boolean) setting.getVisible().get();
    }

}
