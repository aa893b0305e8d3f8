/*
 * Draws a centered, animated window with a title, an optional status chip, a search field and a
 * vertically scrolled list of rows, and routes mouse, wheel and key input to them. Each render
 * measures the screen transition and derives the reveal progress, then recomputes the window box
 * and the content band. It paints the header, rows, footer, hint and tooltip inside a transform
 * pushed by the frame, and the input handlers use the same frame to map screen coordinates into
 * that local space. The box and content fields written by render are what rowAt, rowTop and click
 * handling read, so hit-testing follows the most recent frame's layout. Tooltips and requested
 * scroll jumps are one-frame hand-offs from subclass code to the rendering pass.
 */
package evo.compat.viafabricplus;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.IconPlate;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.systems.client.screens.menu.TextField;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Shared chrome for the ViaFabricPlus list screens: the window, header, search field, scrolling rows and tooltip. A
 * subclass only describes its rows: how many there are, how tall, and how to paint one. This base owns the search
 * field, the scroll area, the hover interaction, the keyboard and the open/close frame.
 */
public abstract class VfpListScreen extends EvoScreen {

    /* sizing */
    protected static final float PADDING = 10f;
    protected static final float TITLE_FONT = 8f;
    protected static final float LABEL_FONT = 7f;
    protected static final float DETAIL_FONT = 5.5f;
    protected static final float CHIP_FONT = 5.5f;
    /**
     * Top of the search field, measured down from the window's top edge.
     */
    protected static final float SEARCH_TOP = 25f;
    protected static final float SEARCH_HEIGHT = 14f;
    protected static final float SEARCH_INSET = 6f;
    protected static final float CONTENT_GAP = 7f;
    protected static final float FOOTER_HEIGHT = 24f;
    protected static final float BUTTON_HEIGHT = 15f;
    /** Gap between stacked rows and elements. */
    protected static final float ELEMENT_GAP = 4f;

    /**
     * Space kept free around the window vertically; render and visibleContentHeight both subtract
     * it, so the two stay in step only while both use this constant.
     */
    private static final float WINDOW_MARGIN = 40f;
    private static final float SHADOW_SPREAD = 22f;
    private static final float SHADOW_ALPHA = 0.55f;
    /** Alpha multiplier for the window fill. */
    private static final float BACKGROUND_BOOST = 4f;
    /** Gap between the rows and the scrollbar. */
    private static final float SCROLLBAR_GAP = 4f;

    /** Horizontal padding around a pill's label. */
    private static final float PILL_PADDING = 5f;

    /**
     * Works out to 15 - 4 = 11 pixels tall, used for the header status chip.
     */
    private static final float PILL_HEIGHT = BUTTON_HEIGHT - 4f;
    private static final float TOOLTIP_PADDING = 6f;

    /**
     * How far right and down from the cursor the tooltip starts before it is clamped into the
     * window.
     */
    private static final float TOOLTIP_OFFSET = 10f;
    private static final float TOOLTIP_SHADOW = 12f;

    private static final float TOOLTIP_SHADOW_ALPHA = 0.4f;
    /** Resting alpha of an empty field's placeholder. */
    private static final float PLACEHOLDER_ALPHA = 0.45f;
    /** How strongly the placeholder blends toward the foreground as the field hover eases in. */
    private static final float PLACEHOLDER_HOVER_MIX = 0.3f;
    /** The glyph an empty list shows beside its message. */
    private static final String EMPTY_GLYPH = "u";

    /** The default hint an empty list shows under its message. */
    private static final String EMPTY_DEFAULT_HINT = "Try another search term";
    /**
     * Multiplier on the wheel delta; one notch with scrollY = 1 passes 3 to the scroll handler.
     */
    private static final float SCROLL_STEP = 3f;

    /** Enough slots for every built-in chrome control to own a hover spring. */
    private static final int CHROME_SPRINGS = 32;

    /** The hover slot of the search field. */
    protected static final int SLOT_SEARCH = 31;

