/*
 * Mutable geometry holder for the ClickGUI shell, filled in two steps. resolveSize sets the
 * density-scaled spacing and the window size from the column morph. resolvePlacement then reads
 * windowWidth, windowHeight, outerPad and the gaps to place every pane at the given x/y, so it
 * must run after resolveSize; before that, all of those are 0. Lombok exposes every field through
 * getters, and the scissor helpers derive their edges from the same fields.
 */
package evo.systems.client.screens.menu;

import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;

import lombok.Getter;

/**
 * The single layout authority for the ClickGUI. Computes every primary rect of
 * the shell (header drag band, sidebar, module column, scroll rail, footer)
 * once from a resolved x/y and the morph progress, so draw, hit-test, and
 * scissor all read the same numbers.
 *
 * <p>Nothing here draws or animates — it is pure geometry. The x/y itself is
 * resolved upstream; this only lays out the panes inside it.
 */
@Getter
public final class ClickGuiLayout {

    /**
     * The window width always reserves the expanded sidebar width, so collapsing the sidebar
     * widens the content column instead of shrinking the window: at sidebarMorph 0 the content
     * gains 88 − 30 = 58 units.
     */
    private static final float SIDEBAR_COLLAPSED_WIDTH = 30F;
    private static final float SIDEBAR_EXPANDED_WIDTH = 88F;

    /* The slim cosmetic column to the right of the modules, separate from the
     * content gap. */
    private static final float SCROLL_LANE_WIDTH = 3.5F;

    private static final float HEADER_BASE_HEIGHT = 20F;
    private static final float FOOTER_BASE_HEIGHT = 13F;

    /* The explicit content width is the module column only. */
    private static final float CONTENT_WIDTH_TWO_COLUMN = 345F;
    private static final float CONTENT_WIDTH_THREE_COLUMN = 414F;

    private static final float CONTENT_HEIGHT_TWO_COLUMN = 236F;
    private static final float CONTENT_HEIGHT_THREE_COLUMN = 274F;

    private static final float HOVER_BLEED_RIGHT = 5F;
    private static final float HOVER_BLEED_TOP = 6F;
    private static final float HOVER_BLEED_BOTTOM = 4F;

    /* Design-space metrics — spacing and row heights, density-scaled via
     * {@link ResolvedTheme}. */
    private float outerPad;
    private float gutter;
    private float columnGap;
    private float headerHeight;
    private float headerGap;
    private float footerHeight;
    private float footerGap;

    /* Adaptive outer window, resolved once from the morph. */
    private float windowX;
    private float windowY;
    private float windowWidth;
    private float windowHeight;
    private float sidebarWidth;

    /* Resolved layout panes — single source for draw, hit-test, and scissor. */
    private float sidebarX;
    private float sidebarY;
    private float sidebarHeight;
    private float headerX;
    private float headerY;
    private float headerWidth;
    private float contentX;
    private float contentY;
    private float contentWidth;
    private float contentHeight;
    private float scrollX;
    private float scrollWidth;
    private float footerX;
    private float footerY;
    private float footerWidth;

    /* Resolve the base metrics and the window size for the given column morph. */
    public void resolveSize(final float morph) {
        // Only the header and footer heights scale with rowScale; spacing comes from the theme's
        // steps, and the scroll lane stays fixed at 3.5.
        final ResolvedTheme theme = ResolvedTheme.current();
        final float density = theme.rowScale();
        this.outerPad = theme.spacing(SpacingStep.XL);
        this.gutter = theme.spacing(SpacingStep.XXL);
        this.columnGap = theme.spacing(SpacingStep.LG);
        this.headerGap = theme.spacing(SpacingStep.XL);
        this.footerGap = theme.spacing(SpacingStep.MD);
        this.headerHeight = HEADER_BASE_HEIGHT * density;
        this.footerHeight = FOOTER_BASE_HEIGHT * density;
        this.scrollWidth = SCROLL_LANE_WIDTH;

        // lerp does not clamp: morph 0 gives 345 × 236, morph 1 gives 414 × 274, and morph 0.5
        // gives 379.5 × 255, while values outside 0..1 extrapolate.
        final float contentWidth = lerp(CONTENT_WIDTH_TWO_COLUMN, CONTENT_WIDTH_THREE_COLUMN, morph);
        final float contentHeight = lerp(CONTENT_HEIGHT_TWO_COLUMN, CONTENT_HEIGHT_THREE_COLUMN, morph);

        this.windowWidth = this.outerPad * 2 + SIDEBAR_EXPANDED_WIDTH + this.gutter + contentWidth
                + this.gutter + this.scrollWidth;
        this.windowHeight = this.outerPad * 2 + this.headerHeight + this.headerGap + contentHeight
                + this.footerGap + this.footerHeight;
    }

