/*
 * Lays a tile-pick setting's values out as a grid of tiles under a title line, paints hover and
 * selection highlights that glide between tiles, and picks a value on left click. render works out
 * every tile's position into tileX and tileY and records the width it was given. onMouseClicked
 * hit-tests against those stored positions and getHeight sizes the grid from that stored width, so
 * both follow the most recent render. Tiles appear either as cards, with background, glow and
 * border, or as swatch discs, with a hover disc and a selection ring.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.RenderContext;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.modules.settings.TilePickSetting;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverTracks;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.List;

public class SwatchRow extends SettingRow {

    private static final String ICON_GLYPH = "K";
    private static final float LABEL_ROW_HEIGHT = 8f;
    // Gap between the title row and the first tile.
    private static final float TILES_TOP_GAP = 4f;
    private static final float BOTTOM_PAD = 1f;
    // Selection-ring radius padding over a swatch tile's half-height (swatch disc only).
    private static final float SWATCH_RING_BLEED = 0.75f;
    private static final float HALF = 0.5f;
    /**
     * Marks that no tile is hovered or selected; localX and localY turn it into a zero offset.
     */
    private static final int NO_TILE = -1;

    private final TilePickSetting setting;
    private final FadingLabel label;
    private final HoverTracks hovers = new HoverTracks();
    private final TileGlide hoverGlide = TileGlide.hover();
    private final TileGlide selectionGlide = TileGlide.selection();

    /**
     * Top-left corner of each tile in scaled mouse space, indexed like setting.getValues(); both
     * arrays are sized from the value count at construction.
     */
    private final float[] tileX;
    private final float[] tileY;
    private float tileWidth;
    /**
     * Width from the latest render, read by getHeight; the starting value is used until render has
     * run.
     */
    private float lastWidth = 172f;
    private int hoveredIndex = NO_TILE;
    /**
     * Set during render and read by getHeight's sibling getHoverDescription to limit the tooltip
     * to the title line.
     */
    private boolean overLabel;

    public SwatchRow(TilePickSetting setting) {
        this.setting = setting;
        this.label = new FadingLabel(setting.getName());
        int count = setting.getValues().size();
        this.tileX = new float[count];
        this.tileY = new float[count];
    }

    @Override
    protected float rowHeight() {
        // Only the title line; the full height including the tile grid comes from getHeight.
        return LABEL_ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float setX, float setY,
            float width, float openness, float ease, int theme, int hoverAmber, int glowAlpha, Theme icons) {
        // Stored first so that getHeight, called just below for beginGroupRow, lays out with this
        // frame's width.
        lastWidth = width;

        beginGroupRow(context, mouseX, mouseY, setX, setY, width, openness, icons, getHeight());

        // Mouse is scaled into the same space as the tile positions before any hit test.
        float fmx = (float) scaleMouseX(mouseX);
        float fmy = (float) scaleMouseY(mouseY);
        overLabel = MathUtil.isHovered(fmx, fmy, setX, setY, width, LABEL_ROW_HEIGHT);

        List<ModeSetting.Value> values = setting.getValues();
        int count = values.size();
        float indent = rowInset();
        float innerX = setX + indent;
        float innerWidth = width - indent * 2f;
        int perRow = TileGrid.perRow(innerWidth, count, setting.minTileWidth());
        tileWidth = TileGrid.tileWidth(innerWidth, perRow);
        float tileHeight = setting.tileHeight();
        float tilesY = setY + LABEL_ROW_HEIGHT + TILES_TOP_GAP;
        boolean card = setting.look() == TilePickSetting.TileLook.CARD;

        // Both stay NO_TILE until the first match, so only the first hovered tile and the first
        // active value count.
        int hover = NO_TILE;
        int selected = NO_TILE;
        for (int index = 0; index < count; index++) {
            float x = TileGrid.tileX(innerX, index, perRow, tileWidth);
            float y = TileGrid.tileY(tilesY, index, perRow, tileHeight);
            tileX[index] = x;
            tileY[index] = y;
            if (hover == NO_TILE && MathUtil.isHovered(fmx, fmy, x, y, tileWidth, tileHeight)) {
                hover = index;
            }
            if (selected == NO_TILE && setting.isActive(values.get(index).getName())) {
                selected = index;
            }
            // Card backgrounds go down in this first pass so the highlights and tile content drawn
            // later sit above them.
            if (card) {
                TileStyle.base(context, x, y, tileWidth, tileHeight, openness, icons);
            }
        }
        hoveredIndex = hover;
        // Glide targets are offsets from the grid origin and are added back to innerX and tilesY
        // below; with no tile the target is offset zero and presence is false.
        hoverGlide.update(hover != NO_TILE, localX(hover, innerX), localY(hover, tilesY));
        selectionGlide.update(selected != NO_TILE, localX(selected, innerX), localY(selected, tilesY));
        float hoverGlideX = innerX + hoverGlide.x();
        float hoverGlideY = tilesY + hoverGlide.y();
        float selectionGlideX = innerX + selectionGlide.x();
        float selectionGlideY = tilesY + selectionGlide.y();

        if (card) {
            TileStyle.hover(context, hoverGlideX, hoverGlideY, tileWidth, tileHeight, openness, hoverGlide.presence(), icons);
            TileStyle.selectionGlow(context, selectionGlideX, selectionGlideY, tileWidth, tileHeight,
                    openness, selectionGlide.presence(), theme);
        } else {
            float centreX = TileStyle.center(hoverGlideX, tileWidth);
            float centreY = TileStyle.center(hoverGlideY, tileHeight);
            TileStyle.hoverDisc(context, centreX, centreY, tileHeight * HALF, openness, hoverGlide.presence(), icons);
        }

        // Second pass paints each value over the highlights, with its hover amount clamped to 0..1
        // and a selected flag of 1 or 0.
        for (int index = 0; index < count; index++) {
            float hoverAmount = hovers.hover(index, index == hover);
            setting.paint(context, values.get(index).getName(), tileX[index], tileY[index],
                    tileWidth, tileHeight, openness, clamp(hoverAmount), index == selected ? 1f : 0f);
        }
        // Called after every hover lookup of the frame has been made.
        hovers.endFrame();

        // Selection border or ring is drawn after the tile content so it stays on top.
        if (card) {
            TileStyle.selectionBorder(context, selectionGlideX, selectionGlideY, tileWidth, tileHeight,
                    openness, selectionGlide.presence(), theme);
        } else {
            float centreX = TileStyle.center(selectionGlideX, tileWidth);
            float centreY = TileStyle.center(selectionGlideY, tileHeight);
            // Ring sits just outside the disc: a tile height of 10 gives a radius of 5 + 0.75 =
            // 5.75.
            float ringRadius = tileHeight * HALF + SWATCH_RING_BLEED;
            TileStyle.selectionRing(context, centreX, centreY, ringRadius, openness, selectionGlide.presence(), icons.getWhite().getRGB());
        }

        // The label shows the value under the cursor, otherwise the active value.
        label.setValue(hover != NO_TILE ? values.get(hover).getName() : setting.activeValue());

        drawRowIcon(context, ICON_GLYPH, setX, setY, theme);
        label.draw(context, rowLabelFont(), rowLabelX(setX), rowTextY(setY, rowLabelFont()),
                setX + width - indent, rowLabelColor(hoverAmber, icons), glowAlpha);

        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) return;
        double fmx = scaleMouseX(mouseX);
        double fmy = scaleMouseY(mouseY);
        List<ModeSetting.Value> values = setting.getValues();
        for (int index = 0; index < values.size(); index++) {
            // Uses positions and tile width from the last render, so clicks match what was drawn.
            if (MathUtil.isHovered(fmx, fmy, tileX[index], tileY[index], tileWidth, setting.tileHeight())) {
                setting.pick(values.get(index).getName());
                // Click sound plays only when a sound manager exists.
                if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
                return;
            }
        }
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        // Tooltip shows only while the cursor was over the title line at the last render.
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
        int count = setting.getValues().size();
        float indent = rowInset();
        // Same grid layout as render: 8 for the title, 4 gap, the grid rows times tile height, and
        // 1 of bottom padding.
        int perRow = TileGrid.perRow(lastWidth - indent * 2f, count, setting.minTileWidth());
        return LABEL_ROW_HEIGHT + TILES_TOP_GAP + TileGrid.height(TileGrid.rows(count, perRow), setting.tileHeight()) + BOTTOM_PAD;
    }

    @Override
    public boolean isVisible() {
        return setting.getVisible().get();
    }

    /**
     * Offset of a tile from the grid origin, or zero when the index is NO_TILE.
     */
    private float localX(int index, float originX) { return index == NO_TILE ? 0f : tileX[index] - originX; }

    private float localY(int index, float originY) { return index == NO_TILE ? 0f : tileY[index] - originY; }

    private static float clamp(float amount) { return Math.max(0f, Math.min(1f, amount)); }
}