    /** The close hint pinned to the bottom-right. */
    private static final String HINT = "ESC to return";

    /**
     * The screen that is restored once the close animation reports the frame as closed.
     */
    protected final Screen parent;

    /* Corner radii by role. */
    private static CornerRadii windowRadius() {
        // Looked up on each call instead of being held in a static field.
        return RadiusFactory.all(RadiusRole.WINDOW);
    }

    private static CornerRadii controlRadius() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    private static CornerRadii hairlineRadius() {
        return RadiusFactory.all(RadiusRole.HAIRLINE);
    }

    /**
     * Owns the open and close animation, the window centering, the pushed transform and the
     * screen-to-local mapping used by both render and input.
     */
    private final ScreenTransition frame = new ScreenTransition();
    /**
     * Its value is read as a positive offset from the list's top, while jumpTo is always given the
     * negated offset in this class.
     */
    private final SmoothScroll scrollHandler = new SmoothScroll();
    private final ScrollBar scrollBar = new ScrollBar();

    /** Spring-eased hovers for the chrome this base and its subclasses draw, by fixed slot. */
    private final Spring[] chromeSprings = new Spring[CHROME_SPRINGS];

    /**
     * Starts empty and is grown on demand by rowHover, so only rows that have asked for a hover
     * get a spring.
     */
    private Spring[] rowSprings = new Spring[0];

    /** A scroll offset the subclass asked for, applied on the next frame; negative when there is none. */
    private float pendingScroll = -1f;
    /**
     * Created once in init and kept across later init calls, so typed text survives them.
     */
    private TextField searchField;
    /**
     * Cleared at the start of every render, set by requestTooltip while the header and rows paint,
     * and drawn last.
     */
    private String tooltip;

    /**
     * The window rectangle in local coordinates, recomputed every render.
     */
    protected float boxX, boxY, boxWidth, boxHeight;
    /**
     * The band rows are laid out in; content width leaves PADDING on both sides plus the 3.5 pixel
     * scrollbar and its gap.
     */
    protected float contentX, contentTop, contentBottom, contentWidth;

    /** Reveal progress of the current frame, for a subclass's own fades. */
    protected float progress;

    protected VfpListScreen(final Screen parent) {
        this.parent = parent;
    }

    /* what the subclass paints ---------------------------------------- */

    /** Window dimensions in screen-remapped pixels; height clamps to the real screen. */
    protected abstract float windowWidth();

    /**
     * Height cap for the window; render further limits it to the visible height minus
     * WINDOW_MARGIN.
     */
    protected abstract float windowMaxHeight();

    protected abstract String windowTitle();

    /**
     * Read once when the text field is built and again each frame while the field is empty and
     * unfocused.
     */
    protected abstract String searchPlaceholder();

    /** How many rows, after any filter is applied. */
    protected abstract int rowCount();

    /** One row's height. */
    protected abstract float rowHeight(int index);

    /**
     * Paints one row. Paint in the given colors so the row fades with the window: {@code context.drawRect(...,
     * color.mulAlpha(progress))}.
     */
    protected abstract void renderRow(RenderContext context, Theme theme, int index, float x, float y, float width, float progress, float mouseX, float mouseY);

    /* optional hooks ---------------------------------------------------- */

    /** Click on a row. {@code y} is the row's top in local coordinates. */
    protected void clickRow(final int index, final float y, final double mouseX, final double mouseY, final MouseButton button) {
    }

    /**
     * With the search field at 25 and 14 tall, it ends at 39, so the default 46 leaves a 7 pixel
     * gap, matching CONTENT_GAP, above the rows.
     */
    protected float headerHeight() {
        return 46f;
    }

    /**
     * Returning zero or less also suppresses the close hint.
     */
    protected float footerHeight() {
        return FOOTER_HEIGHT;
    }

    /** Right-aligned header chip, or null to show nothing. */
    protected String headerStatus() {
        return null;
    }

