/*
 * Draws and edits the inventory sort preset returned by InventorySortModule.INSTANCE in a
 * draggable panel. The panel has a priority list of category rules with move, slot-pin and enable
 * controls, four option rows, a reset button, and a 36-cell grid for locking inventory slots to
 * items. Each frame, render measures the view, clamps the panel, advances the ScreenTransition to
 * get a fade alpha, and draws every section in panel-local coordinates, feeding one shared
 * HoverTracks whose frame ends after the last section. Clicks are mapped into the same local space
 * and offered to each section in turn; the first one that claims a click changes the preset
 * directly and plays a sound. Closing always starts in startClose, and tick switches to the
 * previous screen only after the transition reports closed.
 */
package evo.systems.base.inventory;

import evo.Evolution;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.InventorySortModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.HoverTracks;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class SortPresetScreen extends EvoScreen {

    private static final String TITLE = "Inventory Sort";
    private static final String SUBTITLE = "preset";

    private static final String PRIORITY_LABEL = "PRIORITY";
    private static final String OPTIONS_LABEL = "OPTIONS";
    private static final String RESET_LABEL = "Reset preset";
    private static final String FALLBACK_HINT = "always last";
    private static final String CLOSE_GLYPH = "x";
    private static final String UP_GLYPH = "R";
    private static final String DOWN_GLYPH = "Q";
    private static final String CHECK_GLYPH = "S";

    private static final String NO_PIN_LABEL = "No slot";
    private static final String PIN_LABEL = "Slot ";
    private static final String START_INVENTORY = "Inventory";
    private static final String START_HOTBAR = "Hotbar";
    private static final String STATE_ON = "On";
    private static final String STATE_OFF = "Off";

    private static final String SLOTS_LABEL = "LOCKED SLOTS";
    private static final String EMPTY_SLOT_LABEL = "Empty slot";
    /**
     * Drawn one per line under the grid, SLOT_HINT_STEP apart, starting at SLOT_HINT_Y.
     */
    private static final String[] SLOT_HINTS = {
            "Locked items always return to",
            "their own slot when sorting.",
            "Click a slot to lock or release it."
    };

    /**
     * The array order must match the OPTION_* indices, because optionValue and clickOptions switch
     * on the loop index; index 3 (OPTION_HOTBAR) is reached through their default branches.
     */
    private static final String[] OPTION_LABELS = {
            "Order by", "Start at", "Merge stacks", "Sort hotbar"
    };
    private static final int OPTION_SORT_KEY = 0;
    private static final int OPTION_START = 1;
    private static final int OPTION_MERGE = 2;
    private static final int OPTION_HOTBAR = 3;

    // Two columns: the left holds the priority list and the options beneath it,
    // the right holds the slot grid.
    private static final float PANEL_WIDTH = 416F;
    /**
     * Horizontal layout check: the left column runs from PADDING 8 to 8 + 236 = 244, and the grid
     * starts at 256. Its width is 8 * 17 + 16 = 152, so it ends at 408, which is PANEL_WIDTH minus
     * PADDING.
     */
    private static final float PANEL_HEIGHT = 258F;
    private static final float LEFT_WIDTH = 236F;
    private static final float PADDING = 8F;

    private static final float TITLE_Y = 8F;
    private static final float HEADER_BUTTON_SIZE = 12F;
    private static final float HEADER_BUTTON_Y = 6F;
    private static final float PRIORITY_LABEL_Y = 24F;

    /**
     * Rule row i starts LIST_TOP + i * ROW_STEP below the panel top and is 14 tall, leaving a 2 px
     * gap. The fallback row takes index rules.size(), so with n rules it ends at 48 + 16n, which
     * stays above OPTIONS_LABEL_Y 166 while n is at most 7.
     */
    private static final float LIST_TOP = 34F;
    private static final float ROW_HEIGHT = 14F;
    private static final float ROW_STEP = 16F;

    private static final float OPTIONS_LABEL_Y = 166F;
    /**
     * The four option rows start at 174, 189, 204 and 219, so the last one ends at 232, just above
     * FOOTER_Y 236.
     */
    private static final float OPTIONS_TOP = 174F;
    private static final float OPTION_HEIGHT = 13F;
    private static final float OPTION_STEP = 15F;

    private static final float FOOTER_Y = 236F;
    private static final float FOOTER_HEIGHT = 14F;

    private static final float ARROW_SIZE = 10F;
    private static final float ARROW_X = 2F;
    private static final float ARROW_GAP = 1F;
    /**
     * Right-hand cluster of each rule row: the toggle sits at rowX + 236 - 10 - 4 = rowX + 222 and
     * the pin at rowX + 178. The name starts at 26, clear of the two arrows, which end at 2 + 10 +
     * 1 + 10 = 23.
     */
    private static final float NAME_X = 26F;
    private static final float PIN_WIDTH = 38F;
    private static final float PIN_HEIGHT = 10F;
    private static final float TOGGLE_SIZE = 10F;
    private static final float TOGGLE_MARGIN = 4F;
    private static final float PIN_MARGIN = 6F;
    private static final float NAME_GAP = 6F;
    private static final float VALUE_WIDTH = 66F;
    private static final float VALUE_HEIGHT = 10F;
    private static final float VALUE_MARGIN = 4F;

    private static final float GRID_X = 256F;
    private static final float GRID_TOP = 34F;
    private static final float CELL_SIZE = 16F;
    /**
     * A step one pixel larger than the cell leaves a 1 px gap between cells.
     */
    private static final float CELL_STEP = 17F;
    private static final float HOTBAR_GAP = 5F;
    private static final int GRID_COLUMNS = 9;
    private static final int GRID_MAIN_ROWS = 3;
    /**
     * 9 * 4 = 36 cells, which are passed straight to the player's inventory getItem as slot
     * indices 0 to 35; indices 0 to 8 form the hotbar row.
     */
    private static final int GRID_SLOTS = GRID_COLUMNS * (GRID_MAIN_ROWS + 1);

    private static final float SLOT_INFO_Y = 112F;
    private static final float SLOT_HINT_Y = 126F;
    private static final float SLOT_HINT_STEP = 9F;

    private static final float TEXT_BASELINE_FIX = 0.5F;
    private static final float HOVER_MIX = 0.35F;
    private static final float PIN_FILL_ALPHA = 0.35F;
    private static final float SUBTLE_ALPHA = 0.55F;
    private static final float ROW_ALPHA = 0.7F;

    private static final float SHADOW_SPREAD = 22F;
    private static final float SHADOW_ALPHA = 0.5F;
    private static final float BACKGROUND_ALPHA = 0.97F;

    /**
     * Hover track ids: each kind of control adds its row, option or cell index to its own base
     * value, so an index must stay below 100 for ids to stay distinct (cells reach 635). The
     * footer and close button use fixed ids above every block.
     */
    private static final int HOVER_ROW = 0;
    private static final int HOVER_UP = 100;
    private static final int HOVER_DOWN = 200;
    private static final int HOVER_PIN = 300;
    private static final int HOVER_TOGGLE = 400;
    private static final int HOVER_OPTION = 500;
    private static final int HOVER_CELL = 600;
    private static final int HOVER_FOOTER = 900;
    private static final int HOVER_CLOSE = 901;

    /**
     * The screen restored by tick once the close transition finishes; it is null when the
     * constructor was given this screen itself.
     */
    private final Screen previous;

    /**
     * frame drives the open and close animation, supplies the view bounds and maps screen
     * coordinates to panel-local ones; hover keeps one animated progress per integer id.
     */
    private final ScreenTransition frame = new ScreenTransition();
    private final HoverTracks hover = new HoverTracks();

    /**
     * Representative stacks for pinned tokens, filled lazily by pinnedStack so each token's stack
     * is built once per screen instance.
     */
    private final Map<String, ItemStack> pinnedStacks = new HashMap<>();

    private float boxX;
    private float boxY;
    /**
     * Set after the first centering so that later init calls, such as on a resize, keep the
     * dragged position and only clamp it.
     */
    private boolean positioned;

    private boolean dragging;
    private float dragOffsetX;
    /**
     * Distance from the panel corner to the grab point in local space, so the panel moves with the
     * cursor instead of snapping its corner to it.
     */
    private float dragOffsetY;

    public SortPresetScreen(Screen previous) {
        super();
        // Refusing itself as the previous screen stops tick from reopening this same screen when
        // it closes.
        this.previous = previous == this ? null : previous;
    }

    /**
     * Looked up on every use instead of being held in a field, so render and the click handlers
     * always work on whatever preset the module returns at that moment.
     */
    private SortConfig preset() {
        return InventorySortModule.INSTANCE.preset();
    }

    @Override
    protected void init() {
        // open restarts the transition on every init, and measure must run before centerX and
        // centerY because those use the measured view.
        frame.open();
        frame.measure(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        if (!positioned) {
            boxX = frame.centerX(PANEL_WIDTH);
            boxY = frame.centerY(PANEL_HEIGHT);
            positioned = true;
        }
        clampBox();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is handled in keyPressed instead, so it runs the animated close rather than
        // closing at once.
        return false;
    }

    @Override
    public void tick() {
        // isClosed only becomes true once the close animation has finished; previous may be null.
        if (frame.isClosed()) {
            mc.gui.setScreen(previous);
        }
    }

    /**
     * Left empty, so no background pass runs behind the panel.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Matrix3x2fStack matrices = context.pose();

        // Re-measured and clamped every frame so a resized window keeps the panel inside the view;
        // alpha scales every colour below to fade the panel in and out.
        frame.measure(width, height, PANEL_WIDTH, PANEL_HEIGHT);
        clampBox();
        float alpha = frame.advance();

        float centerX = boxX + PANEL_WIDTH / 2F;
        float centerY = boxY + PANEL_HEIGHT / 2F;
        // The transition transform is pushed around the panel centre, and the mouse is mapped back
        // with toLocalX/Y so hover tests line up with the transformed geometry.
        frame.push(context, centerX, centerY);
        float localMouseX = (float) frame.toLocalX(mouseX);
        float localMouseY = (float) frame.toLocalY(mouseY);

        ShapeRenderer.drawShadow(matrices, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT,
                SHADOW_SPREAD, RadiusFactory.all(RadiusRole.WINDOW),
                theme.getColor().mulAlpha(SHADOW_ALPHA * alpha));
        context.drawSurface(
                SurfaceKind.WINDOW,
                boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT,
                RadiusFactory.all(RadiusRole.WINDOW),
                theme.getBackgroundColor().withAlpha(BACKGROUND_ALPHA * alpha).getRGB()
        );
        ShapeRenderer.drawRoundedBorder(matrices, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT,
                HudMetrics.borderRim(), RadiusFactory.all(RadiusRole.WINDOW),
                theme.getColor().mulAlpha(alpha));

        renderHeader(context, theme, alpha, localMouseX, localMouseY);
        renderRules(context, theme, alpha, localMouseX, localMouseY);
        renderOptions(context, theme, alpha, localMouseX, localMouseY);
        renderFooter(context, theme, alpha, localMouseX, localMouseY);
        renderSlotPins(context, theme, alpha, localMouseX, localMouseY);

        frame.pop(context);
        // Must run after every hover() call of the frame, which is why it follows frame.pop and
        // all the section renderers.
        hover.endFrame();
    }

    private void renderHeader(RenderContext context, Theme theme, float alpha, float mx, float my) {
        SizedFont title = TextRenderer.font(TextRole.TITLE);
        context.drawText(title, TITLE, boxX + PADDING, boxY + TITLE_Y, theme.getWhite().mulAlpha(alpha));

        // The subtitle lines up with the title's bottom edge, since the two fonts
        // are different heights.
        SizedFont type = TextRenderer.font(TextRole.CAPTION);
        // The subtitle starts 4 px after the measured title width. Its y adds the title height and
        // subtracts the caption height, so both texts share a bottom edge.
        float subtitleX = boxX + PADDING + title.width(TITLE) + 4F;
        float subtitleY = boxY + TITLE_Y + title.height() - type.height() - TEXT_BASELINE_FIX;
        context.drawText(type, SUBTITLE, subtitleX, subtitleY, theme.getGrayLight().mulAlpha(alpha));

        // boxX + 416 - 8 - 12 = boxX + 396; onMouseClicked repeats this exact box for its close
        // hit test.
        float buttonX = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        float buttonY = boxY + HEADER_BUTTON_Y;
        float hoverProgress = hover.hover(HOVER_CLOSE, MathUtil.isHovered(mx, my,
                buttonX, buttonY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE));
        HoverPlates.plateControl(context, buttonX, buttonY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE,
                HoverPlates.plateColor(theme), alpha, hoverProgress);
        // push reports whether it applied a scale, and that flag is handed to pop so the matrix
        // stack stays balanced.
        boolean scaled = HoverPlates.push(context, buttonX, buttonY,
                HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE, hoverProgress, 0.05F);
        context.drawSurface(
                SurfaceKind.CONTROL,
                buttonX, buttonY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE,
                RadiusFactory.all(RadiusRole.ROW),
                theme.getForegroundColor().mulAlpha(alpha * fill(hoverProgress))
        );
        SizedFont glyph = TextRenderer.font(TextRole.CAPTION);
        context.drawText(glyph, CLOSE_GLYPH,
                buttonX + (HEADER_BUTTON_SIZE - glyph.width(CLOSE_GLYPH)) / 2F,
                buttonY + (HEADER_BUTTON_SIZE - glyph.height()) / 2F + TEXT_BASELINE_FIX,
                theme.getColor().mix(theme.getWhite(), hoverProgress * HOVER_MIX).mulAlpha(alpha));
        HoverPlates.pop(context, scaled);

        context.drawText(TextRenderer.font(TextRole.CAPTION), PRIORITY_LABEL,
                boxX + PADDING, boxY + PRIORITY_LABEL_Y, theme.getGrayLight().mulAlpha(alpha));
    }

    private void renderRules(RenderContext context, Theme theme, float alpha, float mx, float my) {
        SortConfig preset = preset();
        List<CategoryRule> rules = preset.getRules();
        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont type = TextRenderer.font(TextRole.CAPTION);
        SizedFont icons = Fonts.ICONS.getFont(4F);

        float rowX = boxX + PADDING;
        float rowWidth = LEFT_WIDTH;

        for (int index = 0; index < rules.size(); index++) {
            CategoryRule rule = rules.get(index);
            // Hover is tracked over the whole row, so the row plate lifts even when the cursor is
            // over one of its controls.
            float rowY = rowY(index);
            float hovered = hover.hover(HOVER_ROW + index,
                    MathUtil.isHovered(mx, my, rowX, rowY, rowWidth, ROW_HEIGHT));

            // Rows are tinted and get a hover plate.
            context.drawSurface(SurfaceKind.ROW, rowX, rowY, rowWidth, ROW_HEIGHT,
                    RadiusFactory.all(RadiusRole.CONTROL),
                    theme.getForegroundGray().mulAlpha(alpha * fill(hovered)));
            HoverPlates.plateRow(context, rowX, rowY, rowWidth, ROW_HEIGHT,
                    HoverPlates.plateColor(theme), alpha, hovered);

            // Up is disabled on the first row and down on the last; a disabled arrow is drawn gray
            // and never registers hover.
            renderArrow(context, theme, alpha, mx, my, icons,
                    rowX + ARROW_X, rowY, UP_GLYPH, index > 0, HOVER_UP + index);
            renderArrow(context, theme, alpha, mx, my, icons,
                    rowX + ARROW_X + ARROW_SIZE + ARROW_GAP, rowY, DOWN_GLYPH,
                    index < rules.size() - 1, HOVER_DOWN + index);

            Color textColor = rule.isEnabled() ? theme.getWhite() : theme.getGray();
            float pinX = pinX(rowX, rowWidth);
            // With the cluster positions, the name gets 178 - 6 - 26 = 146 px and scrolls if
            // longer; the max keeps the width from going negative.
            float labelWidth = Math.max(0F, pinX - PIN_MARGIN - (rowX + NAME_X));
            context.drawScrollingText(body, rule.getCategory().getDisplayName(),
                    rowX + NAME_X, rowY + (ROW_HEIGHT - body.height()) / 2F + TEXT_BASELINE_FIX,
                    labelWidth, HoverPlates.liftText(textColor, theme, hovered).mulAlpha(alpha), true);

            // The slot pin sorts into the hotbar, so it only shows as active while
            // the rule is enabled and hotbar sorting is on.
            float pinY = rowY + (ROW_HEIGHT - PIN_HEIGHT) / 2F;
            float pinHovered = hover.hover(HOVER_PIN + index,
                    MathUtil.isHovered(mx, my, pinX, pinY, PIN_WIDTH, PIN_HEIGHT));
            // A rule can still show a pinned slot label while pinActive is false, for example when
            // the rule is disabled.
            boolean pinActive = rule.isPinned() && rule.isEnabled() && preset.sortsHotbar();
            boolean pinScale = HoverPlates.push(context, pinX, pinY,
                    PIN_WIDTH, PIN_HEIGHT, pinHovered, 0.05F);
            context.drawSurface(
                    SurfaceKind.CONTROL,
                    pinX, pinY, PIN_WIDTH, PIN_HEIGHT,
                    RadiusFactory.all(RadiusRole.ROW),
                    (pinActive ? theme.getColor().mulAlpha(PIN_FILL_ALPHA)
                            : theme.getForegroundColor()).mulAlpha(alpha * fill(pinHovered))
            );
            // The pinned slot is stored zero-based and shown one-based: 0 displays as "Slot 1".
            String pinLabel = rule.isPinned() ? PIN_LABEL + (rule.getPinnedHotbarSlot() + 1) : NO_PIN_LABEL;
            context.drawText(type, pinLabel,
                    pinX + (PIN_WIDTH - type.width(pinLabel)) / 2F,
                    pinY + (PIN_HEIGHT - type.height()) / 2F + TEXT_BASELINE_FIX,
                    HoverPlates.liftText(pinActive ? theme.getWhite() : theme.getGrayLight(), theme, pinHovered)
                            .mulAlpha(alpha));
            HoverPlates.pop(context, pinScale);

            float toggleX = toggleX(rowX, rowWidth);
            float toggleY = rowY + (ROW_HEIGHT - TOGGLE_SIZE) / 2F;
            float toggleHovered = hover.hover(HOVER_TOGGLE + index,
                    MathUtil.isHovered(mx, my, toggleX, toggleY, TOGGLE_SIZE, TOGGLE_SIZE));
            boolean toggleScale = HoverPlates.push(context, toggleX, toggleY,
                    TOGGLE_SIZE, TOGGLE_SIZE, toggleHovered, 0.05F);
            context.drawSurface(
                    SurfaceKind.CONTROL,
                    toggleX, toggleY, TOGGLE_SIZE, TOGGLE_SIZE,
                    RadiusFactory.all(RadiusRole.ROW),
                    (rule.isEnabled() ? theme.getColor() : theme.getForegroundColor()).mulAlpha(alpha * fill(toggleHovered))
            );
            // The check glyph appears only for enabled rules; disabled ones show just the plain
            // control fill.
            if (rule.isEnabled()) {
                SizedFont check = Fonts.ICONS.getFont(4F);
                context.drawText(check, CHECK_GLYPH,
                        toggleX + (TOGGLE_SIZE - check.width(CHECK_GLYPH)) / 2F,
                        toggleY + (TOGGLE_SIZE - check.height()) / 2F,
                        theme.getWhite().mulAlpha(alpha));
            }
            HoverPlates.pop(context, toggleScale);
        }

        // The fallback bucket is not part of the user's order, so it cannot be
        // moved, toggled or pinned; it is shown to explain where leftover items
        // end up. It is the only row without the interactive cluster.
        float fallbackY = rowY(rules.size());
        context.drawSurface(SurfaceKind.ROW, rowX, fallbackY, rowWidth, ROW_HEIGHT,
                RadiusFactory.all(RadiusRole.CONTROL),
                theme.getForegroundGray().mulAlpha(alpha * SUBTLE_ALPHA));

        // The label is clipped to end before the hint, so a long category name
        // cannot overlap it.
        float hintX = rowX + rowWidth - type.width(FALLBACK_HINT) - PIN_MARGIN;
        // The same 6 px gap before the hint that the rule rows keep before their pin, measured
        // from the hint's own left edge.
        float labelWidth = Math.max(0F, hintX - NAME_GAP - (rowX + NAME_X));
        context.drawScrollingText(body, ItemCategory.MISC.getDisplayName(),
                rowX + NAME_X, fallbackY + (ROW_HEIGHT - body.height()) / 2F + TEXT_BASELINE_FIX,
                labelWidth, theme.getGray().mulAlpha(alpha), true);
        context.drawText(type, FALLBACK_HINT, hintX,
                fallbackY + (ROW_HEIGHT - type.height()) / 2F + TEXT_BASELINE_FIX,
                theme.getGray().mulAlpha(alpha));
    }

    private void renderArrow(RenderContext context, Theme theme, float alpha, float mx, float my,
                             SizedFont icons, float x, float rowY, String glyph, boolean enabled, int id) {
        // Centres the 10 px arrow in the 14 px row, 2 px from the top.
        float y = rowY + (ROW_HEIGHT - ARROW_SIZE) / 2F;
        // Passing false when disabled lets the track settle at zero, so a disabled arrow never
        // lifts or tints.
        float hovered = hover.hover(id, enabled && MathUtil.isHovered(mx, my, x, y, ARROW_SIZE, ARROW_SIZE));
        boolean scaled = HoverPlates.push(context, x, y,
                ARROW_SIZE, ARROW_SIZE, hovered, 0.05F);
        // Arrows use their own base fill, 0.55 rising to 1.0 on full hover, rather than fill().
        context.drawSurface(
                SurfaceKind.CONTROL,
                x, y, ARROW_SIZE, ARROW_SIZE,
                RadiusFactory.all(RadiusRole.ROW),
                theme.getForegroundColor().mulAlpha(alpha * (0.55F + 0.45F * hovered))
        );
        Color color = enabled ? theme.getWhite().mix(theme.getColor(), hovered) : theme.getGray();
        context.drawText(icons, glyph,
                x + (ARROW_SIZE - icons.width(glyph)) / 2F,
                y + (ARROW_SIZE - icons.height()) / 2F,
                color.mulAlpha(alpha));
        HoverPlates.pop(context, scaled);
    }

    /**
     * The fill a row starts at so that hovering lifts it instead of plainly
     * filling it in.
     */
    private static float fill(float hoverProgress) {
        // Maps hover progress 0..1 to 0.7..1.0: 0 gives 0.7, 0.5 gives 0.85 and 1 gives 1.0, so an
        // idle surface is never fully transparent.
        return 0.7F + 0.3F * hoverProgress;
    }

    private void renderOptions(RenderContext context, Theme theme, float alpha, float mx, float my) {
        context.drawText(TextRenderer.font(TextRole.CAPTION), OPTIONS_LABEL,
                boxX + PADDING, boxY + OPTIONS_LABEL_Y, theme.getGrayLight().mulAlpha(alpha));

        SizedFont body = TextRenderer.font(TextRole.BODY);
        SizedFont type = TextRenderer.font(TextRole.CAPTION);

        float rowX = boxX + PADDING;
        float rowWidth = LEFT_WIDTH;

        for (int index = 0; index < OPTION_LABELS.length; index++) {
            float rowY = optionY(index);
            // Hover is tracked over the full option row, which is also the click target in
            // clickOptions.
            float hovered = hover.hover(HOVER_OPTION + index,
                    MathUtil.isHovered(mx, my, rowX, rowY, rowWidth, OPTION_HEIGHT));
            context.drawSurface(SurfaceKind.ROW, rowX, rowY, rowWidth, OPTION_HEIGHT,
                    RadiusFactory.all(RadiusRole.CONTROL),
                    theme.getForegroundGray().mulAlpha(alpha * fill(hovered)));
            HoverPlates.plateRow(context, rowX, rowY, rowWidth, OPTION_HEIGHT,
                    HoverPlates.plateColor(theme), alpha, hovered);

            context.drawText(body, OPTION_LABELS[index],
                    rowX + 6F, rowY + (OPTION_HEIGHT - body.height()) / 2F + TEXT_BASELINE_FIX,
                    HoverPlates.liftText(theme.getWhite(), theme, hovered).mulAlpha(alpha));

            // The value box is right-aligned: rowX + 236 - 66 - 4 = rowX + 166.
            float valueX = rowX + rowWidth - VALUE_WIDTH - VALUE_MARGIN;
            float valueY = rowY + (OPTION_HEIGHT - VALUE_HEIGHT) / 2F;
            context.drawSurface(SurfaceKind.CONTROL, valueX, valueY, VALUE_WIDTH, VALUE_HEIGHT,
                    RadiusFactory.all(RadiusRole.ROW),
                    theme.getForegroundColor().mulAlpha(alpha * fill(hovered)));
            // Text comes from the live preset each frame, so a click shows its result on the next
            // frame.
            String value = optionValue(index);
            context.drawText(type, value,
                    valueX + (VALUE_WIDTH - type.width(value)) / 2F,
                    valueY + (VALUE_HEIGHT - type.height()) / 2F + TEXT_BASELINE_FIX,
                    theme.getColor().mix(theme.getWhite(), hovered * HOVER_MIX).mulAlpha(alpha));
        }
    }

    private void renderFooter(RenderContext context, Theme theme, float alpha, float mx, float my) {
        float rowX = boxX + PADDING;
        float rowWidth = LEFT_WIDTH;
        float rowY = boxY + FOOTER_Y;

        float hovered = hover.hover(HOVER_FOOTER,
                MathUtil.isHovered(mx, my, rowX, rowY, rowWidth, FOOTER_HEIGHT));
        // The reset button gets a hover plate and a press scale sized to its width.
        HoverPlates.plateRow(context, rowX, rowY, rowWidth, FOOTER_HEIGHT,
                HoverPlates.plateColor(theme), alpha, hovered);
        // Unlike the small controls, which use a fixed 0.05, the press scale here comes from
        // controlAmount for the wide button.
        boolean scaled = HoverPlates.push(context, rowX, rowY, rowWidth, FOOTER_HEIGHT,
                hovered, HoverPlates.controlAmount(rowWidth));
        context.drawSurface(SurfaceKind.CONTROL, rowX, rowY, rowWidth, FOOTER_HEIGHT,
                RadiusFactory.all(RadiusRole.CONTROL),
                theme.getForegroundColor().mulAlpha(alpha * fill(hovered)));
        SizedFont body = TextRenderer.font(TextRole.BODY);
        context.drawText(body, RESET_LABEL,
                rowX + (rowWidth - body.width(RESET_LABEL)) / 2F,
                rowY + (FOOTER_HEIGHT - body.height()) / 2F + TEXT_BASELINE_FIX,
                theme.getWhite().mix(theme.getColor(), hovered).mulAlpha(alpha));
        HoverPlates.pop(context, scaled);
    }

    private void renderSlotPins(RenderContext context, Theme theme, float alpha, float mx, float my) {
        context.drawText(TextRenderer.font(TextRole.CAPTION), SLOTS_LABEL,
                boxX + GRID_X, boxY + PRIORITY_LABEL_Y, theme.getGrayLight().mulAlpha(alpha));

        SortConfig preset = preset();
        // Text for the cell under the cursor, drawn once after the loop; it stays null when no
        // cell is hovered, and the info line is then skipped.
        String hovered = null;

        for (int slot = 0; slot < GRID_SLOTS; slot++) {
            float cellX = cellX(slot);
            float cellY = cellY(slot);
            boolean cellHovered = MathUtil.isHovered(mx, my, cellX, cellY, CELL_SIZE, CELL_SIZE);
            float hoverProgress = hover.hover(HOVER_CELL + slot, cellHovered);

            // The token locked to this slot, or null when the slot is free.
            String locked = preset.pinnedItem(slot);
            // Read live from the player's inventory, so the grid follows item moves while the
            // screen is open.
            ItemStack actual = inventoryStack(slot);
            // A pinned cell shows what really sits in the slot when it matches the
            // pinned group, otherwise the group's representative stack.
            ItemStack shown = locked == null
                    ? actual
                    : ToolGroup.matches(locked, actual) ? actual : pinnedStack(locked);
            boolean pinned = locked != null;

            // Both pinned and free cells lift on hover.
            HoverPlates.plateControl(context, cellX, cellY, CELL_SIZE, CELL_SIZE,
                    HoverPlates.plateColor(theme), alpha, hoverProgress);
            boolean scaled = HoverPlates.push(context, cellX, cellY,
                    CELL_SIZE, CELL_SIZE, hoverProgress, 0.05F);
            context.drawSurface(
                    SurfaceKind.ROW,
                    cellX, cellY, CELL_SIZE, CELL_SIZE,
                    RadiusFactory.all(RadiusRole.CONTROL),
                    (pinned ? theme.getColor().mulAlpha(PIN_FILL_ALPHA) : theme.getForegroundGray())
                            .mulAlpha(alpha * fill(hoverProgress))
            );
            if (pinned) {
                ShapeRenderer.drawRoundedBorder(context.pose(), cellX, cellY, CELL_SIZE, CELL_SIZE,
                        HudMetrics.borderRim(), RadiusFactory.all(RadiusRole.CONTROL),
                        theme.getColor().mulAlpha(alpha));
            }

            if (!shown.isEmpty()) {
                // Item drawing takes integer coordinates, so the cell position is truncated.
                context.item(shown, (int) cellX, (int) cellY);
            }
            HoverPlates.pop(context, scaled);

            if (cellHovered) {
                // A locked cell is described by its token even when the real item matches; free
                // cells show the item name or the empty label.
                hovered = locked != null ? ToolGroup.describe(locked)
                        : shown.isEmpty() ? EMPTY_SLOT_LABEL : shown.getHoverName().getString();
            }
        }

        SizedFont type = TextRenderer.font(TextRole.CAPTION);
        if (hovered != null) {
            // 152 is the grid width, so the info text scrolls within the grid's span and ends at x
            // 408.
            float infoWidth = 152F;
            context.drawScrollingText(type, hovered,
                    boxX + GRID_X, boxY + SLOT_INFO_Y, infoWidth, theme.getWhite().mulAlpha(alpha), true);
        }

        for (int index = 0; index < SLOT_HINTS.length; index++) {
            context.drawText(type, SLOT_HINTS[index], boxX + GRID_X,
                    boxY + SLOT_HINT_Y + index * SLOT_HINT_STEP, theme.getGray().mulAlpha(alpha));
        }
    }

    private float cellX(int slot) {
        // Column is slot % 9: slot 13 lands in column 4, at boxX + 256 + 68.
        return boxX + GRID_X + (slot % GRID_COLUMNS) * CELL_STEP;
    }

    private float cellY(int slot) {
        // Row 0 holds inventory slots 0 to 8, the hotbar, which this grid draws last.
        int row = slot / GRID_COLUMNS;
        if (row == 0) {
            // The hotbar row sits below the three main rows, separated by a gap.
            return boxY + GRID_TOP + GRID_MAIN_ROWS * CELL_STEP + HOTBAR_GAP;
        }
        // Rows 1 to 3 stack from the top: slots 9 to 17 at boxY + 34, slots 27 to 35 at boxY + 68,
        // and the hotbar below them at boxY + 34 + 51 + 5 = boxY + 90.
        return boxY + GRID_TOP + (row - 1) * CELL_STEP;
    }

    private ItemStack inventoryStack(int slot) {
        // With no player every cell reads as empty, so the grid can only release existing locks,
        // not add new ones.
        return mc.player == null ? ItemStack.EMPTY : mc.player.getInventory().getItem(slot);
    }

    /**
     * Representative stacks are cached per token for as long as the screen
     * exists.
     */
    private ItemStack pinnedStack(String token) {
        // computeIfAbsent builds the stack only on the first miss for a token and returns the
        // stored one afterwards.
        return pinnedStacks.computeIfAbsent(token, ToolGroup::representativeStack);
    }

    private boolean clickSlotPins(double mx, double my) {
        SortConfig preset = preset();
        for (int slot = 0; slot < GRID_SLOTS; slot++) {
            // Uses the same cellX and cellY as rendering, so click areas match the drawn cells.
            if (!MathUtil.isHovered(mx, my, cellX(slot), cellY(slot), CELL_SIZE, CELL_SIZE)) {
                continue;
            }

            // A click releases a locked slot, or locks the item currently in it.
            if (preset.pinnedItem(slot) != null) {
                preset.clearSlotPin(slot);
            } else {
                ItemStack stack = inventoryStack(slot);
                if (stack.isEmpty()) {
                    // Consumed without pinning anything.
                    return true;
                }
                // The lock stores a ToolGroup token derived from the stack rather than the stack
                // itself; renderSlotPins compares it against the live item with ToolGroup.matches.
                preset.pinSlot(slot, ToolGroup.tokenFor(stack));
                // Locking a hotbar slot turns hotbar sorting on.
                if (slot < GRID_COLUMNS) preset.setIncludeHotbar(true);
            }
            // The click sound plays only when a lock was added or released; the empty-slot return
            // above stays silent.
            playClick();
            return true;
        }
        return false;
    }

    private String optionValue(int index) {
        SortConfig preset = preset();
        // The default branch covers OPTION_HOTBAR, index 3.
        return switch (index) {
            case OPTION_SORT_KEY -> preset.getSortKey().getDisplayName();
            case OPTION_START -> preset.isStartAtHotbar() ? START_HOTBAR : START_INVENTORY;
            case OPTION_MERGE -> preset.isMergeStacks() ? STATE_ON : STATE_OFF;
            // Shows sortsHotbar() rather than a stored flag; toggleHotbarSorting decides from the
            // same call, so the label and the toggle agree.
            default -> preset.sortsHotbar() ? STATE_ON : STATE_OFF;
        };
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks are ignored while the transition is not interactive, and for any button other
        // than left.
        if (!frame.isInteractive() || button != MouseButton.LEFT) return;

        // Convert to the panel's local space before anything compares against
        // boxX/boxY, since the frame may be transformed during its transition.
        double mx = frame.toLocalX(mouseX);
        double my = frame.toLocalY(mouseY);

        // Same close-button box as renderHeader, checked first so it wins over the drag strip it
        // sits in.
        float buttonX = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        if (MathUtil.isHovered(mx, my, buttonX, boxY + HEADER_BUTTON_Y, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE)) {
            startClose();
            return;
        }

        // Short-circuit order: the first handler that claims the click stops the rest. The left
        // column (x 8 to 244) and the grid (from 256) do not overlap, so at most one of them can
        // match.
        if (clickRules(mx, my) || clickOptions(mx, my) || clickFooter(mx, my) || clickSlotPins(mx, my)) return;

        // The top 24 px of the panel, above the PRIORITY label, acts as a drag handle; the close
        // button inside it was already handled above.
        if (MathUtil.isHovered(mx, my, boxX, boxY, PANEL_WIDTH, PRIORITY_LABEL_Y)) {
            dragging = true;
            dragOffsetX = (float) mx - boxX;
            dragOffsetY = (float) my - boxY;
            return;
        }

        // A click inside the panel that hits no control does nothing; only a click outside it
        // closes the screen.
        if (!MathUtil.isHovered(mx, my, boxX, boxY, PANEL_WIDTH, PANEL_HEIGHT)) startClose();
    }

    private boolean clickRules(double mx, double my) {
        SortConfig preset = preset();
        List<CategoryRule> rules = preset.getRules();
        float rowX = boxX + PADDING;
        float rowWidth = LEFT_WIDTH;

        for (int index = 0; index < rules.size(); index++) {
            float rowY = rowY(index);
            // The whole row is the hit area, and the checks below split it by control.
            if (!MathUtil.isHovered(mx, my, rowX, rowY, rowWidth, ROW_HEIGHT)) continue;

            CategoryRule rule = rules.get(index);
            float y = rowY + (ROW_HEIGHT - ARROW_SIZE) / 2F;
            // Up and down call move with -1 and +1 for the clicked index; unlike rendering, this
            // test does not look at whether the row is first or last.
            if (MathUtil.isHovered(mx, my, rowX + ARROW_X, y, ARROW_SIZE, ARROW_SIZE)) {
                preset.move(index, -1);
            } else if (MathUtil.isHovered(mx, my, rowX + ARROW_X + ARROW_SIZE + ARROW_GAP, y, ARROW_SIZE, ARROW_SIZE)) {
                preset.move(index, 1);
            } else if (MathUtil.isHovered(mx, my, pinX(rowX, rowWidth), rowY + (ROW_HEIGHT - PIN_HEIGHT) / 2F, PIN_WIDTH, PIN_HEIGHT)) {
                // Pins are hotbar slots, so gaining one switches hotbar sorting on; cycling back
                // to no pin leaves the hotbar setting as it is.
                rule.cyclePin();
                if (rule.isPinned()) preset.setIncludeHotbar(true);
            } else {
                rule.setEnabled(!rule.isEnabled());
            }
            playClick();
            return true;
        }
        return false;
    }

    private boolean clickOptions(double mx, double my) {
        SortConfig preset = preset();
        float rowX = boxX + PADDING;
        float rowWidth = LEFT_WIDTH;

        for (int index = 0; index < OPTION_LABELS.length; index++) {
            if (!MathUtil.isHovered(mx, my, rowX, optionY(index), rowWidth, OPTION_HEIGHT)) continue;

            switch (index) {
                // Advances to the next sort key on each click.
                case OPTION_SORT_KEY -> preset.setSortKey(preset.getSortKey().next());
                case OPTION_START -> preset.setStartAtHotbar(!preset.isStartAtHotbar());
                case OPTION_MERGE -> preset.setMergeStacks(!preset.isMergeStacks());
                // Reached for OPTION_HOTBAR, index 3.
                default -> toggleHotbarSorting(preset);
            }
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Turning hotbar sorting off also clears every hotbar pin, and turning it back on restores
     * none of them; the branch reads sortsHotbar(), the same value the option row displays.
     */
    private void toggleHotbarSorting(SortConfig preset) {
        if (preset.sortsHotbar()) {
            preset.setIncludeHotbar(false);
            preset.clearHotbarPins();
        } else {
            preset.setIncludeHotbar(true);
        }
    }

    private boolean clickFooter(double mx, double my) {
        if (!MathUtil.isHovered(mx, my, boxX + PADDING, boxY + FOOTER_Y, LEFT_WIDTH, FOOTER_HEIGHT)) return false;
        // Resets the entire preset in one click, with no confirmation step.
        preset().reset();
        playClick();
        return true;
    }

    private float rowY(int index) {
        // Row 3, for example, starts at boxY + 34 + 48 = boxY + 82.
        return boxY + LIST_TOP + index * ROW_STEP;
    }

    private float optionY(int index) {
        // Option 2, for example, starts at boxY + 174 + 30 = boxY + 204.
        return boxY + OPTIONS_TOP + index * OPTION_STEP;
    }

    private float pinX(float rowX, float rowWidth) {
        // Counts back from the row's right edge past the toggle, its margin, the pin and its
        // margin: rowX + 236 - 58 = rowX + 178.
        return rowX + rowWidth - TOGGLE_SIZE - TOGGLE_MARGIN - PIN_WIDTH - PIN_MARGIN;
    }

    private float toggleX(float rowX, float rowWidth) {
        return rowX + rowWidth - TOGGLE_SIZE - TOGGLE_MARGIN;
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Any left release ends a drag, wherever the cursor is.
        if (button == MouseButton.LEFT) dragging = false;
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double dragX, double dragY) {
        if (!dragging) return;
        // Places the panel so the grab point stays under the cursor, mapping the mouse through the
        // same transform as clicks; clamping then keeps it in view.
        boxX = (float) frame.toLocalX(mouseX) - dragOffsetX;
        boxY = (float) frame.toLocalY(mouseY) - dragOffsetY;
        clampBox();
    }

    private void clampBox() {
        // The max stops the upper bound from falling below the lower one when the view is smaller
        // than the panel. For example, with viewLeft 0 and viewRight 300 the bound is max(0, -116)
        // = 0, so boxX becomes 0.
        boxX = Mth.clamp(boxX, frame.viewLeft(), Math.max(frame.viewLeft(), frame.viewRight() - PANEL_WIDTH));
        boxY = Mth.clamp(boxY, frame.viewTop(), Math.max(frame.viewTop(), frame.viewBottom() - PANEL_HEIGHT));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape starts the animated close and consumes the key; all other keys go to the base
        // class.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            startClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void startClose() {
        // Guards against repeated calls, so the transition and the close sound start only once.
        if (frame.isClosing()) return;
        frame.beginClose();
        // The sound manager is checked for null before use, and no sound plays when it is absent.
        if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClose();
    }

    private void playClick() {
        // Played by each click handler only after it has changed something.
        if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
    }
}
