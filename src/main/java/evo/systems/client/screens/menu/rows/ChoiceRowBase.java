/*
 * Draws a dropdown setting row and handles its mouse input: a header strip with the setting name,
 * current selection and a rotating arrow, and below it an animated list of options with hover
 * plates and an optional scrollbar. Each render pass measures the layout, advances the expand,
 * scroll and hover springs, and stores the header, list and scrollbar bounds in fields. The click,
 * scroll and drag handlers then hit-test against those stored bounds, so input is only meaningful
 * after at least one render. Subclasses supply the option list, labels, selection state and sounds
 * through the abstract accessors.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.List;

import net.minecraft.util.Mth;

/**
 * Shared render/input machine for a dropdown setting row: a header strip that
 * toggles a right-aligned expandable list of options with a scrollbar, spring
 * expand/collapse animation and hover highlight. Only the option type and
 * accessors differ between subclasses.
 */
public abstract class ChoiceRowBase<T> extends SettingRow {

    private static final float HEADER_HEIGHT = 13f;
    private static final float OPTION_HEIGHT = 13f;
    private static final float OPTION_PLATE_HEIGHT = 11f;
    private static final float OPTION_PLATE_LIFT = 1f;
    private static final float RIGHT_PADDING = 8f;
    private static final float ROW_PADDING = 2f;
    private static final float SCROLLBAR_LANE = 6f;
    private static final float SCROLLBAR_WIDTH = 2f;
    private static final float SCROLLBAR_RIGHT_INSET = 4f;
    private static final float MIN_SCROLLBAR_HEIGHT = 10f;
    private static final float TEXT_INSET = 6f;
    private static final float WIDTH_PADDING = 14f;
    private static final float WIDTH_DIVISOR = 2.2f;
    private static final float LABEL_RIGHT_GAP = 2f;
    private static final float TEXT_LIFT = 0.5f;
    private static final float SHADOW_SOFTNESS = 10f;
    private static final float SHADOW_ALPHA = 0.4f;
    private static final float SHADOW_MIN_PROGRESS = 0.05f;
    private static final float SURFACE_ALPHA = 0.5f;
    private static final float CLASSIC_SURFACE_ALPHA = 0.06f;
    private static final float CLASSIC_HEADER_ALPHA = 0.6f;
    private static final float ARROW_RIGHT_INSET = 12f;
    private static final float ARROW_TOP_INSET = 5.5f;
    private static final float ARROW_PIVOT_BIAS = 1f;
    private static final float ARROW_SWEEP_DEGREES = 180f;
    private static final float CLIP_LEFT_BLEED = 1f;
    private static final float CLIP_RIGHT_BLEED = 1f;
    private static final float SCROLL_STEP = 15f;
    private static final float ENTRY_SLIDE = 3f;
    private static final int HEADER_FONT_SIZE = 7;
    private static final int OPTION_FONT_SIZE = 6;
    private static final int ICON_FONT_SIZE = 6;
    protected static final int VISIBLE_OPTIONS = 6;
    private static final String ARROW_GLYPH = "Q";

    private final Spring expandedAnimation = Spring.layout(MotionRole.MEDIUM, 0f);
    private final Spring scrollSpring = Spring.layout(MotionRole.FAST);
    /**
     * One hover spring per option index, grown lazily by ensureOptionSprings and never shrunk, so
     * springs keep their state across frames.
     */
    private Spring[] optionHover = new Spring[0];
    private boolean expanded;
    /**
     * Negative value means not measured yet; the widest option name is measured on the first
     * render and reused afterwards.
     */
    private float maxOptionTextWidth = -1f;
    /**
     * Input handlers only move targetScrollOffset; scrollOffset chases it through scrollSpring
     * each frame so scrolling animates.
     */
    private float scrollOffset, targetScrollOffset;
    private boolean draggingScrollbar;
    /**
     * Geometry captured during render and read back by the hit-test helpers, so input uses the
     * layout of the last drawn frame.
     */
    private float headerX, headerY, headerWidth, listBottom, firstOptionY;
    private boolean scrollbarVisible;
    /**
     * Bounds of the scrollbar grab lane, valid only while scrollbarVisible is true.
     */
    private float scrollbarLaneX, scrollbarLaneY, scrollbarLaneHeight;