    /** Shown in the middle of the list when there are no rows. */
    protected String emptyMessage() {
        // Null draws nothing when the list is empty; the scroll range is still reset to zero.
        return null;
    }

    /** The hint under the empty message. */
    protected String emptyHint() {
        return EMPTY_DEFAULT_HINT;
    }

    /** Chrome that is not the search field (extra header buttons, slider, toggles), in local coordinates. */
    protected void renderHeaderExtras(final RenderContext context, final Theme theme, final float progress, final float mouseX, final float mouseY) {
    }

    /** Buttons the subclass draws itself; clicks arrive via {@link #clickChrome}. */
    protected void renderFooter(final RenderContext context, final Theme theme, final float progress, final float mouseX, final float mouseY) {
    }

    /**
     * Receives local coordinates for every click that misses the scrollbar and the search field,
     * before the row hit-test, so one click can reach both this and clickRow.
     */
    protected void clickChrome(final double mouseX, final double mouseY, final MouseButton button) {
    }

    /**
     * Called after the search field consumed a typed character or key; a subclass refilters here,
     * which changes what rowCount reports on the next frame.
     */
    protected void onSearchChanged() {
    }

    /* lifecycle --------------------------------------------------- */
    @Override
    protected void init() {
        // Restarts the open animation on every init.
        this.frame.open();
        // Built only the first time; for a 300 wide window its text width is 300 - 20 - 12 = 268.
        if (this.searchField == null) {
            this.searchField = new TextField(new UVPair(0f, 0f), Fonts.MEDIUM.getFont(LABEL_FONT), this.searchPlaceholder(), this.windowWidth() - PADDING * 2 - SEARCH_INSET * 2);
            // Selected from the start so typing goes straight into the search.
            this.searchField.setSelected(true);
        }
    }

    /** The lowercased filter text, empty when there is none. */
    protected String searchText() {
        // Stays null when the field has not been built yet, and the return below turns that into
        // an empty string.
        String text = null;
        if (this.searchField != null) {
            text = this.searchField.getText().toLowerCase(Locale.ROOT);
        }
        return text == null ? "" : text;
    }

    /**
     * Left empty; render draws the blur, menu background and dim itself.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void extractBackground(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    public void render(final RenderContext context, float mouseX, float mouseY) {
        // Fetched every frame, so a theme switch shows on the next frame.
        final Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        // Measuring comes first so that the progress and the centering below use the current
        // screen size.
        this.frame.measure(this.width, this.height, this.windowWidth(), this.windowMaxHeight());
        this.progress = this.frame.advance();
        this.tooltip = null;

        // The blur runs outside the GUI shape pass, so the pass is ended before it and begun again
        // after.
        ShapeRenderer.endGui();
        this.applyAnimatedBlur(this.progress);
        ShapeRenderer.beginGui();

        /* Menu background, then a dim over the whole screen. */
        MenuBackgroundManager.renderImmediate(context.pose(), this.width, this.height);
        // The dim is 40% of the background color's alpha, scaled by progress, so it fades in with
        // the window.
        context.drawRect(0, 0, this.width, this.height, theme.getBackgroundColor().mulAlpha(0.4f * this.progress));

        /* The window tops out at the subclass's height, or the screen's, whichever is smaller. */
        this.boxWidth = this.windowWidth();
        // For example, a 300 cap on a view 280 high gives 280 - 40 = 240.
        this.boxHeight = Math.min(this.windowMaxHeight(), this.frame.viewHeight() - WINDOW_MARGIN);
        this.boxX = this.frame.centerX(this.boxWidth);
        this.boxY = this.frame.centerY(this.boxHeight);

