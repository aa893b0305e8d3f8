/*
 * Renders the theme screen's scrollable body each frame and routes input to it. render is the
 * single entry point: it builds one ThemeSettingRow per token, grouped by TokenGroup, on first
 * use, and resamples edited counts on a timer. It then paints a fixed chip grid and status line
 * and, inside a scroll clip, the active group's hero panels, style tiles, exact-values disclosure
 * and rows, or every matching row across groups while a query is present. The rows painted are
 * kept in visible and flagged by rowsRendered, so the input methods only reach rows drawn that
 * frame. activeGroup drives a fade-and-slide spring and a one-shot scroll reset that the screen
 * polls through consumeScrollReset.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.style.StyleCatalog;
import evo.systems.base.theme.token.ThemeToken;
import evo.systems.base.theme.token.ThemeTokens;
import evo.systems.base.theme.token.TokenGroup;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Body renderer of the theme screen: a grid of token-group chips, a status line carrying the active
 * group's description or its edited count plus a Revert action, the group's hero panels and style
 * tiles, and its exact-value rows behind a disclosure. Each variable is a {@link ThemeSettingRow}
 * bridging to the {@code Setting} widget, so the widgets are built once and reused.
 */
public final class ThemeInspector {

    /** Height of every chip. */
    private static final float CHIP_HEIGHT = 19f;
    /** Gap between chip cells on both axes. */
    private static final float CHIP_GAP = 4f;
    /** Horizontal text padding inside a chip, each side. */
    private static final float CHIP_PAD_X = 6f;
    /** Gap between a glyph and the text beside it. */
    private static final float CHIP_ICON_GAP = 4f;
    /** Glyph size inside a chip. */
    private static final float CHIP_ICON_SIZE = 6f;
    /** Chip columns of the group grid. */
    private static final int CHIP_COLUMNS = 3;
    /** Edited-group dot, anchored to the chip's trailing inner corner. */
    private static final float CHIP_DOT = 3f;
    /**
     * Inset of the edited dot from the chip's top and trailing edges, so the dot's top-left sits
     * at cellX + cellWidth - 6.5, cellY + 3.5.
     */
    private static final float CHIP_DOT_INSET = 3.5f;

    /** Quiet gap between the blocks of the body. */
    private static final float SECTION_GAP = 9f;
    /** Gap between a variable row and the next. */
    private static final float ROW_GAP = 2f;
    /** Status-line height. */
    private static final float STATUS_HEIGHT = 15f;
    /** Gap between the status text and the Revert action, in the reset state. */
    private static final float STATUS_GAP = 6f;
    /**
     * Space above the status slot, and the horizontal padding on each side of the Revert button's
     * content.
     */
    private static final float STATUS_BUTTON_PAD = 6f;
    /**
     * Side of the accent dot that leads the edited summary text.
     */
    private static final float STATUS_DOT = 3f;
    /** Inset of the body's first content below the top of the scroll clip. */
    private static final float BODY_INSET = 3f;
    /** The "Exact values" disclosure: a quiet ghost button that only earns its keep when exact sliders exist. */
    private static final float ADVANCED_HEIGHT = 17f;
    /**
     * Horizontal padding inside the disclosure button, each side.
     */
    private static final float ADVANCED_PAD = 6f;
    /** Edited-variable marker and its generous hit zone. */
    private static final float MARKER_SIZE = 3f;
    /**
     * Side of the square hover and click zone around the marker; at 9 against a 3 dot it stays
     * easy to hit.
     */
    private static final float MARKER_HIT = 9f;
    /**
     * Offset of the marker from the row's left edge.
     */
    private static final float MARKER_INSET = 2.5f;
    /** The Colour page's 2D palette wheel. */
    private static final float WHEEL_SIZE = 70f;
    /**
     * Vertical gap between consecutive hero panels on the Colour page.
     */
    private static final float HERO_GAP = 7f;
    /** Search-only group sub-header (icon + label + hairline) and a search-miss empty block. */
    private static final float SEARCH_HEADER_HEIGHT = 14f;
    /**
     * Fixed height the empty-search block reports, independent of the font heights actually drawn
     * inside it.
     */
    private static final float EMPTY_BLOCK_HEIGHT = 46f;
    private static final float EMPTY_GLYPH_SIZE = 13f;
    private static final float EMPTY_GAP = 5f;
    /** Centring factor. */
    private static final float HALF = 0.5f;
    /** Left bleed of the scroll clip so leading glyphs are not cut. */
    private static final float GLYPH_BLEED = 1.5f;
    /** Top/bottom fade band of the scroll clip and its ramp-in distance. */
    private static final float BODY_FADE = 14f;
    /**
     * Scroll distance over which each fade band grows from zero to full; with 6, a scroll of 3
     * gives half a band.
     */
    private static final float BODY_FADE_RAMP = 6f;
    /**
     * The bottom band is half the top band, 7 against 14.
     */
    private static final float BODY_FADE_BOTTOM = BODY_FADE / 2f;
    /** The selection pill's outer frame ring: its alpha and spread. */
    private static final float PILL_GLOW_ALPHA = 0.35f;
    /**
     * Distance the glow ring sits outside the pill; it is also the ring's stroke width.
     */
    private static final float PILL_GLOW_SPREAD = 1f;
    /** How far the body slides toward the new group before fading it back in. */
    private static final float SWITCH_SLIDE = BODY_FADE;
    /** Fade floor below which the body is not emitted at all. */
    private static final float SWITCH_MIN_FADE = 0.02f;
    /** Cadence of the edited-value sample that fuels the chip dots and the status summary. */
    private static final long DIRTY_SAMPLE_MILLIS = 150L;

    /** Centred empty-search copy and its hint. */
    private static final String EMPTY_SEARCH = "No token matches";
    /**
     * Smaller hint line drawn under the empty-search caption.
     */
    private static final String EMPTY_HINT = "Try a shorter word, or clear the search";
    /**
     * Tooltip for a single row's edited marker.
     */
    private static final String REVERT_TOOLTIP = "Changed from the theme default - click to revert";
    /**
     * Disclosure label; also the hover-tracker key of the disclosure, shared by every group.
     */
    private static final String ADVANCED_LABEL = "Exact values";

