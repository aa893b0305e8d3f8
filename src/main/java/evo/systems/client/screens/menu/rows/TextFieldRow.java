/*
 * Draws a setting row that shows a tile library as a grid: the stored tiles, one trailing add
 * cell, share and remove buttons on each stored tile, and a name editor that slides open below the
 * grid. Each render lays the grid out for the current width. It also records tile positions, the
 * hovered cell, the hovered button and the editor and Save rectangles in fields. Clicks, key
 * handling and the label text read those fields, so they act on what the most recent frame drew.
 * getHeight works from the width saved by the last render.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.modules.settings.TileSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.HoverTracks;
import evo.systems.client.screens.menu.TextField;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import net.minecraft.client.model.geom.builders.UVPair;

import org.lwjgl.glfw.GLFW;

public class TextFieldRow extends SettingRow {

    private static final String ICON_GLYPH = "K";
    private static final String SAVE_LABEL = "Save";

    /**
     * Height of the top strip that holds the icon and label; it is also the row height and the
     * area that shows the hover description.
     */
    private static final float LABEL_ROW_HEIGHT = 8f;
    private static final float TILES_TOP_GAP = 4f;
    private static final float BOTTOM_PAD = 1f;

    /** Gap between the tile grid and the saving editor. */
    private static final float EDITOR_GAP = 4f;
    private static final float EDITOR_HEIGHT = 16f;
    /** Horizontal inset of the entry text inside the field. */
    private static final float EDITOR_TEXT_INSET = 6f;
    private static final float SAVE_WIDTH = 30f;
    private static final float SAVE_GAP = 3f;

    private static final float FIELD_FONT_SIZE = 6.5f;
    private static final float FIELD_ALPHA = 0.6f;
    private static final float PLACEHOLDER_ALPHA = 0.45f;
    private static final float FOCUS_BORDER_ALPHA = 0.85f;
    private static final float BORDER_WIDTH = 1f;

    /**
     * Hover and reveal amounts at or below this are treated as invisible, and drawing is skipped.
     */
    private static final float MIN_VISIBLE = 0.01f;

    /** Half-length of each plus arm. */
    private static final float PLUS_ARM = 3.5f;
    private static final float PLUS_THICKNESS = 1f;
    private static final float PLUS_ALPHA = 0.7f;

    /** Edge of each square action button, inset from the tile's own corner. */
    private static final float MINI_SIZE = 8f;
    private static final float MINI_INSET = 1.5f;
    /** Resting plate of an action button, mixed toward its hover colour. */
    private static final int MINI_PLATE_ARGB = 0xD0101218;
    /** Remove action: warm red in place of the accent. */
    private static final int MINI_DANGER_ARGB = 0xFFE5484D;

    private static final float MINI_CROSS_ARM = 3.4f;
    private static final float MINI_STROKE = 0.8f;
    private static final float MINI_COPY_BOX = 3.2f;
    private static final float MINI_COPY_SHIFT = 1.4f;
    private static final float MINI_COPY_RADIUS = 0.6f;

    /**
     * Equal to π/4 radians; the remove glyph draws one stroke at plus and one at minus this angle,
     * so the two strokes cross at right angles.
     */
    private static final float DIAGONAL_ANGLE = 0.7853982f;

    private static final CornerRadii COPY_CORNER = CornerRadii.all(MINI_COPY_RADIUS);

    private static final float HALF = 0.5f;

    /** The two actions a stored tile carries, in the hit-test index order. */
    private static final int SHARE_BUTTON = 0;
    private static final int REMOVE_BUTTON = 1;
    private static final int BUTTONS_PER_TILE = 2;
    /**
     * Also marks "no button" in hoveredButton, because button slots are never negative.
     */
    private static final int NO_TILE = -1;

    private final TileSetting setting;
    private final TileSetting.Library library;
    private final FadingLabel label;
    /**
     * Hover springs keyed by cell index, including the add cell.
     */
    private final HoverTracks hovers = new HoverTracks();
    /**
     * Hover springs keyed by button slot, which is tile index times two plus the button index.
     */
    private final HoverTracks buttons = new HoverTracks();
    private final TileGlide hoverGlide = TileGlide.hover();
    private final TileGlide selectionGlide = TileGlide.selection();
    /**
     * Reveal amount of the editor, from 0 to 1; it drives both how the editor is drawn and the
     * extra height reported by getHeight.
     */
    private final Spring editor = Spring.layout(MotionRole.MEDIUM, 0f);

    /** Created lazily on first use. */
    private TextField field;
    private final Spring saveHover = HoverPlates.spring();

    /**
     * Per-cell positions filled in by render. The arrays only grow, so entries past the current
     * cell count are stale.
     */
    private float[] tileX = new float[0];
    private float[] tileY = new float[0];
    private float tileWidth;

    /**
     * Width that getHeight uses before the first render has supplied a real one.
     */
    private float lastWidth = 172f;
    private int hoveredIndex = -1;
    private int hoveredButton = -1;
    private boolean overLabel;
    private boolean editing;

    /**
     * Editor and Save rectangles in row-local coordinates, written by drawEditor. They are
     * refreshed only while the editor reveal is above MIN_VISIBLE, so clicks test them only when
     * editing.
     */
    private float saveX, saveY, fieldX, fieldY, fieldWidth;

    public TextFieldRow(TileSetting setting) {
        this.setting = setting;
        this.library = setting.library();
        this.label = new FadingLabel(setting.getName());
    }

    @Override
    protected float rowHeight() {
        return LABEL_ROW_HEIGHT;
    }

    @Override
    public void render(
            RenderContext context,
            float mouseX,
            float mouseY,
            float parentX,
            float parentY,
            float parentWidth,
            float parentAlpha,
            float animation,
            int accent,
            int text,
            int font,
            Theme theme
    ) {
        // Saved so that getHeight, which takes no width, matches this layout.
        lastWidth = parentWidth;
        beginGroupRow(context, mouseX, mouseY, parentX, parentY, parentWidth, parentAlpha, theme, getHeight());

        // Mouse converted into the same local space the layout uses, so hit tests compare like
        // with like.
        float logicalMouseX = (float) scaleMouseX(mouseX);
        float logicalMouseY = (float) scaleMouseY(mouseY);
        overLabel = MathUtil.isHovered(logicalMouseX, logicalMouseY, parentX, parentY, parentWidth, LABEL_ROW_HEIGHT);

        int tiles = library.size();
        // The cell count adds one add cell while adding is allowed or the editor is open. Index
        // equal to tiles is therefore always that add cell.
        int cells = tileCount();
        ensureCapacity(cells);

        float left = parentX + rowInset();
        float innerWidth = parentWidth - rowInset() * 2f;
        // Example: an inner width of 160, a cap of 4 and a minimum tile width of 36 give floor(163
        // / 39) = 4 columns, each (160 - 9) / 4 = 37.75 wide.
        int columns = TileGrid.perRow(innerWidth, setting.columns(), setting.minTileWidth());
        tileWidth = TileGrid.tileWidth(innerWidth, columns);
        float tileHeight = setting.tileHeight();
        float top = parentY + LABEL_ROW_HEIGHT + TILES_TOP_GAP;

        int hovered = NO_TILE;
        int selected = NO_TILE;
        for (int i = 0; i < cells; i++) {
            float x = TileGrid.tileX(left, i, columns, tileWidth);
            float y = TileGrid.tileY(top, i, columns, tileHeight);
            tileX[i] = x;
            tileY[i] = y;
            // The first cell under the mouse wins, so overlapping hits resolve to the lower index.
            if (hovered == NO_TILE && MathUtil.isHovered(logicalMouseX, logicalMouseY, x, y, tileWidth, tileHeight)) {
                hovered = i;
            }
            // The new tile is "active" while the save editor is open.
            if (selected == NO_TILE && (i == tiles ? editing : library.isActive(i))) {
                selected = i;
            }
            // Base plates go down for every cell first, so the hover plate, selection glow and
            // contents draw over them.
            TileStyle.base(context, x, y, tileWidth, tileHeight, parentAlpha, theme);
        }

        hoveredIndex = hovered;
        // Glide targets are relative to the grid origin. When nothing is hovered, the 0 passed in
        // is ignored, because TileGlide moves only while present.
        hoverGlide.update(hovered != NO_TILE, localX(hovered, left), localY(hovered, top));
        selectionGlide.update(selected != NO_TILE, localX(selected, left), localY(selected, top));
        TileStyle.hover(context, left + hoverGlide.x(), top + hoverGlide.y(), tileWidth, tileHeight,
                parentAlpha, hoverGlide.presence(), theme);
        TileStyle.selectionGlow(context, left + selectionGlide.x(), top + selectionGlide.y(), tileWidth, tileHeight,
                parentAlpha, selectionGlide.presence(), accent);

        for (int i = 0; i < cells; i++) {
            // hovers.hover must be called for every cell each frame before endFrame. The add cell
            // draws a plus brightened by its hover amount instead of library content.
            float hover = clamp(hovers.hover(i, i == hovered));
            if (i == tiles) {
                drawPlus(context, tileX[i] + tileWidth * HALF, tileY[i] + tileHeight * HALF,
                        Color.getRGBWithAlpha(HoverPlates.liftText(text, theme, hover), parentAlpha * PLUS_ALPHA));
            } else {
                // Only the first selected index gets full selection weight; every other tile gets
                // 0.
                library.paint(context, i, tileX[i], tileY[i], tileWidth, tileHeight, parentAlpha, hover, i == selected ? 1f : 0f);
            }
        }

        // The border is drawn after the tile contents so it stays on top of them.
        TileStyle.selectionBorder(context, left + selectionGlide.x(), top + selectionGlide.y(), tileWidth, tileHeight,
                parentAlpha, selectionGlide.presence(), accent);

        // The mini buttons paint last and carry their own plates.
        int pressed = NO_TILE;
        // Buttons exist only on stored tiles, never on the add cell. Tile hover uses peek so the
        // tile springs are read without being stepped a second time.
        for (int i = 0; i < tiles; i++) {
            float hover = clamp(hovers.peek(i));
            for (int button = 0; button < BUTTONS_PER_TILE; button++) {
                // Example: the remove button of tile 2 is slot 2 * 2 + 1 = 5. A click later
                // recovers tile 5 / 2 = 2 and button 5 % 2 = 1.
                int slot = i * BUTTONS_PER_TILE + button;
                float miniX = miniX(tileX[i], button);
                float miniY = tileY[i] + MINI_INSET;
                // A button counts as hovered only inside the tile that is itself hovered.
                boolean isHovered = i == hovered && MathUtil.isHovered(logicalMouseX, logicalMouseY, miniX, miniY, MINI_SIZE, MINI_SIZE);
                if (isHovered) pressed = slot;
                // The button spring is stepped even when the button is not drawn, so its hover
                // eases out while the tile fades.
                float buttonHover = clamp(buttons.hover(slot, isHovered));
                if (hover > MIN_VISIBLE) {
                    drawMini(context, button, miniX, miniY, parentAlpha * hover, buttonHover, accent);
                }
            }
        }
        // Closes the frame for both hover trackers, once every hover call for the frame has been
        // made.
        hovers.endFrame();
        buttons.endFrame();
        // Kept for the next click and for the label text; NO_TILE when no button is under the
        // mouse.
        hoveredButton = pressed;

        // The gap above the editor scales with the reveal, so the editor slides out from the
        // bottom of the grid.
        float editorReveal = clamp(editor.update(editing));
        if (editorReveal > MIN_VISIBLE) {
            drawEditor(context, logicalMouseX, logicalMouseY, left,
                    top + TileGrid.height(TileGrid.rows(cells, columns), tileHeight) + EDITOR_GAP * editorReveal,
                    innerWidth, parentAlpha * editorReveal, accent, text, theme);
        }

        // Set after this frame's hover state is known, so the label shows the hint or tile name
        // currently under the mouse.
        label.setValue(labelValue(tiles));
        drawRowIcon(context, ICON_GLYPH, parentX, parentY, accent);
        label.draw(
                context,
                rowLabelFont(),
                rowLabelX(parentX),
                rowTextY(parentY, rowLabelFont()),
                parentX + parentWidth - rowInset(),
                rowLabelColor(text, theme),
                font
        );
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Only the left button acts; every other button is ignored.
        if (button != MouseButton.LEFT) return;
        double localX = scaleMouseX(mouseX);
        double localY = scaleMouseY(mouseY);

        // The editor rectangles are tested before the grid, because they sit below it and are only
        // live while editing.
        if (editing && MathUtil.isHovered(localX, localY, saveX, saveY, SAVE_WIDTH, EDITOR_HEIGHT)) {
            commit();
            return;
        }
        if (editing && MathUtil.isHovered(localX, localY, fieldX, fieldY, fieldWidth, EDITOR_HEIGHT)) {
            field().setSelected(true);
            return;
        }
        // The mini buttons sit inside their tile, so they are tested first.
        if (hoveredButton != NO_TILE) {
            int tile = hoveredButton / BUTTONS_PER_TILE;
            // Guards against the library shrinking between the frame that set hoveredButton and
            // this click.
            if (tile < library.size()) {
                if (hoveredButton % BUTTONS_PER_TILE == SHARE_BUTTON) {
                    // The share popup is anchored at the tile's right edge and vertical middle,
                    // converted from row to screen coordinates.
                    library.share(tile, listPopupContext(rowToScreenX(tileX[tile] + tileWidth), rowToScreenY(tileY[tile] + setting.tileHeight() * HALF)));
                } else {
                    library.remove(tile);
                }
                playClick();
            }
            return;
        }
        if (hoveredIndex == NO_TILE) return;

        // Clicking the add cell toggles the editor: it closes an open editor, or opens one when
        // the library can take another entry.
        if (hoveredIndex == library.size()) {
            if (editing) {
                cancel();
            } else if (library.canAdd()) {
                startEditing();
            }
            // The click sound plays even when adding is refused.
            playClick();
            return;
        }
        // Any other hovered cell is a stored tile, and clicking it applies that tile.
        library.apply(hoveredIndex);
        playClick();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Returning false while not editing lets other handlers receive the key.
        if (!editing) return false;
        // Enter saves, escape cancels.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            commit();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            cancel();
            return true;
        }
        // Every other key goes to the text field, which reports whether it used it.
        return field().keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char codepoint, int modifiers) {
        // Typed characters reach the field only while the editor is open.
        return editing && field().charTyped(codepoint, modifiers);
    }

    @Override
    public String getHoverDescription(double mouseX, double mouseY) {
        // The description shows only over the label strip, not over the tiles.
        return overLabel ? super.getHoverDescription(mouseX, mouseY) : null;
    }

    @Override
    public Setting getSetting() {
        return setting;
    }

    @Override
    public float getWidth() {
        return 0f;
    }

    @Override
    public float getHeight() {
        // Example: with 5 cells and 4 columns, rows = 2, so the grid is 2 * tileHeight + GAP tall.
        // The editor then adds up to EDITOR_HEIGHT + EDITOR_GAP in proportion to its spring.
        int rows = TileGrid.rows(tileCount(), TileGrid.perRow(lastWidth - rowInset() * 2f, setting.columns(), setting.minTileWidth()));
        float editorHeight = (EDITOR_HEIGHT + EDITOR_GAP) * clamp(editor.value());
        return LABEL_ROW_HEIGHT
                + TILES_TOP_GAP
                + TileGrid.height(rows, setting.tileHeight())
                + editorHeight
                + BOTTOM_PAD;
    }

    @Override
    public boolean isVisible() {
        return setting.getVisible().get();
    }

    private int tileCount() {
        // Counts the add cell while editing, even if canAdd is false, so the open editor keeps its
        // anchor cell.
        return library.size() + (library.canAdd() || editing ? 1 : 0);
    }

    private String labelValue(int tiles) {
        // Priority order: a hovered button's hint first, then the add hint, then the hovered
        // tile's name, else no value.
        if (hoveredButton != NO_TILE) {
            return hoveredButton % BUTTONS_PER_TILE == SHARE_BUTTON ? library.shareHint() : library.removeHint();
        }
        if (hoveredIndex == NO_TILE) return null;
        if (hoveredIndex >= tiles) return library.addHint();
        return library.name(hoveredIndex);
    }

    private TextField field() {
        if (field == null) {
            // The position and width given here are placeholders, because drawEditor sets the real
            // ones every frame. The maximum length follows the library's name limit.
            field = new TextField(new UVPair(0f, 0f), Fonts.MEDIUM.getFont(FIELD_FONT_SIZE), "", 0f);
            field.setMaxLength(library.maxNameLength());
        }
        return field;
    }

    private void startEditing() {
        editing = true;
        TextField editor = field();
        editor.setText("");
        // An empty field shows the suggested name, which is also what a blank commit saves.
        editor.setEmptyText(library.suggestedName());
        editor.setSelected(true);
    }

    /** Blank names fall back to {@link TileSetting.Library#suggestedName()}. */
    private void commit() {
        String name = field().getText();
        library.add(name.isBlank() ? library.suggestedName() : name);
        // Reuses cancel to close the editor and clear its text after saving.
        cancel();
    }

    private void cancel() {
        editing = false;
        TextField editor = field();
        editor.setSelected(false);
        editor.setText("");
    }

    private void drawEditor(
            RenderContext context,
            float mouseX,
            float mouseY,
            float x,
            float y,
            float width,
            float alpha,
            int accent,
            int text,
            Theme theme
    ) {
        fieldX = x;
        fieldY = y;
        // Example: a width of 160 gives a field 160 - 30 - 3 = 127 wide, with Save starting at x +
        // 130.
        fieldWidth = width - SAVE_WIDTH - SAVE_GAP;
        saveX = fieldX + fieldWidth + SAVE_GAP;
        saveY = fieldY;

        CornerRadii corner = RadiusFactory.all(RadiusRole.CONTROL);
        context.drawSurface(SurfaceKind.CONTROL, fieldX, fieldY, fieldWidth, EDITOR_HEIGHT, corner,
                theme.getForegroundColor().getRGBWithAlpha(FIELD_ALPHA * alpha));
        context.drawRoundedBorder(fieldX, fieldY, fieldWidth, EDITOR_HEIGHT, BORDER_WIDTH, corner,
                Color.getRGBWithAlpha(accent, FOCUS_BORDER_ALPHA * alpha));

        TextField field = field();
        field.setWidth(fieldWidth - EDITOR_TEXT_INSET * 2f);
        // Centres the text vertically within the field height.
        float textY = fieldY + (EDITOR_HEIGHT - field.getFont().height()) * HALF;
        field.setPosition(new UVPair(fieldX + EDITOR_TEXT_INSET, textY));
        field.render(context, fieldX + EDITOR_TEXT_INSET, textY,
                new Color(text).mulAlpha(alpha), theme.getGrayLight().mulAlpha(PLACEHOLDER_ALPHA * alpha));

        boolean saveHovered = MathUtil.isHovered(mouseX, mouseY, saveX, saveY, SAVE_WIDTH, EDITOR_HEIGHT);
        float saveLift = clamp(saveHover.update(saveHovered));
        context.drawSurface(SurfaceKind.ACCENT, saveX, saveY, SAVE_WIDTH, EDITOR_HEIGHT, corner,
                Color.getRGBWithAlpha(accent, alpha * (FOCUS_BORDER_ALPHA + (1f - FOCUS_BORDER_ALPHA) * saveLift)));
        context.drawScrollingTextCentered(rowLabelFont(), SAVE_LABEL, saveX,
                saveY + (EDITOR_HEIGHT - rowLabelFont().height()) * HALF, SAVE_WIDTH, theme.getWhite().getRGBWithAlpha(alpha));
    }

    /** Three drawn rectangles: a full bar and the two vertical halves around it. */
    private void drawPlus(RenderContext context, float centerX, float centerY, int color) {
        context.drawCoverageRect(centerX - PLUS_ARM, centerY - PLUS_THICKNESS * HALF,
                PLUS_ARM * 2f, PLUS_THICKNESS, color);
        // The vertical arms stop at the bar's edges, so no area is painted twice and the
        // translucent centre does not come out darker.
        context.drawCoverageRect(centerX - PLUS_THICKNESS * HALF, centerY - PLUS_ARM,
                PLUS_THICKNESS, PLUS_ARM - PLUS_THICKNESS * HALF, color);
        context.drawCoverageRect(centerX - PLUS_THICKNESS * HALF, centerY + PLUS_THICKNESS * HALF,
                PLUS_THICKNESS, PLUS_ARM - PLUS_THICKNESS * HALF, color);
    }

    private void drawMini(RenderContext context, int button, float x, float y, float alpha, float buttonHover, int accent) {
        int plate = button == REMOVE_BUTTON ? MINI_DANGER_ARGB : accent;
        // The plate mixes from the resting colour toward red for remove, or toward the accent for
        // share, as the button hover rises.
        plate = Color.mixRGB(MINI_PLATE_ARGB, plate, buttonHover, 1f);
        // A corner radius of half the size turns the square plate into a circle.
        context.drawCoverageRect(x, y, MINI_SIZE, MINI_SIZE, MINI_SIZE * HALF, Color.getRGBWithAlpha(plate, alpha));

        int ink = Color.getRGBWithAlpha(0xFFFFFFFF, alpha);
        float centerX = x + MINI_SIZE * HALF;
        float centerY = y + MINI_SIZE * HALF;
        if (button == REMOVE_BUTTON) {
            drawStroke(context, centerX, centerY, DIAGONAL_ANGLE, ink);
            drawStroke(context, centerX, centerY, -DIAGONAL_ANGLE, ink);
            return;
        }

        // Outlined frame behind, filled plate in front — the copy glyph.
        float backX = centerX - MINI_COPY_BOX * HALF - MINI_COPY_SHIFT * HALF;
        float backY = centerY - MINI_COPY_BOX * HALF - MINI_COPY_SHIFT * HALF;
        float frontX = backX + MINI_COPY_SHIFT;
        float frontY = backY + MINI_COPY_SHIFT;
        context.drawRoundedBorder(backX, backY, MINI_COPY_BOX, MINI_COPY_BOX, MINI_STROKE, COPY_CORNER, ink);
        // The front box is filled with the plate colour so it covers the part of the back frame it
        // overlaps.
        context.drawCoverageRect(frontX, frontY, MINI_COPY_BOX, MINI_COPY_BOX, MINI_COPY_RADIUS, Color.getRGBWithAlpha(plate, alpha));
        context.drawRoundedBorder(frontX, frontY, MINI_COPY_BOX, MINI_COPY_BOX, MINI_STROKE, COPY_CORNER, ink);
    }

    /** One arm of the remove cross, rotated about its centre. */
    private void drawStroke(RenderContext context, float centerX, float centerY, float angle, int color) {
        // Push and pop keep the translate and rotate from affecting later drawing.
        context.pose().pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().rotate(angle);
        context.drawCoverageRect(-MINI_CROSS_ARM * HALF, -MINI_STROKE * HALF, MINI_CROSS_ARM, MINI_STROKE, color);
        context.pose().popMatrix();
    }

    private float miniX(float tileX, int button) {
        // Remove sits at the tile's right corner and share at its left, each inset by MINI_INSET.
        return button == REMOVE_BUTTON
                ? tileX + tileWidth - MINI_INSET - MINI_SIZE
                : tileX + MINI_INSET;
    }

    private float localX(int index, float left) {
        // NO_TILE maps to 0, a value the glide ignores while absent.
        return index == NO_TILE ? 0f : tileX[index] - left;
    }

    private float localY(int index, float top) {
        return index == NO_TILE ? 0f : tileY[index] - top;
    }

    private void ensureCapacity(int cells) {
        // A reallocation drops the old values, but render rewrites every cell right after this
        // call.
        if (tileX.length < cells) {
            tileX = new float[cells];
            tileY = new float[cells];
        }
    }

    private static float clamp(float value) {
        // Spring values can overshoot past 0 or 1, so they are clamped before being used as alpha
        // or weight.
        return Math.max(0f, Math.min(1f, value));
    }

    private static void playClick() {
        // The sound manager may be null, in which case no sound plays.
        if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
    }

}
