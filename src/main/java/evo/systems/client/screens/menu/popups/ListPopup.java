/*
 * Shows a titled, scalable popup that lists entries of four kinds: section headings, dim notes,
 * clickable actions with an optional right-aligned detail, and rows that draw nothing. At most
 * eight rows are visible at once, starting at a scroll offset. Each render pass draws the list and
 * records which clickable entry is under the cursor. A later left click runs that entry's action
 * and animates the popup closed. The wheel and escape key only change the scroll offset or the
 * close target, and the next render picks up the change.
 */
package evo.systems.client.screens.menu.popups;

import evo.Evolution;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.ButtonGroupSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.HoverTracks;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.List;

/**
 * A dismissable popup showing an entry list (a {@link ButtonGroupSetting}'s items). Clicking a
 * clickable row runs it and closes the popup. Scrolls via the wheel once the list exceeds
 * {@link #MAX_VISIBLE_ROWS}.
 */
public class ListPopup extends Popup {

    public static final float WIDTH = 128f;
    private static final float HEADER_HEIGHT = 17;
    private static final float ROW_HEIGHT = 14;
    private static final float PAD = 4;
    private static final float TEXT_INSET = 6;
    private static final float DETAIL_GAP = 6;
    private static final float DETAIL_SHARE = 0.4f;
    private static final int MAX_VISIBLE_ROWS = 8;
    private static final float DIVIDER_HEIGHT = 0.5f;
    private static final float DIVIDER_ALPHA = 0.5f;
    private static final float NOTE_ALPHA = 0.8f;
    private static final float OPEN = 1f;
    private static final float CLOSED = 0f;
    private static final int NO_ROW = -1;
    private static final int ESCAPE_KEY = 256;

    private final String title;
    private final List<ButtonGroupSetting.ListEntry> entries;
    private final HoverTracks hovers = new HoverTracks();
    private int scroll;
    private int hoveredRow = NO_ROW;

    public ListPopup(Rect bounds, String title, List<ButtonGroupSetting.ListEntry> entries) {
        super(bounds);
        this.title = title;
        // An unmodifiable copy, so later changes to the caller's list do not shift row indices
        // under the stored hover or scroll.
        this.entries = List.copyOf(entries);
        // Start opening toward full scale.
        animationScale.update(OPEN);
    }