    /** Parenthetical count joined to the advanced disclosure label. */
    private static final String COUNT_OPEN = " (";
    /**
     * With COUNT_OPEN and a count of 4, the label reads "Exact values (4)".
     */
    private static final String COUNT_CLOSE = ")";
    /** Singular and plural summary copy of the status line. */
    private static final String SUMMARY_ONE = " value changed";
    /**
     * Chosen when the count is not exactly one.
     */
    private static final String SUMMARY_MANY = " values changed";
    /** The reset action of the status line. */
    private static final String SUMMARY_REVERT = "Revert";
    /**
     * Tooltip of the status line's Revert action.
     */
    private static final String SUMMARY_TOOLTIP = "Restore every value of this group to its default";
    /** Hover-tracker keys: the status line's description/summary swap, and its Revert action. */
    private static final String KEY_STATUS = "inspector.status";
    /**
     * Keys are plain strings so they cannot collide with the TokenGroup and row keys in the same
     * tracker.
     */
    private static final String KEY_REVERT = "inspector.revert";
    /** Appended to a chip's description tooltip once that group carries edited values. */
    private static final String CHIP_DIRTY_SUFFIX = " - edited";
    /** Rows of every token, by group. */
    private final Map<TokenGroup, List<ThemeSettingRow>> byGroup = new EnumMap<>(TokenGroup.class);
    /** Groups whose exact values are disclosed; absent = collapsed. */
    private final Set<TokenGroup> expanded = EnumSet.noneOf(TokenGroup.class);
    /** Edited-value count per group, resampled on a steady cadence (not per frame) for the chip dots and the status summary. */
    private final Map<TokenGroup, Integer> dirtyCounts = new EnumMap<>(TokenGroup.class);
    /** Rows to render this frame - the active group's exact rows, or every group's matches while searching. */
    private final List<ThemeSettingRow> visible = new ArrayList<>();

    /**
     * Shared hover and selection easing, keyed by groups, strings and rows; it is passed into the
     * hero panels and the tile gallery, and endFrame closes it once per render.
     */
    private final HoverTracker motion = new HoverTracker();
    private final GradientWheelPanel wheel = new GradientWheelPanel();
    private final HarmonyPanel harmonyPicker = new HarmonyPanel();
    private final AccentDialPanel ramp = new AccentDialPanel();
    private final ReadabilityPanel matrix = new ReadabilityPanel();
    private final MotionTimingsPanel motionPreview = new MotionTimingsPanel();
    /**
     * Receives the wheel's target as a supplier, so the roles panel reads whichever target the
     * wheel holds when it asks.
     */
    private final PaletteRolesPanel roles = new PaletteRolesPanel(wheel::target);
    private final StyleGallery tiles = new StyleGallery();
    /**
     * Pill position springs hold offsets from the chip grid's origin, not absolute coordinates, so
     * moving the grid does not animate the pill.
     */
    private final Spring pillX = Spring.layout(MotionRole.FAST, 0f);
    private final Spring pillY = Spring.layout(MotionRole.FAST, 0f);
    /** Fade of the whole body. Switching groups dips it to zero and eases it back up. */
    private final Spring switchFade = Spring.layout(MotionRole.FAST, 1f);
    /**
     * Starts on COLOUR; the first frame shows that group without any switch animation because
     * switchFade starts at 1.
     */
    private TokenGroup activeGroup = TokenGroup.COLOUR;
    /**
     * Theme being edited, refreshed at the start of every render; the panel click lambdas read it
     * when they fire rather than capturing a copy.
     */
    private Theme edited;
    /** True when the active group's rows were emitted this frame; gates every widget-event path. */
    private boolean rowsRendered;
    /** False before the first layout pass; seeds the pill so it never slides in from the origin. */
    private boolean pillPlaced;
    /** Horizontal drift of the switch, sign deciding the side it leaves to and enters from. */
    private float switchDirection = 1f;
    /**
     * Time of the last dirty-count sample; zero makes the next render resample at once.
     */
    private long dirtySampledAt;
    /** One-shot request to snap the shared scroll home; consumed by the screen. */
    private boolean scrollResetPending;
    /** Full content height of the last frame, read by the screen's scroll clamp. */
    private float lastContentHeight;
    /** Memoised status-line summary: rebuilt from the int count only, never per frame. */
    private int summaryCount = -1;
    /**
     * summaryCount starts at -1, which no real count matches, so the first call always builds the
     * label.
     */
    private String summaryLabel = "";
    /** Memoised advanced-disclosure label, same per-count discipline as the summary. */
    private int advancedCount = -1;
    /**
     * advancedCount starts at -1 for the same reason; the label is only requested with a count of
     * at least one.
     */
    private String advancedText = "";

    /** Points the body at a group, easing its rows over so the rails don't jump-cut. */
    public void activeGroup(TokenGroup group) {
        // Ignoring the current group means reselecting it neither replays the fade nor resets the
        // scroll.
        if (group == null || group == activeGroup) {
            return;
        }
        // Moving to a later group gives +1, so the body enters offset to the right and slides
        // left; an earlier group gives -1.
        switchDirection = group.ordinal() > activeGroup.ordinal() ? 1f : -1f;
        activeGroup = group;
        // Dropping to zero before animating makes every switch restart the fade from fully hidden,
        // even when the previous switch was still easing in.
        switchFade.jumpTo(0f);
        switchFade.animateTo(1f);
        scrollResetPending = true;
    }

    /** One-shot: true once after the group changed, so the caller snaps the scroll home. */
    public boolean consumeScrollReset() {
        // Read-and-clear, so one group change yields exactly one true.
        boolean value = scrollResetPending;
        scrollResetPending = false;
        return value;
    }