        /* From here on everything is laid out and hit-tested in local space, so the mouse is brought into it too. */
        final Matrix3x2fStack pose = context.pose();
        // Everything drawn until pop is inside the frame's transform, set up around the window's
        // center.
        this.frame.push(context, this.boxX + this.boxWidth / 2f, this.boxY + this.boxHeight / 2f);
        // The mouse is mapped once here, and every child painter receives the local value.
        mouseX = (float) this.frame.toLocalX(mouseX);
        mouseY = (float) this.frame.toLocalY(mouseY);
        // With the boost of 4 the alpha multiplier reaches 1 at progress 0.25 and grows past it
        // afterwards.
        final Color fill = theme.getBackgroundColor().mulAlpha(this.progress * BACKGROUND_BOOST);

        /* Window: shadow, backdrop, rim. */
        ShapeRenderer.drawShadow(pose, this.boxX, this.boxY, this.boxWidth, this.boxHeight, SHADOW_SPREAD, windowRadius(), theme.getColor().mulAlpha(this.progress * SHADOW_ALPHA));
        context.drawSurface(SurfaceKind.WINDOW, this.boxX, this.boxY, this.boxWidth, this.boxHeight, windowRadius(), fill.getRGB());
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(pose, this.boxX, this.boxY, this.boxWidth, this.boxHeight, HudMetrics.borderRim(), windowRadius(), theme.getColor().mulAlpha(this.progress));

        // For a 300 wide box the rows get 300 - 20 - 3.5 - 4 = 272.5 pixels of width.
        this.contentX = this.boxX + PADDING;
        this.contentWidth = this.boxWidth - PADDING * 2 - 3.5f - SCROLLBAR_GAP;
        this.contentTop = this.boxY + this.headerHeight();
        this.contentBottom = this.boxY + this.boxHeight - this.footerHeight();

        // Order matters: rows are painted before the tooltip so a tooltip requested during row
        // painting is drawn on top of everything.
        this.renderHeader(context, theme, mouseX, mouseY);
        this.renderRows(context, theme, mouseX, mouseY);
        this.renderFooter(context, theme, this.progress, mouseX, mouseY);
        this.renderHint(context, theme);
        this.renderTooltip(context, theme, mouseX, mouseY);
        this.frame.pop(context);

