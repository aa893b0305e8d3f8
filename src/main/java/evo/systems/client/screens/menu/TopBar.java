/*
 * Draws the click-GUI header row from left to right: a category breadcrumb chip, a stats chip,
 * square icon buttons for theme, material, layout, sidebar and (when TicketService.eligible()) bug
 * reports, and finally a search bar filling the space up to the header's right edge. Each render
 * step takes the running x, draws, and returns its own right edge, which plus a spacing gap
 * becomes the next step's x. While drawing, every clickable control writes its rectangle into a
 * public BoundsCache, and handleMouseClicked later tests clicks against those cached rectangles,
 * so a frame must be rendered before clicks can land. Each control's hover Spring is read both
 * when drawing and when hit-testing, so the enlarged hover area and the clickable area agree;
 * resetAnim starts the breadcrumb slide on a category change.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.TextureRef;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.report.ticket.TicketService;
import evo.systems.report.ticket.TicketStatus;
import evo.systems.report.ticket.TicketSummary;
import evo.util.color.Color;

import java.util.List;

import net.minecraft.util.Mth;

public class TopBar {
    /**
     * Growth factor passed with a hover spring's value to HoverPlates.push, HoverPlates.hits and
     * HoverBounds.of, so the drawn enlargement and the clickable area use the same scale.
     */
    private static final float BUTTON_HOVER_SCALE = 0.05f;
    private static final float SEARCH_HOVER_SCALE = 0.05f;
    /**
     * The search bar takes at most this width. It shrinks to fit the space left after the chips
     * and buttons, but never below SEARCH_MIN_WIDTH. With a header right edge of 500 and buttons
     * ending at 420, the bar is 80 wide. If the buttons end at 460, the bar is still 56 wide and
     * starts at 444, overlapping them.
     */
    private static final float SEARCH_WIDTH = 128.0f;
    private static final float SEARCH_MIN_WIDTH = 56.0f;
    private static final String MATERIAL_ICON = "E";

    /**
     * Built from RadiusFactory on every call rather than held in a constant, so the chips use
     * whatever radii it returns at draw time.
     */
    private static CornerRadii RADIUS_CHIP() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    private static CornerRadii RADIUS_BUTTON() {
        return RadiusFactory.all(RadiusRole.CARD);
    }
    private static final String SIDEBAR_ICON = "6";
    /**
     * Indexed in step with LAYOUT_TOOLTIPS by the clamped column count, so both arrays must keep
     * the same length.
     */
    private static final String[] LAYOUT_ICONS = {"9", ":", ";"};
    private static final String[] LAYOUT_TOOLTIPS = {"One column", "Two columns", "Three columns"};
    private static final String TOOLTIP_SIDEBAR_COLLAPSE = "Collapse sidebar";
    private static final String TOOLTIP_SIDEBAR_EXPAND = "Expand sidebar";
    private static final String TOOLTIP_MATERIAL_ON = "Liquid Glass: on";
    private static final String TOOLTIP_MATERIAL_OFF = "Liquid Glass: off";
    private static final String THEME_TOOLTIP_PREFIX = "Theme: ";
    private static final String STATS_TOOLTIP_JOIN = " of ";
    private static final String STATS_TOOLTIP_SUFFIX = " enabled";
    private static final String SEARCH_TOOLTIP = "Search every module";
    private static final String TOOLTIP_TICKETS = "Report a bug";
    private static final String TICKETS_STATS_SUFFIX = " open";
    /**
     * Drawn as a sprite rather than an icon-font glyph, which is why renderTicketsButton passes a
     * null icon to drawIconButton.
     */
    private static final TextureRef TICKETS_ICON = new TextureRef("icons/bug.png");
    private static final float TICKETS_ICON_SIZE = 8.0f;
    /**
     * Badge geometry: a pill 7 high, padded 2 on each side of its label, and shifted BADGE_OFFSET
     * outward past the button's top-right corner.
     */
    private static final float BADGE_HEIGHT = 7.0f;
    private static final float BADGE_PAD = 2.0f;
    private static final float BADGE_OFFSET = 2.5f;
    // Counts above this show the overflow label.
    private static final int BADGE_CAP = 9;
    /**
     * Shown for any count above BADGE_CAP: 9 is drawn as "9", while 12 is drawn as this label.
     */
    private static final String BADGE_OVERFLOW = "9+";
    private static final Color BADGE_COLOR = new Color(232, 84, 84, 255);
    // Below this the badge is treated as gone and draws nothing.
    private static final float BADGE_VISIBLE = 0.01f;
    // Overshoot scale applied when the unread count rises.
    private static final float BADGE_BUMP = 1.35f;
    // Wiggle amplitude of the ticket icon at full hover.
    private static final float WIGGLE_ANGLE = 0.22f;
    /**
     * Divides the millisecond clock inside Math.sin, so one full wiggle lasts 2π × 70 ≈ 440 ms.
     */
    private static final double WIGGLE_PERIOD = 70.0;
    // Unread shake: a quick damped swing surfaced periodically while tickets are unread.
    private static final float SHAKE_ANGLE = 0.3f;
    /**
     * The shake runs during the first SHAKE_MILLIS (700 ms) of every SHAKE_CYCLE_MILLIS (4000 ms)
     * window. Over that time sin(phase·π·6) makes three full oscillations, and the amplitude fades
     * linearly from SHAKE_ANGLE to 0.
     */
    private static final int SHAKE_SWINGS = 6;
    private static final long SHAKE_MILLIS = 700L;
    private static final long SHAKE_CYCLE_MILLIS = 4000L;
    /**
     * Alpha of the accent surface laid over an icon button while it is active.
     */
    private static final float MATERIAL_ACTIVE_ALPHA = 0.22f;
    /**
     * Horizontal space kept between the right-aligned result count and the end of the clipped
     * query text.
     */
    private static final float SEARCH_COUNT_GAP = 6.0f;
    /**
     * The query text drops to 55% of the header alpha when it matches nothing; the placeholder
     * always uses half alpha.
     */
    private static final float NO_RESULT_ALPHA = 0.55f;
    private static final float PLACEHOLDER_ALPHA = 0.5f;
    private static final float NO_EDGE_FADE = 0.0f;
    /**
     * Width of the fading edges on the breadcrumb clip. One of them shrinks to zero as the slide
     * finishes.
     */
    private static final float BREADCRUMB_FADE = 4.0f;
    /**
     * The breadcrumb clip starts this far left of the text, so glyphs that overhang their origin
     * are not cut off.
     */
    private static final float GLYPH_BLEED = 2.0f;
    /**
     * Half-height of the clip drawn around the search text row. It is generous, so the clip only
     * limits the text horizontally.
     */
    private static final float SEARCH_CLIP_BLEED = 10.0f;

    /**
     * The callbacks are run by handleMouseClicked. The material button has no callback because it
     * flips InterfaceModule directly.
     */
    private final TextField searchField;
    private final Runnable onLayoutToggle;
    private final Runnable onThemeSwitch;
    private final Runnable onSidebarToggle;
    private final Runnable onTicketsToggle;

    /**
     * Rewritten on every render and read by handleMouseClicked and isOverSearchBar. They are
     * public so other code can read them; for example, the theme bounds seed OpenTransition.
     */
    public final BoundsCache themeButtonBounds = new BoundsCache();
    public final BoundsCache searchBarBounds = new BoundsCache();
    public final BoundsCache layoutToggleButtonBounds = new BoundsCache();
    public final BoundsCache sidebarToggleButtonBounds = new BoundsCache();
    public final BoundsCache materialToggleButtonBounds = new BoundsCache();
    public final BoundsCache ticketsButtonBounds = new BoundsCache();

    /**
     * The category whose name slides out of the breadcrumb. Only resetAnim changes it.
     */
    private Category lastCategory = Category.COMBAT;
    /**
     * Tooltip and label strings are cached so they are rebuilt only when their inputs change, not
     * on every frame. The -1 counts can never equal a count computed in renderStats, so the first
     * hovered frame always builds its text.
     */
    private Theme cachedTooltipTheme;
    private String cachedThemeTooltip = "";
    private int cachedStatsEnabled = -1;
    private int cachedStatsTotal = -1;
    private String cachedStatsTooltip = "";
    private int cachedSearchResults = -1;
    private String cachedSearchLabel = "";

    // Hover spring of the stats chip.
    private final Spring hoverStats = HoverPlates.spring();

    public TopBar(final TextField searchField, final Runnable onLayoutToggle, final Runnable onThemeSwitch,
            final Runnable onSidebarToggle, final Runnable onTicketsToggle) {
        this.searchField = searchField;
        this.onLayoutToggle = onLayoutToggle;
        this.onThemeSwitch = onThemeSwitch;
        this.onSidebarToggle = onSidebarToggle;
        this.onTicketsToggle = onTicketsToggle;
    }

    /**
     * Breadcrumb slide progress from 0 to 1. resetAnim jumps it to 0, and render advances it once
     * per frame before renderBreadcrumbs reads value().
     */
    Spring animation = Spring.layout(MotionRole.SLOW, 1);

    private final Spring hoverTheme = HoverPlates.spring();
    private final Spring hoverLayout = HoverPlates.spring();
    private final Spring hoverSidebar = HoverPlates.spring();
    private final Spring hoverMaterial = HoverPlates.spring();
    private final Spring hoverSearch = HoverPlates.spring();
    private final Spring hoverTickets = HoverPlates.spring();
    /**
     * Scale and visibility of the unread badge. It targets 1 while anything is unread and 0
     * otherwise, and it can briefly go above 1 after a BADGE_BUMP jump.
     */
    private final Spring badgeSpring = Spring.transform(MotionRole.SLOW, 0f);
    /**
     * Keeps the last positive count, so a shrinking badge still shows that number after the unread
     * total falls to 0.
     */
    private int cachedBadgeCount = -1;
    private String cachedBadgeLabel = "";

    /**
     * The order of the calls sets the left-to-right order of the controls. Each returned right
     * edge plus gap is the next x: if the header starts at 10 and the breadcrumb chip is 80 wide,
     * the stats chip starts at 90 + gap. The search bar receives the final x and adds no gap after
     * itself.
     */
    public void render(final RenderContext context, final ClickGuiLayout layout, final int layoutColumns, final float alpha, final Theme theme, final Category category, final int searchResults, final boolean sidebarOpen, final float mouseX, final float mouseY) {
        animation.update(1);
        final var white = theme.getWhite().mulAlpha(alpha);
        final float buttonY = layout.getHeaderY();
        final float height = layout.getHeaderHeight();
        final float gap = HudMetrics.space(SpacingStep.LG);
        float rightX = layout.getHeaderX();
        rightX = renderBreadcrumbs(context, rightX, buttonY, height, alpha, theme, category, white) + gap;
        rightX = renderStats(context, rightX, buttonY, height, alpha, theme, category, white, mouseX, mouseY) + gap;
        rightX = renderThemeButton(context, rightX, buttonY, height, alpha, theme, mouseX, mouseY) + gap;
        rightX = renderMaterialButton(context, rightX, buttonY, height, alpha, theme, mouseX, mouseY) + gap;
        rightX = renderLayoutButton(context, rightX, buttonY, height, alpha, theme, layoutColumns, mouseX, mouseY) + gap;
        rightX = renderSidebarToggleButton(context, rightX, buttonY, height, alpha, theme, sidebarOpen, mouseX, mouseY) + gap;
        // The ticket button is shown only when tickets are available; otherwise its bounds are cleared.
        if (TicketService.eligible()) {
            rightX = renderTicketsButton(context, rightX, buttonY, height, alpha, theme, category == Category.TICKETS, mouseX, mouseY) + gap;
        }
        else {
            // Clearing the bounds keeps stale coordinates from an earlier frame out of the cache
            // while the button is hidden. handleMouseClicked also checks eligible() again before
            // testing them.
            ticketsButtonBounds.set(0, 0, 0, 0);
        }
        renderSearchBar(context, layout, rightX, alpha, theme, searchResults, mouseX, mouseY);
    }

    /**
     * The count string is rebuilt only when the result count differs from the last one seen.
     */
    private String searchResultLabel(int results) {
        if (results != cachedSearchResults) {
            cachedSearchResults = results;
            cachedSearchLabel = String.valueOf(results);
        }
        return cachedSearchLabel;
    }

    /**
     * A tooltip is requested only once the hover spring passes halfway, so a quick pass over a
     * control shows nothing. It anchors to the cached, unexpanded bounds.
     */
    private void requestTooltip(final Object owner, final String text, final BoundsCache cache, final float hoverProgress) {
        if (hoverProgress <= 0.5f || cache == null) return;
        Tooltips.tooltip(owner, text, cache.x(), cache.y(), cache.width(), cache.height(), Tooltips.Anchor.BELOW);
    }

    /**
     * The chip width blends the previous and current name widths by the slide progress, around a
     * fixed part of 2·padding + 26. With widths 30 and 50 at progress 0.5, the text part is 40.
     * The text x positions, by contrast, advance by the real glyph widths.
     */
    private float renderBreadcrumbs(final RenderContext context, final float x, final float y, final float height, final float alpha, final Theme theme, final Category category, final Color color) {
        final var text = category.getName();
        final var font = TextRenderer.font(TextRole.BODY);
        final var iconFont = Fonts.ICONS.getFont(7);
        final var arrowFont = Fonts.ICONS.getFont(5);
        final float iconWidth = 7f;
        final float arrowWidth = 6f;
        final float chevronWidth = 7f;
        final float buttonPadding = HudMetrics.space(SpacingStep.LG);
        final float iconGap = 4f;
        final float buttonWidth = buttonPadding * 2 + iconWidth + iconGap + arrowWidth + chevronWidth + 2 + Mth.lerp(animation.value(), font.width(lastCategory.getName()), font.width(text));
        final var chipColor = theme.getForegroundColor().mulAlpha(alpha);
        context.drawSurface(SurfaceKind.CONTROL, x, y, buttonWidth, height, RADIUS_CHIP(), chipColor.getRGB());
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, buttonWidth, height, HudMetrics.borderHairline(), RADIUS_CHIP(), theme.getForegroundStroke().mulAlpha(alpha * GlassBackdrop.classicFade()));
        float textX = x + buttonPadding;
        final float textY = y + height / 2f;
        context.drawText(iconFont, "7", textX, textY - iconFont.height() / 2f + 0.5f, theme.getColor().mulAlpha(alpha));
        textX += iconFont.width("7") + iconGap;
        context.drawText(arrowFont, "A", textX + 1f, textY - arrowFont.height() / 2f + 0.5f, theme.getForegroundGray().mulAlpha(alpha));
        textX += arrowFont.width("A") + iconGap;
        // The category name slides between the previous and the current one inside a fading clip.
        context.pushClipEdges(textX - GLYPH_BLEED, y, x + buttonWidth - buttonPadding, y + height, NO_EDGE_FADE, NO_EDGE_FADE, BREADCRUMB_FADE * (1 - animation.value()), BREADCRUMB_FADE);
        final float baseY = textY - font.height() / 2f + 0.5f;
        // The current name starts two of its own widths to the right and settles at textX while
        // fading in. With a width of 40 at progress 0.25, it sits 60 right. The previous name
        // moves left by its own width while fading out.
        final float outgoingOffset = (1 - animation.value()) * font.width(text) * 2;
        final float incomingOffset = animation.value() * font.width(lastCategory.getName());
        context.drawText(font, text, textX + outgoingOffset, baseY, color.mulAlpha(animation.value()));
        context.drawText(font, lastCategory.getName(), textX - incomingOffset, baseY, color.mulAlpha(1 - animation.value()));
        context.popClip();
        return x + buttonWidth;
    }

    private float renderStats(final RenderContext context, final float x, final float y, final float height, final float alpha, final Theme theme, final Category category, final Color color, final float mouseX, final float mouseY) {
        int enabled = 0;
        int total = 0;
        // Three counting modes. Configs count saved config names with the enabled figure fixed at
        // 1. Tickets count non-CLOSED summaries against all summaries. Any other category counts
        // its available modules and how many of them are enabled.
        if (category == Category.CONFIGS) {
            // For configs the count shown is saved configs, not modules.
            total = Evolution.getInstance().getConfigManager().configNames().size();
            enabled = 1;
        }
        else if (category == Category.TICKETS) {
            // Open tickets versus all tickets.
            final List<TicketSummary> summaries = TicketService.tickets();
            total = summaries.size();
            for (int i = 0, n = total; i < n; i++) {
                if (summaries.get(i).status() != TicketStatus.CLOSED) enabled++;
            }
        }
        else {
            for (final var module : Evolution.getInstance().getModuleManager().getModules()) {
                if (module.getCategory() != category || !module.isAvailable()) continue;
                total += 1;
                if (module.isEnabled()) enabled += 1;
            }
        }
        // Unavailable modules are left out of both counts.
        final var font = TextRenderer.font(TextRole.BODY);
        final var iconFont = Fonts.ICONS.getFont(7);
        final float iconWidth = iconFont.width(category.getIcon());
        final float paddingHorizontal = 8f;
        final float paddingLeft = paddingHorizontal;
        final float iconGap = 4f;
        final float enabledWidth = font.width(String.valueOf(enabled));
        final float separatorWidth = 8f;
        final float separatorGap = 1f;
        final float totalWidth = font.width(String.valueOf(total));
        final float paddingRight = paddingHorizontal;
        // The category icon appears twice, once before each number, with the 8-wide separator
        // between them and 1 unit of space on each side. For an icon width of 7 and numbers 3 and
        // 12 with widths 5 and 10, the width is 8+7+4+5+1+8+1+7+4+10+8 = 63.
        final float buttonWidth = paddingLeft + iconWidth + iconGap + enabledWidth + separatorGap + separatorWidth + separatorGap + iconWidth + iconGap + totalWidth + paddingRight;
        // The hit area grows with the spring's own current value. The target is set first, and
        // update() then returns the eased amount used for drawing.
        final boolean hover = HoverBounds.contains(mouseX, mouseY, x, y, buttonWidth, height, HoverBounds.of(hoverStats.value(), BUTTON_HOVER_SCALE));
        hoverStats.animateTo(hover ? 1 : 0);
        final float hoverAmount = hoverStats.update();
        HoverPlates.plateControl(context, x, y, buttonWidth, height, HoverPlates.plateColor(theme), alpha, hoverAmount);
        // The returned flag must be passed to the matching HoverPlates.pop below, so the transform
        // is undone only if one was pushed.
        final boolean statsPushed = HoverPlates.push(context, x, y, buttonWidth, height, hoverAmount, BUTTON_HOVER_SCALE);
        final var chipColor = theme.getForegroundColor().mulAlpha(alpha);
        context.drawSurface(SurfaceKind.CONTROL, x, y, buttonWidth, height, RADIUS_CHIP(), chipColor.getRGB());
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, buttonWidth, height, HudMetrics.borderHairline(), RADIUS_CHIP(), theme.getForegroundStroke().mulAlpha(alpha * GlassBackdrop.classicFade()));
        final var numberColor = HoverPlates.liftText(color, theme, hoverAmount);
        float cursorX = x + paddingLeft;
        final float textY = y + (height - font.height()) / 2f;
        final float iconY = y + (height - iconFont.height()) / 2f - 0.5f;
        // One specific glyph is nudged one unit to the right.
        context.drawText(iconFont, category.getIcon(), cursorX + (category.getIcon().equals("2") ? 1 : 0), iconY, theme.getColor().mulAlpha(alpha));
        cursorX += iconWidth + iconGap;
        context.drawText(font, String.valueOf(enabled), cursorX, textY, numberColor);
        cursorX += enabledWidth + separatorGap;
        // The separator sprite is drawn in white scaled only by alpha, one unit above the icon
        // row.
        context.drawSprite(new TextureRef("icons/separator.png"), cursorX, iconY - 1f, 8f, 8f, Color.WHITE.mulAlpha(alpha));
        cursorX += separatorWidth + separatorGap;
        context.drawText(iconFont, category.getIcon(), cursorX, iconY, theme.getColor().mulAlpha(alpha));
        cursorX += iconWidth + iconGap;
        context.drawText(font, String.valueOf(total), cursorX, textY, numberColor);
        HoverPlates.pop(context, statsPushed);
        if (hoverAmount > 0.5f) {
            // The cache is keyed only on the two numbers, even though the suffix depends on the
            // category. resetAnim clears cachedStatsEnabled so a category switch with the same
            // counts still rebuilds the text.
            if (enabled != cachedStatsEnabled || total != cachedStatsTotal) {
                cachedStatsEnabled = enabled;
                cachedStatsTotal = total;
                cachedStatsTooltip = enabled + STATS_TOOLTIP_JOIN + total
                        + (category == Category.TICKETS ? TICKETS_STATS_SUFFIX : STATS_TOOLTIP_SUFFIX);
            }
            Tooltips.tooltip(hoverStats, cachedStatsTooltip, x, y, buttonWidth, height, Tooltips.Anchor.BELOW);
        }
        return x + buttonWidth;
    }

    private float renderThemeButton(final RenderContext context, final float x, final float y, final float height,
            final float alpha, final Theme theme, final float mouseX, final float mouseY) {
        // Icon buttons are squares with a side equal to the header height. The bounds are stored
        // before drawing, so this frame's tooltip and the next click see them.
        final float buttonSize = height;
        themeButtonBounds.set(x, y, buttonSize, buttonSize);
        float hoverAmount = drawIconButton(context, x, y, buttonSize, theme.getIcon(), alpha, theme, hoverTheme, false, mouseX, mouseY);
        // Compares Theme instances by identity, so the tooltip is rebuilt whenever a different
        // Theme object is passed in.
        if (cachedTooltipTheme != theme) {
            cachedTooltipTheme = theme;
            cachedThemeTooltip = THEME_TOOLTIP_PREFIX + theme.getName();
        }
        requestTooltip(hoverTheme, cachedThemeTooltip, themeButtonBounds, hoverAmount);
        return x + buttonSize;
    }

    private float renderMaterialButton(final RenderContext context, final float x, final float y, final float size, final float alpha, final Theme theme, final float mouseX, final float mouseY) {
        materialToggleButtonBounds.set(x, y, size, size);
        // Read on every frame, so a toggle made by handleMouseClicked shows up as the active
        // styling on the next render.
        final boolean liquidGlass = InterfaceModule.INSTANCE.isLiquidGlass();
        final float hoverAmount = drawIconButton(context, x, y, size, MATERIAL_ICON, alpha, theme, hoverMaterial, liquidGlass, mouseX, mouseY);
        requestTooltip(hoverMaterial, liquidGlass ? TOOLTIP_MATERIAL_ON : TOOLTIP_MATERIAL_OFF, materialToggleButtonBounds, hoverAmount);
        return x + size;
    }

    private float renderLayoutButton(final RenderContext context, final float x, final float y, final float buttonSize, final float alpha, final Theme theme, final int layoutColumns, final float mouseX, final float mouseY) {
        layoutToggleButtonBounds.set(x, y, buttonSize, buttonSize);
        // Clamps the column count into the arrays' range: 0 gives index 0, 2 gives 1, and 5 gives
        // 2.
        final int iconIndex = Math.min(Math.max(layoutColumns - 1, 0), LAYOUT_ICONS.length - 1);
        final float hoverAmount = drawIconButton(context, x, y, buttonSize, LAYOUT_ICONS[iconIndex], alpha, theme, hoverLayout, false, mouseX, mouseY);
        requestTooltip(hoverLayout, LAYOUT_TOOLTIPS[iconIndex], layoutToggleButtonBounds, hoverAmount);
        return x + buttonSize;
    }

    private float renderSidebarToggleButton(final RenderContext context, final float x, final float y, final float buttonSize, final float alpha, final Theme theme, final boolean sidebarOpen, final float mouseX, final float mouseY) {
        sidebarToggleButtonBounds.set(x, y, buttonSize, buttonSize);
        final float hoverAmount = drawIconButton(context, x, y, buttonSize, SIDEBAR_ICON, alpha, theme, hoverSidebar, false, mouseX, mouseY);
        // The tooltip names the action a click would perform, not the current state: an open
        // sidebar offers to collapse.
        requestTooltip(hoverSidebar,
                sidebarOpen ? TOOLTIP_SIDEBAR_COLLAPSE : TOOLTIP_SIDEBAR_EXPAND,
                sidebarToggleButtonBounds, hoverAmount);
        return x + buttonSize;
    }

    // Bug icon button; an unread count badges its corner and the icon wiggles while hovered.
    private float renderTicketsButton(final RenderContext context, final float x, final float y, final float buttonSize,
            final float alpha, final Theme theme, final boolean active, final float mouseX, final float mouseY) {
        ticketsButtonBounds.set(x, y, buttonSize, buttonSize);
        // With a null icon, drawIconButton draws only the plate, surface and border, and has
        // already popped its hover transform. The sprite below is therefore drawn outside the
        // hover push and only rotated.
        final float hover = drawIconButton(context, x, y, buttonSize, null, alpha, theme, hoverTickets, active, mouseX, mouseY);
        final float iconX = x + (buttonSize - TICKETS_ICON_SIZE) / 2f;
        final float iconY = y + (buttonSize - TICKETS_ICON_SIZE) / 2f;
        // White when selected, otherwise the accent lifted by hover.
        final Color iconColor = active ? theme.getWhite().mulAlpha(alpha)
                : HoverPlates.liftText(theme.getColor(), theme, hover).mulAlpha(alpha);
        final int unread = TicketService.unreadTotal();
        final long now = System.currentTimeMillis();
        // Scaled by the hover amount, so the icon is still when not hovered and wiggles by up to
        // WIGGLE_ANGLE at full hover.
        float angle = (float) (Math.sin(now / WIGGLE_PERIOD) * WIGGLE_ANGLE * hover);
        // Unread tickets add a short damped shake at the start of each cycle.
        if (unread > 0) {
            // Time within the current cycle, measured in shake lengths. At now % 4000 = 175, phase
            // is 0.25, sin(1.5π) is -1, and the angle gains -0.3 × 0.75 = -0.225. For the
            // remaining 3300 ms, phase is 1 or more and nothing is added.
            final float phase = (now % SHAKE_CYCLE_MILLIS) / (float) SHAKE_MILLIS;
            if (phase < 1f) {
                angle += (float) (Math.sin(phase * Math.PI * SHAKE_SWINGS) * SHAKE_ANGLE * (1 - phase));
            }
        }
        final float pivotX = x + buttonSize / 2f;
        final float pivotY = y + buttonSize / 2f;
        // Translating to the centre, rotating, then translating back spins the sprite about its
        // own centre. The push/pop pair keeps the rotation off later drawing.
        context.pushMatrix();
        context.pose().translate(pivotX, pivotY);
        context.pose().rotate(angle);
        context.pose().translate(-pivotX, -pivotY);
        context.drawSprite(TICKETS_ICON, iconX, iconY, TICKETS_ICON_SIZE, TICKETS_ICON_SIZE, iconColor);
        context.popMatrix();
        // The badge eases in and out as unread tickets arrive or are cleared.
        final float shown = badgeSpring.update(unread > 0 ? 1f : 0f);
        if (shown > BADGE_VISIBLE) {
            // After the unread total reaches 0, the remembered count is drawn so the shrinking
            // badge keeps its old label.
            drawBadge(context, x + buttonSize, y, unread > 0 ? unread : cachedBadgeCount, alpha * Math.min(1f, shown), theme, shown);
        }
        requestTooltip(hoverTickets, TOOLTIP_TICKETS, ticketsButtonBounds, hover);
        return x + buttonSize;
    }

    private void drawBadge(final RenderContext context, final float buttonRight, final float buttonY, final int unread,
            final float alpha, final Theme theme, final float shown) {
        // The label changes only for a new positive count. The overshoot applies only when the new
        // count is higher and a positive count was already cached, so the very first appearance
        // grows in without a bump.
        if (unread != cachedBadgeCount && unread > 0) {
            // The count rose on a badge that was already showing: overshoot once.
            if (unread > cachedBadgeCount && cachedBadgeCount > 0) badgeSpring.jumpTo(BADGE_BUMP);
            cachedBadgeCount = unread;
            cachedBadgeLabel = unread > BADGE_CAP ? BADGE_OVERFLOW : String.valueOf(unread);
        }
        final var font = TextRenderer.font(TextRole.MICRO);
        // At least as wide as it is tall, so short labels stay round. A label 2 wide gives width
        // 7, while one 6 wide gives 6 + 4 = 10.
        final float width = Math.max(BADGE_HEIGHT, font.width(cachedBadgeLabel) + BADGE_PAD * 2);
        // The badge's right edge sits BADGE_OFFSET past the button's right edge, and its top sits
        // BADGE_OFFSET above the button.
        final float badgeX = buttonRight - width + BADGE_OFFSET;
        final float badgeY = buttonY - BADGE_OFFSET;
        final float centerX = badgeX + width / 2f;
        final float centerY = badgeY + BADGE_HEIGHT / 2f;
        // Scales about the badge centre, so it grows and shrinks in place rather than from its
        // corner.
        context.pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().scale(shown, shown);
        context.pose().translate(-centerX, -centerY);
        context.drawRoundedRect(badgeX, badgeY, width, BADGE_HEIGHT, RadiusFactory.pill(BADGE_HEIGHT), BADGE_COLOR.mulAlpha(alpha));
        final float labelWidth = font.width(cachedBadgeLabel);
        final float labelX = badgeX + (width - labelWidth) / 2f;
        final float labelY = badgeY + (BADGE_HEIGHT - font.height()) / 2f;
        context.drawText(font, cachedBadgeLabel, labelX, labelY, theme.getWhite().mulAlpha(alpha));
        context.popMatrix();
    }

    // Square header icon button; returns its hover amount.
    private float drawIconButton(final RenderContext context, final float x, final float y, final float size, final String icon, final float alpha, final Theme theme, final Spring hover, final boolean active, final float mouseX, final float mouseY) {
        // The hit test uses the spring's current value, so an already hovered button keeps its
        // enlarged area. The plate is drawn before the push, and everything up to the pop is
        // scaled with the hover.
        hover.animateTo(HoverPlates.hits(mouseX, mouseY, x, y, size, size, hover.value(), BUTTON_HOVER_SCALE) ? 1 : 0);
        final float hoverAmount = hover.update();
        HoverPlates.plateControl(context, x, y, size, size, HoverPlates.plateColor(theme), alpha, hoverAmount);
        final boolean iconPushed = HoverPlates.push(context, x, y, size, size, hoverAmount, BUTTON_HOVER_SCALE);
        final var chipColor = theme.getForegroundColor().mulAlpha(alpha);
        context.drawSurface(SurfaceKind.CONTROL, x, y, size, size, RADIUS_BUTTON(), chipColor.getRGB());
        // The active state adds an accent overlay and turns the border to the accent colour
        // instead of the faint stroke.
        if (active) {
            context.drawSurface(SurfaceKind.ACCENT, x, y, size, size, RADIUS_BUTTON(), theme.getColor().getRGBWithAlpha(alpha * MATERIAL_ACTIVE_ALPHA));
        }
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, size, size, HudMetrics.borderHairline(), RADIUS_BUTTON(), active ? theme.getColor().mulAlpha(alpha) : theme.getForegroundStroke().mulAlpha(alpha * GlassBackdrop.classicFade()));
        if (icon != null) {
            final var font = Fonts.ICONS.getFont(7);
            // Active buttons draw the glyph white; the rest use the accent lifted by hover.
            final var iconColor = active ? theme.getWhite().mulAlpha(alpha) : HoverPlates.liftText(theme.getColor(), theme, hoverAmount).mulAlpha(alpha);
            // The glyph is centred in the square using the icon font's measured width and height.
            context.drawText(font, icon, x + (size - font.width(icon)) / 2f, y + (size - font.height()) / 2f, iconColor);
        }
        HoverPlates.pop(context, iconPushed);
        return hoverAmount;
    }

    private void renderSearchBar(final RenderContext context, final ClickGuiLayout layout, final float x, final float alpha, final Theme theme, final int searchResults, final float mouseX, final float mouseY) {
        final float height = layout.getHeaderHeight();
        final float headerRightEdge = layout.getHeaderX() + layout.getHeaderWidth();
        // Clamped between SEARCH_MIN_WIDTH and SEARCH_WIDTH, then right-aligned against the header
        // edge, so the bar never extends past the header.
        final float searchWidth = Math.max(SEARCH_MIN_WIDTH, Math.min(SEARCH_WIDTH, headerRightEdge - x));
        final float barX = headerRightEdge - searchWidth;
        final float barY = layout.getHeaderY();
        searchBarBounds.set(barX, barY, searchWidth, height);
        final boolean hover = HoverPlates.hits(mouseX, mouseY, barX, barY, searchWidth, height, hoverSearch.value(), SEARCH_HOVER_SCALE);
        hoverSearch.animateTo(hover ? 1 : 0);
        final float hoverAmount = hoverSearch.update();
        HoverPlates.plateControl(context, barX, barY, searchWidth, height, HoverPlates.plateColor(theme), alpha, hoverAmount);
        final boolean searchPushed = HoverPlates.push(context, barX, barY, searchWidth, height, hoverAmount, SEARCH_HOVER_SCALE);
        // A query exists whenever the field has text. "No results" means a query that matched zero
        // items, which dims both the count and the text.
        final boolean hasQuery = !searchField.getText().isEmpty();
        final boolean noResults = hasQuery && searchResults == 0;
        final var searchChipColor = theme.getForegroundColor().mulAlpha(alpha);
        context.drawSurface(SurfaceKind.CONTROL, barX, barY, searchWidth, height, RADIUS_BUTTON(), searchChipColor.getRGB());
        ShapeRenderer.drawRoundedBorder(context.pose(), barX, barY, searchWidth, height, HudMetrics.borderHairline(), RADIUS_BUTTON(), searchField.isSelected() ? theme.getColor().mulAlpha(alpha) : theme.getForegroundStroke().mulAlpha(alpha * GlassBackdrop.classicFade()));
        final var font = TextRenderer.font(TextRole.BODY);
        // The placeholder appears only when the field is empty and not selected. A selected, empty
        // field is rendered by searchField instead.
        final boolean showPlaceholder = searchField.getText().isEmpty() && !searchField.isSelected();
        final float textX = barX + HudMetrics.space(SpacingStep.LG);
        final float textY = barY + (height - font.height()) / 2f;
        float trailingX = barX + searchWidth - HudMetrics.space(SpacingStep.LG);
        // The count is drawn right-aligned first, and trailingX is then pulled left by its width
        // plus SEARCH_COUNT_GAP, so the text clip ends before the count.
        if (hasQuery) {
            final var countFont = TextRenderer.font(TextRole.MICRO);
            final var countText = searchResultLabel(searchResults);
            final var countColor = noResults ? ResolvedTheme.current().color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha) : theme.getColor().mulAlpha(alpha);
            final float countWidth = countFont.width(countText);
            context.drawText(countFont, countText, trailingX - countWidth, barY + (height - countFont.height()) / 2f, countColor);
            trailingX -= countWidth + SEARCH_COUNT_GAP;
        }
        final var placeholderColor = HoverPlates.liftText(theme.getWhite().mulAlpha(alpha * PLACEHOLDER_ALPHA), theme, hoverAmount);
        if (showPlaceholder) {
            context.drawText(font, "Search", textX, textY, placeholderColor);
        }
        else {
            final var searchTextColor = noResults ? theme.getWhite().mulAlpha(alpha * NO_RESULT_ALPHA) : theme.getWhite().mulAlpha(alpha);
            // Clips the query text at trailingX with a reveal fade, so a long query fades out
            // before reaching the count or the bar's padding. The matching popClip follows the
            // field render.
            context.clipTrailing(textX, textY - SEARCH_CLIP_BLEED, trailingX, textY + SEARCH_CLIP_BLEED, ClipStack.revealFade());
            searchField.render(context, textX, textY, searchTextColor, placeholderColor);
            context.popClip();
        }
        // Passing 0 while the placeholder is hidden suppresses the tooltip whenever the user is
        // typing or the field is selected.
        requestTooltip(hoverSearch, SEARCH_TOOLTIP, searchBarBounds, showPlaceholder ? hoverAmount : 0f);
        HoverPlates.pop(context, searchPushed);
    }

    /**
     * Must be called when the category changes. It restarts the slide from 0, records the category
     * whose name slides out, and clears the stats tooltip cache so its suffix is rebuilt.
     */
    public void resetAnim(final Category lastCategory, final Category currentCategory) {
        animation.jumpTo(0);
        cachedStatsEnabled = -1;
        this.lastCategory = lastCategory;
    }

    /**
     * Requires valid cached bounds and grows them with HoverBounds.of using the spring's current
     * value, matching the enlargement applied during render.
     */
    private static boolean hits(final double mouseX, final double mouseY, final BoundsCache bounds, final Spring hover, final float scale) {
        return bounds.isValid() && HoverBounds.contains(mouseX, mouseY, bounds.x(), bounds.y(),
                bounds.width(), bounds.height(), HoverBounds.of(hover.value(), scale));
    }

    /**
     * Tests buttons in a fixed order, and the first hit wins, runs its action, plays a sound and
     * consumes the click. The material button flips InterfaceModule directly and plays a click
     * sound; most others play the tab sound. Sounds are skipped when the sound manager is null.
     */
    public boolean handleMouseClicked(final double mouseX, final double mouseY) {
        if (TicketService.eligible() && hits(mouseX, mouseY, ticketsButtonBounds, hoverTickets, BUTTON_HOVER_SCALE)) {
            onTicketsToggle.run();
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playTab();
            return true;
        }
        if (hits(mouseX, mouseY, sidebarToggleButtonBounds, hoverSidebar, BUTTON_HOVER_SCALE)) {
            onSidebarToggle.run();
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playTab();
            return true;
        }
        if (hits(mouseX, mouseY, materialToggleButtonBounds, hoverMaterial, BUTTON_HOVER_SCALE)) {
            InterfaceModule.INSTANCE.toggleLiquidGlass();
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
            return true;
        }
        if (hits(mouseX, mouseY, layoutToggleButtonBounds, hoverLayout, BUTTON_HOVER_SCALE)) {
            onLayoutToggle.run();
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playTab();
            return true;
        }
        if (hits(mouseX, mouseY, themeButtonBounds, hoverTheme, BUTTON_HOVER_SCALE)) {
            // Start the open transition from the theme button.
            OpenTransition.from(themeButtonBounds);
            onThemeSwitch.run();
            if (Evolution.getInstance().getSoundManager() != null) Evolution.getInstance().getSoundManager().playClick();
            return true;
        }
        // A click on the search bar is reported as handled without acting on it here. Any other
        // position returns false.
        return isOverSearchBar(mouseX, mouseY);
    }

    /**
     * Returns true if the mouse is over the search bar.
     *
     * @param mouseX the mouse X coordinate
     * @param mouseY the mouse Y coordinate
     * @return true if the mouse is over the search bar
     */
    public boolean isOverSearchBar(final double mouseX, final double mouseY) {
        // Uses the search spring and SEARCH_HOVER_SCALE, so the area matches the bar as drawn,
        // including its hover enlargement.
        return hits(mouseX, mouseY, searchBarBounds, hoverSearch, SEARCH_HOVER_SCALE);
    }
}