    /**
     * Draws the body at {@code (x, y)} and returns the total content height (for scrolling).
     * The chip block and the status line sit on top in a fixed layout; everything beneath them is
     * laid out at {@code scroll} offset and clipped to the scroll viewport.
     */
    public float render(RenderContext context, ClickRegions regions, float x, float y, float width, float height,
                        float scroll, float alpha, Theme theme, Theme currentEdited, float mouseX, float mouseY, String search) {
        // Stored first because the hero panels and the tile gallery read edited while they paint
        // below.
        edited = currentEdited;
        // Bindings must exist before the dirty sample and the visible collection, which both read
        // byGroup.
        ensureBindings();
        sampleDirtyCounts(currentEdited);
        float chipsY = y;
        float chipsH = drawChips(context, regions, x, chipsY, width, alpha, theme, mouseX, mouseY);
        // drawStatus returns the slot's bottom edge; subtracting BODY_INSET raises the clip top so
        // that, with top adding it back below, content at zero scroll starts SECTION_GAP below the
        // status while the clip gives glyphs BODY_INSET of headroom.
        float bodyTop = drawStatus(context, regions, x, chipsY + chipsH, width, alpha, theme, mouseX, mouseY)
                + SECTION_GAP - BODY_INSET;
        float viewportBottom = y + height;
        // Must run before the draw passes; it refills visible and tells whether the grouped search
        // layout applies.
        boolean searching = collectVisible(search);
        // Ease the whole body rather than snap it when switching groups; search results show at once.
        float fade = searching ? 1f : switchFade.update();
        // Example: with fade at 0.5 and switchDirection -1 the body is drawn at 0.5 * 14 * -1 =
        // -7, seven units left, and reaches zero offset as fade reaches 1.
        float entry = searching ? 0f : (1f - fade) * SWITCH_SLIDE * switchDirection;
        // fade is clamped at zero so a spring overshoot below zero cannot produce a negative
        // alpha.
        float contentAlpha = alpha * Math.max(fade, 0f);
        float bodyX = x + entry;
        float top = bodyTop + BODY_INSET - scroll;

        // The fade bands ramp in over the first travel past a scroll boundary: the top one by the
        // scroll offset, the bottom one by how far the content still runs past the viewport's floor.
        float topFade = Math.min(1f, Math.max(scroll, 0f) / BODY_FADE_RAMP);
        // Uses the previous frame's content height, since this frame's is only known after
        // drawing. Example: content 300, scroll 100 and viewport 180 high leave 20 below the
        // floor, so bottomFade is 1 and the bottom band is 7.
        float overflow = lastContentHeight - scroll - (viewportBottom - y);
        float bottomFade = Math.min(1f, Math.max(overflow, 0f) / BODY_FADE_RAMP);
        // The draw clip extends GLYPH_BLEED to the left of x so leading glyphs are not cut, while
        // the click clip below starts at x.
        context.clipScroll(x - GLYPH_BLEED, bodyTop, x + width, viewportBottom, BODY_FADE * topFade, BODY_FADE_BOTTOM * bottomFade);
        // Click regions added while this clip is set are limited to the scroll viewport, so rows
        // scrolled under the chips cannot be clicked.
        regions.clip(x, bodyTop, x + width, viewportBottom);

        // Below the floor nothing in the scrolling body is drawn or registers click regions, but
        // top still advances nowhere, so that frame reports only the fixed part's height.
        if (fade > SWITCH_MIN_FADE) {
            if (!searching) {
                // Hero, tiles and disclosure are chained through their returned y, each returning
                // y unchanged when the group has none, so the order is always hero, tiles,
                // disclosure.
                top = drawAdvancedToggle(context, regions, bodyX, drawTiles(context, regions, bodyX, drawHero(context, regions, bodyX, top, width, contentAlpha, theme, mouseX, mouseY), width, contentAlpha, theme, mouseX, mouseY), width, contentAlpha, theme, mouseX, mouseY);
            }
            // Rows are drawn for any search, or for the active group only once its disclosure is
            // open.
            rowsRendered = searching || expanded.contains(activeGroup);
            if (rowsRendered) {
                top = drawRows(context, regions, bodyX, top, width, contentAlpha, theme, mouseX, mouseY, bodyTop, viewportBottom, searching);
            }
        } else {
            // Fully faded-out frame: the rows are absent, so widget events must not latch.
            rowsRendered = false;
        }

        // Pops the clip pushed by clipScroll; it and clipReset must pair with the clips set above
        // or later drawing stays clipped.
        context.popClip();
        regions.clipReset();
        // Closes the tracker's frame after every hover and select call of this render, including
        // those made inside the panels.
        motion.endFrame();
        // top already includes -scroll, so adding scroll back and subtracting y gives the height
        // measured from the body origin, stable as the user scrolls.
        lastContentHeight = top + scroll - y;
        return lastContentHeight;
    }