        // Checked after the transform is popped, so the parent only returns once the close
        // animation has finished.
        if (this.frame.isClosed()) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    /* chrome --------------------------------------------------- */
    private void renderHeader(final RenderContext context, final Theme theme, final float mouseX, final float mouseY) {
        final SizedFont titleFont = Fonts.SEMIBOLD.getFont(TITLE_FONT);
        final Color white = theme.getWhite().mulAlpha(this.progress);
        // The title sits 10 pixels below the window's top edge, the same baseline the chip centers
        // against.
        context.drawText(titleFont, this.windowTitle(), this.boxX + PADDING, this.boxY + 10f, white);

        /* Status chip, right-aligned beside the title. */
        final String status = this.headerStatus();
        if (status != null) {
            final SizedFont chipFont = Fonts.MEDIUM.getFont(CHIP_FONT);
            // The chip's width is the text width plus 5 pixels on each side, and it is
            // right-aligned to the window's inner edge.
            final float chipWidth = chipFont.width(status) + PILL_PADDING * 2;
            final float chipX = this.boxX + this.boxWidth - PADDING - chipWidth;
            // Centers the 11 pixel pill against the title font's height at the same 10 pixel top.
            final float chipY = this.boxY + 10f + (titleFont.height() - PILL_HEIGHT) / 2f;
            context.drawSurface(SurfaceKind.CONTROL, chipX, chipY, chipWidth, PILL_HEIGHT, hairlineRadius(), theme.getColor().mulAlpha(this.progress * HudMetrics.dividerAlpha()).getRGB());
            context.drawText(chipFont, status, chipX + PILL_PADDING, chipY + (PILL_HEIGHT - chipFont.height()) / 2f + 0.5f, theme.getColor().mulAlpha(this.progress));
        }

        /* Search field. */
        final float searchX = this.boxX + PADDING;
        final float searchY = this.boxY + SEARCH_TOP;
        final float searchWidth = this.boxWidth - PADDING * 2;
        // Uses fixed slot 31, so the field's hover eases independently of rows and other chrome.
        final float hover = this.chromeHover(SLOT_SEARCH, MathUtil.isHovered(mouseX, mouseY, searchX, searchY, searchWidth, SEARCH_HEIGHT));
        final boolean focused = this.searchField != null && this.searchField.isSelected();
        // A focused field uses the stroke color and also gets the hairline border drawn below.
        final Color plateColor = (focused ? theme.getForegroundStroke() : theme.getForegroundColor()).mulAlpha(this.progress);
        HoverPlates.plateControl(context, searchX, searchY, searchWidth, SEARCH_HEIGHT, HoverPlates.plateColor(theme), this.progress, hover);
        context.drawSurface(SurfaceKind.CONTROL, searchX, searchY, searchWidth, SEARCH_HEIGHT, controlRadius(), plateColor.getRGB());
        if (focused) {
            ShapeRenderer.drawRoundedBorder(context.pose(), searchX, searchY, searchWidth, SEARCH_HEIGHT, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(this.progress));
        }

        final SizedFont labelFont = Fonts.MEDIUM.getFont(LABEL_FONT);
        // Vertically centers the label in the 14 pixel field, nudged down half a pixel.
        final float textY = searchY + (SEARCH_HEIGHT - labelFont.height()) / 2f + 0.5f;
        if (this.searchField != null) {
            // The placeholder shows only when the field is both empty and unfocused; its 45% alpha
            // blends toward full white by up to 30% at full hover.
            if (this.searchField.isEmpty() && !focused) {
                context.drawText(labelFont, this.searchPlaceholder(), searchX + SEARCH_INSET, textY, theme.getWhite().mulAlpha(this.progress * PLACEHOLDER_ALPHA).mix(theme.getWhite(), PLACEHOLDER_HOVER_MIX * hover));
            } else {
                this.searchField.render(context, searchX + SEARCH_INSET, textY, theme.getWhite().mulAlpha(this.progress), theme.getGrayLight().mulAlpha(this.progress));
            }
        }

        // Drawn after the search field, so subclass header controls paint over it where they
        // overlap.
        this.renderHeaderExtras(context, theme, this.progress, mouseX, mouseY);
    }

    private void renderRows(final RenderContext context, final Theme theme, final float mouseX, final float mouseY) {
        final int count = this.rowCount();
        final float viewHeight = this.contentBottom - this.contentTop;

        // With no rows the scroll range is forced to zero and the scrollbar is measured with an
        // empty range but not rendered.
        if (count == 0) {
            final String message = this.emptyMessage();
            if (message != null) {
                IconPlate.draw(context, theme, EMPTY_GLYPH, message, this.emptyHint(), this.boxX, this.contentTop, this.boxWidth, viewHeight, this.progress);
            }
            this.scrollHandler.setMax(0d);
            this.scrollHandler.update();
            this.scrollBar.measure(this.boxX + this.boxWidth - PADDING - 3.5f, this.contentTop, 3.5f, viewHeight, 0f, 0f);
            return;
        }

        /* Rows fade at the viewport edges where more content is hidden. */
        final float scroll = (float) this.scrollHandler.getValue();
        float y = this.contentTop - scroll;
        final float fade = ClipStack.edgeFade();
        final float hiddenBelow = (float) this.scrollHandler.getMax() - scroll;
        context.clipScroll(this.boxX + 1f, this.contentTop, this.boxX + this.boxWidth - 1f, this.contentBottom,
                Math.min(fade, scroll), Math.min(fade, Math.max(0f, hiddenBelow)));

        /* One glyph batch for all visible rows. */
        FontRenderer.beginBatch();
        // Rows stack cumulatively; a row is painted only if it overlaps the band, but y still
        // advances by every row's height so the total is exact.
        for (int i = 0; i < count; ++i) {
            final float height = this.rowHeight(i);
            if (y + height >= this.contentTop && y <= this.contentBottom) {
                this.renderRow(context, theme, i, this.contentX, y, this.contentWidth, this.progress, mouseX, mouseY);
            }
            y += height;
        }

        FontRenderer.endBatch();
        context.popClip();

        // y + scroll - contentTop is the total height of all rows; ten 20 pixel rows in a 150 band
        // give a range of 200 - 150 = 50.
        final float max = Math.max(0f, y + scroll - this.contentTop - viewHeight);
        this.scrollHandler.setMax(max);

        /* A requested jump is applied once the scroll range is known. */
        if (this.pendingScroll >= 0f) {
            this.scrollHandler.jumpTo(-this.pendingScroll);
            this.pendingScroll = -1f;
        }

        this.scrollHandler.update();
        // The scrollbar is measured with this frame's offset from before update ran.
        this.scrollBar.measure(this.boxX + this.boxWidth - PADDING - 3.5f, this.contentTop, 3.5f, viewHeight, max, scroll);
        this.scrollBar.render(context, theme, this.progress, mouseX, mouseY, this.scrollHandler.isSettled());
    }