    /* Resolve every position-dependent pane against the live window position and
     * the sidebar morph. The header's right edge is trimmed by headerRightTrim. */
    public void resolvePlacement(final float x, final float y, final float sidebarMorph, final float headerRightTrim) {
        this.windowX = x;
        this.windowY = y;
        // The width is linear between the two constants, e.g. sidebarMorph 0.5 gives 30 + 58 × 0.5
        // = 59.
        this.sidebarWidth = SIDEBAR_COLLAPSED_WIDTH
                + (SIDEBAR_EXPANDED_WIDTH - SIDEBAR_COLLAPSED_WIDTH) * sidebarMorph;

        this.sidebarX = this.windowX + this.outerPad;
        this.sidebarY = this.windowY + this.outerPad;

        this.scrollX = this.windowX + this.windowWidth - this.outerPad - this.scrollWidth;
        this.contentX = this.sidebarX + this.sidebarWidth + this.gutter;
        this.contentY = this.windowY + this.outerPad + this.headerHeight + this.headerGap;
        // Content fills the space left between the sidebar and the scroll lane, with one gutter on
        // each side; with the sidebar fully expanded, this equals the lerped width from
        // resolveSize. The max(0) clamps here and below keep widths and heights non-negative for
        // draw and scissor.
        this.contentWidth = Math.max(0F, this.scrollX - this.gutter - this.contentX);
        this.footerY = this.windowY + this.windowHeight - this.outerPad - this.footerHeight;
        // Expanding footerY shows this works out to the lerped contentHeight from resolveSize,
        // whatever the window y.
        this.contentHeight = Math.max(0F, this.footerY - this.footerGap - this.contentY);
        // The sidebar runs from the top pad down to the content bottom, so it spans the header
        // band but not the footer.
        this.sidebarHeight = Math.max(0F, this.contentY + this.contentHeight - this.sidebarY);

        // The header starts at the content column, beside the sidebar, and reaches the inner right
        // edge above the scroll lane, less headerRightTrim.
        this.headerX = this.contentX;
        this.headerY = this.windowY + this.outerPad;
        this.headerWidth = Math.max(0F, (this.windowX + this.windowWidth - this.outerPad) - this.headerX - headerRightTrim);

        // The footer spans the full inner width, including the area under the sidebar.
        this.footerX = this.windowX + this.outerPad;
        this.footerWidth = Math.max(0F, (this.windowX + this.windowWidth - this.outerPad) - this.footerX);
    }

    /* Fixed rail/lane widths, exposed so upstream morph stages stay coherent. */
    public static float sidebarCollapsedWidth() {
        return SIDEBAR_COLLAPSED_WIDTH;
    }

    public static float sidebarExpandedWidth() {
        return SIDEBAR_EXPANDED_WIDTH;
    }

    public static float scrollLaneWidth() {
        return SCROLL_LANE_WIDTH;
    }

    /** Bottom edge of the content region. */
    public float contentBottom() {
        return this.contentY + this.contentHeight;
    }

    /** Height of the drag band (outer pad + header). */
    public float dragBandHeight() {
        return this.outerPad + this.headerHeight;
    }

    /**
     * Columns share the width minus one columnGap between each pair, e.g. three columns each get
     * (contentWidth − 2 × columnGap) / 3; zero or negative counts return the whole width.
     */
    public float moduleWidth(final int columns) {
        return columns <= 0
                ? this.contentWidth
                : (this.contentWidth - this.columnGap * (columns - 1)) / columns;
    }

    public float sidebarRight() {
        return this.sidebarX + this.sidebarWidth;
    }

    /* Scissor rect for the module grid — sidebar left, header above,
     * scroll rail right, footer below, with hover bleed so glows
     * aren't clipped. */

    public float scissorLeft() {
        // The left edge has no bleed: clipping at the sidebar's right edge still leaves the gutter
        // before contentX as room.
        return sidebarRight();
    }

    public float scissorTop() {
        return this.contentY - HOVER_BLEED_TOP;
    }

    public float scissorRight() {
        return this.scrollX + HOVER_BLEED_RIGHT;
    }

    public float scissorBottom() {
        return contentBottom() + HOVER_BLEED_BOTTOM;
    }

    private static float lerp(final float from, final float to, final float t) {
        return from + (to - from) * t;
    }
}