    /** Paints the group chips and returns the consumed height - a fixed grid independent of scroll. Each chip is a glyph + label, ghost until active, wearing a quiet dot once its group holds edited values. */
    private float drawChips(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                            Theme theme, float mouseX, float mouseY) {
        TokenGroup[] groups = TokenGroup.values();
        SizedFont chipFont = TextRenderer.font(TextRole.MICRO);
        SizedFont chipIcon = Fonts.ICONS.getFont(CHIP_ICON_SIZE);
        // Caps the columns at the group count so a small enum does not leave empty cells that
        // narrow every chip.
        int columns = Math.min(CHIP_COLUMNS, groups.length);
        // Example: width 200 and 3 columns give (200 - 8) / 3 = 64 per chip.
        float cellWidth = (width - CHIP_GAP * (columns - 1)) / columns;
        // Ceiling division: 7 groups in 3 columns need (7 + 2) / 3 = 3 rows.
        int rows = (groups.length + columns - 1) / columns;
        // First pass paints the chip backgrounds, then the pill, then a second pass paints labels,
        // so the pill sits above the backgrounds and below the text.
        for (int i = 0; i < groups.length; i++) {
            TokenGroup group = groups[i];
            float cellX = x + (i % columns) * (cellWidth + CHIP_GAP);
            float cellY = y + (i / columns) * (CHIP_HEIGHT + CHIP_GAP);
            // The previous hover value is passed in, which lets the hit test depend on the chip's
            // current hover state.
            boolean buttonHovered = ButtonDrawer.hits(mouseX, mouseY, cellX, cellY, cellWidth, CHIP_HEIGHT, motion.peekHover(group), CHIP_GAP);
            float hover = motion.hover(group, buttonHovered);
            float active = motion.select(group, MotionRole.FAST, group == activeGroup);
            boolean q = ButtonDrawer.begin(context, cellX, cellY, cellWidth, CHIP_HEIGHT, hover, CHIP_GAP);
            // The ghost fill fades out as a chip becomes active, leaving the pill to show
            // selection.
            ButtonDrawer.ghost(context, cellX, cellY, cellWidth, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL), theme, alpha * (1f - active), hover);
            ButtonDrawer.end(context, q);
        }
        int activeIndex = activeGroup.ordinal();
        // Example with 64-wide chips: index 4 sits in column 1 and row 1, so the target is (68,
        // 23).
        float targetX = (activeIndex % columns) * (cellWidth + CHIP_GAP);
        float targetY = (activeIndex / columns) * (CHIP_HEIGHT + CHIP_GAP);
        // On the first layout the springs jump straight to the target; otherwise the pill would
        // slide in from (0, 0).
        if (!pillPlaced) {
            pillPlaced = true;
            pillX.jumpTo(targetX);
            pillY.jumpTo(targetY);
        }
        float pillDrawX = x + pillX.update(targetX);
        float pillDrawY = y + pillY.update(targetY);
        // The pill borrows the active chip's hover so its highlight responds to the chip under it.
        float activeHover = motion.peekHover(activeGroup);
        boolean q = ButtonDrawer.begin(context, pillDrawX, pillDrawY, cellWidth, CHIP_HEIGHT, activeHover, CHIP_GAP);
        // The selection pill: accent fill, its rim highlight, and a faint accent ring just outside it.
        context.drawRoundedRect(pillDrawX, pillDrawY, cellWidth, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                theme.getColor().mulAlpha(alpha));
        ButtonDrawer.primaryHighlight(context, pillDrawX, pillDrawY, cellWidth, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                theme.getWhite(), alpha, activeHover);
        // The ring is grown by the spread on every side and given an outer radius, so it follows
        // the pill's rounded corners at that distance.
        context.drawRoundedBorder(pillDrawX - PILL_GLOW_SPREAD, pillDrawY - PILL_GLOW_SPREAD,
                cellWidth + PILL_GLOW_SPREAD * 2f, CHIP_HEIGHT + PILL_GLOW_SPREAD * 2f, PILL_GLOW_SPREAD,
                RadiusFactory.outer(RadiusRole.CONTROL, PILL_GLOW_SPREAD), theme.getColor().mulAlpha(alpha * PILL_GLOW_ALPHA));
        ButtonDrawer.end(context, q);
        for (int i = 0; i < groups.length; i++) {
            TokenGroup group = groups[i];
            float cellX = x + (i % columns) * (cellWidth + CHIP_GAP);
            float cellY = y + (i / columns) * (CHIP_HEIGHT + CHIP_GAP);
            float hover = motion.peekHover(group);
            // Same selection key as the first pass, so both passes read the eased active value of
            // this group.
            float active = motion.select(group, MotionRole.FAST, group == activeGroup);
            q = ButtonDrawer.begin(context, cellX, cellY, cellWidth, CHIP_HEIGHT, hover, CHIP_GAP);
            Color label = ButtonDrawer.lift(theme.getGrayLight(), theme, hover);
            // Hovered grey is blended toward the foreground colour as the chip becomes active, so
            // the label stays legible on the accent pill.
            label = Color.lerp(label, theme.getForegroundDark(), active).mulAlpha(alpha);
            // Icon + label are ONE centred content band against the chip centre - the shared
            // leading-with-glyph formula every button wears.
            ButtonDrawer.leading(context, chipFont, chipIcon, group.icon(), group.label(),
                    cellX + CHIP_PAD_X, cellY, CHIP_HEIGHT, cellWidth - CHIP_PAD_X * 2f, label, label, hover);
            // A quiet trailing dot marks a group carrying edited values.
            if (dirtyCountOf(group) > 0) {
                context.drawRoundedRect(cellX + cellWidth - CHIP_DOT - CHIP_DOT_INSET, cellY + CHIP_DOT_INSET, CHIP_DOT, CHIP_DOT,
                        RadiusFactory.pill(CHIP_DOT), Color.lerp(theme.getColor(), theme.getForegroundDark(), active).mulAlpha(alpha));
            }
            ButtonDrawer.end(context, q);
            // The tooltip opens once hover has eased past half, not on the first hovered frame.
            if (hover > HALF) {
                Tooltips.tooltip(group, dirtyCountOf(group) > 0 ? group.description() + CHIP_DIRTY_SUFFIX : group.description(),
                        cellX, cellY, cellWidth, CHIP_HEIGHT, Tooltips.Anchor.BELOW);
            }
            // The click switches group through activeGroup, so a chip click also starts the fade
            // and requests the scroll reset.
            regions.add(cellX, cellY, cellWidth, CHIP_HEIGHT, () -> activeGroup(group));
        }
        // Height of the grid with gaps only between rows: 3 rows give 3 * 19 + 2 * 4 = 65.
        return rows * CHIP_HEIGHT + (rows - 1) * CHIP_GAP;
    }

    /**
     * The status line under the chips: the active group's description (dimmed secondary), swapped
     * in the same one-line slot for an edited summary and a Revert action once any value of the
     * group differs from its default. The slot is fixed in every state, so nothing below shifts.
     * Returns the slot's bottom edge for the caller to continue from.
     */
    private float drawStatus(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                             Theme theme, float mouseX, float mouseY) {
        // The slot starts STATUS_BUTTON_PAD below the chips, and the method returns buttonY +
        // STATUS_HEIGHT, so the status line always consumes 21.
        float buttonY = y + STATUS_BUTTON_PAD;
        int dirty = dirtyCountOf(activeGroup);
        // The description<->summary swap eases over one [0,1] value rather than snapping; the
        // Revert action rides the same value.
        float resetness = motion.select(KEY_STATUS, MotionRole.MEDIUM, dirty > 0);
        SizedFont statusFont = TextRenderer.font(TextRole.MICRO);
        SizedFont statusIcon = Fonts.ICONS.getFont(5f);
        // Button width is the measured glyph-and-label content plus padding on both sides,
        // right-aligned to the slot.
        float buttonWidth = STATUS_BUTTON_PAD * 2f
                + ButtonDrawer.contentWidth(statusFont, statusIcon, "G", SUMMARY_REVERT);
        float buttonX = x + width - buttonWidth;
        // The text narrows to clear the Revert action as the reset state settles.
        float descriptionWidth = width - (buttonWidth + STATUS_GAP) * resetness;
        // Shared vertical formula: the text centres on the status slot.
        float textY = buttonY + (STATUS_HEIGHT - statusFont.height()) * HALF;
        // Each layer is skipped once its alpha is effectively zero.
        if (1f - resetness > 0.001f) {
            context.drawScrollingText(statusFont, activeGroup.description(), x, textY,
                    descriptionWidth, theme.getGray().mulAlpha(alpha * (1f - resetness)), true);
        }
        if (resetness > 0.001f) {
            // While the state eases out after a revert, dirty is already 0 but the summary is
            // still fading; clamping to 1 keeps the fading text from reading 0 values changed.
            String summary = summaryLabel(Math.max(dirty, 1));
            context.drawRoundedRect(x, buttonY + STATUS_BUTTON_PAD, STATUS_DOT, STATUS_DOT, RadiusFactory.pill(STATUS_DOT), theme.getColor().mulAlpha(alpha * resetness));
            context.drawScrollingText(statusFont, summary, x + STATUS_DOT + CHIP_ICON_GAP,
                    textY, descriptionWidth - STATUS_DOT - CHIP_ICON_GAP, theme.getGrayLight().mulAlpha(alpha * resetness), true);
            // Hover eases via the shared tracker rather than snapping; the ghost button's fill and
            // its muting lift ride the same resting-to-hover interpolation.
            boolean hovered = dirty > 0 && ButtonDrawer.hits(mouseX, mouseY, buttonX, buttonY, buttonWidth, STATUS_HEIGHT, motion.peekHover(KEY_REVERT), STATUS_BUTTON_PAD);
            float hover = motion.hover(KEY_REVERT, hovered);
            float buttonAlpha = alpha * resetness;
            boolean q = ButtonDrawer.begin(context, buttonX, buttonY, buttonWidth, STATUS_HEIGHT, hover, STATUS_BUTTON_PAD);
            ButtonDrawer.ghost(context, buttonX, buttonY, buttonWidth, STATUS_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), theme, buttonAlpha, hover);
            Color reset = ButtonDrawer.lift(theme.getGrayLight(), theme, hover).mulAlpha(buttonAlpha);
            ButtonDrawer.content(context, statusFont, statusIcon, "G", SUMMARY_REVERT, buttonX, buttonY, buttonWidth, STATUS_HEIGHT,
                    theme.getColor().mulAlpha(buttonAlpha), reset, hover);
            ButtonDrawer.end(context, q);
            if (hover > HALF) {
                Tooltips.tooltip(KEY_REVERT, SUMMARY_TOOLTIP, buttonX, buttonY, buttonWidth, STATUS_HEIGHT, Tooltips.Anchor.LEFT);
            }
            // The revert click region exists only while the group has edited values, even though
            // the button may still be visible as it fades out.
            if (dirty > 0) {
                regions.add(buttonX, buttonY, buttonWidth, STATUS_HEIGHT, this::revertActiveGroup);
            }
        }
        return buttonY + STATUS_HEIGHT;
    }

    /** Memoised {@code N value changed} label: rebuilt only when the count moves, never per frame. */
    private String summaryLabel(int dirty) {
        // Only a changed count rebuilds the string, so a steady count reuses the same label every
        // frame.
        if (dirty != summaryCount) {
            summaryCount = dirty;
            summaryLabel = dirty + (dirty == 1 ? SUMMARY_ONE : SUMMARY_MANY);
        }
        return summaryLabel;
    }

    /**
     * Paints the group's hero panels, if it has any, and returns the y below them. The Colour group
     * carries the palette wheel with its companion panels, the Motion group its timings preview;
     * every other group returns {@code y} unchanged, so the layout is untouched.
     */
    private float drawHero(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                           Theme theme, float mouseX, float mouseY) {
        if (activeGroup == TokenGroup.COLOUR) {
            // The wheel reports its own width for a given size; it is centred horizontally in the
            // body.
            float wheelW = wheel.width(WHEEL_SIZE);
            float wheelX = x + (width - wheelW) * HALF;
            wheel.render(context, wheelX, y, WHEEL_SIZE, alpha, edited, mouseX, mouseY);
            // Click lambdas pass edited at click time so the wheel and dial edit the current
            // theme.
            regions.add(wheelX, y, wheelW, wheel.height(WHEEL_SIZE), (mx, my) -> wheel.mouseClicked(mx, my, edited));
            // Each panel starts HERO_GAP below the previous one's reported height, so the Colour
            // stack is wheel, harmony, accent dial, roles, readability.
            float harmonyY = y + wheel.height(WHEEL_SIZE) + HERO_GAP;
            harmonyPicker.render(context, regions, x, harmonyY, width, alpha, theme, edited, mouseX, mouseY, motion);
            float rampY = harmonyY + harmonyPicker.height() + HERO_GAP;
            ramp.render(context, x, rampY, width, alpha, edited, mouseX, mouseY);
            regions.add(x, rampY, width, ramp.height(), (mx, my) -> ramp.mouseClicked(mx, my, edited));
            float rolesY = rampY + ramp.height() + HERO_GAP;
            // The roles panel gets the wheel's current target, so the two panels show the same
            // selection.
            roles.render(context, regions, x, rolesY, width, alpha, theme, edited, wheel.target(), mouseX, mouseY, motion);
            float matrixY = rolesY + roles.height(width) + HERO_GAP;
            matrix.render(context, regions, x, matrixY, width, alpha, theme, edited, mouseX, mouseY, motion);
            // Only the last panel adds SECTION_GAP, separating the hero stack from the tiles.
            return matrixY + matrix.height() + SECTION_GAP;
        }
        if (activeGroup == TokenGroup.MOTION) {
            motionPreview.render(context, x, y, width, alpha, theme, mouseX, mouseY, motion);
            regions.add(x, y, width, motionPreview.height(), (mx, my) -> motionPreview.mouseClicked(mx, my));
            return y + motionPreview.height() + SECTION_GAP;
        }
        return y;
    }

    /** Paints the group's style tile gallery and returns the y below it, or {@code y} unchanged when the group has none. Rendered before the disclosure so the hierarchy reads tiles, then exact values. */
    private float drawTiles(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                            Theme theme, float mouseX, float mouseY) {
        // Groups with no catalogue entries skip the gallery and consume no height.
        var specs = StyleCatalog.rowsFor(activeGroup);
        if (specs.isEmpty()) {
            return y;
        }
        tiles.render(context, regions, specs, x, y, width, alpha, theme, edited, mouseX, mouseY, motion);
        return y + tiles.height(specs, width) + SECTION_GAP;
    }

    /**
     * The quiet disclosure that keeps the exact-value sliders out of the primary path - the full
     * token set is one click away, but never the first impression. Takes height only when the
     * active group has exact rows the tiles don't already reach.
     */
    private float drawAdvancedToggle(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                                     Theme theme, float mouseX, float mouseY) {
        // Only rows not driven by a tile count; if every row is tile-driven the disclosure is not
        // drawn and its height is not taken.
        List<ThemeSettingRow> advanced = advancedOf(activeGroup);
        if (advanced.isEmpty()) {
            return y;
        }
        boolean open = expanded.contains(activeGroup);
        // Hover is keyed by the shared ADVANCED_LABEL string, while the open state below is keyed
        // by the group's label, so each group eases its own open state.
        boolean buttonHovered = ButtonDrawer.hits(mouseX, mouseY, x, y, width, ADVANCED_HEIGHT, motion.peekHover(ADVANCED_LABEL), SECTION_GAP);
        float hover = motion.hover(ADVANCED_LABEL, buttonHovered);
        float active = motion.select(activeGroup.label(), MotionRole.FAST, open);
        boolean q = ButtonDrawer.begin(context, x, y, width, ADVANCED_HEIGHT, hover, SECTION_GAP);
        ButtonDrawer.ghost(context, x, y, width, ADVANCED_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL), theme, alpha, hover);
        SizedFont advancedIcon = Fonts.ICONS.getFont(5f);
        SizedFont advancedFont = TextRenderer.font(TextRole.MICRO);
        // The glyph swaps with the open state; the label colour eases toward white as it opens.
        String glyph = open ? "R" : "Q";
        Color label = Color.lerp(theme.getGrayLight(), theme.getWhite(), active);
        label = ButtonDrawer.lift(label, theme, hover);
        ButtonDrawer.leading(context, advancedFont, advancedIcon, glyph, advancedLabel(advanced.size()), x + ADVANCED_PAD, y, ADVANCED_HEIGHT,
                width - ADVANCED_PAD * 2f, theme.getColor().mulAlpha(alpha), label.mulAlpha(alpha), hover);
        ButtonDrawer.end(context, q);
        // The click toggles: remove returns false when the group was collapsed, so it is then
        // added. The lambda reads activeGroup when it fires.
        regions.add(x, y, width, ADVANCED_HEIGHT, () -> {
            if (!expanded.remove(activeGroup)) {
                expanded.add(activeGroup);
            }
        });
        // The disclosure consumes its height plus a section gap even when collapsed.
        return y + ADVANCED_HEIGHT + SECTION_GAP;
    }

    /** Memoised disclosure label with the exact-values count, rebuilt only when the count changes. */
    private String advancedLabel(int count) {
        if (count != advancedCount) {
            // Called only with a count of at least one, so the -1 start always forces the first
            // build.
            advancedCount = count;
            advancedText = ADVANCED_LABEL + COUNT_OPEN + count + COUNT_CLOSE;
        }
        return advancedText;
    }

    /** Paints {@link #visible} at the running cursor; group sub-headings appear only while searching. Rows outside the {@code top}..{@code bottom} band are culled. */
    private float drawRows(RenderContext context, ClickRegions regions, float x, float y, float width, float alpha,
                           Theme theme, float mouseX, float mouseY, float top, float bottom, boolean searching) {
        // Colours are packed once per call with the body alpha, since every Setting render takes
        // ints.
        int accent = theme.getColor().getRGBWithAlpha(alpha);
        int fg = theme.getWhite().getRGBWithAlpha(alpha);
        int gray = theme.getGrayLight().getRGBWithAlpha(alpha);
        float cursor = y;
        // With an empty query, visible holds the group's exact rows, which drawAdvancedToggle has
        // already found non-empty, so an empty list here only occurs for a search miss.
        if (visible.isEmpty()) {
            // Search-miss: a quiet in-place block, never a blank scroll panel.
            return drawEmptyState(context, x, cursor, width, alpha, theme);
        }
        TokenGroup lastGroup = null;
        for (ThemeSettingRow entry : visible) {
            // A sub-header leads each group's run while searching; rows stay contiguous by group.
            if (searching && entry.token().group() != lastGroup) {
                lastGroup = entry.token().group();
                // Headers outside the viewport are not drawn, but their height is still added so
                // positions below stay correct.
                if (cursor + SEARCH_HEADER_HEIGHT >= top && cursor <= bottom) {
                    drawSearchHeader(context, lastGroup, x, cursor, width, alpha, theme);
                }
                cursor += SEARCH_HEADER_HEIGHT;
            }
            // Reconcile the live value before painting so a dial drag reaches the readout this frame.
            entry.sync();
            float rowHeight = entry.height();
            // Drawn when the row's bottom is no more than one row height above the clip top and
            // its top is not below the floor; culled rows still advance the cursor so the content
            // height is the full list.
            if (cursor + rowHeight >= top - rowHeight && cursor <= bottom) {
                entry.setting().render(context, mouseX, mouseY, x, cursor, width, alpha, 1f, accent, fg, gray, theme);
                // One click region per drawn row forwards a left click to the setting and always
                // reports it handled.
                regions.add(x, cursor, width, rowHeight, (mouseButtonX, mouseButtonY) -> {
                    entry.setting().onMouseClicked(mouseButtonX, mouseButtonY, MouseButton.LEFT);
                    return true;
                });
                // The marker's region is added after the row's; it sits over the row's left edge.
                drawMarker(context, regions, entry, x, cursor, rowHeight, alpha, theme, mouseX, mouseY);
            }
            cursor += rowHeight + ROW_GAP;
        }
        // The running cursor ends ROW_GAP below the last row.
        return cursor;
    }

    /** A quiet group glyph + label + hairline leading a search-grouped run of rows. */
    private void drawSearchHeader(RenderContext context, TokenGroup group, float x, float y, float width, float alpha, Theme theme) {
        SizedFont sub = TextRenderer.font(TextRole.MICRO);
        SizedFont subIcon = Fonts.ICONS.getFont(5.5f);
        // The icon and the label each centre on the header height using their own font heights.
        float textY = y + (SEARCH_HEADER_HEIGHT - sub.height()) * HALF;
        context.drawText(subIcon, group.icon(), x, y + (SEARCH_HEADER_HEIGHT - subIcon.height()) * HALF, theme.getColor().mulAlpha(alpha));
        float labelX = x + subIcon.width(group.icon()) + CHIP_ICON_GAP;
        context.drawText(sub, group.label(), labelX, textY, theme.getGrayLight().mulAlpha(alpha));
        float ruleX = labelX + sub.width(group.label()) + CHIP_ICON_GAP;
        // The hairline runs from after the label to the right edge at the header's mid-height; a
        // label wider than the space gives a zero-width rule instead of a negative one.
        context.drawRect(ruleX, y + SEARCH_HEADER_HEIGHT * HALF, Math.max(x + width - ruleX, 0f), 1f, theme.getForegroundStroke().mulAlpha(alpha));
    }

    /**
     * The search-miss empty block: a quiet glyph, a centred caption and a hint. Returns the y below
     * the block so the scroll clamp measures a true last frame. No button - editing the query is the
     * only way out.
     */
    private float drawEmptyState(RenderContext context, float x, float y, float width, float alpha, Theme theme) {
        SizedFont glyphFont = Fonts.ICONS.getFont(EMPTY_GLYPH_SIZE);
        SizedFont captionFont = TextRenderer.font(TextRole.CAPTION);
        SizedFont hintFont = TextRenderer.font(TextRole.MICRO);
        float centreX = x + width * HALF;
        // The glyph is centred on the body's midline from its measured width.
        context.drawText(glyphFont, "V", centreX - glyphFont.width("V") * HALF, y, theme.getForegroundLightStroke().mulAlpha(alpha));
        float captionY = y + glyphFont.height() + EMPTY_GAP;
        context.drawText(captionFont, EMPTY_SEARCH, centreX - captionFont.width(EMPTY_SEARCH) * HALF, captionY, theme.getGrayLight().mulAlpha(alpha));
        float hintY = captionY + captionFont.height() + 2.5f;
        // The hint is given the full width and drawn by the scrolling-text routine.
        context.drawScrollingText(hintFont, EMPTY_HINT, x, hintY, width, theme.getGray().mulAlpha(alpha), true);
        // The returned height is fixed, not the sum of the font heights drawn above.
        return y + EMPTY_BLOCK_HEIGHT;
    }

    /** Edited-variable marker: a small accent dot, hover-grown, with a revert hint as its tooltip; clicking it reverts the row. */
    private void drawMarker(RenderContext context, ClickRegions regions, ThemeSettingRow entry, float x, float y,
                            float rowHeight, float alpha, Theme theme, float mouseX, float mouseY) {
        // Only edited rows get a marker, and with it the revert click region.
        if (!entry.isModified()) {
            return;
        }
        float centreY = y + rowHeight * HALF;
        float markerX = x + MARKER_INSET;
        // The generous hit zone, centred on the dot, is both the hover target and the revert click.
        boolean hovered = MathUtil.isHovered(mouseX, mouseY, markerX - MARKER_HIT * HALF, centreY - MARKER_HIT * HALF, MARKER_HIT, MARKER_HIT);
        float hover = motion.hover(entry, hovered);
        // The dot doubles with full hover, from 3 to 6; shifting left by half the growth keeps it
        // grown around its resting spot.
        float size = MARKER_SIZE * (1f + hover);
        context.drawRoundedRect(markerX - (size - MARKER_SIZE) * HALF, centreY - size * HALF, size, size, RadiusFactory.pill(size), theme.getColor().mulAlpha(alpha));
        if (hover > HALF) {
            Tooltips.tooltip(entry.token(), REVERT_TOOLTIP, markerX, centreY - MARKER_HIT * HALF, MARKER_HIT, MARKER_HIT, Tooltips.Anchor.RIGHT);
        }
        // Clicking the hit zone reverts this row only.
        regions.add(markerX - MARKER_HIT * HALF, centreY - MARKER_HIT * HALF, MARKER_HIT, MARKER_HIT, entry::revert);
    }

    /** Restores every edited value of the active group to its default - the status line's Revert action. */
    private void revertActiveGroup() {
        // A group with no rows falls back to an empty list, so the loop does nothing.
        for (ThemeSettingRow entry : byGroup.getOrDefault(activeGroup, List.of())) {
            if (entry.isModified()) {
                entry.revert();
            }
        }
        // Zero the sample time so the chip dots and the status summary resample on the next frame
        // instead of idling a cadence window in the reset state.
        dirtySampledAt = 0L;
    }

    /** Edited-value count memoised by {@link #sampleDirtyCounts}: the chip dots and the status summary read one cheap pass per cadence, never per row per frame. */
    private int dirtyCountOf(TokenGroup group) {
        Integer count = dirtyCounts.get(group);
        // Groups not yet sampled read as zero.
        return count == null ? 0 : count;
    }

    /** Recounts the edited values per group at most once per {@link #DIRTY_SAMPLE_MILLIS}; between samples every reader sees the previous counts. */
    private void sampleDirtyCounts(Theme theme) {
        long now = System.currentTimeMillis();
        // Example: a sample at 1000 and a render at 1100 keeps the old counts; a render at 1150 or
        // later recounts.
        if (now - dirtySampledAt < DIRTY_SAMPLE_MILLIS) {
            return;
        }
        dirtySampledAt = now;
        for (TokenGroup group : TokenGroup.values()) {
            int count = 0;
            for (ThemeSettingRow entry : byGroup.getOrDefault(group, List.of())) {
                // Counts compare tokens against the passed theme, which render supplies as the
                // edited one.
                if (entry.token().isModified(theme)) {
                    count++;
                }
            }
            // Every group gets an entry, including zero, so a reverted group's dot clears on the
            // next sample.
            dirtyCounts.put(group, count);
        }
    }

    /** Exact-value sliders for a group: the rows no tile drives. Empty for groups whose rows are all tile-driven. */
    private List<ThemeSettingRow> advancedOf(TokenGroup group) {
        // A fresh list each call, so callers may keep it without it changing under them.
        List<ThemeSettingRow> exact = new ArrayList<>();
        for (ThemeSettingRow entry : byGroup.getOrDefault(group, List.of())) {
            if (!entry.token().isTileDriven()) {
                exact.add(entry);
            }
        }
        return exact;
    }

    /** Rebuilds {@link #visible}. An empty query shows the active group's exact rows; a non-empty query ranges every group, matched by token label or description (substring, case-insensitive). Returns whether results are grouped (one sub-header per group). */
    private boolean collectVisible(String search) {
        visible.clear();
        // Null and whitespace-only queries count as no search; the query is lowercased with the
        // root locale, and each label and description is lowercased the same way before the
        // substring test.
        String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            // Without a query only the active group's exact rows are candidates; drawing them
            // still depends on the disclosure being open.
            visible.addAll(advancedOf(activeGroup));
            return false;
        }
        // Matches are gathered in group enum order and in row order inside each group.
        for (TokenGroup group : TokenGroup.values()) {
            for (ThemeSettingRow entry : byGroup.getOrDefault(group, List.of())) {
                ThemeToken token = entry.token();
                if (token.label().toLowerCase(Locale.ROOT).contains(query)
                        || token.description().toLowerCase(Locale.ROOT).contains(query)) {
                    visible.add(entry);
                }
            }
        }
        return true;
    }

    /**
     * The wheel and accent dial are released before the gate, so a drag that ends while the rows
     * are hidden still clears.
     */
    public void mouseReleased(double mouseX, double mouseY, MouseButton button) {
        wheel.mouseReleased();
        ramp.mouseReleased();
        if (!rowsRendered) {
            return;
        }
        // Every drawn row receives the release, not only the one under the pointer, so whichever
        // row holds a drag can end it.
        for (ThemeSettingRow entry : visible) {
            entry.setting().onMouseReleased(mouseX, mouseY, button);
        }
    }

    public void mouseDragged(double mouseX, double mouseY, MouseButton button, double dragX, double dragY, Theme theme) {
        // A drag held by the wheel, then the dial, takes priority and the rows never see it.
        if (wheel.isDragging()) {
            wheel.mouseDragged(mouseX, mouseY, theme);
            return;
        }
        if (ramp.isDragging()) {
            ramp.mouseDragged(mouseX, mouseY, theme);
            return;
        }
        if (!rowsRendered) {
            return;
        }
        for (ThemeSettingRow entry : visible) {
            entry.setting().onMouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!rowsRendered) {
            return false;
        }
        boolean consumed = false;
        // Every row sees the key even after one consumes it; the result is true if any did.
        for (ThemeSettingRow entry : visible) {
            if (entry.setting().keyPressed(keyCode, scanCode, modifiers)) {
                consumed = true;
            }
        }
        return consumed;
    }

    public boolean charTyped(char character, int modifiers) {
        if (!rowsRendered) {
            return false;
        }
        boolean consumed = false;
        for (ThemeSettingRow entry : visible) {
            if (entry.setting().charTyped(character, modifiers)) {
                consumed = true;
            }
        }
        return consumed;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (!rowsRendered) {
            return false;
        }
        // Unlike keys, scrolling stops at the first row that handles it.
        for (ThemeSettingRow entry : visible) {
            if (entry.setting().mouseScrolled(mouseX, mouseY, amountX, amountY)) {
                return true;
            }
        }
        return false;
    }

    /** True while the palette wheel or the accent dial is being dragged. */
    public boolean isDragging() {
        // The screen can use this to hold the pointer on the panels while they drag.
        return wheel.isDragging() || ramp.isDragging();
    }

    /** Builds the row-per-token map once, on first render. */
    private void ensureBindings() {
        // A non-empty map means the rows are built; they are reused for every later frame.
        if (!byGroup.isEmpty()) {
            return;
        }
        for (ThemeToken token : ThemeTokens.all()) {
            // Rows are appended in ThemeTokens order, which sets the row order within each group
            // everywhere they are listed.
            byGroup.computeIfAbsent(token.group(), group -> new ArrayList<>()).add(ThemeSettingRow.of(token));
        }
    }
}