    private void renderHint(final RenderContext context, final Theme theme) {
        // No footer means no room for the hint.
        if (this.footerHeight() <= 0f) {
            return;
        }

        final SizedFont font = Fonts.MEDIUM.getFont(CHIP_FONT);
        // Right-aligned to the inner edge and vertically centered within the footer band.
        context.drawText(font, HINT, this.boxX + this.boxWidth - PADDING - font.width(HINT), this.boxY + this.boxHeight - this.footerHeight() + (this.footerHeight() - font.height()) / 2f, theme.getGrayLight().mulAlpha(this.progress));
    }

    private void renderTooltip(final RenderContext context, final Theme theme, final float mouseX, final float mouseY) {
        final String tooltip = this.tooltip;

        if (tooltip == null) {
            return;
        }

        final SizedFont font = Fonts.MEDIUM.getFont(CHIP_FONT);
        // Width is capped at the window's inner width; text that does not fit is drawn with the
        // scrolling text call below.
        final float width = Math.min(font.width(tooltip) + 2 * TOOLTIP_PADDING, this.boxWidth - 2 * PADDING);
        final float height = font.height() + 2 * TOOLTIP_PADDING;

        // Clamps keep the tooltip inside the padded window on both axes.
        final float mx = Mth.clamp(mouseX + TOOLTIP_OFFSET, this.boxX + PADDING, this.boxX + this.boxWidth - PADDING - width);
        final float my = Mth.clamp(mouseY + TOOLTIP_OFFSET, this.boxY + PADDING, this.boxY + this.boxHeight - PADDING - height);

        ShapeRenderer.drawShadow(context.pose(), mx, my, width, height, TOOLTIP_SHADOW, controlRadius(), theme.getColor().mulAlpha(this.progress * TOOLTIP_SHADOW_ALPHA));
        context.drawSurface(SurfaceKind.TOOLTIP, mx, my, width, height, controlRadius(), theme.getForegroundColor().getRGBWithAlpha(this.progress));
        ShapeRenderer.drawRoundedBorder(context.pose(), mx, my, width, height, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(this.progress));
        context.drawScrollingText(font, tooltip, mx + TOOLTIP_PADDING, my + TOOLTIP_PADDING, width - 2 * TOOLTIP_PADDING, theme.getWhite().mulAlpha(this.progress), false);
    }

    private void applyAnimatedBlur(final float progress) {
        // Strength scales with progress; a blurriness of 5 at progress 0.5 rounds 2.5 up to 3, and
        // zero skips the blur.
        final int strength = Math.round(progress * this.minecraft.options.getMenuBackgroundBlurriness());
        if (strength <= 0) {
            return;
        }

        // Game time falls back to 0 when no level is loaded; the uniform is updated with the
        // animated strength just before the blur runs.
        this.minecraft.gameRenderer.globalSettingsUniform.update(this.minecraft.getWindow().getWidth(), this.minecraft.getWindow().getHeight(),
                (Double) this.minecraft.options.glintStrength().get(), this.minecraft.level == null ? 0L : this.minecraft.level.getGameTime(),
                this.minecraft.getDeltaTracker(), strength, this.minecraft.gameRenderer.mainCamera().position(),
                this.minecraft.options.textureFiltering().get() == TextureFilteringMethod.RGSS);
        this.minecraft.gameRenderer.processBlurEffect();
    }

