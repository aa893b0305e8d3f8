/*
 * Draws an auction-house helper on top of a vanilla chest screen once a chat command and the
 * opened chest have been matched as an auction page. Each frame, render() feeds the open menu to
 * the shared scanner, waits for the detector's confirmation, and then paints slot overlays, a
 * statistics panel with a price chart, and a purchase-planner input block. The input handlers
 * (mouseClicked, mouseScrolled, keyPressed) run between frames and hit-test against rectangles the
 * last render stored. All state is static and tied to one tracked screen. reset() or a screen
 * change clears it, and the planner only reruns when the scan revision or the typed quantity
 * changes.
 */
package evo.systems.base.modules.impl.auction;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.access.GuiScaleAccess;
import evo.render.CornerRadii;
import evo.render.GuiLayerCapture;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.EasingCurve;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.AucHelperModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class AuctionOverlay {
    // ── Constants ─────────────────────────────────────────────────────────────
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Single scanner shared by rendering, planning and diagnostics; its revision counter drives
     * both the slot animation restamps and the plan recomputation.
     */
    private static final AuctionScanner SCANNER = new AuctionScanner();
    /**
     * Pairs remembered chat commands with a chest title. onCommand records commands with a
     * timestamp, and render() asks it to confirm each frame.
     */
    private static final AuctionCommandDetector DETECTOR = new AuctionCommandDetector();
    /**
     * Holds the current buy plan. syncPlan() fills it from the scanner, drawSlots reads per-slot
     * buy order from it, and drawPlanBlock reads its totals.
     */
    private static final AuctionPlanner PLANNER = new AuctionPlanner();
    /**
     * Exposed through tooltipLayer(); capturesTooltip() tells callers whether to route tooltips
     * into it.
     */
    private static final GuiLayerCapture TOOLTIP_LAYER = new GuiLayerCapture();

    /** Slot footprint in the AH menu grid. */
    private static final int SLOT_SIZE = 16;

    /** Slots per page row in the vanilla AH grid. */
    private static final int GRID_COLUMNS = 9;

    /**
     * Margin added on every side of the 16-unit icon, so highlight frames, veils and gloss cover
     * an 18-unit box starting one unit above and left of the slot.
     */
    private static final float FRAME_PAD = 1F;
    /** Highlight box edge around an item (icon + {@link #FRAME_PAD}). */
    private static final float FRAME_SIZE = SLOT_SIZE + FRAME_PAD * 2;
    private static final float FRAME_RADIUS = 3F;
    private static final float FRAME_THICKNESS = 1F;
    /** Frame stroke alpha for <em>good</em> lots (best few). */
    private static final float FRAME_ALPHA = 0.9f;
    /**
     * Fill alpha inside the best-lot frame; multiplied by the reveal alpha, so the tint fades in
     * with the slot.
     */
    private static final float TINT_ALPHA = 0.16f;
    /**
     * Used both for the fixed veil on gone lots and, scaled by reveal alpha, for dimming
     * overpriced lots.
     */
    private static final float DIM_ALPHA = 0.42f;

    /**
     * Only the best {@value} lots get the accent ring; the crown marks the
     * single cheapest lot.
     */
    private static final int BEST_LOTS = 3;

    // Filtered slots get a flat veil and a red diagonal strike.
    private static final float VEIL_ALPHA = 0.62f; // veil strong enough to blank the item
    /**
     * Strike alpha is multiplied by the slot's reveal alpha, like the veil, so both appear
     * together.
     */
    private static final float STRIKE_ALPHA = 0.55f;
    /**
     * Inset of 3 on a 16 slot makes the strike run 10 units each way, from (3,13) to (13,3) inside
     * the slot.
     */
    private static final float STRIKE_INSET = 3F; // diagonal inset from the edges

    // Slot reveal: each lot fades and grows in, staggered diagonally.
    private static final long APPEAR_MS = 360L;
    /**
     * Per grid step of the diagonal cascade: slot at column gx, row gy starts (gx + gy) × 28 ms
     * after the restamp, so the far corner of a 9×6 grid starts 13 × 28 = 364 ms later.
     */
    private static final long STAGGER_MS = 28L;
    /**
     * Best-lot frames start at 55% of full size; the remaining 45% is added by the eased reveal
     * progress.
     */
    private static final float APPEAR_START_SCALE = 0.55f;

    // Crown around the cheapest lot: a breathing neon border.
    private static final float CROWN_PAD = 2.5F;
    /**
     * Crown geometry: the box is 16 + 2 × 2.5 = 21 units wide, and the comet runs along the same
     * box.
     */
    private static final float CROWN_RADIUS = 4.5F;
    private static final float CROWN_THICKNESS = 1.3F;
    private static final float CROWN_GLOW_RADIUS = 7F;
    /**
     * Glow strength is CROWN_GLOW_BASE + CROWN_GLOW_PULSE × breath, with breath in 0..1, so it
     * swings between 0.65 and 1.0.
     */
    private static final float CROWN_GLOW_BASE = 0.65f;
    private static final float CROWN_GLOW_PULSE = 0.35f;
    private static final float CROWN_GLOW_EXPONENT = 2.2f;
    /**
     * Angular speed of the breathing sine in radians per second; one full breath lasts 2π / 3.2 ≈
     * 1.96 s.
     */
    private static final float CROWN_PULSE_SPEED = 3.2f;

    // Comet orbits the crown frame once per period, with a fading trail.
    private static final float COMET_PERIOD_MS = 1700f;
    /**
     * Number of dots drawn per frame: the head plus seven trailing dots, each COMET_TRAIL_STEP of
     * a lap behind the previous one.
     */
    private static final int COMET_TRAIL = 8;
    /**
     * 0.035 of a lap per dot, so the tail spans 7 × 0.035 = 0.245 of the perimeter, roughly one
     * side of the crown box.
     */
    private static final float COMET_TRAIL_STEP = 0.035f;
    private static final float COMET_HEAD = 2.4f; // head dot size

    // Gloss sweep across the cheapest slot: active for part of each period.
    private static final float GLOSS_PERIOD_MS = 2600f;
    /**
     * Fraction of the gloss period during which the sweep is drawn: 0.45 × 2600 ms = 1170 ms of
     * sweep, then about 1430 ms of rest.
     */
    private static final float GLOSS_ACTIVE = 0.45f;
    /**
     * The sweep position runs from -0.6 to 1.6, so the highlight band enters and leaves fully
     * outside the box instead of popping in at an edge.
     */
    private static final float GLOSS_LEAD = 0.6f;
    private static final float GLOSS_SIGMA = 0.16f;
    /**
     * Gloss alpha on a 0..255 scale, multiplied by the slot's reveal alpha and rounded.
     */
    private static final int GLOSS_ALPHA = 150;

    // Price tag: small pill above a slot.
    private static final float TAG_FONT = 5.2F;
    /**
     * Horizontal padding on each side of the tag text; the pill width is text width plus 2.6.
     */
    private static final float TAG_PAD_X = 1.3F;
    private static final float TAG_HEIGHT = 6.2F;
    private static final float TAG_LIFT = 1.2F;
    private static final float TAG_BG_ALPHA = 0.78f;

    // ── Statistics panel geometry ─────────────────────────────────────────────
    private static final float PANEL_WIDTH = 104F;
    /**
     * Gap between the chest edge and the panel on whichever side the panel lands.
     */
    private static final float PANEL_GAP = 8F;
    /**
     * Inner padding, so the content width is 104 - 14 = 90 units.
     */
    private static final float PANEL_PAD = 7F;
    /** Minimum left margin before the panel moves to the right of the chest. */
    private static final float PANEL_EDGE = 4F;

    /**
     * Font sizes and vertical spacing feed the up-front panel height sum in drawPanel; changing
     * one moves every later row.
     */
    private static final float TITLE_FONT = 8F;
    private static final float ROW_FONT = 6.5F;
    private static final float ROW_GAP = 3.2F;
    private static final float CHART_HEIGHT = 30F;
    private static final float CHART_GAP = 0.8F;

    /** Column count in the price chart sparkline. */
    private static final int CHART_BARS = 27;
    /**
     * A GUI scale within 0.001 of 1 is treated as no scaling, so render() skips the
     * push/translate/scale/pop around the overlay.
     */
    private static final float SCALE_EPSILON = 0.001f;

    // ── Timing ────────────────────────────────────────────────────────────────
    /** Widest a chart column is allowed to grow. */
    private static final float MAX_BAR_WIDTH = 5F;
    /**
     * Bar b starts growing b × 16 ms after chartStart; with 27 bars the last one starts 416 ms
     * late and finishes at 836 ms.
     */
    private static final long BAR_STAGGER_MS = 16L;
    /** Time for one chart bar to grow to full height. */
    private static final long BAR_GROW_MS = 420L;

    /** Horizontal slide distance of the panel's entrance. */
    private static final float PANEL_SLIDE = 10F;
    /**
     * Duration of the panel's slide and fade, measured from panelStart.
     */
    private static final long PANEL_FADE_MS = 260L;

    /** How fast the displayed min/avg/max ease toward the page's true value. */
    private static final float NUMBER_RATE = 12f; // per second

    /**
     * Alpha factors for the panel's border and card surface, multiplied by the panel's eased fade.
     */
    private static final float BORDER_ALPHA = 0.45f;
    private static final float FOREGROUND_ALPHA = 0.92f;

    // ── Purchase planner (the maths lives in {@link AuctionPlanner}) ──────────

    /** Quantity-field width cap — keeps the block compact. */
    private static final int MAX_NEED_DIGITS = 4;
    /** Quantity meaning "no plan". */
    private static final int NO_NEED = 0;
    /**
     * Upper clamp for setNeed; it matches the four-digit typing limit, so typed and stepped values
     * share one range.
     */
    private static final int MAX_NEED = 9999;
    /** Click steps: ± one unit, or ± ten for a large step. */
    private static final int STEP_SMALL = 1;
    /**
     * Applied when the caller reports a large step; setNeed clamps the result, so stepping past
     * either end stops at 0 or 9999.
     */
    private static final int STEP_LARGE = 10;

    /**
     * Planner block spacing and alpha factors; drawPanel's planHeight and the click rectangles
     * depend on BLOCK_PAD and FIELD_HEIGHT.
     */
    private static final float BLOCK_PAD = 4F;
    private static final float BLOCK_GAP = 3.5F;
    private static final float SECTION_GAP = 6F;
    private static final float BLOCK_TINT_ALPHA = 0.07f;
    private static final float BLOCK_BORDER_IDLE = 0.22f;
    private static final float BLOCK_BORDER_FOCUS = 0.75f;
    private static final float FIELD_HEIGHT = 16f;
    private static final float FIELD_PAD_X = 4f;
    private static final float FIELD_IDLE_ALPHA = 0.30f;
    /**
     * Square-ish button width; the minus button sits BLOCK_PAD in from the block's left edge and
     * the plus button the same distance in from its right edge.
     */
    private static final float STEP_BUTTON = 13f;
    private static final float STEP_GAP = 2f;
    private static final float STEP_IDLE_ALPHA = 0.55f;
    /** Size of the drawn ± mark. */
    private static final float STEP_ICON = 5f;

    /**
     * Thickness of the minus bar and of the vertical plus bar, also used to round their ends.
     */
    private static final float STEP_STROKE = 1.2f;
    /** Font size of the entered quantity. */
    private static final float NEED_FONT = 9f;

    /**
     * Caption font for the NEED label at the left of the field.
     */
    private static final float NEED_LABEL_FONT = 5.6f;
    /** Focus highlight eases toward its target at this rate (per second). */
    private static final float FOCUS_RATE = 14f;

    /**
     * Caret geometry; when focused, the value text is pushed left by CARET_WIDTH + CARET_GAP so
     * the caret has room.
     */
    private static final float CARET_WIDTH = 0.8f;
    private static final float CARET_GAP = 1.2f;
    /**
     * Caret is visible for 530 ms, then hidden for 530 ms, because it is drawn only when now / 530
     * is even.
     */
    private static final long CARET_BLINK_MS = 530L;
    /** Border thickness of planned slots. */
    private static final float PLAN_THICKNESS = 1.4f;

    /** Plan badge: order number pinned to each planned slot. */
    private static final float BADGE_FONT = 5.6f;
    /**
     * Badge height and minimum width; a wider label grows the badge to label width + 2.6.
     */
    private static final float BADGE_SIZE = 7f;
    private static final float BADGE_INSET = 1f;

    // ── Palette (RGB) ─────────────────────────────────────────────────────────
    private static final int GOOD_RGB = 0x3DDC84;
    /**
     * Heat scale endpoints: heatColor blends GOOD → MID over the first half of its input and MID →
     * BAD over the second.
     */
    private static final int MID_RGB = 0xFFC94A;
    private static final int BAD_RGB = 0xFF4D5E;
    private static final int CROWN_RGB = 0x5CFFB0;
    private static final int PLAN_RGB = 0x4FC3FF;
    private static final int VEIL_RGB = 0x0B0B10;
    private static final int TAG_BG_RGB = 0x101016;
    private static final int WHITE_RGB = 0xFFFFFF;

    // ── Formatting ────────────────────────────────────────────────────────────
    private static final long NANOS_PER_MS = 1_000_000L;
    /**
     * Together with NANOS_PER_MS, converts a nanosecond frame delta to seconds: 16,000,000 ns /
     * 1,000,000 / 1000 = 0.016 s.
     */
    private static final float MS_PER_SECOND = 1000f;

    // ── Compact formatting thresholds ──────────────────────────────────────
    /** Scales for K/M/B compact labels. */
    private static final double THOUSAND = 1_000.0;
    /**
     * Thresholds checked from largest to smallest in compact(), so each value takes the biggest
     * suffix it reaches.
     */
    private static final double MILLION = 1_000_000.0;
    private static final double BILLION = 1_000_000_000.0;

    /** Under 10 units: one decimal still fits its slot. */
    private static final double TAG_DECIMAL_LIMIT = 10.0;
    /** Under 100 units: one decimal still fits the panel column. */
    private static final double PANEL_DECIMAL_LIMIT = 100.0;
    /**
     * Suffixes appended after trim() has scaled the value.
     */
    private static final String SUFFIX_K = "K";
    private static final String SUFFIX_M = "M";
    private static final String SUFFIX_B = "B";

    // ── Panel text ──────────────────────────────────────────────────────────
    private static final String TITLE = "AucHelper";
    /**
     * Row labels drawn by row() at the left edge of the panel's content width.
     */
    private static final String LABEL_MIN = "Min";
    private static final String LABEL_AVG = "Average";
    private static final String LABEL_MAX = "Max";
    private static final String LABEL_LOTS = "Lots";
    private static final String LABEL_DEAL = "Best deal";
    private static final String LABEL_HOVER = "Hovered";
    /** Quantity field and buy-summary labels. */
    private static final String LABEL_NEED = "NEED";
    /**
     * Labels for the planner result line; LABEL_SHORT is used when the page holds fewer items than
     * requested.
     */
    private static final String LABEL_PLAN = "Buy";
    private static final String LABEL_SHORT = "Only";
    /**
     * Shown centred in the field only while it is empty and unfocused.
     */
    private static final String NEED_PLACEHOLDER = "Enter amount";
    /**
     * Shown under the field when no quantity is entered.
     */
    private static final String PLAN_HINT = "Finds the cheapest lots";
    /**
     * Shown when a quantity is set but the planner reports no plan.
     */
    private static final String PLAN_NONE = "No matching lots";
    /**
     * Joins the planned item count and compact cost in the "Buy" result line.
     */
    private static final String PLAN_SEPARATOR = " pcs \u00b7 ";
    private static final String SHORT_SUFFIX = " pcs on page";
    /** Separates the pack count from its price in the "Best deal" row. */
    private static final String DEAL_SEPARATOR = " pcs \u00b7 ";
    /**
     * Appended to the hover premium; zero and negative values get no explicit sign.
     */
    private static final String PERCENT_SUFFIX = "%";
    /** Explicit sign for positive hover premiums. */
    private static final String PLUS = "+";
    /**
     * Joins the current page and page count in the panel's title row.
     */
    private static final String PAGE_SEPARATOR = "/";
    /**
     * Em dash shown for min/avg/max and best deal when there is no data.
     */
    private static final String EMPTY_VALUE = "\u2014";
    /**
     * Prefixes every lore line in the diagnostic sample, so each one in the log starts with a
     * separator.
     */
    private static final String LORE_DELIMITER = " | ";
    /** Logged at most once per screen: module enabled but zero prices parsed. */
    private static final String UNPARSED_TEMPLATE = "AucHelper found no prices in auction '{}', sample lore:{}";
    // ── Per-slot lot bookkeeping (lengths grow to the menu's slot count) ──────
    private static long[] slotStart = new long[0];
    /**
     * Arrays indexed by container slot; a slot is restamped when its item or price differs from
     * what is stored here.
     */
    private static long[] slotPrice = new long[0]; // price each animation was timed for
    /**
     * Item identity last seen per slot; null means empty, so filling with null forces every
     * occupied slot to restamp.
     */
    private static Item[] slotItem = new Item[0];
    /**
     * Compact price text per slot, recomputed only on change; null when the price is not positive,
     * which suppresses the tag.
     */
    private static String[] slotTag = new String[0]; // formatted once, drawn many

    // ── Overlay state ───────────────────────────────────────────────────────────
    private static AbstractContainerScreen<?> trackedScreen;
    /**
     * Set once the detector confirms the current screen; until then render() draws nothing and the
     * input handlers ignore events.
     */
    private static boolean confirmed;

    /** Closing fade taken from the screen's scale animation, 1 otherwise. */
    private static float animationAlpha = 1F;
    /**
     * Set only when a sample lore was actually logged; if no slot has at least two tooltip lines
     * it stays false and the search repeats next frame.
     */
    private static boolean diagnosed; // one-shot: warn only once per screen

    /**
     * -1 never matches a real revision, so syncAnimations runs on the next frame after a reset or
     * a re-confirmation.
     */
    private static long lastRevision = -1L;
    /**
     * Reset whenever any slot is restamped, so the chart bars regrow together with the slot
     * reveal.
     */
    private static long chartStart;
    /**
     * Set when the page is first confirmed; drawPanel measures its slide and fade from here.
     */
    private static long panelStart;

    /** Real delta-time for the number animation. */
    private static long lastFrameNanos;

    /** Smoothly-displayed values; ease toward the page's true figures. */
    private static float shownMin, shownAvg, shownMax;

    // ── Purchase planner state ──────────────────────────────────────────────────
    /** Typed quantity digits. */
    private static final StringBuilder needText = new StringBuilder();

    /**
     * Whether typed keys go to the quantity field. A click on the field sets it; a click
     * elsewhere, Escape or Enter clears it.
     */
    private static boolean needFocused;
    /** Whether the input block is drawn; click hit-testing uses the rects below. */
    private static boolean fieldVisible;

    /**
     * Field rectangle from the last drawPlanBlock; read by mouseClicked and drawField, so it is
     * stale until the first confirmed frame draws the panel.
     */
    private static float fieldX, fieldY, fieldWidth;

    /**
     * Block rectangle from the last drawPlanBlock; clicks and scrolls inside it are consumed even
     * when they miss a control.
     */
    private static float blockX,blockY;

    private static float blockWidth,blockHeight;
    /** Eased focus intensity: fades the border in/out instead of snapping. */
    private static float focusShown;

    /**
     * Revision and quantity the current plan was built for; -1 forces a replan on the next
     * syncPlan after reset().
     */
    private static long planRevision = -1L;
    /**
     * NO_NEED here matches an empty field, so an empty field after reset does not replan until the
     * revision moves.
     */
    private static int planNeed = NO_NEED;

    private AuctionOverlay() {
    }

    /** Tooltip capture layer. */
    public static GuiLayerCapture tooltipLayer() {
        // The same instance for the whole session; nothing in this class clears it.
        return TOOLTIP_LAYER;
    }

    // ── Events ──────────────────────────────────────────────────────────────

    /**
     * True when tooltips should be captured: only on a confirmed auction page
     * that is still open, with the module enabled.
     */
    public static boolean capturesTooltip() {
        // The screen must still be the open one; a stale trackedScreen left over from a closed
        // page does not capture.
        return confirmed && trackedScreen != null
                && MC.gui.screen() == trackedScreen
                && AucHelperModule.INSTANCE.isEnabled();
    }

    /** Chat command seen — start watching for the chest to open. */
    public static void onCommand(String command) {
        // The wall-clock time lets the detector judge how recent a command is when confirm() is
        // later called with the same clock.
        DETECTOR.onCommand(command, System.currentTimeMillis());
    }

    /** Forget the detector's remembered commands. */
    public static void clearMemory() {
        // Only the detector is cleared; the tracked screen, scan and plan stay as they are.
        DETECTOR.clear();
    }

    /** Forget the current screen and all per-page cache. */
    public static void reset() {
        // Clears the focus and visibility flags too, so input handlers stop consuming events until
        // a new page draws the block again.
        trackedScreen = null;
        confirmed = false;
        lastRevision = -1L;
        needFocused = false;
        fieldVisible = false;
        planRevision = -1L;
        // planRevision is set to -1 before the scanner resets, so the next syncPlan rebuilds the
        // plan from the fresh scan.
        SCANNER.reset();
        PLANNER.clear(); // drop the plan too
    }

    // ── Input ───────────────────────────────────────────────────────────

    /** Handles clicks on the planner block; returns true when the click was consumed. */
    public static boolean mouseClicked(AbstractContainerScreen<?> screen, double mouseX, double mouseY, int button,
                                       boolean largeStep) {
        // Any click while the block is not on screen also drops focus, so keys stop being
        // captured.
        if (!inputActive(screen)) {
            needFocused = false;
            return false;
        }

        // Step buttons are checked before the field and block rectangles. Buttons share the
        // field's row and height, so a hit is a step, not a focus change.
        int step = largeStep ? STEP_LARGE : STEP_SMALL;
        if (MathUtil.isHovered(mouseX, mouseY, minusX(), fieldY, STEP_BUTTON, FIELD_HEIGHT)) {
            // need() - step can go below zero; setNeed clamps it. For example, 5 minus a large
            // step of 10 gives -5, which clamps to 0 and leaves the field empty.
            setNeed(need() - step);
            return true;
        }

        if (MathUtil.isHovered(mouseX, mouseY, plusX(), fieldY, STEP_BUTTON, FIELD_HEIGHT)) {
            setNeed(need() + step);
            return true;
        }

        // The field rectangle lies between the two buttons, so it cannot overlap a button hit
        // already handled above.
        boolean overField = MathUtil.isHovered(mouseX, mouseY, fieldX, fieldY, fieldWidth, FIELD_HEIGHT);
        if (overField && button == 1) {
            // Button 1 is the right button in GLFW numbering. The field is cleared and then
            // focused by the line below.
            needText.setLength(0); // right click clears the field
        }

        // Focus follows the last click: on the field it turns on, anywhere else it turns off.
        needFocused = overField;
        // Clicks on the block's padding or result line are consumed without doing anything, so
        // they do not reach the slots underneath.
        return overField || MathUtil.isHovered(mouseX, mouseY, blockX, blockY, blockWidth, blockHeight);
    }

    /** Scrolling over the planner block steps the quantity by one. */
    public static boolean mouseScrolled(AbstractContainerScreen<?> screen, double mouseX, double mouseY,
                                        double amount) {
        // Only the sign of the scroll amount matters, so a fast wheel tick still moves the
        // quantity by one.
        if (inputActive(screen) && amount != 0.0
                && MathUtil.isHovered(mouseX, mouseY, blockX, blockY, blockWidth, blockHeight)) {
            // Positive amounts (wheel up) increase the quantity; setNeed keeps it within 0..9999.
            setNeed(need() + (amount > 0.0 ? STEP_SMALL : -STEP_SMALL));
            return true;
        }

        return false;
    }

    /** Whether the input block is actually on screen (click/typing hit-testing). */
    private static boolean inputActive(AbstractContainerScreen<?> screen) {
        // fieldVisible is written during render, so input is ignored while the panel is hidden or
        // the screen is closing.
        return fieldVisible && screen == trackedScreen && confirmed
                && AucHelperModule.INSTANCE.isEnabled();
    }

    private static void setNeed(int value) {
        // Zero is stored as an empty field, so the placeholder shows again instead of a literal 0.
        value = Mth.clamp(value, NO_NEED, MAX_NEED);
        needText.setLength(0);
        if (value > NO_NEED) {
            // Appending the int writes its decimal digits; at most four because of the clamp,
            // which keeps need() in range.
            needText.append(value);
        }
    }

    // ── Step button geometry: one source for paint + click + wheel ────────────
    private static float minusX() {
        // The same helpers serve drawing, clicks and scrolling, so the drawn buttons and their hit
        // areas cannot drift apart.
        return blockX + BLOCK_PAD;
    }

    private static float plusX() {
        // With a 90-wide block, minus starts at x+4 and plus at x+73, leaving the field from x+19,
        // 52 units wide.
        return blockX + blockWidth - BLOCK_PAD - STEP_BUTTON;
    }

    /**
     * Every key is returned as consumed while the field is focused and its screen is current, so
     * other key handling does not see it.
     */
    public static boolean keyPressed(AbstractContainerScreen<?> screen, int key) {
        if (!needFocused || screen != trackedScreen) {
            return false;
        }

        int digit = digit(key);
        if (digit >= 0) {
            // Leading zeros are refused and length is capped at four digits. For example, typing 0
            // into an empty field does nothing, while typing 1,0,0,0,5 yields 1000.
            if (needText.length() < MAX_NEED_DIGITS && !(digit == 0 && needText.length() == 0)) {
                needText.append((char) ('0' + digit));
            }
            return true;
        }

        // Backspace on an empty field is consumed and does nothing.
        if ( key == GLFW.GLFW_KEY_BACKSPACE) {
            if (needText.length() > 0)
                needText.setLength(needText.length() - 1);
        } else if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
            needFocused = false;
        // Other non-digit keys also fall through to this return and are swallowed while focused.
        return true;
    }

    /** Main-row or keypad digit → 0..9, else -1. */
    private static int digit(int key) {
        // GLFW assigns consecutive codes to 0..9 on both the main row and the keypad, so
        // subtracting the first code gives the digit.
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9)
            return key - GLFW.GLFW_KEY_0;
        if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9)
            return key - GLFW.GLFW_KEY_KP_0;
        return -1;
    }

    private static int need() {
        // Parses the builder in place with an explicit range and radix. An empty field means
        // NO_NEED; four digits at most cannot overflow an int.
        return needText.length() == 0 ? NO_NEED : Integer.parseInt(needText, 0, needText.length(), 10);
    }

    /**
     * Recompute the plan only when the scanner revision or the quantity
     * changed, so planning doesn't rerun every frame.
     */
    private static void syncPlan() {
        int need = need();
        // Both the scan revision and the quantity must match the cached pair for the existing plan
        // to be kept.
        if (SCANNER.revision() == planRevision && need == planNeed) {
            return;
        }

        // The cache is updated before planning, so a plan for the same inputs is not rebuilt on
        // later frames.
        planRevision = SCANNER.revision();
        planNeed = need;
        if (need > NO_NEED) {
            // Plans against the scanner's current page data; drawSlots and drawPlanBlock read the
            // result this frame.
            PLANNER.plan(SCANNER, need);
        } else {
            PLANNER.clear();
        }
    }

    // ── Frame ─────────────────────────────────────────────────────────────────

    public static void render() {
        // Each frame starts by checking that the module is on, a world is loaded and the open
        // screen is a container screen backed by a chest menu.
        AucHelperModule module = AucHelperModule.INSTANCE;
        boolean enabled = module.isEnabled();
        // The bound screen and menu variables are used for the rest of the method.
        if (!enabled || MC.player == null || MC.level == null
                || !(MC.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || !(screen.getMenu() instanceof ChestMenu menu)) {
            // Module off or not on a chest screen: drop all per-page state.
            if (trackedScreen != null)
                reset();

            // When nothing is tracked there is nothing to clear, so reset() runs only once after
            // leaving the page.
            return;
        }

        String title = screen.getTitle().getString();
        long now = System.currentTimeMillis();

        // Real wall-clock delta for the smooth number animation, capped so a
        // stutter can't snap the values.
        long frameNanos = System.nanoTime();
        // The first frame after startup uses 0 so the numbers do not jump. Afterwards the delta is
        // in seconds and capped at 0.1 s, so a 500 ms hitch eases only as much as a 100 ms frame.
        float dt = lastFrameNanos == 0L ? 0f
                : Math.min(0.1f, (frameNanos - lastFrameNanos) / (float) NANOS_PER_MS / MS_PER_SECOND);
        lastFrameNanos = frameNanos;

        // Identity comparison: a newly opened screen object counts as a new page even when the
        // title matches.
        if (screen != trackedScreen) {
            // Fresh screen — wipe everything so a new page gets a clean reveal.
            trackedScreen = screen;
            // The plan and detector memory are not touched here; the scanner reset changes the
            // revision used by syncPlan.
            confirmed = false;
            diagnosed = false;
            SCANNER.reset();
            // Zero start values make the min/avg/max rows count up from 0 toward the first scanned
            // figures.
            shownMin = shownAvg = shownMax = 0f;
        }

        AbstractContainerMenu abstractMenu = screen.getMenu();
        // Scanning happens before confirmation, because the detector needs the lot count to
        // decide.
        SCANNER.update(abstractMenu, title, module);

        // Draw only once the detector pairs a recent command with this chest;
        // otherwise stay invisible.
        if (!DETECTOR.confirm(title, menu, SCANNER.lotCount(), now)) {
            // Unconfirmed chests get no overlay and no panel, and input stays inactive because
            // fieldVisible is not refreshed.
            return;
        }

        if (!confirmed) {
            confirmed = true;
            panelStart = now; // panel slides in now we know it's really the AH
            lastRevision = -1L; // force slot sync
            // Fresh page — drop stale animation bookkeeping so re-confirm replays.
            Arrays.fill(slotItem, null);
            Arrays.fill(slotPrice, 0L);
        }

        // Confirmed but zero prices parsed: log a sample lore once.
        if (!diagnosed && SCANNER.lotCount() == 0) {
            // Runs every frame until one sample is logged or lots appear; reportUnparsed sets
            // diagnosed only when it found a slot worth logging.
            reportUnparsed(title);
        }

        // Re-sync slot animation bookkeeping only when the scanner revision moved.
        syncAnimations(abstractMenu, now);

        // Must run before drawSlots and drawPlanBlock, which read the planner's per-slot order and
        // totals.
        syncPlan();

        HandledScreenAccessor hss = (HandledScreenAccessor) screen;
        // Chest position in GUI units; slot coordinates are added to it to get screen-space slot
        // boxes.
        float x = hss.getX();
        float y = hss.getY();
        float mouseX = mouseX(), mouseY = mouseY();
        Slot hovered = hss.invokeGetHoveredSlot(mouseX, mouseY);
        // -1 stands for no hovered slot and never equals a loop index in drawSlots.
        int hoveredIndex = hovered == null ? -1 : hovered.index;

        // Ease displayed stats toward the live page values (smooth re-scan).
        float stat = Math.min(1f, dt * NUMBER_RATE);
        shownMin += ((float) SCANNER.minPrice() - shownMin) * stat;
        shownAvg += ((float) SCANNER.averagePrice() - shownAvg) * stat;
        shownMax += ((float) SCANNER.maxPrice() - shownMax) * stat;

        var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        // Adopt an open host batch or own this one.
        boolean ownsBatch = !GuiBatchRenderer.isRecording();
        ShapeRenderer.beginGui();
        if (ownsBatch)
            GuiBatchRenderer.begin();

        try {
            // Render context at the mouse position.
            RenderContext context = RenderContext.of((int) mouseX, (int) mouseY, 0f);
            Matrix3x2fStack pose = context.pose();

            // Follow the screen's open/close scale animation so the overlay
            // moves with the chest; while closing it also fades out.
            float guiScale = 1f;
            boolean closing = false;
            if (screen instanceof GuiScaleAccess scaled) {
                // Screens without the scale accessor draw at scale 1 and never count as closing.
                guiScale = scaled.evo$animatedScale();
                closing = scaled.evo$isClosing();
            }

            // While closing, the animated scale doubles as the fade. For example, a scale of 0.6
            // gives the overlay 60% opacity.
            animationAlpha = closing ? Mth.clamp(guiScale, 0f, 1f) : 1f;
            boolean scaleMotion = Math.abs(guiScale - 1f) > SCALE_EPSILON;
            // Translate to the centre, scale, and translate back, so the overlay shrinks or grows
            // around the screen centre just as the chest does.
            if (scaleMotion) {
                float centerX = ((float) screen.width / 2F);
                float centerY = ((float) screen.height / 2F);

                pose.pushMatrix();
                pose.translate(centerX, centerY);
                pose.scale(guiScale, guiScale);
                pose.translate(-centerX, -centerY);
            }

            try {
                drawSlots(context, pose, abstractMenu, x, y, now, module, hoveredIndex);
                // The input block counts as visible only when the panel is drawn and the screen is
                // not closing; input handlers use this flag.
                fieldVisible = module.panel() && !closing;
                float focusTarget = needFocused ? 1f : 0f;
                // Same exponential easing as the numbers, at rate 14 per second. focusShown drives
                // border alpha in drawPlanBlock and drawField.
                focusShown += (focusTarget - focusShown) * Math.min(1f, dt * FOCUS_RATE);

                if (module.panel()) {
                    drawPanel(context, pose, theme, hss, now, hoveredIndex, mouseX, mouseY);
                }
            } finally {
                // The pop is paired with the conditional push above, inside finally, so a failed
                // draw still leaves the pose stack balanced.
                if (scaleMotion) {
                    pose.popMatrix();
                }
            }

        } finally {
            // Only the batch opened here is ended; ShapeRenderer's GUI mode is always ended
            // because it was always begun.
            if (ownsBatch)
                GuiBatchRenderer.end();

            ShapeRenderer.endGui();
        }
    }

    /** One-time breadcrumb when module-enabled detection produced no prices. */
    private static void reportUnparsed(String title) {
        // Logs the first slot whose tooltip has at least two lines, because a one-line tooltip
        // carries no lore to inspect.
        for (int i = 0; i < SCANNER.containerSlots(); i++) {
            List<Component> lore = SCANNER.tooltip(i);
            if (lore == null || lore.size() < 2) continue;

            // Set only here, so if no slot qualifies the search repeats on later frames.
            diagnosed = true;

            StringBuilder sample = new StringBuilder();
            for (Component line : lore)
                sample.append(LORE_DELIMITER)
                        .append(AuctionScanner.normalize(line.getString()));

            // Title and lore are both normalised by the scanner's own normaliser, so the log shows
            // the text the parser compared against.
            EvoLog.info(LogCategory.MODULE, UNPARSED_TEMPLATE, AuctionScanner.normalize(title), sample);
            return;
        }
    }

    /**
     * Restamp per-slot reveal animations when the scanner revision moved,
     * but only for slots whose item or price actually changed. Stamps cascade
     * diagonally from the top-left; any restamp also restarts the chart.
     */
    private static void syncAnimations(AbstractContainerMenu abstractMenu, long now) {
        // Arrays only grow, reallocated all together at the new slot count. Fresh arrays hold
        // nulls and zeros, so every occupied slot restamps.
        int slots = SCANNER.containerSlots();
        if (slotStart.length < slots) {
            slotStart = new long[slots];
            slotPrice = new long[slots];
            slotItem = new Item[slots];
            slotTag = new String[slots];
        }

        long rev = SCANNER.revision();
        // Between revisions nothing changes, so the per-frame loop is skipped.
        if (rev == lastRevision)
            return;

        lastRevision = rev;
        boolean restarted = false;
        // Indexes the menu's slots directly, which assumes the container slots come first in the
        // menu's slot list.
        for (int i = 0; i < slots; i++) {
            ItemStack stack = abstractMenu.slots.get(i).getItem();
            Item item = stack.isEmpty() ? null : stack.getItem();
            long price = SCANNER.price(i);
            // An unchanged slot keeps its old stamp, so a rescan that only changes other lots does
            // not replay the whole page.
            if (item != slotItem[i] || price != slotPrice[i]) {
                slotItem[i] = item;
                slotPrice[i] = price;
                // Format the tag once per change, not every frame.
                slotTag[i] = price > 0 ? compact(price, TAG_DECIMAL_LIMIT) : null;
                int gx = i % GRID_COLUMNS, gy = i / GRID_COLUMNS;
                // Example: slot 20 is at column 2, row 2, so its reveal starts 4 × 28 = 112 ms
                // after now.
                slotStart[i] = now + (gx + gy) * STAGGER_MS; // diagonal cascade
                restarted = true;
            }
        }

        if (restarted) {
            // A single changed slot is enough to regrow every chart bar from zero.
            chartStart = now;
        }
    }

    /** Animate lots in and draw each overlay with its proper gating. */
    private static void drawSlots(RenderContext context, Matrix3x2fStack pose, AbstractContainerMenu abstractMenu,
                                  float capturedX, float capturedY, long now,
                                  AucHelperModule module, int hoveredIndex) {
        int slots = SCANNER.containerSlots();
        // Index of the lowest-priced lot; compared against the loop index to decide where the
        // crown is drawn.
        int cheapest = SCANNER.cheapestSlot();

        var tagFont = Fonts.SEMIBOLD.getFont(TAG_FONT);
        for (int i = 0; i < slots; i++) {
            Slot slot = abstractMenu.slots.get(i);
            // Inactive slots are skipped before any scanner query.
            if (!slot.isActive()) {
                continue;
            }

            boolean lot = SCANNER.isLot(i);
            boolean filtered = SCANNER.isFiltered(i);
            boolean obsolete = SCANNER.isGone(i);
            // A slot is drawn when it is a lot, filtered or gone; each state gets its own branch
            // below.
            if (!lot && !filtered && !obsolete) {
                continue; // empty non-lot slot — nothing to show
            }

            // Slot footprint in screen space and its centre.
            float fx = capturedX + slot.x, fy = capturedY + slot.y;
            float cx = fx + SLOT_SIZE / 2F, cy = fy + SLOT_SIZE / 2F;

            // Gone lots skip the reveal and show a constant veil.
            float delta = obsolete ? 1f : appearProgress(i, now);
            // Reveal progress times the closing fade, so overlays vanish both before their stagger
            // start and as the screen closes.
            float alpha = delta * animationAlpha;
            if (alpha <= 0f) {
                continue; // not visible yet (stagger)
            }

            if (obsolete) {
                // Gone lots get only a fixed-alpha veil at slot size; no frame, crown, plan badge
                // or tag.
                ShapeRenderer.drawRoundedRect(pose, fx, fy, SLOT_SIZE, SLOT_SIZE,
                        CornerRadii.all(FRAME_RADIUS),
                        argb(VEIL_RGB, DIM_ALPHA));

                continue;
            } else if (filtered) {
                // Filtered slots also end here, so they never receive the crown, plan frame or
                // price tag.
                drawFiltered(pose, fx, fy, alpha);
                continue;
            }

            // ── Best lots: tinted frame growing in from the slot centre ─────
            boolean good = SCANNER.isBest(i, BEST_LOTS);
            // The hovered lot is never dimmed, so an overpriced item can still be inspected.
            boolean isHovered = i == hoveredIndex;
            if (good) {
                // The eased progress scales the frame from 0.55 toward full size. The 18-unit box
                // starts near 9.9 and stays centred on the slot because it grows from cx, cy.
                float scaleFactor = APPEAR_START_SCALE + 0.45f * EasingCurve.BACK_OUT.ease(alpha, 0f, 1f, 1f);
                float side = FRAME_SIZE * scaleFactor, half = side / 2F;
                float box = cx - half, boy = cy - half;
                ShapeRenderer.drawRoundedRect(pose, box, boy, side, side, CornerRadii.all(FRAME_RADIUS),
                        argb(GOOD_RGB, TINT_ALPHA * alpha));
                ShapeRenderer.drawRoundedBorder(pose, box, boy, side, side, FRAME_THICKNESS,
                        CornerRadii.all(FRAME_RADIUS), argb(GOOD_RGB, FRAME_ALPHA * alpha));
            } else if (module.dimExpensive() && SCANNER.isOverpriced(i) && !isHovered) {
                // Overpriced lot hidden under a thin veil so it visually recedes.
                ShapeRenderer.drawRoundedRect(pose, fx, fy, SLOT_SIZE, SLOT_SIZE, CornerRadii.all(FRAME_RADIUS),
                        argb(VEIL_RGB, DIM_ALPHA * alpha));
            }

            // The cheapest lot gets the crown.
            if (i == cheapest) {
                // Drawn after the best-lot frame so the crown's glow sits on top of it.
                drawCrown(pose, fx, fy, now, alpha);
            }

            // Plan overlay on top of whatever the slot already drew.
            int buy = PLANNER.order(i);
            // Order values start at 1; zero means the slot is not part of the plan.
            if (buy > 0) {
                // Drawn after the crown, so the plan border and badge stay readable on the
                // cheapest slot.
                drawPlanned(context, pose, buy, fx, fy, alpha);
            }

            // Price tag on hover, on all lots, or on best lots, per module settings.
            boolean showTag = isHovered || (module.tagsOnAll())
                    || (good && module.tagsOnBest());
            if (showTag && slotTag[i] != null) {
                // Best-lot tags tint toward green; all others stay white.
                drawTag(context, pose, tagFont, slotTag[i], fx, fy, good ? GOOD_RGB : WHITE_RGB, alpha);
            }
        }

    }

    /**
     * Planned slot: a blue frame plus a badge in the bottom-left corner with
     * the slot's buy order.
     */
    private static void drawPlanned(RenderContext context, Matrix3x2fStack pose, int ordinal, float fx, float fy,
                                    float alpha) {
        // Same frame geometry as the best-lot highlight, in the plan colour.
        ShapeRenderer.drawRoundedBorder(pose, fx - FRAME_PAD, fy - FRAME_PAD,
                FRAME_SIZE, FRAME_SIZE, PLAN_THICKNESS,
                CornerRadii.all(FRAME_RADIUS), argb(PLAN_RGB, alpha));

        // Badge text is the slot's 1-based buy order, so the user can follow the purchase
        // sequence.
        SizedFont badgeFont = Fonts.BOLD.getFont(BADGE_FONT);
        String label = Integer.toString(ordinal);
        // Width is at least BADGE_SIZE, so single digits sit in a round pill and longer numbers
        // stretch it.
        float boxWidth = Math.max(BADGE_SIZE, badgeFont.width(label) + 2.6f);
        // Bottom-left corner of the frame.
        float boxX = fx - FRAME_PAD - BADGE_INSET;
        // Bottom of the 18 frame minus the 7 badge, pushed out by 1. That puts the badge at fy +
        // 11, overhanging the frame's bottom-left corner by one unit.
        float boxY = fy + SLOT_SIZE + FRAME_PAD - BADGE_SIZE + BADGE_INSET;
        ShapeRenderer.drawRoundedRect(pose, boxX, boxY, boxWidth, BADGE_SIZE,
                CornerRadii.all(BADGE_SIZE / 2), argb(PLAN_RGB, alpha));
        // Dark text on the blue badge, centred both ways and snapped to the pixel grid.
        context.drawText(
                badgeFont, label,
                snap(boxX + (boxWidth - badgeFont.width(label)) / 2f),
                snap(boxY + (BADGE_SIZE - badgeFont.height()) / 2f),
                argb(TAG_BG_RGB, alpha));
    }

    /** Flat veil + a single red diagonal struck across the slot. */
    private static void drawFiltered(Matrix3x2fStack pose, float fx, float fy, float alpha) {
        // Covers the full 18-unit frame box, so the item icon underneath is blanked.
        ShapeRenderer.drawRoundedRect(pose, fx - FRAME_PAD, fy - FRAME_PAD, FRAME_SIZE, FRAME_SIZE,
                CornerRadii.all(FRAME_RADIUS), argb(VEIL_RGB, VEIL_ALPHA * alpha));

        // Packed once and wrapped in a Color for the line call, which takes a Color rather than
        // packed ARGB.
        int diagonal = argb(BAD_RGB, STRIKE_ALPHA * alpha);
        // Runs from the bottom-left inset point to the top-right inset point.
        ShapeRenderer.drawLine(pose, new Vec2(fx + STRIKE_INSET, fy + SLOT_SIZE - STRIKE_INSET),
                new Vec2(fx + SLOT_SIZE - STRIKE_INSET, fy + STRIKE_INSET), new Color(diagonal));
    }

    /**
     * Breathing neon border in the crown colour; a comet with a fading trail
     * orbits it, and a gloss sweep crosses the slot periodically.
     */
    private static void drawCrown(Matrix3x2fStack pose, float fx, float fy, long now, float alpha) {
        // Crown box sits CROWN_PAD outside the slot; the comet orbits the same box.
        float size = SLOT_SIZE + 2F * CROWN_PAD;
        // Top-left of the 21-unit crown box, 2.5 units up and left of the slot.
        float x = fx - CROWN_PAD, y = fy - CROWN_PAD;
        // Sine mapped from -1..1 into 0..1, so the glow term never drops below CROWN_GLOW_BASE.
        float breath = 0.5f + 0.5f * (float) Math.sin(now / (double) MS_PER_SECOND * CROWN_PULSE_SPEED);

        // Brightness breathes; hue never changes.
        Color neon = new Color(argb(CROWN_RGB, alpha));
        // Alpha comes only from the reveal alpha; the breath changes glow strength, not opacity.
        ShapeRenderer.drawNeonBorder(pose, x, y, size, size, CornerRadii.all(CROWN_RADIUS),
                CROWN_THICKNESS, CROWN_GLOW_RADIUS, CROWN_GLOW_BASE + CROWN_GLOW_PULSE * breath,
                CROWN_GLOW_EXPONENT, neon);

        // Comet + trail endlessly orbit the crown box.
        float lap = (now % (long) COMET_PERIOD_MS) / COMET_PERIOD_MS;
        // The loop runs tail to head, so the white head is painted last and stays on top of its
        // trail.
        for (int i = COMET_TRAIL - 1; i >= 0; i--) {
            // Each trailing dot sits 0.035 of a lap behind the one before it; the floor
            // subtraction below turns a negative lag such as -0.07 into 0.93.
            float lagged = lap - i * COMET_TRAIL_STEP;
            lagged -= (float) Math.floor(lagged); // wrap into [0,1)
            float trailFade = 1f - i / (float) COMET_TRAIL; // head fullest
            // Head size 2.4; the last trail dot (i = 7, fade 0.125) is 2.4 × (0.45 + 0.069) ≈
            // 1.25.
            float dot = COMET_HEAD * (0.45f + 0.55f * trailFade); // head largest
            float ptx = perimeterX(lagged, x, size), pty = perimeterY(lagged, y, size);
            // Head is white, tail takes the crown colour.
            int tint = argb(i == 0 ? WHITE_RGB : CROWN_RGB, alpha * trailFade);
            ShapeRenderer.drawRoundedRect(pose, ptx - dot / 2F, pty - dot / 2F, dot, dot,
                    CornerRadii.all(dot / 2F), tint);
        }

        // White sweep crossing the slot on a loop.
        float phase = (now % (long) GLOSS_PERIOD_MS) / GLOSS_PERIOD_MS;
        // Sweep only during the first 45% of each 2600 ms cycle.
        if (phase < GLOSS_ACTIVE) {
            float eased = phase / GLOSS_ACTIVE;
            // Smoothstep makes the band start and finish slowly instead of moving at constant
            // speed.
            eased = eased * eased * (3f - 2f * eased); // smoothstep
            float sweep = Mth.lerp(eased, -GLOSS_LEAD, 1f + GLOSS_LEAD);
            // The sweep covers the 18-unit frame box, not the larger crown box.
            ShapeRenderer.drawGlossSweep(pose, fx - FRAME_PAD, fy - FRAME_PAD, FRAME_SIZE, FRAME_SIZE,
                    CornerRadii.all(FRAME_RADIUS), sweep, GLOSS_SIGMA, Color.WHITE.withAlpha(Math.round(GLOSS_ALPHA * alpha)));
        }
    }

    // Map normalized perimeter position t∈[0,1) to a point on the border.
    private static float perimeterX(float t, float x, float s) {
        // Scales t to four edge segments of equal length. For example, t = 0.3 gives d = 1.2,
        // which lands on the right edge 20% of the way down.
        float d = t * 4f;
        if (d < 1f) return x + d * s;       // top edge, left→right
        if (d < 2f) return x + s;       // right edge, top→bottom
        if (d < 3f) return x + (3f - d) * s; // bottom edge, right→left
        return x;                           // left edge, bottom→top
    }

    private static float perimeterY(float t, float y, float s) {
        // Must use the same segment breaks as perimeterX so both coordinates describe the same
        // point; t = 0.3 gives y + 0.2 × s.
        float d = t * 4f;
        if (d < 1f) return y;
        if (d < 2f) return y + (d - 1f) * s;
        if (d < 3f) return y + s;
        return y + (4f - d) * s;
    }

    /** Small price pill centred above the slot. */
    private static void drawTag(RenderContext context, Matrix3x2fStack pose, SizedFont tagFont, String text, float fx, float fy,
                                int accent, float alpha) {
        // Pill width fits the text plus padding, centred on the slot's horizontal middle.
        float tw = tagFont.width(text) + 2F * TAG_PAD_X;
        // The pill top is 1.2 above the slot, so most of its 6.2 height overlaps the top of the
        // icon.
        float tx = fx + SLOT_SIZE / 2F - tw / 2F, ty = fy - TAG_LIFT;
        ShapeRenderer.drawRoundedRect(pose, tx, ty, tw, TAG_HEIGHT, CornerRadii.all(TAG_HEIGHT / 2f),
                argb(TAG_BG_RGB, TAG_BG_ALPHA * alpha));
        // Text colour is white blended 35% toward the accent and faded with the slot.
        context.drawText(tagFont, text, snap(tx + TAG_PAD_X),
                snap(ty + (TAG_HEIGHT - tagFont.height()) / 2f), argb(mixRgb(WHITE_RGB, accent, 0.35f), alpha));
    }


    private static void drawPanel(RenderContext context, Matrix3x2fStack pose, Theme theme,
                                  HandledScreenAccessor hss, long now, int hoveredIndex,
                                  float mouseX, float mouseY) {
        // Slide and fade in from the moment the page was confirmed.
        float panelProgress = Math.min(1f, (now - panelStart) / (float) PANEL_FADE_MS);
        float ease = EasingCurve.CUBIC_OUT.ease(panelProgress, 0f, 1f, 1f);
        if (ease <= 0f) {
            return;
        }

        var titleFont = Fonts.BOLD.getFont(TITLE_FONT);
        var rowFont = Fonts.MEDIUM.getFont(ROW_FONT);
        float rowHeight = rowFont.height() + ROW_GAP;

        boolean isHovering = SCANNER.isLot(hoveredIndex);
        // Five fixed rows plus the Hovered row while the mouse is over a lot; the height below
        // grows with it.
        int rows = 5 + (isHovering ? 1 : 0); // Min/Avg/Max/Lots/Deal (+Hover)
        // Planner block: padded field, gap, and one result line.
        float planHeight = 2F * BLOCK_PAD + FIELD_HEIGHT + BLOCK_GAP + rowFont.height();

        // The whole height is summed before drawing because the card surface is painted first and
        // must already cover every row and the chart.
        float panelHeight = 2F * PANEL_PAD + titleFont.height() + 2F * ROW_GAP + planHeight + SECTION_GAP
                + rows * rowHeight + CHART_HEIGHT + ROW_GAP;

        // Place left of the chest; if there's no room, place it to the right.
        float px = hss.getX() - PANEL_WIDTH - PANEL_GAP;
        if (px < PANEL_EDGE) {
            px = hss.getX() + hss.getImageWidth() + PANEL_GAP;
        }

        // The offset is 10 units at the start of the fade, shrinking to 0 as ease reaches 1, so
        // the panel slides in from the left.
        px -= PANEL_SLIDE * (1f - ease);
        float py = hss.getY();
        float alpha = ease * animationAlpha; // inherits the screen's fade too
        var cardRadius = RadiusFactory.all(RadiusRole.CARD);
        context.drawSurface(
                SurfaceKind.CARD, px, py, PANEL_WIDTH, panelHeight,
                cardRadius,
                theme.getForegroundColor().mulAlpha(
                        FOREGROUND_ALPHA * alpha));

        ShapeRenderer.drawRoundedBorder(pose, px, py, PANEL_WIDTH, panelHeight,
                HudMetrics.borderRim(), cardRadius,
                theme.getColor().mulAlpha(BORDER_ALPHA * alpha));

        float tx = px + PANEL_PAD, cursorY = py + PANEL_PAD;
        float innerWidth = PANEL_WIDTH - 2F * PANEL_PAD;

        context.drawText(titleFont, TITLE, snap(tx), snap(cursorY),
                theme.getColor().mulAlpha(alpha));

        if (SCANNER.pages() > 0) {
            String pageText = SCANNER.page() + PAGE_SEPARATOR + SCANNER.pages();
            float pageAlpha = alpha;
            // Page counter is right-aligned in the title row and vertically centred against the
            // larger title font.
            context.drawText(rowFont, pageText, snap(tx + innerWidth - rowFont.width(pageText)),
                    snap(cursorY + (titleFont.height() - rowFont.height()) / 2F),
                    theme.getGrayLight().mulAlpha(pageAlpha));
        }

        cursorY += titleFont.height() + 2F * ROW_GAP;
        // The block draws itself and returns the y below it; the same planHeight is used for the
        // panel height sum.
        cursorY = drawPlanBlock(context, pose, theme, rowFont, tx, cursorY, innerWidth, planHeight, now, alpha, mouseX, mouseY);
        cursorY += SECTION_GAP;

        // Without lots, min/avg/max show the dash instead of the eased numbers.
        boolean hasData = SCANNER.lotCount() > 0;

        int labelColor = theme.getGrayLight().mulAlpha(alpha).getRGB();
        float pm = alpha;

        cursorY = row(context, rowFont, LABEL_MIN, hasData ? compact(shownMin) : EMPTY_VALUE, tx, cursorY, innerWidth,
                labelColor, argb(GOOD_RGB, pm), rowHeight);

        cursorY = row(context, rowFont, LABEL_AVG, hasData ? compact(shownAvg) : EMPTY_VALUE, tx, cursorY, innerWidth,
                labelColor, argb(MID_RGB, pm), rowHeight);

        cursorY = row(context, rowFont, LABEL_MAX, hasData ? compact(shownMax) : EMPTY_VALUE, tx, cursorY, innerWidth,
                labelColor, argb(BAD_RGB, pm), rowHeight);

        cursorY = row(context, rowFont, LABEL_LOTS, Integer.toString(SCANNER.lotCount()), tx, cursorY, innerWidth,
                labelColor, argb(WHITE_RGB, pm), rowHeight);

        // Best deal: the scanner's bulk pick as count · total.
        String deal = SCANNER.bulkLots() > 0
                ? SCANNER.bulkCount() + DEAL_SEPARATOR + compact(SCANNER.bulkTotal())
                : EMPTY_VALUE;
        cursorY = row(context, rowFont, LABEL_DEAL, deal, tx, cursorY, innerWidth,
                labelColor, argb(CROWN_RGB, pm), rowHeight);

        // Hovered: how much this lot's effective price exceeds the page
        // minimum, as a percent.
        if (isHovering) {
            double min = SCANNER.minPrice();
            // Premium of the hovered lot over the page minimum, rounded to whole percent. For
            // example, effective 1500 with minimum 1000 gives 50, shown as "+50%".
            long pct = min > 0
                    ? Math.round((SCANNER.effective(hoveredIndex) / min - 1.0) * 100.0)
                    : 0L;
            // Values of 0 or below are shown without a plus sign.
            String hoverLabel = pct > 0 ? PLUS + pct + PERCENT_SUFFIX : pct + PERCENT_SUFFIX;

            cursorY = row(context, rowFont, LABEL_HOVER, hoverLabel, tx, cursorY, innerWidth,
                    labelColor, argb(heatColor(SCANNER.heat(hoveredIndex)), pm), rowHeight);
        }

        // Offset by 3.2, the ROW_GAP value that the panel height sum reserves after the chart.
        drawChart(pose, tx, cursorY + 3.2F, innerWidth, now, alpha);
    }



    /**
     * Purchase-planner input block: ± steps around a click-or-scroll field,
     * and the resulting buy line. Returns the y just below it.
     * Layout: [ [−]  NEED 16  [+] ]
     */
    private static float drawPlanBlock(RenderContext context, Matrix3x2fStack pose, Theme theme, SizedFont rowFont,
                                       float x, float y, float width, float height, long now,
                                       float pm, float mouseX, float mouseY) {
        // Store the rects now — click hit-testing runs between frames.
        blockX = x;
        blockY = y;
        blockWidth = width;
        blockHeight = height;
        // Field shares its top and height with the two step buttons, forming one row.
        fieldY = y + BLOCK_PAD;
        fieldX = minusX() + STEP_BUTTON + STEP_GAP;
        // Field spans the space between the buttons, minus a 2-unit gap on each side.
        fieldWidth = plusX() - STEP_GAP - fieldX;

        var cornerRadius = RadiusFactory.all(RadiusRole.CONTROL);
        ShapeRenderer.drawRoundedRect(pose, blockX, blockY, blockWidth, blockHeight, cornerRadius,
                argb(PLAN_RGB, BLOCK_TINT_ALPHA * pm));
        // focusShown of 0 gives 0.22 and 1 gives 0.75, with the eased value in between.
        float borderAlpha = Mth.lerp(focusShown, BLOCK_BORDER_IDLE, BLOCK_BORDER_FOCUS);
        ShapeRenderer.drawRoundedBorder(pose, blockX, blockY, blockWidth, blockHeight,
                HudMetrics.borderRim(), cornerRadius, argb(PLAN_RGB, borderAlpha * pm));

        // Minus is usable only above zero and plus only below 9999; the usable flag only changes
        // how the button looks.
        drawStep(context, pose, theme, false, minusX(), mouseX, mouseY, need() > NO_NEED, pm);
        drawStep(context, pose, theme, true, plusX(), mouseX, mouseY, need() < MAX_NEED, pm);
        drawField(context, pose, theme, now, pm);

        // The plan reads as a row like the rest — label left, value right.
        float rowY = fieldY + FIELD_HEIGHT + BLOCK_GAP;
        int dim = theme.getGrayLight().mulAlpha(pm).getRGB();
        float tx2 = x + BLOCK_PAD, w = width - 2F * BLOCK_PAD;
        // Reads the planner's own quantity, which syncPlan has already aligned with the field this
        // frame.
        if (PLANNER.need() <= NO_NEED) {
            String hint = PLAN_HINT;
            context.drawText(rowFont, hint, snap(tx2 + (w - rowFont.width(hint)) / 2f),
                    snap(rowY), dim);

        } else if (!PLANNER.hasPlan()) {
            // A row height of 0 is passed because the returned y is not used for the single result
            // line.
            row(context, rowFont, LABEL_PLAN, PLAN_NONE, tx2, rowY, w,
                    dim, argb(BAD_RGB, pm), 0F);

        } else if (PLANNER.shortOnPage()) {
            // The requested amount exceeds what the page offers; the line shows how many pieces
            // are available.
            row(context, rowFont, LABEL_SHORT, PLANNER.available() + SHORT_SUFFIX, tx2, rowY,
                    w, dim, argb(BAD_RGB, pm), 0F);

        } else {
            // Full plan: planned piece count and compact total cost.
            row(context, rowFont, LABEL_PLAN, PLANNER.plannedItems() + PLAN_SEPARATOR
                            + compact(PLANNER.plannedCost()), tx2, rowY, w,
                    dim, argb(PLAN_RGB, pm), 0F);

        }

        // Returns the bottom of the block, matching the height the panel reserved.
        return blockY + blockHeight;
    }



    private static void drawStep(RenderContext context, Matrix3x2fStack pose, Theme theme,
                                 boolean plus, float x,
                                 float mouseX, float mouseY, boolean usable, float pm) {
        // A disabled button never shows hover, so its ink stays dim even under the cursor.
        boolean hovered = usable && MathUtil.isHovered(mouseX, mouseY, x, fieldY, STEP_BUTTON, FIELD_HEIGHT);
        var stepRadius = RadiusFactory.all(RadiusRole.CONTROL);
        // Alpha tiers: hovered 1, idle 0.55, disabled 0.30. The same base also scales the border
        // and the ink.
        float base = usable ? (hovered ? 1f : STEP_IDLE_ALPHA) : FIELD_IDLE_ALPHA;

        context.drawSurface(
                SurfaceKind.CONTROL, x, fieldY, STEP_BUTTON, FIELD_HEIGHT,
                stepRadius,
                theme.getForegroundColor().mulAlpha(pm));

        // Border alpha is the tier times 0.75; a hovered button reaches the focus border strength.
        ShapeRenderer.drawRoundedBorder(pose, x, fieldY, STEP_BUTTON, FIELD_HEIGHT,
                HudMetrics.borderRim(), stepRadius,
                argb(PLAN_RGB, base * BLOCK_BORDER_FOCUS * pm));

        // The ± mark is drawn as bars, not text.
        int ink = hovered ? argb(PLAN_RGB, pm) : argb(WHITE_RGB, base * pm);

        float center = x + STEP_BUTTON / 2f;
        float middle = fieldY + FIELD_HEIGHT / 2f;
        var stepIconRadius = CornerRadii.all(STEP_STROKE / 2f);
        // The horizontal bar is always drawn, making a minus; the plus adds a vertical bar of the
        // same size through the same centre.
        ShapeRenderer.drawRoundedRect(pose, center - STEP_ICON / 2f, middle - STEP_STROKE / 2f, STEP_ICON,
                STEP_STROKE, stepIconRadius, ink);
        if (plus) {
            ShapeRenderer.drawRoundedRect(pose, center - STEP_STROKE / 2f, middle - STEP_ICON / 2f,
                    STEP_STROKE, STEP_ICON, stepIconRadius, ink);
        }
    }

    /** Quantity field: border brightens on focus, NEED caption, dim empty hint. */
    private static void drawField(RenderContext context, Matrix3x2fStack pose, Theme theme, long now, float pm) {
        // Field surface and border match the step buttons, but the border follows focusShown
        // instead of hover.
        var fieldRadius = RadiusFactory.all(RadiusRole.CONTROL);
        context.drawSurface(
                SurfaceKind.CONTROL, fieldX, fieldY, fieldWidth,
                FIELD_HEIGHT, fieldRadius,
                theme.getForegroundColor().mulAlpha(pm));

        ShapeRenderer.drawRoundedBorder(pose, fieldX, fieldY, fieldWidth, FIELD_HEIGHT,
                HudMetrics.borderRim(), fieldRadius,
                argb(PLAN_RGB, Mth.lerp(focusShown, FIELD_IDLE_ALPHA, 1f) * pm));

        int dim = theme.getGrayLight().mulAlpha(pm).getRGB();
        String val = needText.toString();
        boolean pristine = val.isEmpty();

        // A focused empty field skips the placeholder and shows the caption and caret instead, so
        // the user sees where typing goes.
        if (pristine && !needFocused) {
            // Empty and idle: one dim centered hint.
            var placeholderFont = Fonts.MEDIUM.getFont(ROW_FONT);
            String placeholder = NEED_PLACEHOLDER;

            context.drawText(placeholderFont, placeholder,
                    snap(fieldX + (fieldWidth - placeholderFont.width(placeholder)) / 2f),
                    snap(fieldY + (FIELD_HEIGHT - placeholderFont.height()) / 2f), dim);
            return;
        }

        // NEED caption on the left, value right-aligned before the caret.
        var labelFont = Fonts.SEMIBOLD.getFont(NEED_LABEL_FONT);
        context.drawText(labelFont, LABEL_NEED, snap(fieldX + FIELD_PAD_X),
                snap(fieldY + (FIELD_HEIGHT - labelFont.height()) / 2f), dim);

        var value = Fonts.BOLD.getFont(NEED_FONT);
        // The value's right edge moves left by the caret space while focused, so the text does not
        // jump under the caret.
        float right = fieldX + fieldWidth - FIELD_PAD_X - (needFocused ? CARET_WIDTH + CARET_GAP : 0f);
        if (!pristine) {
            context.drawText(value, val, snap(right - value.width(val)),
                    snap(fieldY + (FIELD_HEIGHT - value.height()) / 2f),argb(PLAN_RGB, pm));
        }

        // Blink phase comes from wall-clock time, so every focused frame in the same 530 ms window
        // agrees.
        if (needFocused && (now / CARET_BLINK_MS) % 2 == 0) {
            var valueFont = Fonts.BOLD.getFont(NEED_FONT);
            // Caret is as tall as the value font and centred the same way as the value text.
            ShapeRenderer.drawRoundedRect(pose, right + CARET_GAP, fieldY + (FIELD_HEIGHT - valueFont.height()) / 2f, CARET_WIDTH,
                    valueFont.height(), CornerRadii.all(0), argb(PLAN_RGB, pm));
        }

    }


    // ── Rows and chart ───────────────────────────────────────────────────────

    /** One "Label value" row; returns the next y. */
    private static float row(RenderContext context, SizedFont rowFont, String label, String value, float tx, float cursorY,
                             float innerWidth, int labelColor, int valueColor, float rowHeight) {
        // The label is left-aligned and the value right-aligned to the content width, so values
        // line up in one column.
        context.drawText(rowFont, label, snap(tx), snap(cursorY), labelColor);
        context.drawText(rowFont, value, snap(tx + innerWidth - rowFont.width(value)), snap(cursorY), valueColor);
        // Callers chain rows by feeding this return value into the next call.
        return cursorY + rowHeight;
    }

    /**
     * Price chart of up to {@value #CHART_BARS} bars sampled evenly across the
     * sorted lots. Height is relative to the most expensive lot; colour runs
     * green→red by bar position.
     */
    private static void drawChart(Matrix3x2fStack pose, float tx, float topY, float innerWidth, long now, float pm) {
        // Uses the scanner's sorted price list, so bars rise from cheapest on the left to most
        // expensive on the right.
        int lots = SCANNER.sortedCount();
        if (lots == 0) {
            return; // don't reserve empty space
        }

        int bars = Math.min(CHART_BARS, lots);
        double priceHigh = SCANNER.sortedPrice(lots - 1); // most expensive (top of range)
        // A non-positive top price would make every ratio meaningless, so the chart is skipped.
        if (priceHigh <= 0) {
            return;
        }
        float gap = CHART_GAP;
        // Bars are capped at 5 wide. With 90 width and 27 bars each is (90 - 20.8) / 27 ≈ 2.56;
        // with 5 bars the cap applies and the 28.2-wide group is centred.
        float barWidth = Math.min(MAX_BAR_WIDTH, (innerWidth - gap * (bars - 1)) / bars);
        float chartWidth = barWidth * bars + gap * (bars - 1);
        float startX = tx + (innerWidth - chartWidth) / 2F; // center the bars in the panel

        for (int b = 0; b < bars; b++) {
            // Map the bar to a lot index spread evenly across the sorted page.
            int lot = bars == 1 ? 0 : Math.round((float) (b * (lots - 1)) / (bars - 1));
            double bucket = SCANNER.sortedPrice(lot);

            // Each bar's growth starts b × 16 ms after chartStart and is clamped to 0..1 over 420
            // ms.
            float growth = Mth.clamp((now - chartStart - b * BAR_STAGGER_MS) / (float) BAR_GROW_MS, 0f, 1f);

            // Height is the price relative to the most expensive lot, so the rightmost bar reaches
            // the full 30 at full growth; the 1-unit floor keeps tiny or ungrown bars visible.
            float height = Math.max(1f,
                    (float) (bucket / priceHigh) * CHART_HEIGHT * EasingCurve.BACK_OUT.ease(growth, 0f, 1f, 1f));
            float bx = startX + b * (barWidth + gap);
            float by = topY + CHART_HEIGHT - height;

            // Colour depends on bar position, not price: the leftmost bar is pure green and the
            // rightmost pure red.
            float ratio = bars == 1 ? 0F : (float) b / (bars - 1);

            // Cap each corner at half the bar width so rounding can't exceed
            // the bar's geometry.
            float cap = Math.min(barWidth / 2f, 1.5f);
            ShapeRenderer.drawRoundedRect(pose, bx, by, barWidth, height, CornerRadii.top(cap, cap),
                    argb(heatColor(ratio), pm * growth));
        }

    }

    // ── Animation ────────────────────────────────────────────────────────────

    /** Reveal progress of a slot: 0 before its start, 1 once fully shown. */
    private static float appearProgress(int i, long now) {
        // Stamps can lie in the future because of the stagger, so a non-positive delta means not
        // started. For example, 180 ms after its start a slot is at 0.5.
        long dt = now - slotStart[i];
        return dt <= 0L ? 0F : Math.min(1f, dt / (float) APPEAR_MS);
    }

    // ── Color / format ─────────────────────────────────────────────────────────

    /** First half green→yellow, second half yellow→red. */
    private static int heatColor(float t) {
        // t = 0.25 gives an even mix of green and yellow; t = 0.75 an even mix of yellow and red.
        return t < 0.5f
                ? mixRgb(GOOD_RGB, MID_RGB, t * 2f)
                : mixRgb(MID_RGB, BAD_RGB, (t - 0.5f) * 2f);
    }

    /** Linear blend of two 0xRRGGBB colors (clamped t ∈ [0,1]); RGB only. */
    private static int mixRgb(int from, int to, float t) {
        // Each 8-bit channel is interpolated separately; the result carries no alpha and is passed
        // through argb() before drawing.
        float clamped = Mth.clamp(t, 0f, 1f);
        int r = Mth.lerpInt(clamped, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = Mth.lerpInt(clamped, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = Mth.lerpInt(clamped, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /** Pack an alpha (0..1) onto an RGB colour as ARGB. */
    private static int argb(int rgb, float alpha) {
        // Alpha is rounded to 0..255 and clamped, so inputs above 1 or below 0 are safe to pass.
        // For example, 0.5 becomes 128.
        int a = Mth.clamp(Math.round(alpha * 255F), 0, 255);
        // Any alpha bits already in rgb are masked off and replaced.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Compact price with a {@value #SUFFIX_K}/{@value #SUFFIX_M}/{@value #SUFFIX_B}
     * suffix; one decimal below {@value #PANEL_DECIMAL_LIMIT}, whole numbers
     * above, and an integral tenth drops to whole form ({@code 1K}, not
     * {@code 1.0K}).
     */
    static String compact(double value) {
        // Panel variant: one decimal below 100 of a unit. For example, 1234 gives "1.2K", 150,000
        // gives "150K" and 1000 gives "1K".
        return compact(value, PANEL_DECIMAL_LIMIT);
    }

    private static String compact(double value, double decimalLimit) {
        // Thresholds are checked largest first, so 2,500,000 becomes "2.5M", not "2500K".
        if (value >= BILLION) {
            return trim(value / BILLION, decimalLimit) + SUFFIX_B;
        }

        if (value >= MILLION) {
            return trim(value / MILLION, decimalLimit) + SUFFIX_M;
        }

        if (value >= THOUSAND) {
            return trim(value / THOUSAND, decimalLimit) + SUFFIX_K;
        }

        // Below a thousand the value is just rounded, with no suffix and no decimals.
        return Long.toString(Math.round(value));
    }

    /** Whole form at/over the decimal limit, one decimal below it. */
    private static String trim(double scaled, double decimalLimit) {
        // Scaled values at or above the limit round to whole units. With the tag limit of 10, 15.3
        // becomes "15".
        if (scaled >= decimalLimit) {
            return Long.toString(Math.round(scaled));
        }

        // Rounds to tenths and drops ".0". For example, 9.96 gives 100 tenths, shown as "10";
        // 1.234 gives 12 tenths, shown as "1.2".
        long tenths = Math.round(scaled * 10.0);
        return tenths % 10 == 0 ? Long.toString(tenths / 10)
                : (tenths / 10) + "." + (tenths % 10);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Snap a coordinate to the current GUI pixel grid (sharp text). */
    private static float snap(float v) {
        // Rounds to whole physical pixels and converts back. At GUI scale 3, 10.5 becomes
        // round(31.5) / 3 ≈ 10.667.
        float scale = MC.getWindow().getGuiScale();
        // A non-positive scale leaves the coordinate unchanged instead of dividing by it.
        return scale <= 0f ? v : Math.round(v * scale) / scale;
    }

    /** Current mouse position in GUI (scaled) units. */
    private static float mouseX() {
        // Converts the raw window cursor position to GUI units by the ratio of scaled width to
        // window width. For example, 960 of 1920 pixels at a scaled width of 640 gives 320.
        return (float) (MC.mouseHandler.xpos() * MC.getWindow().getGuiScaledWidth() / MC.getWindow().getScreenWidth());
    }

    private static float mouseY() {
        // Same conversion on the vertical axis, using scaled height over window height.
        return (float) (MC.mouseHandler.ypos() * MC.getWindow().getGuiScaledHeight()
                / MC.getWindow().getScreenHeight());
    }
}
