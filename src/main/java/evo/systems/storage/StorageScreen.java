/*
 * Shows a movable panel that lists, as a scrollable grid, the items StorageTracker aggregates for
 * the player's current dimension, with a search filter and a toggle between count and name order.
 * init copies the aggregate into baseItems. Each frame, render draws the header and then the
 * content. The content step first rebuilds visibleItems from baseItems, but only when the query,
 * the sort mode or the dirty flag has changed. The cells drawn in a frame are kept in
 * renderedCells, and the next click is hit-tested against them. Closing goes through startClose,
 * which begins the ScreenTransition, and tick removes the screen once the frame reports it is
 * closed.
 */
package evo.systems.storage;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.IconPlate;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.storage.StorageTracker;
import evo.systems.base.storage.StoredStack;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.HoverTracks;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.systems.client.screens.menu.TextField;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Storage browser: a searchable, sortable grid of the items aggregated from the
 * tracked containers of the current dimension.
 */
public final class StorageScreen extends EvoScreen {

    /**
     * The panel has a fixed size. Every other layout offset is measured from its top-left corner
     * at boxX/boxY.
     */
    private static final float PANEL_WIDTH = 244;
    private static final float PANEL_HEIGHT = 300;
    private static final float PADDING = 8;

    private static final float TITLE_Y = 8;
    private static final float HEADER_BUTTON_SIZE = 12;
    private static final float HEADER_BUTTON_Y = 6;
    private static final float SEARCH_Y = 22;
    private static final float SEARCH_HEIGHT = 13;
    /**
     * The grid starts below the search field, which ends at 22 + 13 = 35. That leaves a 9-unit
     * gap.
     */
    private static final float CONTENT_TOP = 44;
    private static final float CELL_W = 20;
    private static final float CELL_H = 26;
    private static final float CELL_GAP = 2;
    /**
     * These are the distances between the origins of neighbouring cells: 22 horizontally and 28
     * vertically.
     */
    private static final float STEP_X = CELL_W + CELL_GAP;
    private static final float STEP_Y = CELL_H + CELL_GAP;

    private static final float ITEM_SIZE = 16;
    private static final float ITEM_INSET_X = 2;
    private static final float ITEM_INSET_Y = 3;
    private static final float SCROLLBAR_GAP = 3;

    /**
     * Compared in keyPressed against the time elapsed since openTime, which is set in init.
     */
    private static final long CLOSE_KEY_DELAY_MS = 250;
    private static final float HEADER_BUTTON_GAP = 4;
    private static final String TITLE = "Storage";
    private static final String EMPTY_GLYPH = "E";
    private static final String EMPTY_UNTRACKED_TITLE = "Nothing tracked yet";
    private static final String EMPTY_UNTRACKED_HINT = "Open a chest to start tracking it";
    private static final String EMPTY_SEARCH_TITLE = "Nothing found";
    private static final String EMPTY_SEARCH_HINT = "Try another item name";

    /**
     * The radius helpers are methods, so RadiusFactory is consulted on every call rather than once
     * into a constant.
     */
    private static CornerRadii CONTROL_RADIUS() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    private static CornerRadii BUTTON_RADIUS() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    private static CornerRadii CELL_RADIUS() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    private static CornerRadii WINDOW_RADIUS() {
        return RadiusFactory.all(RadiusRole.WINDOW);
    }

    /**
     * Slot ids for HoverTracks. Grid cells use HOVER_CELL + index, so slots 0 to 2 are kept for
     * the header controls and each grid position gets its own track.
     */
    private static final int HOVER_CLOSE = 0;
    private static final int HOVER_SORT = 1;
    private static final int HOVER_SEARCH = 2;
    private static final int HOVER_CELL = 3;

    /**
     * Resting fill alpha for buttons and cells. It rises linearly to 1 with hover progress as 0.7
     * + 0.3 * h, so h = 0.5 gives 0.85.
     */
    private static final float BUTTON_IDLE_ALPHA = 0.70f;
    private static final float SEARCH_PLACEHOLDER_MIX = 0.30f;
    private static final float BUTTON_GLYPH_MIX = 0.4f;