    /* scrolling --------------------------------------------------- */

    /**
     * Scrolls to {@code offset} at the next frame, after the rows have laid out and the scroll range is known.
     */
    protected void requestScroll(final float offset) {
        // Negative offsets become 0, so a request always counts as pending and never equals the -1
        // sentinel.
        this.pendingScroll = Math.max(0f, offset);
    }

    /** The scrollable band's height, measured the same way the window lays out. */
    protected float visibleContentHeight() {
        // Recomputes the window height from the screen size and fitScale rather than from
        // boxHeight, so it does not depend on a previous render.
        float scale = ScreenTransition.fitScale(width, height, windowWidth(), windowMaxHeight());
        float windowHeight = Math.min(windowMaxHeight(), height / scale - WINDOW_MARGIN);
        return windowHeight - headerHeight() - footerHeight();
    }

    /* interaction ---------------------------------------------------- */
    protected void requestTooltip(final String tooltip) {
        // Null and empty strings are ignored; among several calls in one frame the last non-empty
        // one wins.
        if (tooltip != null && !tooltip.isEmpty()) {
            this.tooltip = tooltip;
        }
    }

    /**
     * Eased hover for one row, by its slot in the list (any stable index). Grows the spring pool to the highest slot
     * asked for.
     */
    protected float rowHover(final int index, final boolean hovered) {
        // Grows to the larger of index + 1 and double the length; from 0, index 5 gives 6 slots,
        // then index 6 gives 12.
        if (index >= this.rowSprings.length) {
            this.rowSprings = Arrays.copyOf(this.rowSprings, Math.max(index + 1, this.rowSprings.length * 2));
        }

        Spring spring = this.rowSprings[index];
        // Springs are made lazily on a slot's first use.
        if (spring == null) {
            spring = HoverPlates.spring();
            this.rowSprings[index] = spring;
        }

        spring.animateTo(hovered ? 1f : 0f);
        return spring.update();
    }

    /** Eased hover for one piece of chrome, by a fixed slot - see {@link #chromeSprings}. */
    protected float chromeHover(final int slot, final boolean hovered) {
        // Slots outside the 32 fixed ones get an unanimated 0 or 1.
        if (slot < 0 || slot >= this.chromeSprings.length) {
            return hovered ? 1f : 0f;
        }

        Spring spring = this.chromeSprings[slot];
        if (spring == null) {
            spring = HoverPlates.spring();
            this.chromeSprings[slot] = spring;
        }

        spring.animateTo(hovered ? 1f : 0f);
        return spring.update();
    }

    /** Drops every row's hover spring. */
    protected void resetRowHovers() {
        // Keeps the array length; any row asking again gets a new spring that starts from scratch.
        Arrays.fill(this.rowSprings, null);
    }

    protected boolean isInteractable() {
        return this.frame.isInteractive();
    }

    protected void playClick() {
        // The sound manager is checked for null before each use.
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    protected void playToggle(final boolean on) {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playToggle(on);
        }
    }

    protected void open(final Screen screen) {
        // Switches screens at once, without the close animation onClose plays.
        this.playClick();

        this.minecraft.gui.setScreen(screen);
    }

