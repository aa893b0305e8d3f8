/*
 * Provides the shared layout, hover animation and input mapping that every settings row in the
 * click GUI builds on. A subclass's render calls beginRow, which hit-tests the cursor, eases a
 * spring, paints a tinted hover plate and pushes a matrix that scales the row about its hit-box
 * centre; the row then draws its icon, label and controls with the rowXxx helpers and closes with
 * endRow. Mouse handlers use scaleMouseX/scaleMouseY to undo the scale recorded during the last
 * beginRow. Popup helpers place list popups inside the ClickGui window. Tooltip text comes from an
 * override string or the backing setting.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.ButtonGroupSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.popups.ListPopup;
import evo.systems.client.screens.menu.popups.Popup;
import evo.util.MinecraftAccess;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import net.minecraft.util.Mth;

public abstract class SettingRow {

    /** Inner padding from a row edge to its glyphs and text. */
    protected static final float ROW_PAD = 8f;
    /** Fixed left indent reserved for row text. */
    protected static final float LABEL_INDENT = 10f;
    protected static final float LABEL_GAP = 2f;
    /** Horizontal bump a leading glyph eases into as its row becomes active. */
    protected static final float ICON_HOVER_SHIFT = 1.2f;

    /**
     * Hover plate geometry: the plate is inset on the x axis, bleeds above the row box
     * and is taller than the row.
     */
    private static final float HOVER_INSET = 4f;
    private static final float HOVER_TOP_BLEED = 3.5f;
    private static final float HOVER_EXTRA_HEIGHT = 7f;
    /** Tint strength of the hover plate. */
    private static final float HOVER_PLATE_ALPHA = 0.55f;
    /**
     * Threshold below which the hover plate is skipped as invisible, even though the scale matrix
     * is still pushed for any hover above zero.
     */
    private static final float MIN_HOVER = 0.001f;
    /**
     * Minimum distance kept between an anchored popup and every edge of the ClickGui window.
     */
    private static final float POPUP_WINDOW_MARGIN = 4f;
    /** Gap between a row and the list popup anchored to its right edge. */
    private static final float LIST_POPUP_GAP = 6f;

    /**
     * Built on each call instead of cached, so every plate draw asks RadiusFactory for the current
     * panel radius.
     */
    private static CornerRadii HOVER_RADIUS() {
        return RadiusFactory.inner(RadiusRole.PANEL, 4f);
    }

    /** Maps a mouse coordinate into the row's unscaled space by inverting the hover scale. */
    protected double scaleMouseX(double mouseX) {
        // A scale of 1 needs no mapping, and a scale of 0 would divide by zero, so both return the
        // input unchanged. Example: lastCx 100, lastScale 1.1, mouseX 111 gives 11 / 1.1 + 100 =
        // 110.
        if (lastScale == 1f || lastScale == 0f) return mouseX;
        return (mouseX - lastCx) / lastScale + lastCx;
    }

    protected double scaleMouseY(double mouseY) {
        if (lastScale == 1f || lastScale == 0f) return mouseY;
        return (mouseY - lastCy) / lastScale + lastCy;
    }

    /** Map a row-local (unscaled) coordinate to its scaled on-screen position. */
    protected float rowToScreenX(float x) { return (x - lastCx) * lastScale + lastCx; }
    protected float rowToScreenY(float y) { return (y - lastCy) * lastScale + lastCy; }
    /** Center of the row's hit box; scale anchor for {@link #lastScale}. */
    protected float lastCx = 0f;
    protected float lastCy = 0f;
    /**
     * Starts at 1, so input before the first scaled frame passes through unmapped.
     */
    protected float lastScale = 1f;

    /** Per-instance tooltip override; falls back to the backing setting's description when null. */
    protected String customHoverDescription = null;
    /** Row-level hover animation driving the hover plate and the row's control scale. */
    protected final Spring hoverAnimation = HoverPlates.spring();
    /** Raw (unclamped) value of the hover animation. */
    protected float hoverTransform;
    /** Clamped hover value used for colour lifts and alpha blends. */
    protected float hoverValue;
    protected float height;

    /** Base logical height used for the hover/uniform box. Falls back to {@link #getHeight()}. */
    protected float rowHeight() {
        // Subclasses override this when the hit and plate box should differ from the reported row
        // height.
        return getHeight();
    }

    /**
     * True while this row is mid-interaction and should keep its hover state
     * even when the cursor leaves it.
     */
    protected boolean isRowActive() {
        // Subclasses override this to hold the hover lit during an interaction; SliderRow returns
        // true while its thumb is dragged.
        return false;
    }

    /**
     * Open a row lane, lift the hover animation, and draw the uniform hover plate.
     * Pair every call with {@link #endRow}.
     *
     * @return the clamped hover value {@code [0, 1]}.
     */
    protected float beginRow(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, Theme theme) {
        // Hit-test box and plate share the same height here.
        return beginRow(context, mouseX, mouseY, x, y, width, alpha, theme, rowHeight(), rowHeight());
    }

    /**
     * {@link #beginRow} with separate hit and hover-plate heights, so the plate can cover
     * a taller box than the one used for hit-testing.
     */
    protected float beginRow(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, Theme theme, float hoverHeight, float plateHeight) {
        // The cursor is unscaled with the lastScale stored by the previous frame, because this
        // frame's scale is only computed further down.
        boolean hovered = MathUtil.isHovered(scaleMouseX(mouseX), scaleMouseY(mouseY), x, y, width, hoverHeight);
        if (hovered && MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen screen) {
            screen.setHoveredSetting(this);
        }
        // Non-short-circuit OR; either a real hover or an ongoing interaction drives the spring
        // toward 1.
        boolean active = hovered | isRowActive();
        hoverAnimation.animateTo(active ? 1f : 0f);
        // The unclamped value feeds the scale and icon shift, so any spring value past 1 enlarges
        // the row further. The clamped copy below feeds colours and alpha.
        hoverTransform = hoverAnimation.update();
        hoverValue = Mth.clamp(hoverTransform, 0.0f, 1.0f);
        drawHoverPlate(context, x, y, width, plateHeight, alpha, theme);
        // endRow pops only under this same condition, so hoverValue must not change between
        // beginRow and endRow or the matrix stack is left unbalanced.
        if (hoverValue > 0.0f) {
            context.pushMatrix();
            // The pivot is the centre of the hit box (hoverHeight), not of the taller plate, so
            // scaling grows the row evenly around where the cursor is tested.
            lastCx = x + width / 2f; lastCy = y + hoverHeight / 2f;
            // The growth at full hover comes from HoverPlates.controlAmount for this width; at
            // hoverTransform 0.5 the row gets half of it.
            lastScale = 1f + HoverPlates.controlAmount(width) * hoverTransform;
            // Y pivot anchors to the hit box rather than the plate.
            context.pose().translate(lastCx, lastCy); context.pose().scale(lastScale, lastScale); context.pose().translate(-lastCx, -lastCy);
        } else lastScale = 1f;
        return hoverValue;
    }

    /**
     * Open a row lane with a custom-height hover plate.
     * Hit-test + plate share {@code height}; the row still rides the common transform.
     *
     * @return the clamped hover value {@code [0, 1]}.
     */
    protected float beginGroupRow(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, Theme theme, float height) {
        // Unlike the default overload, the caller supplies the height, and it is used for both
        // hit-testing and the plate.
        return beginRow(context, mouseX, mouseY, x, y, width, alpha, theme, height, height);
    }

    /**
     * Draw the row's uniform hover plate. {@code plateHeight} is the full lane height
     * the plate has to cover.
     */
    private void drawHoverPlate(RenderContext context, float x, float y, float width, float plateHeight, float alpha, Theme theme) {
        if (hoverValue <= MIN_HOVER) return;
        // Example: width 200 gives a 192-wide plate starting 4 in. It starts 3.5 above y and is
        // plateHeight + 7 tall, so it also overhangs the bottom by 3.5.
        float insetWidth = width - HOVER_INSET * 2f;
        context.drawSurface(SurfaceKind.ROW, x + HOVER_INSET, y - HOVER_TOP_BLEED,
                insetWidth, plateHeight + HOVER_EXTRA_HEIGHT, HOVER_RADIUS(),
                HoverPlates.plateColor(theme).getRGBWithAlpha(alpha * HOVER_PLATE_ALPHA * hoverValue));
    }

    /** Close the lane opened by {@link #beginRow}. Call once the row is fully drawn. */
    protected void endRow(RenderContext context) {
        // Mirrors the push condition in beginRow.
        if (hoverValue > 0.0f) context.popMatrix();
    }

    /** Content inset proportional to the active panel radius. */
    protected float rowInset() { return RadiusFactory.contentInset(RadiusRole.PANEL, ROW_PAD); }

    /** Leading-glyph x - the {@link #rowInset()} margin eased by the hover shift. */
    protected float rowIconX(float x) { return x + rowInset() + hoverTransform * ICON_HOVER_SHIFT; }

    /** Inset label x - the fixed label indent after the shared row inset. */
    protected float rowLabelX(float x) { return x + rowInset() + LABEL_INDENT; }

    /** Vertical center of a row's content band. */
    protected float rowCenterY(float y) { return y + rowHeight() / 2f; }

    /**
     * Top y to draw a line of label text so it sits optically centered in a row,
     * nudged down by half a pixel.
     */
    protected float rowTextY(float y, SizedFont font) {
        // Example: rowHeight 14 and font height 8 give y + 7 - 4 + 0.5 = y + 3.5.
        return rowCenterY(y) - font.height() / 2f + BASELINE_NUDGE;
    }

    /** Row label color: the base tone lifted by hover. */
    protected int rowLabelColor(int base, Theme theme) {
        // Uses the clamped hoverValue, so the label lift stays between its base and full-hover
        // tones.
        return HoverPlates.liftText(base, theme, hoverValue);
    }

    protected SizedFont rowLabelFont() {
        return TextRenderer.font(TextRole.BODY);
    }

    /** The icon font at icon size shared by all leading glyphs. */
    protected SizedFont rowIconFont() {
        // All rows share the same icon font and size, so leading glyphs line up from row to row.
        return Fonts.ICONS.getFont(ICON_FONT_SIZE);
    }

    /**
     * Draw a leading glyph at the hover-eased {@code rowIconX}, centered on the row band.
     *
     * @param color the glyph's colour, drawn as given.
     */
    protected void drawRowIcon(RenderContext context, String glyph, float x, float y, int color) {
        SizedFont font = rowIconFont();
        // Same centring formula as rowTextY, applied with the icon font's height. The x eases
        // right by up to ICON_HOVER_SHIFT as hover rises.
        context.drawText(font, glyph, rowIconX(x), rowCenterY(y) - font.height() / 2f + BASELINE_NUDGE, color);
    }

    protected static final float CONTROL_GAP = 6f;
    /** Icon-font size every row glyph shares. */
    protected static final float ICON_FONT_SIZE = 6f;
    protected static final float BASELINE_NUDGE = 0.5f;

    /**
     * Right-side control origin - {@code x + width} minus the shared row inset and
     * the control's width.
     */
    protected float rowTrailingX(float x, float width, float controlWidth) {
        // Example: x 0, width 200, an inset of 8 and a 30-wide control give an origin of 162.
        return x + width - rowInset() - controlWidth;
    }

    /**
     * Anchor a popup just right of the given point, flipping to the left when it would
     * overflow and clamping it inside the ClickGui window.
     */
    protected void anchorPopup(Rect rect, float x, float y, float gap) {
        float width = rect.getWidth(), height = rect.getHeight();
        // The default placement sits gap to the right of the point and is vertically centred on
        // it. Off the ClickGui screen it is kept as is, with no window clamping.
        float px = x + gap, py = y - height / 2f;
        if (MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen screen) {
            ClickGuiLayout layout = screen.getLayout();
            float minX = layout.getWindowX() + POPUP_WINDOW_MARGIN;
            float maxX = layout.getWindowX() + layout.getWindowWidth() - POPUP_WINDOW_MARGIN;
            float minY = layout.getWindowY() + POPUP_WINDOW_MARGIN;
            float maxY = layout.getWindowY() + layout.getWindowHeight() - POPUP_WINDOW_MARGIN;
            // Flip to the left side only when the right side would pass the window's right margin.
            // Example: x 300, gap 6, width 128, maxX 396 gives 306 + 128 = 434, which is past 396,
            // so px becomes 300 - 6 - 128 = 166.
            if (px + width > maxX) {
                px = x - gap - width;
            }
            // The clamp runs after the flip. If the popup is wider than the window, the outer max
            // wins and the popup's left edge is pinned to minX.
            px = Math.max(minX, Math.min(px, maxX - width));
            py = Math.max(minY, Math.min(py, maxY - height));
        }
        rect.setX(px);
        rect.setY(py);
    }

    /**
     * Action context that opens a {@link ListPopup} anchored next to the given point,
     * closing any list popups that are already open.
     */
    protected ButtonGroupSetting.ActionContext
    listPopupContext(float x, float y) {
        // The lambda captures x and y when the context is built, so the popup anchors to that
        // point whenever the action fires later.
        return (seed, options) -> {
            if (!(MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen screen)) return;
            for (Popup live : screen.getPopupSettings()) {
                // Popups that are already open are not removed here; each ListPopup has its scale
                // animation started toward 0.
                if (live instanceof ListPopup) live.getAnimationScale().animateTo(0f);
            }
            // The width is fixed at 128 and the height comes from the option list. The origin is a
            // placeholder that anchorPopup overwrites.
            Rect rect = new Rect(0f, 0f, 128f, ListPopup.heightFor(options));
            anchorPopup(rect, x, y, LIST_POPUP_GAP);
            screen.addPopupMenuSetting(new ListPopup(rect, seed, options));
            // The sound manager can be null, in which case the popup opens silently.
            if (Evolution.getInstance().getSoundManager() != null)
                Evolution.getInstance().getSoundManager().playDropdown();
        };
    }

    /**
     * Draw a standard row label through the hover tone. Scrolls when the label overruns
     * the space before a row's controls.
     */
    protected void drawRowLabel(RenderContext context, String text, float x, float y, float trailingLimit, int baseColor, Theme theme) {
        SizedFont font = rowLabelFont();
        // trailingLimit is passed as the available scrolling width, so longer labels scroll
        // instead of overlapping the controls.
        context.drawScrollingText(font, text, rowLabelX(x), rowTextY(y, font),
                trailingLimit, rowLabelColor(baseColor, theme), true);
    }

    /**
     * Space left for a row's leading label once its trailing controls reserve theirs.
     */
    protected float rowLabelLimit(float x, float trailingX, float gap) {
        // The result is floored at 0, so a control cluster wider than the row never produces a
        // negative label width.
        return Math.max(0f, trailingX - gap - rowLabelX(x));
    }

    /** Render the setting row in its host lane. */
    public abstract void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float alpha, float tabSwitchTransform, int primary, int secondary, int semantic, Theme theme);

    /** Mouse down in logical coordinates. */
    public abstract void onMouseClicked(double mouseX, double mouseY, MouseButton button);

    /** Logical row width. */
    public abstract float getWidth();

    /** Logical row height. */
    public abstract float getHeight();

    /** True when the backing setting is visible. */
    public abstract boolean isVisible();

    /** Key handling forwarded by the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    /** Character input forwarded by the screen. */
    public boolean charTyped(char chr, int modifiers) { return false; }

    /** Mouse release in logical coordinates. */
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {}

    /** Mouse drag in logical coordinates. */
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {}

    /** Scroll handling in logical coordinates. */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

    /** Backing setting, when the row edits one. */
    public Setting getSetting() { return null; }

    /** Best hover description for this row. */
    public String getHoverDescription(double mouseX, double mouseY) {
        // Priority order: the per-row override, then the setting's description if it is non-null
        // and non-empty, and otherwise no tooltip (null).
        if (customHoverDescription != null) return customHoverDescription;
        Setting currentSetting = getSetting();
        if (currentSetting != null) {
            String description = currentSetting.getDescription();
            if (description != null && !description.isEmpty()) return description;
        }
        return null;
    }
}