    private final ScreenTransition frame = new ScreenTransition();
    private final HoverTracks hover = new HoverTracks();
    private final SmoothScroll scrollHandler = new SmoothScroll();
    private final ScrollBar scrollBar = new ScrollBar();

    /**
     * baseItems is only refilled by init. visibleItems is derived from it by recomputeIfNeeded.
     */
    private final List<StoredStack> baseItems = new ArrayList<>();
    private final List<StoredStack> visibleItems = new ArrayList<>();

    /**
     * Holds only the cells that survived culling in the last frame, so cells scrolled out of view
     * cannot be clicked.
     */
    private final List<Cell> renderedCells = new ArrayList<>();

    private TextField searchField;
    private boolean sortByCount = true;

    /**
     * These fields remember what the last recompute used, so an unchanged query and sort mode let
     * it return early.
     */
    private String lastSearch;
    private boolean lastSortByCount;
    /**
     * Forces a recompute even when the query and sort mode are unchanged. It is set by init, the
     * sort toggle and key input to the search field.
     */
    private boolean dirty = true;

    /**
     * The panel's top-left corner in frame-local coordinates. Because positioned stays true, later
     * init calls keep a dragged position instead of re-centering.
     */
    private float boxX, boxY;
    private boolean positioned;
    private long openTime;
    private boolean dragging;
    private float dragOffsetX, dragOffsetY;

    /**
     * Reset and refilled on every content pass. It feeds the tooltip.
     */
    private StoredStack hovered;