    /** The total popup height for {@code entries}. */
    public static float heightFor(List<ButtonGroupSetting.ListEntry> entries) {
        // Sizes the popup for at most eight rows plus the header and bottom pad; for example, 3
        // entries give 17 + 42 + 4 = 63, and 20 entries cap at 17 + 112 + 4 = 133.
        return HEADER_HEIGHT + Math.min(entries.size(), MAX_VISIBLE_ROWS) * ROW_HEIGHT + PAD;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float partialTicks, Theme theme) {
        float scale = animationScale.update();
        // While fully closed nothing is drawn and the hovered row from the last drawn frame is
        // kept.
        if (scale <= CLOSED) {
            return;
        }

        float x = bounds.getX();
        float y = bounds.getY();
        float width = bounds.getWidth();
        float height = bounds.getHeight();

        // Scale around the left edge, vertically centred.
        float centerY = y + height / 2;
        context.pushMatrix();
        // Translating to the pivot, scaling, then translating back keeps the point (x, centerY)
        // fixed; Popup.toPopupX and toPopupY undo exactly this mapping.
        context.pose().translate(x, centerY);
        context.pose().scale(scale, scale);
        context.pose().translate(-x, -centerY);

        context.drawSurface(SurfaceKind.POPUP, x, y, width, height, RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundColor().getRGBWithAlpha(partialTicks));

        SizedFont titleFont = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont rowFont = TextRenderer.font(TextRole.LABEL);
        context.drawScrollingText(titleFont, title, x + TEXT_INSET, y + (HEADER_HEIGHT - titleFont.height()) / 2, width - TEXT_INSET * 2, theme.getWhite().getRGBWithAlpha(partialTicks), true);
        context.drawRect(x + TEXT_INSET, y + HEADER_HEIGHT - DIVIDER_HEIGHT, width - TEXT_INSET * 2, DIVIDER_HEIGHT, theme.getGrayLight().mulAlpha(DIVIDER_ALPHA * partialTicks));

        int visibleRows = Math.min(entries.size(), MAX_VISIBLE_ROWS);
        // Clamped before the loop so row + scroll never reaches entries.size(); with 10 entries
        // the offset stays within 0..2, and rows 0..7 show entries 2..9 at most.
        clampScroll();
        int foundHoveredRow = NO_ROW;
        float textY;
        float rowX = x + PAD;
        float innerWidth = width - PAD * 2;

        for (int row = 0; row < visibleRows; row++) {
            int index = row + scroll;
            ButtonGroupSetting.ListEntry entry = entries.get(index);
            float rowTop = y + HEADER_HEIGHT + row * ROW_HEIGHT;
            // Only clickable entries can become hovered, so sections and notes never get a plate
            // or accept a click.
            boolean hovered = entry.clickable() && MathUtil.isHovered(mouseX, mouseY, rowX, rowTop, innerWidth, ROW_HEIGHT);
            if (hovered) {
                // Stores the entry index, not the visible row, so onMouseClicked can index entries
                // directly without re-adding the scroll offset.
                foundHoveredRow = index;
            }
            // Hover animation is keyed by entry index and clamped to 0..1 before it tints plates
            // and text.
            float hover = Math.max(0f, Math.min(1f, hovers.hover(index, hovered)));
            textY = rowTop + (ROW_HEIGHT - rowFont.height()) / 2;

            switch (entry.kind()) {
                case SECTION ->
                        context.drawScrollingText(titleFont, entry.label(), rowX + TEXT_INSET - PAD, textY, innerWidth, theme.getGrayLight().getRGBWithAlpha(partialTicks), true);
                case NOTE ->
                        context.drawScrollingText(rowFont, entry.label(), rowX + TEXT_INSET - PAD, textY, innerWidth, theme.getGrayLight().getRGBWithAlpha(NOTE_ALPHA * partialTicks), true);
                case ACTION -> {
                    HoverPlates.plate(context, rowX, rowTop, innerWidth, ROW_HEIGHT, HoverPlates.plateColor(theme), partialTicks, hover);
                    // The detail takes its natural width, capped at 40% of the row; with the
                    // default 120-wide inner area the cap is 48.
                    float detailWidth = entry.detail() == null ? 0 : Math.min(rowFont.width(entry.detail()), innerWidth * DETAIL_SHARE);
                    // The label gets what remains after both insets and the detail plus its gap;
                    // with a 48-wide detail that is 120 - 12 - 54 = 54.
                    context.drawScrollingText(rowFont, entry.label(), rowX + TEXT_INSET, textY, innerWidth - TEXT_INSET * 2 - (detailWidth > 0 ? detailWidth + DETAIL_GAP : 0), HoverPlates.liftText(theme.getWhite().getRGBWithAlpha(partialTicks), theme, hover), true);
                    if (detailWidth > 0) {
                        context.drawScrollingText(rowFont, entry.detail(), rowX + innerWidth - TEXT_INSET - detailWidth, textY, detailWidth, Color.getRGBWithAlpha(theme.getGrayLight().getRGB(), partialTicks), true);
                    }
                }
                default -> {
                }
            }
        }
        hovers.endFrame();
        // Published only after the whole loop, so clicks act on the hover found in the most recent
        // frame.
        hoveredRow = foundHoveredRow;

        context.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // The size check guards against a stale index; clicks with any other button, or with
        // nothing hovered, do nothing.
        if (button != MouseButton.LEFT || hoveredRow == NO_ROW || hoveredRow >= entries.size()) {
            return;
        }
        ButtonGroupSetting.ListEntry entry = entries.get(hoveredRow);
        if (!entry.clickable()) {
            return;
        }
        entry.run().run();
        // Closing starts after the action has run, so the action still sees the popup open.
        animationScale.animateTo(CLOSED);
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Returns false when the list fits, leaving the scroll event unconsumed for other
        // handlers.
        if (entries.size() <= MAX_VISIBLE_ROWS || verticalAmount == 0) {
            return false;
        }
        // Each wheel event moves exactly one row whatever its magnitude; a positive amount scrolls
        // toward the first entry.
        scroll += verticalAmount > 0 ? -1 : 1;
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Escape is consumed only while the popup is not already closing, so a second press passes
        // through.
        if (key == ESCAPE_KEY && animationScale.target() != CLOSED) {
            animationScale.animateTo(CLOSED);
            return true;
        }

        return false;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return false;
    }

    @Override
    public float getWidth() {
        return bounds.getWidth();
    }

    @Override
    public float getHeight() {
        return bounds.getHeight();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    private void clampScroll() {
        // The largest offset is size minus visible rows; 12 entries allow 0..4, and 5 entries pin
        // the offset to 0.
        scroll = Math.max(0, Math.min(scroll, entries.size() - Math.min(entries.size(), MAX_VISIBLE_ROWS)));
    }
}
