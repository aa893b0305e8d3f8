/*
 * Draws a settings row whose label sits on the left and whose six-cell button grid, three columns
 * by two rows, sits at the right edge. Each render pass lays out the cells, records their bounds
 * in cells, and advances one hover spring per cell. A left click that lands on a cell calls
 * setting.apply with that cell's entries from the three step arrays. Render must run before clicks
 * can resolve, because the hit test reads the bounds and spring values that render stores.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.CellGridSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.color.Color;
import evo.util.input.MouseButton;

public class GlyphGridRow extends SettingRow {

    private static final int CELL_COUNT = 6;
    private static final int COLUMNS = 3;
    private static final float CELL_WIDTH = 22f;
    private static final float CELL_HEIGHT = 13f;
    private static final float CELL_GAP = 3f;
    private static final float ROW_HEIGHT = 34f;

    private static final float ICON_FONT_SIZE = 5f;
    private static final float TEXT_FONT_SIZE = 6f;

    private static final float PLATE_ALPHA = 0.7f;
    private static final float HOVER_LIFT = 0.35f;
    private static final float TEXT_LIFT = 0.45f;
    private static final float LABEL_GAP = 6f;

    private static final String GLYPH_UP = "R";
    private static final String GLYPH_DOWN = "Q";
    private static final String GLYPH_RIGHT = "A";
    private static final String LABEL_RAISE = "Y+";
    private static final String LABEL_LOWER = "Y-";

    /**
     * The three arrays line up by cell index, so cell i applies (RIGHT_STEPS[i], UP_STEPS[i],
     * FORWARD_STEPS[i]). For example, cell 0 sends (-1, 0, 0), cell 3 sends (0, -1, 0) and cell 4
     * sends (0, 0, -1); each cell moves along exactly one axis.
     */
    private static final int[] RIGHT_STEPS = {-1, 0, 1, 0, 0, 0};
    private static final int[] UP_STEPS = {0, 0, 0, -1, 0, 1};
    private static final int[] FORWARD_STEPS = {0, 1, 0, 0, -1, 0};

    private final CellGridSetting setting;
    /**
     * Both arrays are indexed by cell and filled in the constructor. Bounds are rewritten every
     * frame, while each spring keeps its hover lift from one frame to the next.
     */
    private final BoundsCache[] cells = new BoundsCache[CELL_COUNT];
    private final Spring[] cellHover = new Spring[CELL_COUNT];

    public GlyphGridRow(CellGridSetting setting) {
        this.setting = setting;
        for (int i = 0; i < CELL_COUNT; i++) {
            this.cells[i] = new BoundsCache();
            this.cellHover[i] = HoverPlates.spring();
        }
    }

    /**
     * Builds a new radii object on every call from the theme's CHIP role rather than caching one
     * in a static field.
     */
    private static CornerRadii CELL_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float hoverProgress, float displayHeight, int fadeAlpha, int scrollPanelMaxY, int menuMaxY, Theme theme) {
        float inset = rowInset();
        beginRow(context, mouseX, mouseY, x, y, width, hoverProgress, theme);

        // With the constants the grid is 3*22 + 2*3 = 72 wide and 2*13 + 3 = 29 tall. It is
        // right-aligned inside the row inset and centred vertically, so gridY = y + (34 - 29) / 2
        // = y + 2.5.
        float gridWidth = COLUMNS * CELL_WIDTH + (COLUMNS - 1) * CELL_GAP;
        float gridHeight = 2 * CELL_HEIGHT + CELL_GAP;
        float gridX = x + width - inset - gridWidth;
        float gridY = y + (ROW_HEIGHT - gridHeight) / 2f;

        SizedFont labelFont = rowLabelFont();
        // The label can scroll in the space between its start and the grid, minus LABEL_GAP, so
        // long names never run under the cells.
        context.drawScrollingText(labelFont, setting.getName(), rowLabelX(x), y + (ROW_HEIGHT - labelFont.height()) / 2f, gridX - rowLabelX(x) - LABEL_GAP, rowLabelColor(scrollPanelMaxY, theme), true);

        SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT_SIZE);
        SizedFont textFont = Fonts.MEDIUM.getFont(TEXT_FONT_SIZE);
        double scaledX = scaleMouseX(mouseX), scaledY = scaleMouseY(mouseY);
        for (int i = 0; i < CELL_COUNT; i++) {
            // Column is i % 3 and row is i / 3. For example, i = 4 gives column 1 and row 1, so
            // the cell sits at (gridX + 25, gridY + 16).
            float cellX = gridX + (i % COLUMNS) * (CELL_WIDTH + CELL_GAP);
            float cellY = gridY + (i / COLUMNS) * (CELL_HEIGHT + CELL_GAP);
            cells[i].set(cellX, cellY, CELL_WIDTH, CELL_HEIGHT);
            // The hit test receives the spring's current value, so hover detection can depend on
            // how far the cell is already lifted. The spring then eases toward 1 while hovered and
            // toward 0 when the cursor leaves.
            boolean hovered = HoverPlates.hits(scaledX, scaledY, cellX, cellY, CELL_WIDTH, CELL_HEIGHT, cellHover[i].value(), 0.05f);
            float lift = cellHover[i].update(hovered ? 1f : 0f);
            // push reports whether it changed the render state, and that same flag goes to pop at
            // the end of the loop body to keep the two calls paired for every cell.
            boolean pushed = HoverPlates.push(context, cellX, cellY, CELL_WIDTH, CELL_HEIGHT, lift, 0.05f);
            HoverPlates.plateControl(context, cellX, cellY, CELL_WIDTH, CELL_HEIGHT, HoverPlates.plateColor(theme), hoverProgress, lift);
            // The plate blends from the foreground colour toward the theme colour by up to
            // HOVER_LIFT as the lift grows, and its alpha is capped at PLATE_ALPHA times
            // hoverProgress.
            context.drawSurface(SurfaceKind.CONTROL, cellX, cellY, CELL_WIDTH, CELL_HEIGHT, CELL_RADIUS(), theme.getForegroundColor().mix(theme.getColor(), HOVER_LIFT * lift).getRGBWithAlpha(hoverProgress * PLATE_ALPHA));
            drawCell(context, i, cellX, cellY, iconFont, textFont, Color.getRGBWithAlpha(HoverPlates.liftText(scrollPanelMaxY, theme, lift), hoverProgress));
            HoverPlates.pop(context, pushed);
        }
        endRow(context);
    }

    /**
     * Maps each cell index to what it shows. The top row holds the mirrored right glyph, the up
     * glyph and the right glyph, and the bottom row holds LABEL_LOWER, the down glyph and
     * LABEL_RAISE. Index 5 and any index above it fall through to the default branch.
     */
    private void drawCell(RenderContext context, int cellIndex, float cellX, float cellY, SizedFont icons, SizedFont text, int color) {
        float centerX = cellX + CELL_WIDTH / 2f;
        float centerY = cellY + CELL_HEIGHT / 2f;
        switch (cellIndex) {
            case 0 -> drawMirroredGlyph(context, icons, GLYPH_RIGHT, centerX, centerY, color);
            case 1 -> drawGlyph(context, icons, GLYPH_UP, centerX, centerY, color);
            case 2 -> drawGlyph(context, icons, GLYPH_RIGHT, centerX, centerY, color);
            case 3 -> drawGlyph(context, text, LABEL_LOWER, centerX, centerY, color);
            case 4 -> drawGlyph(context, icons, GLYPH_DOWN, centerX, centerY, color);
            default -> drawGlyph(context, text, LABEL_RAISE, centerX, centerY, color);
        }
    }

    private static void drawGlyph(RenderContext context, SizedFont font, String glyph, float centerX, float centerY, int color) {
        context.drawText(font, glyph, centerX - font.width(glyph) / 2f, centerY - font.height() / 2f, color);
    }

    /**
     * Moves the origin to the glyph centre, flips the x axis, then moves back, so the glyph
     * mirrors horizontally in place. The matrix push and pop keep the flip from leaking into later
     * drawing.
     */
    private static void drawMirroredGlyph(RenderContext context, SizedFont font, String glyph, float centerX, float centerY, int color) {
        context.pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().scale(-1f, 1f);
        context.pose().translate(-centerX, -centerY);
        drawGlyph(context, font, glyph, centerX, centerY, color);
        context.popMatrix();
    }

    /**
     * Ignores every button except left and applies at most one cell per click, returning on the
     * first cell that reports a hit.
     */
    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) {
            return;
        }
        double scaledX = scaleMouseX(mouseX), scaledY = scaleMouseY(mouseY);
        for (int i = 0; i < CELL_COUNT; i++) {
            if (HoverPlates.hits(scaledX, scaledY, cells[i], cellHover[i], 0.05f)) {
                setting.apply(RIGHT_STEPS[i], UP_STEPS[i], FORWARD_STEPS[i]);
                return;
            }
        }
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
    public CellGridSetting getSetting() {
        return setting;
    }
}