    @Override
    protected void init() {
        // Start time for the close-key delay checked in keyPressed.
        this.openTime = System.currentTimeMillis();
        this.frame.open();
        // The frame is measured before centerX/centerY and clampBox read its view bounds.
        this.frame.measure(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        Identifier dimension = currentDimension();

        // Cleared first so that repeated init calls do not stack duplicate entries.
        baseItems.clear();
        if (dimension != null) {
            baseItems.addAll(StorageTracker.INSTANCE.aggregate(dimension));
        }
        // baseItems was replaced, so the visible list must be rebuilt even if the query is
        // unchanged.
        dirty = true;
        if (!positioned) {
            boxX = this.frame.centerX(PANEL_WIDTH);
            boxY = this.frame.centerY(PANEL_HEIGHT);
            positioned = true;
        }
        // Re-clamped because the view may have shrunk since the stored position was chosen.
        clampBox();
        // Created only once, so typed search text survives later init calls.
        if (searchField == null) {
            searchField = new TextField(new UVPair(0, 0),
                    TextRenderer.font(TextRole.BODY),
                    "Storage", PANEL_WIDTH - PADDING * 2 - 12);
        }
    }

    /**
     * Null while no level is loaded. Callers then show zero containers and an empty list.
     */
    private Identifier currentDimension() {
        return mc.level != null ? mc.level.dimension().identifier() : null;
    }

    /**
     * Escape is handled in keyPressed instead, where it goes through startClose and the closing
     * transition.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        // The screen is only dropped after the closing transition finishes, not when close is
        // first requested.
        if (this.frame.isClosed())
            mc.gui.setScreen(null);
    }

    /**
     * Left empty, so nothing is drawn behind the panel by this hook.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                               float deltaTicks) {}

    @Override
    public void render(RenderContext context, float mouseX, float mouseY) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Matrix3x2fStack pose = context.pose();

        // Measured every frame so a resized window is picked up. clampBox then pulls the panel
        // back inside the view.
        this.frame.measure(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        clampBox();

        // The transition's current opacity. It multiplies every color drawn below.
        float alpha = this.frame.advance();

        // The transform is pushed around the panel centre. Mouse coordinates are converted to the
        // same local space so that hit tests line up with what is drawn.
        this.frame.push(context, boxX + PANEL_WIDTH / 2f, boxY + PANEL_HEIGHT / 2f);
        float localMouseX = (float) this.frame.toLocalX(mouseX);
        float localMouseY = (float) this.frame.toLocalY(mouseY);
        Color backing = theme.getBackgroundColor().withAlpha(alpha * 0.97f);
        ShapeRenderer.drawShadow(pose, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT, 22,
                RadiusFactory.all(RadiusRole.WINDOW),
                theme.getColor().mulAlpha(alpha * 0.5f));
        context.drawSurface(SurfaceKind.WINDOW, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT, WINDOW_RADIUS(), backing.getRGB());
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(pose, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT, HudMetrics.borderRim(),
                RadiusFactory.all(RadiusRole.WINDOW), theme.getColor().mulAlpha(alpha));
        // The header is drawn before the content so the grid's clip region does not cover it.
        renderHeader(context, theme, alpha, localMouseX, localMouseY);
        renderContent(context, theme, alpha, localMouseX, localMouseY);
        this.frame.pop(context);

        // Closes the hover frame after every hover() call of this frame, including the per-cell
        // ones.
        this.hover.endFrame();
    }

    private void renderHeader(RenderContext context, Theme theme, float alpha, float mouseX, float mouseY) {
        SizedFont title = TextRenderer.font(TextRole.TITLE);
        context.drawText(title, TITLE, boxX + PADDING, boxY + TITLE_Y,
                theme.getWhite().mulAlpha(alpha));
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        Identifier dimension = currentDimension();
        // The count is zero when there is no dimension, which gives the label "0 containers".
        int containerCount = dimension == null ? 0
                : StorageTracker.INSTANCE.containerCount(dimension);
        String label = containerCount + (containerCount == 1 ? " container" : " containers");
        // The y offset makes the caption's bottom line up with the title's bottom: title height
        // minus caption height, nudged up by 0.5.
        context.drawText(caption, label, boxX + PADDING + title.width(TITLE) + 4,
                boxY + TITLE_Y + title.height() - caption.height() - 0.5f,
                theme.getGrayLight().mulAlpha(alpha));
        // The close button sits at boxX + 244 - 8 - 12 = boxX + 224 and the sort button at boxX +
        // 208. onMouseClicked repeats this arithmetic, so both must change together.
        float closeX = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        float sortX = closeX - HEADER_BUTTON_SIZE - HEADER_BUTTON_GAP;
        renderHeaderButton(context, theme, alpha, mouseX, mouseY, closeX, "x", theme.getColor(), HOVER_CLOSE);
        // The glyph shows the current mode: "#" when sorted by count, "A" when sorted by name.
        renderHeaderButton(context, theme, alpha, mouseX, mouseY, sortX, sortByCount ? "#" : "A",
                theme.getGrayLight(), HOVER_SORT);

        float searchX = boxX + PADDING;
        float searchWidth = PANEL_WIDTH - PADDING * 2;

        float searchHover = hover.hover(HOVER_SEARCH,
                MathUtil.isHovered(mouseX, mouseY, searchX, boxY + SEARCH_Y,
                        searchWidth, SEARCH_HEIGHT));
        // While the field is selected its fill switches to the stroke color.
        Color searchFill = (searchField != null && searchField.isSelected()
                ? theme.getForegroundStroke() : theme.getForegroundColor()).mulAlpha(alpha);
        HoverPlates.plateControl(context, searchX, boxY + SEARCH_Y,
                searchWidth, SEARCH_HEIGHT, HoverPlates.plateColor(theme), alpha, searchHover);
        var searchInk = HoverPlates.push(context, searchX, boxY + SEARCH_Y,
                searchWidth, SEARCH_HEIGHT, searchHover, HoverPlates.controlAmount(searchWidth));
        context.drawSurface(SurfaceKind.CONTROL, searchX, boxY + SEARCH_Y,
                searchWidth, SEARCH_HEIGHT,
                CONTROL_RADIUS(), searchFill.getRGB());

        SizedFont body = TextRenderer.font(TextRole.BODY);
        float searchTextY = boxY + SEARCH_Y + (SEARCH_HEIGHT - body.height()) / 2f + 0.5f;
        if (searchField != null) {
            // The placeholder appears only when the field is empty and unselected. Its alpha of
            // 0.45 is mixed toward white by up to 0.3 as hover reaches 1.
            if (searchField.isEmpty() && !searchField.isSelected()) {
                context.drawText(body, "Search", searchX + 6, searchTextY,
                        theme.getWhite().mulAlpha(alpha * 0.45f)
                                .mix(theme.getWhite(), SEARCH_PLACEHOLDER_MIX * searchHover));
            } else {
                searchField.render(context, searchX + 6, searchTextY,
                        theme.getWhite().mulAlpha(alpha),
                        theme.getGrayLight().mulAlpha(alpha));
            }
        }
        // Pops the ink pushed above. Each push must be matched before the method returns.
        HoverPlates.pop(context, searchInk);
    }

    private void renderHeaderButton(RenderContext context, Theme theme, float alpha,
                                     float mouseX, float mouseY, float x,
                                     String label, Color idleLabelColor, int slot) {
        float y = boxY + HEADER_BUTTON_Y;
        float hoverProgress = hover.hover(slot,
                MathUtil.isHovered(mouseX, mouseY, x, y,
                        HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE));
        HoverPlates.plateControl(context, x, y, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE,
                HoverPlates.plateColor(theme), alpha, hoverProgress);
        // The push amount of 0.05 matches the one used for grid cells.
        var ink = HoverPlates.push(context, x, y,
                HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE, hoverProgress, 0.05f);

        // Same idle-to-hover alpha ramp as the grid cells, built from BUTTON_IDLE_ALPHA.
        context.drawSurface(SurfaceKind.CONTROL, x, y, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE, BUTTON_RADIUS(),
                theme.getForegroundColor().mulAlpha(alpha * (BUTTON_IDLE_ALPHA + (1f - BUTTON_IDLE_ALPHA) * hoverProgress)));

        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        float labelWidth = caption.width(label);
        // The glyph is centred in the 12-unit square using its measured width and the caption
        // height.
        context.drawText(caption, label,
                x + (HEADER_BUTTON_SIZE - labelWidth) / 2f,
                y + (HEADER_BUTTON_SIZE - caption.height()) / 2f + 0.5f,
                idleLabelColor.mix(theme.getWhite(), BUTTON_GLYPH_MIX * hoverProgress).mulAlpha(alpha));
        HoverPlates.pop(context, ink);
    }

    private void renderContent(RenderContext context, Theme theme, float alpha,
                                float mouseX, float mouseY) {
        // The list is rebuilt before the layout so the row count and the empty-state choice
        // reflect the current query.
        recomputeIfNeeded();
        // Both are reset every frame. Only cells that are actually drawn below are registered for
        // clicks and hover.
        renderedCells.clear();
        hovered = null;

        float contentX = boxX + PADDING;
        float contentY = boxY + CONTENT_TOP;
        // The height is 300 - 8 - 44 = 248 units.
        float contentHeight = boxY + PANEL_HEIGHT - PADDING - contentY;
        // The width leaves room for the 3.5-wide scroll bar and its gap: 244 - 16 - 3.5 - 3 =
        // 221.5.
        float contentWidth = PANEL_WIDTH - PADDING * 2 - 3.5f - SCROLLBAR_GAP;
        // CELL_GAP is added because the last column needs no trailing gap. (221.5 + 2) / 22 =
        // 10.16 gives 10 columns, which span 10 * 22 - 2 = 218. The minimum is 1.
        int columns = Math.max(1, (int) ((contentWidth + CELL_GAP) / STEP_X));

        if (visibleItems.isEmpty()) {
            // An empty baseItems means nothing is tracked. Otherwise the search filtered
            // everything out, and the message chosen reflects which case applies.
            boolean untracked = baseItems.isEmpty();
            IconPlate.draw(context, theme, EMPTY_GLYPH,
                    untracked ? EMPTY_UNTRACKED_TITLE : EMPTY_SEARCH_TITLE,
                    untracked ? EMPTY_UNTRACKED_HINT : EMPTY_SEARCH_HINT,
                    boxX, contentY, PANEL_WIDTH, contentHeight, alpha);
            // The scroll range collapses to zero and the bar is measured with no range, so neither
            // can scroll over an empty list.
            scrollHandler.setMax(0);
            scrollHandler.update();
            scrollBar.measure(boxX + PANEL_WIDTH - PADDING - 3.5f, contentY,
                    3.5f, contentHeight, 0, 0);
            return;
        }

        // Ceiling division. For example, 23 items in 10 columns gives 3 rows.
        int rows = (visibleItems.size() + columns - 1) / columns;
        // The total height drops the trailing gap. Three rows give 3 * 28 - 2 = 82, which fits in
        // 248 units, so max is 0.
        float contentTotal = rows * STEP_Y - CELL_GAP;
        // For example, 100 rows give 100 * 28 - 2 = 2798 units, so max is 2798 - 248 = 2550 units
        // of scroll.
        float max = Math.max(0, contentTotal - contentHeight);
        scrollHandler.setMax(max);
        scrollHandler.update();
        float scrollOffset = (float) scrollHandler.getValue();

        Item highlight = StorageTrackerModule.INSTANCE.getHighlightItem();
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);

        context.clipScroll(contentX, contentY, contentX + contentWidth, contentY + contentHeight,
                ClipStack.edgeFade());

        for (int index = 0; index < visibleItems.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            float cellX = contentX + column * STEP_X;
            float cellY = contentY + row * STEP_Y - scrollOffset;
            // Cells fully above or below the viewport are skipped. They are neither drawn nor
            // added to renderedCells, so clicks cannot reach them.
            if (cellY + CELL_H < contentY || cellY > contentY + contentHeight)
                continue;

            StoredStack entry = visibleItems.get(index);
            // The vertical bounds check stops the hidden part of a partly clipped cell from
            // counting as hovered.
            boolean cellHovered = MathUtil.isHovered(mouseX, mouseY, cellX, cellY,
                    CELL_W, CELL_H) && mouseY >= contentY
                    && mouseY <= contentY + contentHeight;
            // The hover track is keyed by grid index, not by item, so after a filter change the
            // animation stays with the position.
            float cellHover = hover.hover(HOVER_CELL + index, cellHovered);
            // Matched by Item identity, so every stack of that item is marked regardless of its
            // other data.
            boolean isHighlighted = highlight != null && entry.stack().getItem() == highlight;

            HoverPlates.plateControl(context, cellX, cellY, CELL_W, CELL_H,
                    HoverPlates.plateColor(theme), alpha, cellHover);
            var cellInk = HoverPlates.push(context, cellX, cellY,
                    CELL_W, CELL_H, cellHover, 0.05f);
            Color cellFill = theme.getForegroundGray()
                    .mulAlpha(alpha * (BUTTON_IDLE_ALPHA + (1f - BUTTON_IDLE_ALPHA) * cellHover));
            context.drawSurface(SurfaceKind.ROW, cellX, cellY, CELL_W, CELL_H, CELL_RADIUS(), cellFill.getRGB());
            if (isHighlighted)
                context.drawRoundedRect(cellX, cellY, CELL_W, CELL_H,
                        RadiusFactory.all(RadiusRole.CONTROL),
                        theme.getColor().mulAlpha(alpha * 0.28f));

            // The icon is placed at whole-pixel coordinates by truncation.
            context.item(entry.stack(),
                    (int) (cellX + ITEM_INSET_X), (int) (cellY + ITEM_INSET_Y));

            String abbreviated = abbreviate(entry.count());
            float numberWidth = caption.width(abbreviated);
            float numberX = cellX + (CELL_W - numberWidth) / 2f;
            // The count sits under the icon at cellY + 3 + 16 + 1 = cellY + 20, inside the 26-unit
            // cell.
            float numberY = cellY + ITEM_INSET_Y + ITEM_SIZE + 1;

            // A dark copy offset by half a unit is drawn first to act as a shadow behind the
            // label.
            context.drawText(caption, abbreviated, numberX + 0.5f, numberY + 0.5f,
                    Color.BLACK.mulAlpha(alpha * 0.7f));
            context.drawText(caption, abbreviated, numberX, numberY,
                    (isHighlighted ? theme.getColor() : theme.getWhite()).mulAlpha(alpha));
            HoverPlates.pop(context, cellInk);
            renderedCells.add(new Cell(cellX, cellY, entry));
            // If several cells claimed the hover, the last one drawn wins.
            if (cellHovered)
                hovered = entry;
        }
        // The clip is popped before the scroll bar and tooltip so neither is cut to the grid area.
        context.popClip();

        scrollBar.measure(boxX + PANEL_WIDTH - PADDING - 3.5f, contentY, 3.5f, contentHeight, max, scrollOffset);
        scrollBar.render(context, theme, alpha, mouseX, mouseY, scrollHandler.isSettled());

        // The tooltip is drawn last so it sits above all cells.
        if (hovered != null)
            renderTooltip(context, theme, alpha, mouseX, mouseY, hovered);
    }

    private void renderTooltip(RenderContext context, Theme theme, float alpha,
                                float mouseX, float mouseY, StoredStack entry) {
        SizedFont title = TextRenderer.font(TextRole.BODY);
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        String name = entry.stack().getHoverName().getString();
        String amount = "x" + entry.count();
        String containerLabel = entry.containers()
                + (entry.containers() == 1 ? " container" : " containers");

        // The width is the wider of the name and the count line plus an 8-unit gap, then 6 units
        // of padding on each side.
        float width = Math.max(title.width(name),
                caption.width(amount) + caption.width(containerLabel) + 8) + 12;
        float height = title.height() + caption.height() + 10;
        // The tooltip is offset 10 units from the cursor, then clamped so it stays inside the
        // panel's bounds.
        float tipX = Mth.clamp(mouseX + 10, boxX, boxX + PANEL_WIDTH - width);
        float tipY = Mth.clamp(mouseY + 10, boxY, boxY + PANEL_HEIGHT - height);

        ShapeRenderer.drawShadow(context.pose(), tipX, tipY, width, height, 12,
                RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(alpha * 0.4f));
        context.drawSurface(SurfaceKind.TOOLTIP, tipX, tipY, width, height, CONTROL_RADIUS(),
                theme.getForegroundColor().getRGBWithAlpha(alpha));
        ShapeRenderer.drawRoundedBorder(context.pose(), tipX, tipY, width, height, HudMetrics.borderRim(),
                RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(alpha * 0.6f));
        context.drawText(title, name, tipX + 6, tipY + 5, theme.getWhite().mulAlpha(alpha));

        context.drawText(caption, amount, tipX + 6, tipY + 5 + title.height() + 2,
                theme.getColor().mulAlpha(alpha));
        // The container count is right-aligned against the same 6-unit padding, opposite the
        // amount.
        context.drawText(caption, containerLabel, tipX + width - caption.width(containerLabel) - 6,
                tipY + 5 + title.height() + 2, theme.getGrayLight().mulAlpha(alpha));
    }

    private void recomputeIfNeeded() {
        // The query is lowercased with the ROOT locale, matching how matches() lowercases item
        // names.
        String query = searchField == null ? "" : searchField.getText().toLowerCase(Locale.ROOT);
        // Returns early when nothing has changed. lastSearch starts as null, and dirty starts as
        // true, so the first call always rebuilds.
        if (!dirty && query.equals(lastSearch) && sortByCount == lastSortByCount)
            return;

        visibleItems.clear();
        for (StoredStack entry : baseItems) {
            // An empty query keeps every entry.
            if (!query.isEmpty() && !matches(entry, query))
                continue;
            visibleItems.add(entry);
        }

        // Count mode sorts by descending count. Name mode sorts by lowercased display name,
        // ascending. List.sort is stable, so ties keep their baseItems order.
        Comparator<StoredStack> comparator = sortByCount
                ? Comparator.<StoredStack>comparingLong(StoredStack::count).reversed()
                : Comparator.<StoredStack, String>comparing(
                entry -> entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT));
        visibleItems.sort(comparator);

        lastSearch = query;
        lastSortByCount = sortByCount;
        dirty = false;
    }

    private static boolean matches(StoredStack entry, String query) {
        // The lowercased display name is tried first. After that the registry key's path and its
        // full "namespace:path" form are tried, so a namespace prefix such as "minecraft:" also
        // matches.
        if (entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query))
            return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(entry.stack().getItem());
        return id.getPath().contains(query) || id.toString().contains(query);
    }

    /**
     * Examples: 999 gives "999", 1500 gives "1.5k", 250000 gives "250k" and 1234567 gives "1.2m".
     */
    private static String abbreviate(long count) {
        if (count < 1_000)
            return Long.toString(count);
        if (count < 1_000_000)
            return format(count / 1_000d) + "k";
        if (count < 1_000_000_000)
            return format(count / 1_000_000d) + "m";
        return format(count / 1_000_000_000d) + "b";
    }

    private static String format(double value) {
        // Values of 100 or more are rounded to a whole number. Smaller values get one decimal, and
        // a trailing ".0" is dropped, so 2.0 becomes "2".
        if (value >= 100)
            return Long.toString(Math.round(value));
        String formatted = String.format(Locale.ROOT, "%.1f", value);
        return formatted.endsWith(".0") ? formatted.substring(0, formatted.length() - 2) : formatted;
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks are ignored while the transition is not interactive, for example while opening or
        // closing.
        if (!this.frame.isInteractive())
            return;
        // Only the left button (index 0) interacts. Other buttons do nothing.
        if (button.getButtonIndex() != 0)
            return;

        // The mouse is converted to frame-local space so it matches the boxX/boxY-based layout.
        mouseX = this.frame.toLocalX(mouseX);
        mouseY = this.frame.toLocalY(mouseY);

        // The scroll bar is checked first, so pressing it takes priority over anything under it.
        if (scrollBar.press(mouseX, mouseY))
            return;

        // These must match the positions computed in renderHeader.
        float closeX = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        float sortX = closeX - HEADER_BUTTON_SIZE - HEADER_BUTTON_GAP;
        if (MathUtil.isHovered(mouseX, mouseY, closeX, boxY + HEADER_BUTTON_Y,
                HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE)) {
            startClose();
            return;
        }
        if (MathUtil.isHovered(mouseX, mouseY, sortX, boxY + HEADER_BUTTON_Y,
                HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE)) {
            sortByCount = !sortByCount;
            // Forces a re-sort on the next frame even though the query is unchanged.
            dirty = true;
            playClick();
            return;
        }

        float searchX = boxX + PADDING;
        if (searchField != null && MathUtil.isHovered(mouseX, mouseY, searchX, boxY + SEARCH_Y,
                PANEL_WIDTH - PADDING * 2, SEARCH_HEIGHT)) {
            searchField.setSelected(true);
            return;
        }
        // Any click outside the field drops its focus before the rest of the checks run.
        if (searchField != null && searchField.isSelected())
            searchField.setSelected(false);

        // Hit-tested against the cells of the last frame. Clicking the item that is already
        // highlighted clears the highlight, and either way the screen closes.
        for (Cell cell : renderedCells) {
            if (MathUtil.isHovered(mouseX, mouseY, cell.x(), cell.y(), CELL_W, CELL_H)
                    && mouseY >= boxY + CONTENT_TOP && mouseY <= boxY + PANEL_HEIGHT - PADDING) {
                Item clicked = cell.item().stack().getItem();
                StorageTrackerModule module = StorageTrackerModule.INSTANCE;
                module.setHighlightItem(module.getHighlightItem() == clicked ? null : clicked);
                playClick();
                startClose();
                return;
            }
        }

        /* The strip above the search field drags the window. */
        if (MathUtil.isHovered(mouseX, mouseY, boxX, boxY, PANEL_WIDTH, SEARCH_Y)) {
            // The header buttons lie inside this strip but were already checked above, so only the
            // rest of the strip starts a drag.
            dragging = true;
            // The grab point within the panel is stored so the panel does not jump to the cursor
            // while dragging.
            dragOffsetX = (float) mouseX - boxX;
            dragOffsetY = (float) mouseY - boxY;
            return;
        }

        // A click outside the panel closes it. A click on an empty part of the panel does nothing.
        if (!MathUtil.isHovered(mouseX, mouseY, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT))
            startClose();
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Releasing the left button ends both the window drag and the scroll-bar drag.
        if (button.getButtonIndex() == 0) {
            dragging = false;
            scrollBar.release();
        }
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button,
                                double deltaX, double deltaY) {
        // A scroll-bar drag takes precedence over a window drag.
        if (scrollBar.isDragging()) {
            scrollHandler.jumpTo(-scrollBar.dragTo(this.frame.toLocalY(mouseY)));
        } else if (dragging) {
            // The new corner is the cursor minus the stored grab offset, clamped so the panel
            // stays in view.
            boxX = (float) this.frame.toLocalX(mouseX) - dragOffsetX;
            boxY = (float) this.frame.toLocalY(mouseY) - dragOffsetY;
            clampBox();
        }
    }

    private void clampBox() {
        // Taking the max keeps the upper bound from falling below the lower one. In a view 200
        // wide starting at 0, 200 - 244 = -44 becomes 0, so the panel pins to the left edge.
        boxX = Mth.clamp(boxX, this.frame.viewLeft(),
                Math.max(this.frame.viewLeft(), this.frame.viewRight() - PANEL_WIDTH));
        boxY = Mth.clamp(boxY, this.frame.viewTop(),
                Math.max(this.frame.viewTop(), this.frame.viewBottom() - PANEL_HEIGHT));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double deltaX, double deltaY) {
        // Scrolls the grid wherever the cursor is and always consumes the event.
        scrollHandler.scroll(deltaY);
        scrollBar.notifyScrolled();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the field is selected, typed characters go to it and mark the list dirty.
        // Otherwise they pass to the superclass.
        if (searchField != null && searchField.isSelected()) {
            boolean changed = searchField.charTyped(codePoint, modifiers);
            dirty = true;
            return changed;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchField != null && searchField.isSelected()) {
            // Escape in a focused field only unfocuses it. A second Escape closes the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                searchField.setSelected(false);
                return true;
            }
            if (searchField.keyPressed(keyCode, scanCode, modifiers)) {
                dirty = true;
                return true;
            }
            // Keys the field did not consume still mark dirty and then fall through to the close
            // checks below.
            dirty = true;
        }
        /* The open key only closes the screen after a short delay since opening. */
        boolean toggleBind = keyCode == StorageTrackerModule.INSTANCE.getOpenKeyCode()
                && System.currentTimeMillis() - openTime > CLOSE_KEY_DELAY_MS;
        // Escape closes the screen whenever the search field is not focused.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || toggleBind) {
            startClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void startClose() {
        // The guard makes the close sound play only once, however many triggers arrive during the
        // transition.
        if (!this.frame.isClosing()) {
            this.frame.beginClose();
            playClose();
        }
    }

    private void playClick() {
        // The sound manager may be null, in which case no sound plays.
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().playClick();
    }

    private void playClose() {
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().playClose();
    }

    /**
     * The drawn top-left corner and entry of one visible cell, kept for click hit-testing.
     */
    private record Cell(float x, float y, StoredStack item) {
    }
}