    /** Returns the options this row lists. */
    protected abstract List<T> options();

    /** Returns the display name of {@code option}. */
    protected abstract String optionName(T option);

    /** Returns the description shown while {@code option} is hovered. */
    protected abstract String optionDescription(T option);

    /** Returns whether {@code option} is the currently selected value. */
    protected abstract boolean isOptionActive(T option);

    /** Selects {@code option}. */
    protected abstract void chooseOption(T option);

    /** Returns the current selection text shown on the header. */
    protected abstract String headerText();

    /** Returns the header's leading icon glyph. */
    protected abstract String iconGlyph();

    /** Returns the header's setting name label. */
    protected abstract String settingName();

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY, float rowX, float rowY, float maxW, float delta, float rowAnim, int red, int green, int blue, Theme theme) {
        // Cleared every frame so a description only stays while drawOptions finds a hovered option
        // with non-empty text.
        this.customHoverDescription = null;
        List<T> options = options();
        SizedFont headerFont = Fonts.MEDIUM.getFont(HEADER_FONT_SIZE);
        SizedFont optionFont = Fonts.MEDIUM.getFont(OPTION_FONT_SIZE);
        SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT_SIZE);
        if (maxOptionTextWidth < 0f) maxOptionTextWidth = measureOptions(options, optionFont);

        // The spring is advanced here once per frame; drawArrow and getHeight only read its value.
        float expand = expandedAnimation.update(expanded ? 1f : 0f);
        boolean scrollableList = options.size() > VISIBLE_OPTIONS;
        // Width is the larger of a share of the row and the widest name plus padding, plus the
        // scrollbar lane when scrolling is possible; e.g. maxW 150 gives 68.2, which beats 40 + 14
        // + 6 = 60 for a 40-wide name.
        float listWidth = Math.max(maxW / WIDTH_DIVISOR, maxOptionTextWidth + WIDTH_PADDING + (scrollableList ? SCROLLBAR_LANE : 0f));
        float listX = rowX + maxW - listWidth - RIGHT_PADDING;

        int visible = Math.min(options.size(), VISIBLE_OPTIONS);
        // Height grows with expansion: collapsed it is just the header, fully open with 6 visible
        // options it is 13 + 6 * 13 = 91.
        float totalHeight = HEADER_HEIGHT + expand * visible * OPTION_HEIGHT;

        this.headerX = listX;
        this.headerY = rowY;
        this.headerWidth = listWidth;
        this.listBottom = rowY + totalHeight;

        // The animated total height is passed so the row's bounds cover the open list, not just
        // the header.
        beginRow(ctx, mouseX, mouseY, rowX, rowY, maxW, delta, theme, totalHeight, HEADER_HEIGHT);
        float gx = (float) scaleMouseX(mouseX);
        float gy = (float) scaleMouseY(mouseY);
        // While open, the list can reach below the header strip, so the pointer anywhere over it
        // reports this row as the hovered setting to the screen.
        if (expanded && containsList(gx, gy) && MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen c) {
            c.setHoveredSetting(this);
        }

        float labelX = rowLabelX(rowX);
        int labelColor = rowLabelColor(green, theme);
        ctx.drawScrollingText(headerFont, settingName(), labelX, rowY + (HEADER_HEIGHT - headerFont.height()) / 2f + TEXT_LIFT,
                listX - labelX - LABEL_RIGHT_GAP, labelColor, true);
        ctx.drawText(iconFont, iconGlyph(), rowIconX(rowX), rowY + (HEADER_HEIGHT - iconFont.height()) / 2f + TEXT_LIFT, red);

        // The shadow only appears once expansion passes 5% so a collapsed row casts none.
        if (expand > SHADOW_MIN_PROGRESS) {
            ShapeRenderer.drawShadow(ctx.pose(), listX, rowY, listWidth, totalHeight, SHADOW_SOFTNESS, RadiusFactory.all(RadiusRole.CONTROL),
                    Color.getRGBWithAlpha(red, delta * SHADOW_ALPHA * expand));
        }
        float classicFade = GlassBackdrop.classicFade();
        if (classicFade > 0f) {
            ctx.drawRoundedRect(listX, rowY, listWidth, totalHeight, RadiusFactory.all(RadiusRole.CONTROL),
                    theme.getWhite().getRGBWithAlpha(CLASSIC_SURFACE_ALPHA * delta * classicFade));
        }
        ctx.drawSurface(SurfaceKind.CONTROL, listX, rowY, listWidth, totalHeight, RadiusFactory.all(RadiusRole.CONTROL),
                theme.getForegroundColor().getRGBWithAlpha(delta * SURFACE_ALPHA));
        if (classicFade > 0f) {
            // The header tint's lower corners tighten as the list opens, so it merges into the
            // list body below it.
            ctx.drawRoundedRect(listX, rowY, listWidth, HEADER_HEIGHT, headerRadius(expand),
                    theme.getForegroundColor().getRGBWithAlpha(delta * CLASSIC_HEADER_ALPHA * classicFade));
        }
        ctx.drawText(optionFont, headerText(), listX + TEXT_INSET, rowY + (HEADER_HEIGHT - optionFont.height()) / 2f + TEXT_LIFT, green);
        drawArrow(ctx, iconFont, listX, listWidth, rowY, rowAnim, delta, theme);
        // Options are clipped to the area below the header; when scrollable the clip stops short
        // of the scrollbar lane, otherwise it bleeds 1 pixel past the edge.
        ctx.clipScroll(listX - CLIP_LEFT_BLEED, rowY + HEADER_HEIGHT, listX + listWidth + (scrollableList ? -SCROLLBAR_LANE : CLIP_RIGHT_BLEED), listBottom, ClipStack.edgeFade());
        if (expand > 0f) {
            drawOptions(ctx, optionFont, options, gx, gy, listX, listWidth, rowY, totalHeight, expand, visible, scrollableList, delta, red, theme);
        } else {
            // Keeps optionAt anchored at the list top even when nothing was drawn this frame.
            this.firstOptionY = rowY + HEADER_HEIGHT;
        }
        ctx.popClip();
        // Drawn after the clip is popped so the thumb is not cut by the option clip.
        drawScrollbar(ctx, options, listX, listWidth, rowY, totalHeight, expand, scrollableList, delta, theme);
        endRow(ctx);
    }

    private float measureOptions(List<T> options, SizedFont font) {
        float widestOption = 0;
        // Only names are measured; the result feeds the list width in render.
        for (T option : options) widestOption = Math.max(widestOption, font.width(optionName(option)));
        return widestOption;
    }

    private void drawArrow(RenderContext ctx, SizedFont iconFont, float listX, float listWidth, float rowY, float rowAnim, float delta, Theme theme) {
        float arrowX = listX + listWidth - ARROW_RIGHT_INSET;
        float arrowY = rowY + ARROW_TOP_INSET;
        int gray = Color.mixRGB(theme.getGray().getRGB(), theme.getGrayLight().getRGB(), rowAnim, delta);
        // The rotation pivot is the glyph centre nudged by a small bias.
        float pivotX = arrowX + iconFont.width(ARROW_GLYPH) / 2f - ARROW_PIVOT_BIAS;
        float pivotY = arrowY + iconFont.height() / 2f - ARROW_PIVOT_BIAS;
        ctx.pushMatrix();
        ctx.pose().translate(pivotX, pivotY);
        // Turns the arrow from 0 to 180 degrees as the expand spring goes from 0 to 1.
        ctx.pose().rotate((float) Math.toRadians(ARROW_SWEEP_DEGREES * expandedAnimation.value()));
        ctx.pose().translate(-pivotX, -pivotY);
        ctx.drawText(iconFont, ARROW_GLYPH, arrowX, arrowY, gray);
        ctx.popMatrix();
    }

    private void drawOptions(RenderContext ctx, SizedFont optionFont, List<T> options, float gx, float gy, float listX, float listWidth, float rowY, float totalHeight, float expand, int visible, boolean scrollableList, float delta, int red, Theme theme) {
        float listTop = rowY + HEADER_HEIGHT;
        // Scrolling range covers the options beyond the visible six; e.g. 10 options give (10 - 6)
        // * 13 = 52.
        float maxScroll = Math.max(0, (options.size() - VISIBLE_OPTIONS) * OPTION_HEIGHT);

        // Clamped each frame so a target set when the list was longer is pulled back into range.
        targetScrollOffset = Mth.clamp(targetScrollOffset, 0, maxScroll);
        scrollOffset = scrollSpring.update(targetScrollOffset);

        float itemX = listX + ROW_PADDING;
        float itemWidth = listWidth - ROW_PADDING * 2f - (scrollableList ? SCROLLBAR_LANE : 0f);
        float optionY = listTop - scrollOffset;
        // Stored so optionAt can map a click to the index under the scrolled layout.
        this.firstOptionY = optionY;

        ensureOptionSprings(options.size());
        for (int i = 0; i < options.size(); i++) {
            T option = options.get(i);
            // The hover band is clipped to the visible list, so a row partly scrolled out only
            // counts as hovered in its visible part.
            boolean hovered = gx >= listX && gx <= listX + listWidth && gy >= Math.max(listTop, optionY) && gy <= Math.min(listBottom, optionY + OPTION_HEIGHT);
            // Springs update for every option, including off-screen ones, so hover fades out even
            // after a row scrolls away.
            float hover = optionHover[i].update(hovered ? 1f : 0f);

            // Only rows that overlap the visible list band are drawn.
            if (optionY + OPTION_HEIGHT > listTop && optionY < listBottom) {
                // Reveal staggers rows during expansion so lower rows fade and slide in after
                // upper ones.
                float reveal = revealOf(optionY, listTop, expand, visible);
                if (hover > 0.001f) {
                    ctx.drawSurface(SurfaceKind.ROW, itemX, optionY + OPTION_PLATE_LIFT, itemWidth, OPTION_PLATE_HEIGHT,
                            RadiusFactory.inner(RadiusRole.CONTROL, ROW_PADDING), HoverPlates.plateColor(theme).getRGBWithAlpha(delta * 0.55f * reveal * hover));
                }
                if (hovered) {
                    String itemDescription = optionDescription(option);
                    if (itemDescription != null && !itemDescription.isEmpty()) this.customHoverDescription = itemDescription;
                }
                // The selected option takes the accent colour; the rest use the light gray.
                int baseColor = isOptionActive(option) ? red : theme.getGrayLight().getRGB();
                // Unrevealed rows start shifted right by up to 3 pixels and slide into place as
                // reveal reaches 1.
                ctx.drawText(optionFont, optionName(option), listX + TEXT_INSET + ENTRY_SLIDE * (1f - reveal) + HoverPlates.iconShift(hover), optionY + (OPTION_HEIGHT - optionFont.height()) / 2f + TEXT_LIFT,
                        Color.getRGBWithAlpha(HoverPlates.liftText(baseColor, theme, hover), reveal * delta));
            }
            optionY += OPTION_HEIGHT;
        }
    }

    /** Grows {@link #optionHover} so it always covers {@code needed} option slots. */
    private void ensureOptionSprings(int needed) {
        // Nothing to do when the array already has enough slots.
        if (optionHover.length >= needed) return;
        Spring[] grown = new Spring[needed];
        // Existing springs are copied so their animation state survives the growth.
        System.arraycopy(optionHover, 0, grown, 0, optionHover.length);
        for (int i = optionHover.length; i < needed; i++) {
            grown[i] = HoverPlates.spring();
        }
        optionHover = grown;
    }

    private static float revealOf(float optionY, float listTop, float expand, int visible) {
        // Expansion is measured in rows and the option's row offset is subtracted; with expand 0.6
        // and 6 visible rows, 3.6 - 3 gives 0.6 for the fourth row, and the third row clamps to 1.
        float cascade = expand * visible - (optionY - listTop) / OPTION_HEIGHT;
        return Mth.clamp(cascade, 0f, 1f);
    }

    private void drawScrollbar(RenderContext ctx, List<T> options, float listX, float listWidth, float rowY, float totalHeight, float rowAnim, boolean scrollableList, float delta, Theme theme) {
        // The rowAnim parameter receives the expand progress, so the scrollbar is hidden while
        // collapsed or when all options fit.
        if (rowAnim <= 0f || !scrollableList) {
            this.scrollbarVisible = false;
            return;
        }
        float maxScroll = Math.max(0, (options.size() - VISIBLE_OPTIONS) * OPTION_HEIGHT);
        // Scroll position as a 0..1 fraction; e.g. offset 26 of a 52 maximum gives 0.5.
        float scrollRatio = maxScroll > 0 ? scrollOffset / maxScroll : 0, scrollbarY = rowY + HEADER_HEIGHT;
        // The thumb is never shorter than 10 pixels.
        float trackHeight = totalHeight - HEADER_HEIGHT, thumbHeight = Math.max(MIN_SCROLLBAR_HEIGHT, SCROLLBAR_LANE / options.size() * trackHeight);
        // The thumb travels within the track minus its own height; with a 78 track and a 10 thumb,
        // ratio 0.5 places it 34 below the track top.
        float thumbY = scrollbarY + scrollRatio * (trackHeight - thumbHeight);
        ctx.drawSurface(SurfaceKind.CONTROL, listX + listWidth - SCROLLBAR_RIGHT_INSET, thumbY, SCROLLBAR_WIDTH, thumbHeight,
                RadiusFactory.pill(SCROLLBAR_WIDTH), theme.getForegroundLight().getRGBWithAlpha(delta * rowAnim));
        this.scrollbarVisible = true;
        // The grab lane is wider than the drawn thumb so it is easier to hit.
        this.scrollbarLaneX = listX + listWidth - SCROLLBAR_LANE;
        this.scrollbarLaneY = rowY + HEADER_HEIGHT;
        this.scrollbarLaneHeight = trackHeight;
    }

    private static CornerRadii headerRadius(float progress) {
        // Collapsed means all four corners are round and fully open means only the top two; in
        // between, the two corners passed as tight shrink linearly, e.g. progress 0.25 keeps 75%
        // of the radius.
        if (progress <= 0f) return RadiusFactory.all(RadiusRole.CONTROL);
        if (progress >= 1f) return RadiusFactory.top(RadiusRole.CONTROL);
        float rounded = RadiusFactory.of(RadiusRole.CONTROL);
        float tight = rounded * (1f - progress);
        return new CornerRadii(rounded, rounded, tight, tight);
    }

    private boolean containsHeader(double mouseX, double mouseY) {
        return mouseX >= headerX && mouseX <= headerX + headerWidth && mouseY >= headerY && mouseY <= headerY + HEADER_HEIGHT;
    }

    private boolean containsList(double mouseX, double mouseY) {
        // Covers the header and the open list down to the last rendered bottom edge.
        return mouseX >= headerX && mouseX <= headerX + headerWidth && mouseY >= headerY && mouseY <= listBottom;
    }

    private boolean containsScrollbar(double mouseX, double mouseY) {
        // Always false when the last render hid the scrollbar.
        return scrollbarVisible && mouseX >= scrollbarLaneX && mouseX <= scrollbarLaneX + SCROLLBAR_LANE && mouseY >= scrollbarLaneY && mouseY <= scrollbarLaneY + scrollbarLaneHeight;
    }

    private T optionAt(double mouseY) {
        List<T> options = options();
        // The offset from the first option's scrolled position is converted to an index; e.g.
        // firstOptionY 93 and mouse 120 give floor(27 / 13) = 2.
        int index = (int) Math.floor((mouseY - firstOptionY) / OPTION_HEIGHT);
        // Returns null for points above the first or below the last option.
        return index >= 0 && index < options.size() ? options.get(index) : null;
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        double gx = scaleMouseX(mouseX);
        double gy = scaleMouseY(mouseY);
        // Either button on the header toggles; returning here stops the same click from also
        // selecting an option.
        if ((button == MouseButton.RIGHT || button == MouseButton.LEFT) && containsHeader(gx, gy)) {
            expanded = !expanded;
            playToggleSound();
            return;
        }
        if (expanded && button == MouseButton.LEFT) {
            // The scrollbar is checked before option selection so a press on the lane starts a
            // drag instead of choosing an option.
            if (containsScrollbar(gx, gy)) {
                draggingScrollbar = true;
                return;
            }

            // Presses at or above the header's bottom edge that missed the header are ignored, so
            // they never reach optionAt.
            if (gy <= headerY + HEADER_HEIGHT) return;

            if (containsList(gx, gy)) {
                T option = optionAt(gy);
                if (option != null) chooseOption(option);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double verticalAmount) {
        double gx = scaleMouseX(mouseX), gy = scaleMouseY(mouseY);
        // Returning false lets the wheel event pass on when the pointer is not over the open list
        // below the header.
        if (!expanded || gy <= headerY + HEADER_HEIGHT || !containsList(gx, gy)) return false;
        // One wheel notch moves 15 pixels; a positive amount scrolls toward the top.
        targetScrollOffset = Mth.clamp((float) (targetScrollOffset - verticalAmount * SCROLL_STEP), 0, maxScroll());
        return true;
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Any left release ends a drag, even outside this row.
        if (button == MouseButton.LEFT) draggingScrollbar = false;
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double prevMouseX, double prevMouseY) {
        // The drag stops having effect if the list collapses or the scrollbar disappears mid-drag.
        if (!draggingScrollbar || !expanded || !scrollbarVisible) return;
        float thumbHeight = Math.max(MIN_SCROLLBAR_HEIGHT, SCROLLBAR_LANE / options().size() * scrollbarLaneHeight);
        // The thumb centre follows the pointer, so the usable range is inset by half a thumb at
        // each end.
        float minTop = scrollbarLaneY + thumbHeight / 2f, maxBottom = scrollbarLaneY + scrollbarLaneHeight - thumbHeight / 2f;
        // The pointer is mapped to 0..1 along that inset range and clamped, so dragging past
        // either end pins to the first or last scroll position.
        float ratio = Mth.clamp((float) (scaleMouseY(mouseY) - minTop) / (maxBottom - minTop), 0f, 1f);
        targetScrollOffset = ratio * maxScroll();
    }

    /** Returns whether the option list is currently expanded. */
    protected final boolean isExpanded() {
        return expanded;
    }

    /** Scrolls the list so the option at {@code index} is the bottom visible entry. */
    protected void scrollToOption(int index) {
        // Puts the option at the bottom of the window; e.g. index 8 gives (8 - 6 + 1) * 13 = 39,
        // and indices within the first six give 0.
        targetScrollOffset = Mth.clamp(Math.max(0, index - VISIBLE_OPTIONS + 1) * OPTION_HEIGHT, 0, maxScroll());
    }

    private float maxScroll() {
        // Same range formula as drawOptions and drawScrollbar, computed from the current option
        // list.
        return Math.max(0, (options().size() - VISIBLE_OPTIONS) * OPTION_HEIGHT);
    }

    /** Plays the open/close toggle sound. */
    protected abstract void playToggleSound();

    @Override
    public float getWidth() {
        return 0;
    }

    @Override
    public float getHeight() {
        int options = Math.min(options().size(), VISIBLE_OPTIONS);
        // Reads the spring's current value without advancing it, so the height matches the last
        // rendered frame.
        return HEADER_HEIGHT + expandedAnimation.value() * options * OPTION_HEIGHT;
    }

}