    /** The index of the row under {@code y} (local), or -1. */
    protected int rowAt(final double y) {
        // Positions above or below the band return -1, so rows scrolled under the header or footer
        // cannot be hit.
        if (y < this.contentTop || y > this.contentBottom) {
            return -1;
        }

        // Walks rows from the scrolled top; each row owns [top, bottom), so with contentTop 50,
        // offset 0 and 20 pixel rows, y = 70 is row 1.
        float top = this.contentTop - (float) this.scrollHandler.getValue();
        final int count = this.rowCount();

        for (int index = 0; index < count; ++index) {
            final float bottom = top + this.rowHeight(index);
            if (y >= top && y < bottom) {
                return index;
            }

            top = bottom;
        }

        return -1;
    }

    /** The local offset of a row's top edge. */
    protected float rowTop(final int index) {
        // Sums heights of every row before index, measured from the scrolled top, the same walk
        // renderRows uses.
        float y = this.contentTop - (float) this.scrollHandler.getValue();
        for (int i = 0; i < index; ++i) {
            y += this.rowHeight(i);
        }

        return y;
    }

    @Override
    public void onMouseClicked(final double mouseX, final double mouseY, final MouseButton button) {
        // Clicks are ignored while the frame reports itself not interactive.
        if (!this.isInteractable()) {
            return;
        }

        /* Input arrives in screen pixels; every layout coordinate in this screen is local (see render()), so bring it across. */
        final double mx = this.frame.toLocalX(mouseX);
        final double my = this.frame.toLocalY(mouseY);

        // Only a left click can grab the scrollbar, and a grab ends handling for that click.
        if (button == MouseButton.LEFT && this.scrollBar.press(mx, my)) return;

        /* Search field. */
        final float searchX = this.boxX + PADDING;
        final float searchY = this.boxY + SEARCH_TOP;
        final float searchWidth = this.boxWidth - PADDING * 2;
        // A click on the field selects it, forwards the click and stops, so nothing beneath it
        // sees the click.
        if (this.searchField != null && MathUtil.isHovered(mx, my, searchX, searchY, searchWidth, SEARCH_HEIGHT)) {
            this.searchField.setSelected(true);
            this.searchField.onMouseClicked(mx, my, button);
            return;
        }

        // Chrome sees the click first; the row then needs x inside the content width, which keeps
        // the scrollbar column out.
        this.clickChrome(mx, my, button);

        final int index = this.rowAt(my);
        if (index >= 0 && mx >= this.contentX && mx <= this.contentX + this.contentWidth) {
            this.clickRow(index, this.rowTop(index), mx, my, button);
        }
    }

    @Override
    public void onMouseDragged(final double mouseX, final double mouseY, final MouseButton button, final double deltaX, final double deltaY) {
        // The dragged local y is turned into an offset by the scrollbar and negated for jumpTo.
        if (this.scrollBar.isDragging()) {
            this.scrollHandler.jumpTo(-this.scrollBar.dragTo(this.frame.toLocalY(mouseY)));
        }
    }

    @Override
    public void onMouseReleased(final double mouseX, final double mouseY, final MouseButton button) {
        // Any button release ends a scrollbar drag.
        this.scrollBar.release();
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // Returns true, so the wheel event is consumed wherever the pointer is.
        this.scrollHandler.scroll(scrollY * SCROLL_STEP);
        this.scrollBar.notifyScrolled();
        return true;
    }

    @Override
    public boolean charTyped(final char codePoint, final int modifiers) {
        // Only a selected field that consumed the character triggers a refilter; otherwise the
        // parent handles it.
        if (this.searchField != null && this.searchField.isSelected() && this.searchField.charTyped(codePoint, modifiers)) {
            this.onSearchChanged();
            return true;
        }

        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        /* 256 is the Escape key. */
        if (keyCode == 256) {
            // Escape starts the close animation instead of leaving at once; the switch happens in
            // render.
            this.onClose();
            return true;

        } else if (this.searchField != null && this.searchField.isSelected() && this.searchField.keyPressed(keyCode, scanCode, modifiers)) {
            this.onSearchChanged();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Repeated close requests during the animation do nothing, so the close sound plays once.
        if (this.frame.isClosing()) {
            return;
        }

        this.frame.beginClose();
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClose();
        }
    }
}
