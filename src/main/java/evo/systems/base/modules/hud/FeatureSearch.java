/*
 * Runs a keyboard-first search prompt over the module list. Typing rebuilds a ranked result list.
 * Enter, Tab or a click then either toggles a module or hands off to the click GUI focused on the
 * hit. A single shared instance holds all state: callers forward input through charTyped,
 * keyPressed, the mouse methods and updateHover, and call render every frame. Render measures the
 * transition frame, lays the panel out from the anchor, then draws the morphing box, the field and
 * the rows. Open and close only flip state and restart or end the transition, and the box keeps
 * drawing while the phase eases out.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.IconPlate;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.sound.SoundPlayer;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.OverlayScreen;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_F;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;
import static org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER;

/**
 * Feature search prompt that grows out of the Island's anchor pill.
 *
 * Opening morphs the anchor given as {@link IslandBounds} into the prompt panel,
 * and closing eases it back.
 */
public final class FeatureSearch implements MinecraftAccess {
    // --- Geometry -----------------------------------------------------------------

    private static final FeatureSearch INSTANCE = new FeatureSearch();

    /** Minimum panel width; a wider anchor span widens the panel. */
    private static final float PANEL_WIDTH = 182f;
    /**
     * Corner radius that the box eases toward, starting from the anchor's own radius, as the phase
     * goes from 0 to 1.
     */
    private static final float PANEL_RADIUS = 9f;
    /**
     * Inner padding. It is the leading inset of the prompt glyph and the row icons, part of the
     * vertical chrome under the divider, and subtracted twice from the view height when counting
     * rows; listTop adds only half of it.
     */
    private static final float PANEL_PAD = 6f;
    /**
     * Gap kept between the panel and each view edge when layout clamps the panel position.
     */
    private static final float PANEL_EDGE_MARGIN = 6f;
    /**
     * Floor for the field height; a taller anchor makes the field as tall as the anchor instead.
     */
    private static final float FIELD_HEIGHT = 20f;
    /**
     * Height of one result row; every row position, scroll range, plate offset and hit test is a
     * multiple of it.
     */
    private static final float ROW_HEIGHT = 17f;
    private static final float ROW_RADIUS = 5f;
    private static final float ROW_INSET = 3f;
    private static final float DIVIDER_HEIGHT = 0.6f;
    /** Most rows shown at once. */
    private static final int MAX_VISIBLE_ROWS = 7;
    /** Fewest rows shown, however little room the view leaves. */
    private static final int MIN_VISIBLE_ROWS = 1;
    /**
     * Height of the empty-state list, counted in rows: with no results the list is 2.4 × 17 = 40.8
     * view pixels tall.
     */
    private static final float EMPTY_ROWS = 2.4f;

    /** Most results kept after ranking. */
    private static final int MAX_RESULTS = 48;
    /** Longest query accepted. */
    private static final int MAX_QUERY_LENGTH = 48;

    /**
     * Width of the box each row icon is centered in, so labels start at the same x whatever the
     * glyph's own width.
     */
    private static final float ICON_BOX = 13f;
    private static final float ICON_GAP = 6f;
    /** Module rows carry a state dot at their trailing edge. */
    private static final float STATE_DOT = 4f;
    /**
     * Extra gap subtracted from a row's label width on top of the reserved trailing room.
     */
    private static final float STATE_GAP = 5f;
    private static final float HINT_GAP = 6f;
    private static final float CARET_WIDTH = 0.9f;
    /**
     * Space left on each side of the caret; twice this plus the caret width is reserved at the end
     * of the field text.
     */
    private static final float CARET_INSET = 1.5f;
    private static final float PROMPT_GAP = 5f;
    /** Dim drawn behind the panel. */
    private static final float BACKDROP_ALPHA = 0.42f;
    private static final float SHADOW_SOFTNESS = 16f;
    private static final float SHADOW_ALPHA = 0.34f;
    private static final float RIM_ALPHA = 0.14f;

    private static final float DIVIDER_ALPHA = 0.09f;
    /** Accent wash under the selected row. */
    private static final float SELECTED_PLATE_ALPHA = 0.20f;
    private static final float SELECTED_MARK_WIDTH = 2f;
    private static final float SELECTED_MARK_HEIGHT = 11f;
    /** Hover is a quieter wash than selection. */
    private static final float HOVER_PLATE_ALPHA = 0.07f;
    private static final float PROMPT_ALPHA = 0.75f;
    private static final float PLACEHOLDER_ALPHA = 0.42f;
    private static final float HINT_ALPHA = 0.55f;
    private static final float SUBTITLE_ALPHA = 0.5f;
    private static final float IDLE_ICON_ALPHA = 0.62f;
    /** State dot alpha of a disabled module. */
    private static final float DISABLED_DOT_ALPHA = 0.22f;
    private static final float SCROLLBAR_WIDTH = 3.5f;
    /** Extra trailing room beside the scroller. */
    private static final float SCROLLBAR_GAP = 2.4f;

    /** Wheel scroll multiplier. */
    private static final float WHEEL_ROWS = 1.0f;

    /**
     * At or below this, frame phase, alpha, advance and content alpha count as invisible, and the
     * matching drawing is skipped.
     */
    private static final float VISIBLE_EPSILON = 0.01f;
    /**
     * Target of a fully engaged hover fade; also the cap on the phase when it scales the shadow.
     */
    private static final float SETTLED = 1.0f;

    /** Phase at which the takeover completes. */
    private static final float TAKEOVER_SPAN = 0.30f;
    /** The width/radius bloom leads the height by this much phase. */
    private static final float HEIGHT_LAG = 0.22f;
    /** Phase at which the content starts to fade in. */
    private static final float CONTENT_FADE_START = 0.38f;
    /** Content settles into the box from this far above its resting position. */
    private static final float CONTENT_DRIFT = 3f;

    /** Size of the fallback anchor pill. */
    private static final float FALLBACK_ANCHOR_WIDTH = 76f;
    private static final float FALLBACK_ANCHOR_HEIGHT = 13f;
    /** One full caret blink. */
    private static final float CARET_CYCLE_MS = 1060f;
    private static final float CARET_MIN_ALPHA = 0.08f;
    /** Hover fade at or below this counts as hidden; a new hover then snaps instead of sliding. */
    private static final float HOVER_VISIBLE_EPSILON = 0.02f;

    /**
     * Largest edge fade in pixels at either end of the list; the actual fade never exceeds the
     * distance still scrollable on that side.
     */
    private static final float LIST_EDGE_FADE = 5f;
    /**
     * Score meaning no match at all; rebuild drops any module or category that gets it.
     */
    private static final int SCORE_NONE = -1;

    private static final int LEFT_MOUSE_BUTTON = 0;
    /**
     * Drawn with the icon font at the field's leading edge; its measured width pushes the query
     * text to the right.
     */
    private static final String PROMPT_GLYPH = "A";
    /**
     * Appended to a category name to form the label of a category row.
     */
    private static final String CATEGORY_SUFFIX = " settings";
    private static final String HINT_TOGGLE = "enter";
    private static final String HINT_SETTINGS = "tab";
    private static final String PLACEHOLDER = "Search features";
    private static final String EMPTY_LABEL = "No matches";
    private static final String EMPTY_HINT = "Try another name";

    /**
     * Decides how a row activates: module rows toggle or open their settings, category rows always
     * open the menu.
     */
    public enum Kind {
        MODULE, CATEGORY
    }

    /** One ranked hit. Immutable; rebuilt whenever the query changes. */
    public record Entry(Kind kind, String label, String subtitle, String glyph,
                        Module module, Category category) {
    }

    // --- State --------------------------------------------------------------------

    private boolean open;
    /** Time the prompt opened; a closing toggle inside {@link #TOGGLE_GUARD_MS} of it is ignored. */
    private long openedAt;
    /**
     * Raw typed text. Rebuild matches a trimmed, lowercased copy, so surrounding spaces count
     * toward MAX_QUERY_LENGTH but not toward matching.
     */
    private final StringBuilder query = new StringBuilder();
    /**
     * Ranked entries shown as rows, at most MAX_RESULTS; every rebuild clears and refills it.
     */
    private final List<Entry> results = new ArrayList<>();

    /**
     * Index into results of the keyboard selection; rebuild clamps it to the last entry, and it
     * stays 0 when results is empty.
     */
    private int selected;
    /** Row under the pointer, or {@code -1} - hover never changes the selection. */
    private int hovered = -1;
    /**
     * Drives the hover plate's opacity, easing toward 1 while a row is hovered and toward 0
     * otherwise.
     */
    private final Spring hoverFade = HoverPlates.spring();
    /**
     * Animates the hover plate's row index as a float so the plate slides between rows instead of
     * jumping.
     */
    private final Spring hoverSpring = Spring.transform(MotionRole.FAST, 0);
    private final ScrollBar scrollBar = new ScrollBar();
    /** Whether the selection moved by keyboard since the last layout - only then does the list scroll to follow. */
    private boolean revealSelected;

    /** Final panel geometry in view space. */
    private float panelX, panelY, panelWidth, panelHeight;
    /**
     * Field height, list top and list height as layout last wrote them; listHeight is the
     * spring-eased value, not the target.
     */
    private float fieldHeight, listTop, listHeight;

    /** Current scroll offset of the list in pixels. */
    private float scrollPixels;
    /** Smoothed scroll of the result list. */
    private final SmoothScroll scrollHandler = new SmoothScroll();
    /** Eases the list height toward its target. */
    private final Spring listHeightSpring = Spring.layout(MotionRole.FAST, 0f);
    /**
     * Animates the selection plate's row index, so the plate glides when selected changes.
     */
    private final Spring selectionSpring = Spring.transform(MotionRole.FAST, 0f);

    /** The Island's pill in view space - the take-over's origin for position, size and radius. */
    private float anchorX, anchorY, anchorWidth, anchorHeight, anchorRadius;
    /**
     * Rows that fit the list, 0 only when results is empty; rowAt refuses every hit while it is
     * not positive.
     */
    private int visibleRows;

    /** Open/close transition and mapping between screen and view space. */
    private final ScreenTransition frame = new ScreenTransition();

    /**
     * Private, so the INSTANCE handed out by getInstance is the only prompt.
     */
    private FeatureSearch() {
    }

    public static FeatureSearch getInstance() {
        return INSTANCE;
    }

    /** Anchor pill centered on the bottom edge of the screen. */
    public static IslandBounds fallbackAnchor(float screenWidth, float screenHeight) {
        // Centers a pill of the fallback size on the bottom edge, with a radius of half its
        // height; on a 400 × 240 screen it sits at x 162, y 227.
        return new IslandBounds((screenWidth - FALLBACK_ANCHOR_WIDTH) / 2f, screenHeight - FALLBACK_ANCHOR_HEIGHT,
                FALLBACK_ANCHOR_WIDTH, FALLBACK_ANCHOR_HEIGHT, FALLBACK_ANCHOR_HEIGHT / 2f, FALLBACK_ANCHOR_WIDTH);
    }

    public boolean isOpen() {
        return open;
    }

    /** Open or still easing out - the panel survives its own close for the ease's tail. */
    public boolean isVisible() {
        // After close, the panel still counts as visible until the frame's phase has eased down to
        // 0.01 or below.
        return open || frame.phase() > VISIBLE_EPSILON;
    }

    /** How far the morph has gone, 0-1; completes early in the open phase. */
    public float takeover() {
        float takeover = 0;
        if (isVisible()) {
            // The morph finishes at 30% of the phase: phase 0.15 gives 0.5, and any phase from
            // 0.30 on gives 1.
            takeover = Mth.clamp(frame.phase() / TAKEOVER_SPAN, 0, 1);
        }
        return takeover;
    }

    /** Paints the dim behind the whole Island surface. */
    public void renderBackdrop(EvoGraphics graphics, float width, float height) {
        // The dim follows the frame alpha, so at full alpha the black wash is 0.42 opaque, and
        // nothing is painted once the alpha falls to 0.01.
        float gatedAlpha = frame.alpha();
        if (gatedAlpha > VISIBLE_EPSILON) {
            graphics.drawRoundedRect(0, 0, width, height, CornerRadii.ZERO,
                    Color.BLACK.mulAlpha(BACKDROP_ALPHA * gatedAlpha));
        }
    }

    /** Opens the prompt with an empty query. */
    public void open() {
        // A repeated open is a no-op, so an open prompt never loses its query, selection or open
        // time.
        if (open) {
            return;
        }
        open = true;
        // Start time for the Ctrl/Super+F guard in keyPressed.
        openedAt = System.currentTimeMillis();
        query.setLength(0);
        selected = 0;
        hovered = -1;
        // The query is empty here, so the rebuild lists every available module in manager order.
        rebuild();
        frame.restart();
        // List height, scroll, selection plate and hover opacity all jump to 0, so a new session
        // starts collapsed at the top instead of animating from the last session's values.
        listHeightSpring.jumpTo(0);
        scrollHandler.jumpTo(0);
        selectionSpring.jumpTo(0);
        hoverFade.jumpTo(0);
        scrollBar.release();
        // Capture mouse and keyboard input while the prompt is open.
        OverlayScreen.show();
    }

    /** Closes and releases the overlay; the frame eases out afterwards. */
    public void close() {
        // Only an open prompt reaches the dismiss, so a second close never dismisses the overlay
        // twice.
        if (!open) {
            return;
        }
        closeQuietly();
        OverlayScreen.dismiss();
    }

    /** Drops feature search WITHOUT releasing the overlay. */
    public void closeQuietly() {
        if (!open) {
            return;
        }
        // Hover and any scrollbar drag end at once. The query and results are kept, so the closing
        // frame still shows them while it eases out.
        open = false;
        hovered = -1;
        scrollBar.release();
        frame.beginClose();
    }

    /**
     * Closing through toggle goes through close, so it also dismisses the overlay.
     */
    public void toggle() {
        if (open) {
            close();
        } else {
            open();
        }
    }

    /** Appends a printable character to the query. */
    public boolean charTyped(char glyph) {
        boolean handled = false;
        // Accepts only characters at or above the space character and not DEL, so control
        // characters never enter the query.
        if (open && glyph >= ' ' && glyph != 0x7F) {
            // At the limit the character is still reported as handled but not appended; a 49th
            // character is swallowed without a rebuild.
            if (query.length() < MAX_QUERY_LENGTH) {
                query.append(glyph);
                onQueryChanged();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Handles navigation, activation and editing keys while open. Ctrl/Super+F
     * closes, Backspace with Ctrl/Super clears the whole query.
     */
    public boolean keyPressed(int key, int modifiers) {
        boolean consumed = false;
        if (open) {
            consumed = true;
            // Either Control or Super counts as the command modifier for clearing and for the F
            // shortcut.
            boolean command = (modifiers & (GLFW_MOD_CONTROL | GLFW_MOD_SUPER)) != 0;
            boolean shift = (modifiers & GLFW_MOD_SHIFT) != 0;
            switch (key) {
                case GLFW_KEY_ESCAPE -> close();
                // Shift turns Enter into "open settings"; plain Enter toggles a selected module
                // and opens a selected category.
                case GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER -> activate(selected, shift);
                case GLFW_KEY_TAB -> activate(selected, true);
                case GLFW_KEY_DOWN -> moveSelection(1);
                case GLFW_KEY_UP -> moveSelection(-1);
                case GLFW_KEY_BACKSPACE -> {
                    // Backspace on an empty query is still consumed but changes nothing and
                    // triggers no rebuild.
                    if (!query.isEmpty()) {
                        if (command) {
                            query.setLength(0);
                        } else {
                            query.setLength(query.length() - 1);
                        }
                        onQueryChanged();
                    }
                }
                default -> {
                    // Every other key is passed on unconsumed, except Ctrl/Super+F, which stays
                    // consumed even when the guard ignores it.
                    if (command && key == GLFW_KEY_F) {
                        // Ignored right after opening.
                        if (System.currentTimeMillis() - openedAt >= TOGGLE_GUARD_MS) {
                            close();
                        }
                    } else {
                        consumed = false;
                    }
                }
            }
        }
        return consumed;
    }

    /** A closing toggle this soon after opening is ignored. */
    private static final long TOGGLE_GUARD_MS = 250L;

    public boolean mouseClicked(double pointerX, double pointerY, int button) {
        if (!open) {
            return false;
        }
        // Map the pointer into the frame's view space.
        double localX = frame.toLocalX(pointerX);
        double localY = frame.toLocalY(pointerY);

        // Tests against the laid-out panel rectangle, not the morphing box, so during the opening
        // morph a click inside the final panel area already counts as inside.
        if (!MathUtil.isHovered(localX, localY, panelX, panelY, panelWidth, panelHeight)) {
            // Click-away closes; swallowed so it does not activate whatever sits underneath.
            close();
            return true;
        }
        // A left press that the scrollbar accepts starts a drag and clears hover, so no row
        // activates under the thumb.
        if (button == LEFT_MOUSE_BUTTON && scrollBar.press(localX, localY)) {
            hovered = -1;
            return true;
        }
        // Clicks inside the panel that miss every row are still consumed.
        int hit = rowAt((float) localX, (float) localY);
        if (hit >= 0) {
            // A left click toggles a module; any other button opens its settings. Category rows
            // open their category either way.
            activate(hit, button != LEFT_MOUSE_BUTTON);
        }
        return true;
    }

    public boolean mouseDragged(double pointerY) {
        if (!open || !scrollBar.isDragging()) {
            return false;
        }
        // Scroll follows the thumb immediately through jumpTo, with dragTo's result negated as the
        // scroll value.
        scrollHandler.jumpTo(-scrollBar.dragTo(frame.toLocalY(pointerY)));
        return true;
    }

    public void mouseReleased() {
        // Runs even while closed, so a drag that ends after close still lets go of the thumb.
        scrollBar.release();
    }

    public boolean mouseScrolled(double delta) {
        if (!open) {
            return false;
        }
        // Consumed whenever the prompt is open, even with the pointer outside the panel.
        scrollHandler.scroll(delta * WHEEL_ROWS);
        scrollBar.notifyScrolled();
        return true;
    }

    /** Draws the prompt, morphing out of the given anchor. */
    public void render(EvoGraphics graphics, IslandBounds anchor, float screenWidth, float screenHeight,
                       float mouseX, float mouseY) {
        Theme theme = null;
        SizedFont bodyFont = null;
        SizedFont captionFont = null;
        SizedFont microFont = null;
        SizedFont icons = null;
        float phase = 0, settled = 0, takeover = 0, contentAlpha = 0, heightPhase = 0, boxX = 0,
                boxY = 0, boxW = 0, boxH = 0, local = 0;
        CornerRadii radii = null;

        // Measured every frame against the fixed panel width and the nominal height, before
        // advance is read.
        frame.measure(screenWidth, screenHeight, PANEL_WIDTH, nominalHeight());
        float advance = frame.advance();
        // While advance is at or below 0.01 nothing is drawn and layout does not run, so the
        // layout fields keep their last values.
        if (advance > VISIBLE_EPSILON) {
            theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
            bodyFont = HudMetrics.font(TextRole.BODY);
            captionFont = HudMetrics.font(TextRole.CAPTION);
            microFont = HudMetrics.font(TextRole.MICRO);
            icons = HudStyle.iconFont();

            // Layout runs before pointer mapping and drawing, because the rows, hover plate and
            // scrollbar read the fields it writes.
            layout(anchor);
            // Pointer mapped into the frame view space.
            local = (float) frame.toLocalX(mouseX);
            // mouseY is overwritten with its view-space value; local holds the mapped x.
            mouseY = (float) frame.toLocalY(mouseY);

            frame.pushView(graphics);

            // Phase 0 is the anchor pill; phase 1 is the full panel.
            phase = Math.max(frame.phase(), 0);
            // The shadow uses the phase capped at 1, multiplied by advance.
            settled = Math.min(phase, SETTLED);
            takeover = takeover();
            // Content fades in over the last 62% of the phase: phase 0.5 gives 0.12 / 0.62 ≈ 0.19,
            // and phase 1 gives 1.
            contentAlpha = Mth.clamp((phase - CONTENT_FADE_START) / (1 - CONTENT_FADE_START), 0, 1);
            // Height trails width. At phase 0.5 the width is halfway, but the height has covered
            // only 0.28 / 0.78 ≈ 0.36 of its travel.
            heightPhase = Math.max(0, phase - HEIGHT_LAG) / (1 - HEIGHT_LAG);

            // Mth.lerp takes (delta, start, end): x, width and radius follow the phase, while y
            // and height follow heightPhase.
            boxX = Mth.lerp(phase, anchorX, panelX);
            boxY = Mth.lerp(heightPhase, anchorY, panelY);
            boxW = Mth.lerp(phase, anchorWidth, panelWidth);
            boxH = Mth.lerp(heightPhase, anchorHeight, panelHeight);
            radii = RadiusFactory.uniform(Mth.lerp(phase, anchorRadius, PANEL_RADIUS));
            ShapeRenderer.drawShadow(graphics.pose(), boxX, boxY, boxW, boxH, SHADOW_SOFTNESS, radii,
                    Color.BLACK.mulAlpha(SHADOW_ALPHA * advance * settled));
            // Surface opacity follows takeover, so the fill is fully opaque once the phase passes
            // 0.30 while the box is still growing.
            HudStyle.surface(graphics, boxX, boxY, boxW, boxH, radii, Color.WHITE.mulAlpha(takeover));
            ShapeRenderer.drawRoundedBorder(graphics.pose(), boxX, boxY, boxW, boxH, HudMetrics.borderRim(),
                    radii, theme.getWhite().mulAlpha(RIM_ALPHA * takeover));
            // Until content shows, only the box is drawn. The hover fade still decays toward 0
            // before the view is popped, so it is not left mid-fade.
            if (contentAlpha <= VISIBLE_EPSILON) {
                hoverFade.update(0);
                frame.pop(graphics);
                return;
            }
            // Clipped to the current box, so the field and rows never draw outside the morphing
            // shape while it is still small.
            graphics.pushClipBounds(boxX, boxY, boxX + boxW, boxY + boxH);
            graphics.pushMatrix();
            // Content sits above its rest position while fading: contentAlpha 0.5 shifts it up 1.5
            // pixels, and 1 leaves it in place.
            graphics.pose().translate(0, -CONTENT_DRIFT * (1 - contentAlpha));
            drawField(graphics, theme, bodyFont, icons, contentAlpha);
            // The divider uses the final panel geometry; the clip hides whatever part lies outside
            // the smaller box during the morph.
            graphics.drawRoundedRect(panelX, panelY + fieldHeight, panelWidth, DIVIDER_HEIGHT,
                    CornerRadii.ZERO, theme.getWhite().mulAlpha(DIVIDER_ALPHA * contentAlpha));

            // Rows get the view-space pointer so the scrollbar can draw its hover state.
            drawRows(graphics, theme, captionFont, microFont, icons, contentAlpha, local, mouseY);
            graphics.popMatrix();
            graphics.popClip();
            frame.pop(graphics);
        }
    }

    /** Panel height with the full row count - the size the open transition measures against. */
    private float nominalHeight() {
        // 20 + 0.6 + 6 + 7 × 17 = 145.6 view pixels, whatever the actual result count.
        return FIELD_HEIGHT + DIVIDER_HEIGHT + PANEL_PAD + MAX_VISIBLE_ROWS * ROW_HEIGHT;
    }

    // --- Layout -------------------------------------------------------------------

    /**
     * Sizes and places the panel. The field takes its height from the anchor (at
     * least {@link #FIELD_HEIGHT}) and the panel its width from the anchor's span.
     */
    private void layout(IslandBounds anchor) {
        float fieldHeight = 0;
        int rows = 0;
        float listHeight = 0;
        float panelHeight = 0;
        float listTop = 0;
        // The anchor arrives in screen space. Positions map through toViewX and toViewY, and sizes
        // divide by the frame scale: a 76-wide anchor at scale 2 becomes 38 view pixels.
        float viewScale = frame.scale();
        anchorX = (float) frame.toViewX(anchor.x());
        anchorY = (float) frame.toViewY(anchor.y());
        anchorWidth = anchor.width() / viewScale;
        anchorHeight = anchor.height() / viewScale;
        anchorRadius = anchor.radius() / viewScale;

        // The panel takes the anchor's span whenever that span is wider than 182 view pixels.
        panelWidth = Math.max(PANEL_WIDTH, anchor.spanWidth() / viewScale);
        fieldHeight = Math.max(FIELD_HEIGHT, anchorHeight);
        this.fieldHeight = fieldHeight;

        // How many rows fit the viewport with the fixed chrome, but never more than exist.
        float chrome = fieldHeight + DIVIDER_HEIGHT + PANEL_PAD;
        // With a view 240 tall: chrome is 26.6, and (240 − 12 − 26.6) / 17 ≈ 11.8, so 11 rows fit.
        // With 3 results visibleRows is 3 and the list is 51 tall. At least one row is kept even
        // in a tiny view.
        rows = Math.max(MIN_VISIBLE_ROWS,
                (int) Math.floor((frame.viewHeight() - PANEL_PAD * 2 - chrome) / ROW_HEIGHT));
        visibleRows = Math.min(Math.min(results.size(), MAX_VISIBLE_ROWS), rows);
        listHeight = results.isEmpty() ? EMPTY_ROWS * ROW_HEIGHT : visibleRows * ROW_HEIGHT;

        // Scroll range: 20 results in a 7-row list give 340 − 119 = 221 pixels; 0 when every
        // result fits.
        scrollHandler.setMax(Math.max(0, results.size() * ROW_HEIGHT - listHeight));
        // Reveal moves the scroll target before update advances the value, so this frame's
        // scrollPixels already heads toward the selection.
        revealSelection(listHeight);
        scrollHandler.update();
        // The panel height follows the eased list height, so the panel grows and shrinks smoothly
        // when the result count changes.
        this.listHeight = listHeightSpring.update(listHeight);
        this.scrollPixels = (float) scrollHandler.getValue();
        panelHeight = chrome + this.listHeight;
        this.panelHeight = panelHeight;

        // Keep the panel inside the view margins; the upper bound never drops below the lower.
        float minX = frame.viewLeft() + PANEL_EDGE_MARGIN;
        float minY = frame.viewTop() + PANEL_EDGE_MARGIN;
        // Centered horizontally on the anchor and top-aligned with it, then pushed inside the
        // margins.
        this.panelX = Mth.clamp(anchorX + (anchorWidth - panelWidth) / 2f,
                minX, Math.max(minX, frame.viewRight() - panelWidth - PANEL_EDGE_MARGIN));
        this.panelY = Mth.clamp(anchorY, minY, Math.max(minY, frame.viewBottom() - panelHeight - PANEL_EDGE_MARGIN));

        listTop = this.panelY + fieldHeight + DIVIDER_HEIGHT + PANEL_PAD / 2f;
        this.listTop = listTop;
        // The scrollbar sits in the trailing row inset and is measured against the eased list
        // height and the current scroll.
        scrollBar.measure(this.panelX + panelWidth - ROW_INSET - SCROLLBAR_WIDTH, listTop, SCROLLBAR_WIDTH,
                this.listHeight, (float) scrollHandler.getMax(), scrollPixels);
    }

    /**
     * Scrolls a keyboard-moved selection into view. Pointer motion never scrolls
     * the list under it.
     */
    private void revealSelection(float listHeight) {
        // Acts once per keyboard move; the flag is cleared before the no-scroll early return, so a
        // stale flag never fires later.
        if (!revealSelected) {
            return;
        }
        revealSelected = false;
        float max = (float) scrollHandler.getMax();
        if (max <= 0) {
            return;
        }
        // With selected 10 and a list 119 tall, rowTop is 170 and the allowed window is [68, 170].
        // An offset of 0 clamps to 68, so row 10's bottom meets the list bottom; an offset already
        // inside the window stays as it is.
        float rowTop = selected * ROW_HEIGHT;
        float offset = Mth.clamp(-(float) scrollHandler.getTargetValue(),
                Math.min(rowTop, rowTop + ROW_HEIGHT - listHeight), rowTop);
        scrollHandler.setTargetValue(-Mth.clamp(offset, 0, max));
    }

    /** Tracks the row under the pointer in canvas coordinates. */
    public void updateHover(float pointerX, float pointerY) {
        float mouseX = 0;
        float mouseY = 0;
        int hit = -1;
        // Pointer mapped into the frame view space.
        mouseX = (float) frame.toLocalX(pointerX);
        mouseY = (float) frame.toLocalY(pointerY);
        // No hover while closed, while the pointer is over the scrollbar, or during a thumb drag.
        hit = open && !scrollBar.isOver(mouseX, mouseY) && !scrollBar.isDragging()
                ? rowAt(mouseX, mouseY) : -1;
        // When hover moves between rows while the plate is visible, the spring is not snapped, so
        // drawRows animates it across.
        if (hit >= 0 && hoverFade.value() <= HOVER_VISIBLE_EPSILON) {
            // A hidden hover plate jumps to the new row instead of sliding over from a stale one.
            hoverSpring.jumpTo(hit);
        }
        hovered = hit;
    }

    // --- Drawing ------------------------------------------------------------------

    private void drawField(EvoGraphics graphics, Theme theme, SizedFont bodyFont,
                           SizedFont icons, float alpha) {
        float promptX = 0;
        float textX = 0;
        float textY = 0;
        float available = 0;
        // The prompt glyph sits after the pad and row inset; the text starts after the glyph's
        // width plus PROMPT_GAP.
        promptX = panelX + PANEL_PAD + ROW_INSET;
        graphics.drawText(icons, PROMPT_GLYPH, promptX, panelY + (fieldHeight - icons.height()) / 2f,
                theme.getColor().mulAlpha(PROMPT_ALPHA * alpha));

        textX = promptX + (icons.width(PROMPT_GLYPH) + PROMPT_GAP);
        // Centers the body font vertically within the field height, which may exceed 20 when the
        // anchor is taller.
        textY = panelY + (fieldHeight - bodyFont.height()) / 2f;
        // Room for the caret on both sides of it.
        float caretRoom = CARET_INSET * 2f + CARET_WIDTH;
        // Width left for text after the prompt, the trailing pad and the caret room; never
        // negative.
        available = Math.max(0f, panelWidth - (textX - panelX) - PANEL_PAD - caretRoom);
        if (query.isEmpty()) {
            // The placeholder starts after the caret room, so with an empty query the caret spans
            // textX + 1.5 to textX + 2.4 and the placeholder begins at textX + 3.9.
            graphics.drawScrollingText(bodyFont, PLACEHOLDER, textX + caretRoom,
                    textY, available, theme.getWhite().mulAlpha(PLACEHOLDER_ALPHA * alpha));
        } else {
            graphics.drawScrollingText(bodyFont, query.toString(), textX, textY,
                    available, theme.getWhite().mulAlpha(alpha));
        }

        // The caret rides the text's far edge, capped at the visible width.
        float caretX = textX + Math.min(bodyFont.width(query.toString()), available) + CARET_INSET;
        // The caret matches the body font height and pulses in the accent color, scaled by the
        // content alpha.
        graphics.drawRoundedRect(caretX, textY,
                CARET_WIDTH, bodyFont.height(), RadiusFactory.pill(CARET_WIDTH),
                theme.getColor().mulAlpha(caretAlpha() * alpha));
    }

    private static float caretAlpha() {
        // A continuous pulse rather than an on/off blink.
        float phase = (float) (System.currentTimeMillis() % (long) CARET_CYCLE_MS) / CARET_CYCLE_MS;
        return CARET_MIN_ALPHA + (1 - CARET_MIN_ALPHA)
                * ((Mth.cos(phase * (float) (Math.PI * 2)) + 1f) / 2f);
    }

    private void drawRows(EvoGraphics graphics, Theme theme, SizedFont labelFont,
                          SizedFont hintFont, SizedFont icons, float alpha, float mouseX, float mouseY) {
        // The band begins under the divider; the empty-state plate fills from there to the panel
        // bottom.
        float bandTop = panelY + fieldHeight + DIVIDER_HEIGHT;
        float listBottom = panelY + panelHeight;
        if (results.isEmpty()) {
            // With no rows the hover plate still fades out instead of freezing at its last
            // opacity.
            hoverFade.update(0);
            IconPlate.draw(graphics, theme, null, EMPTY_LABEL, EMPTY_HINT,
                    panelX, bandTop, panelWidth, listBottom - bandTop, alpha);
            return;
        }
        Color white = theme.getWhite();
        Color accent = theme.getColor();

        float rowLeft = panelX + ROW_INSET;
        float rowWidth = panelWidth - ROW_INSET * 2f;
        // The trailing content stops short of the scroller so labels never paint under its thumb.
        float trailEdge = scrollBar.isActive() ? SCROLLBAR_WIDTH + SCROLLBAR_GAP : 0;
        CornerRadii rowRadii = RadiusFactory.uniform(ROW_RADIUS);

        float maxScroll = (float) scrollHandler.getMax();
        // No fade on a side that cannot scroll further: at scroll 0 the top fade is 0, and 3
        // pixels from the end the bottom fade is 3.
        graphics.clipScroll(panelX, bandTop, panelX + panelWidth, listBottom,
                Math.min(LIST_EDGE_FADE, scrollPixels),
                Math.min(LIST_EDGE_FADE, Math.max(0, maxScroll - scrollPixels)));

        // One selection plate glides to the selected row.
        float plateY = listTop + selectionSpring.update(selected) * ROW_HEIGHT - scrollPixels;
        graphics.drawRoundedRect(rowLeft, plateY,
                rowWidth, ROW_HEIGHT, rowRadii, accent.mulAlpha(SELECTED_PLATE_ALPHA * alpha));
        // Leading accent mark of the selected row.
        graphics.drawRoundedRect(rowLeft, plateY + (ROW_HEIGHT - SELECTED_MARK_HEIGHT) / 2f, SELECTED_MARK_WIDTH,
                SELECTED_MARK_HEIGHT, RadiusFactory.pill(SELECTED_MARK_WIDTH),
                accent.mulAlpha(alpha));
        // The quieter hover plate tracks the pointer and fades when it leaves the rows.
        float hoverEngaged = hoverFade.update(hovered >= 0 ? SETTLED : 0);
        if (hoverEngaged > HOVER_VISIBLE_EPSILON) {
            if (hovered >= 0) {
                hoverSpring.animateTo(hovered);
            }
            graphics.drawRoundedRect(rowLeft, listTop + hoverSpring.update() * ROW_HEIGHT - scrollPixels,
                    rowWidth, ROW_HEIGHT, rowRadii, white.mulAlpha(HOVER_PLATE_ALPHA * hoverEngaged * alpha));
        }

        // Draws only rows overlapping the list: scroll 30 with a list 119 tall gives first
        // floor(1.76) = 1 and last ceil(8.76) = 9, capped at size − 1. The clip trims partial
        // rows.
        int firstVisible = Math.max(0, (int) Math.floor(scrollPixels / ROW_HEIGHT));
        int lastVisible = Math.min(results.size() - 1, (int) Math.ceil((scrollPixels + listHeight) / ROW_HEIGHT));
        for (int i = firstVisible; i <= lastVisible; i++) {
            Entry entry = results.get(i);
            float rowY = listTop + i * ROW_HEIGHT - scrollPixels;
            boolean isSelected = i == selected;
            boolean active = isActive(entry);

            Color iconColor = active ? accent.mulAlpha(alpha) : white.mulAlpha(IDLE_ICON_ALPHA * alpha);
            float iconX = rowLeft + PANEL_PAD;
            graphics.drawText(icons, entry.glyph(),
                    iconX + (ICON_BOX - icons.width(entry.glyph())) / 2f,
                    rowY + (ROW_HEIGHT - icons.height()) / 2f, iconColor);

            float labelX = iconX + ICON_BOX + ICON_GAP;
            // Trailing edge for the hint or subtitle; it moves left as each trailing element is
            // placed.
            float trailRight = rowLeft + rowWidth - PANEL_PAD - trailEdge;
            // Reserve every trailing element before measuring the label. The selected row
            // holds the hint; other rows show their subtitle.
            float reserved = selectionAffordanceWidth(entry, hintFont, isSelected);
            // The label gets what remains after the reserved trailing room and STATE_GAP, and
            // scrolls when longer than that.
            float labelWidth = Math.max(0f, trailRight - reserved - STATE_GAP - labelX);
            graphics.drawScrollingText(labelFont, entry.label(), labelX,
                    rowY + (ROW_HEIGHT - labelFont.height()) / 2f, labelWidth, white.mulAlpha(alpha));

            if (isSelected) {
                String hint = entry.kind() == Kind.MODULE ? HINT_TOGGLE : HINT_SETTINGS;
                // Anchored at the trailing edge, not after the label.
                float hintWidth = hintFont.width(hint);
                // The hint ends at trailRight. With trailRight 180 and a 20-wide hint, the hint
                // spans 160 to 180, trailRight drops to 154, and the dot spans 150 to 154.
                float hintX = trailRight - hintWidth;
                graphics.drawText(hintFont, hint, hintX,
                        rowY + (ROW_HEIGHT - hintFont.height()) / 2f,
                        white.mulAlpha(HINT_ALPHA * alpha));
                trailRight -= hintWidth + HINT_GAP;
            } else if (entry.subtitle() != null) {
                float subtitleWidth = hintFont.width(entry.subtitle());
                float subtitleX = trailRight - subtitleWidth;
                graphics.drawText(hintFont, entry.subtitle(), subtitleX,
                        rowY + (ROW_HEIGHT - hintFont.height()) / 2f,
                        white.mulAlpha(SUBTITLE_ALPHA * alpha));
                // A module's subtitle is its category name; category rows have none and show
                // nothing here.
                trailRight -= subtitleWidth + HINT_GAP;
            }

            if (entry.kind() == Kind.MODULE) {
                // Only module rows get a dot: the gauge color when enabled, a faint white when
                // disabled.
                Color dotColor = active ? HudStyle.gaugeGood().mulAlpha(alpha)
                        : white.mulAlpha(DISABLED_DOT_ALPHA * alpha);
                graphics.drawRoundedRect(trailRight - STATE_DOT, rowY + (ROW_HEIGHT - STATE_DOT) / 2f,
                        STATE_DOT, STATE_DOT, RadiusFactory.dot(STATE_DOT), dotColor);
            }

        }
        graphics.popClip();
        // Drawn after the list clip is popped, so the thumb is not faded by the list edges.
        scrollBar.render(graphics, theme, alpha, mouseX, mouseY, scrollHandler.isSettled());
    }

    /** Trailing room needed by the hint/subtitle and state dot for a row. */
    private float selectionAffordanceWidth(Entry entry, SizedFont hintFont, boolean isSelected) {
        // Mirrors the drawing in drawRows: a selected module reserves hint + 6 + 4, an unselected
        // module subtitle + 6 + 4, and a selected category hint + 6.
        float width = 0;
        if (isSelected) {
            width += hintFont.width(entry.kind() == Kind.MODULE ? HINT_TOGGLE : HINT_SETTINGS)
                    + HINT_GAP;
        } else if (entry.subtitle() != null) {
            width += hintFont.width(entry.subtitle()) + HINT_GAP;
        }
        if (entry.kind() == Kind.MODULE) {
            width += STATE_DOT;
        }
        return width;
    }

    /** Module active = enabled; category entries carry no state (not a toggle). */
    private static boolean isActive(Entry entry) {
        boolean active = false;
        // Categories always report inactive, so their icons use the idle alpha and they never get
        // a state dot.
        if (entry.kind() == Kind.MODULE && entry.module().isEnabled()) {
            active = true;
        }
        return active;
    }

    /** Row under a view-space point, or {@code -1} off either side or outside the list band. */
    private int rowAt(float mouseX, float mouseY) {
        int slot = 0;
        // Also refuses hits before layout has counted any rows.
        if (results.isEmpty() || visibleRows <= 0) {
            return -1;
        }
        if (mouseX < panelX || mouseX > panelX + panelWidth) {
            return -1;
        }
        if (mouseY < listTop || mouseY >= listTop + listHeight) {
            return -1;
        }
        // Map back through the same scroll offset the rows are drawn with.
        slot = (int) Math.floor((mouseY - listTop + scrollPixels) / ROW_HEIGHT);
        return slot >= 0 && slot < results.size() ? slot : -1;
    }

    // --- Search -------------------------------------------------------------------
    //
    // Ranked tiers: a name that starts with the query, then one with a later word
    // starting with it, then one containing it, then a category prefix match, and
    // last a subsequence match.

    // Lower tiers rank first.
    private static final int SCORE_PREFIX = 0;
    private static final int SCORE_WORD = 1;
    private static final int SCORE_CONTAINS = 2;
    private static final int SCORE_CATEGORY = 3;
    private static final int SCORE_FUZZY = 4;

    /** A ranked hit before results truncate - ordered by score, then list position. */
    private record Scored(Entry entry, int score, int position) {
    }

    /** Rebuilds ranked results for the current query. */
    private void rebuild() {
        results.clear();
        // Trimmed and lowercased with Locale.ROOT, so matching ignores case the same way in every
        // locale.
        String needle = query.toString().trim().toLowerCase(Locale.ROOT);
        List<Scored> hits = new ArrayList<>();

        List<Module> modules = Evolution.getInstance().getModuleManager().getModules();
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            // Modules that are not available never appear, whatever the query.
            if (module.isAvailable()) {
                int score = score(module.getName(), module.getCategory().getName(), needle);
                if (score != SCORE_NONE) {
                    hits.add(new Scored(new Entry(Kind.MODULE, module.getName(),
                            module.getCategory().getName(), ModuleIcons.glyph(module),
                            module, module.getCategory()), score, i));
                }
            }
        }
        // Category hits only join a non-empty query; an empty search lists the modules.
        if (!needle.isEmpty()) {
            Category[] categories = Category.listed();
            for (int i = 0; i < categories.length; i++) {
                Category category = categories[i];
                int score = score(category.getName(), category.getName(), needle);
                if (score != SCORE_NONE) {
                    // Category positions follow every module index, so within a tier categories
                    // rank after modules.
                    hits.add(new Scored(new Entry(Kind.CATEGORY, category.getName() + CATEGORY_SUFFIX, null,
                            category.getIcon(), null, category), score, modules.size() + i));
                }
            }
        }

        // Tier first, then original position; the same query always yields the same order.
        hits.sort((a, b) -> a.score() != b.score()
                ? Integer.compare(a.score(), b.score())
                : Integer.compare(a.position(), b.position()));
        for (Scored hit : hits) {
            // Truncation comes after sorting, so the best 48 hits survive.
            if (results.size() >= MAX_RESULTS) {
                break;
            }
            results.add(hit.entry());
        }
        // Keeps an earlier selection inside the new list, or at 0 when it is empty.
        selected = Math.min(selected, Math.max(0, results.size() - 1));
    }

    private static int score(String name, String category, String needle) {
        // An empty needle skips every test and returns the contains tier, so all available modules
        // match.
        int tier = SCORE_CONTAINS;
        if (!needle.isEmpty()) {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.startsWith(needle)) {
                tier = SCORE_PREFIX;
            } else if (startsWord(lowerName, needle)) {
                tier = SCORE_WORD;
            } else if (lowerName.contains(needle)) {
                tier = SCORE_CONTAINS;
            } else if (category.toLowerCase(Locale.ROOT).startsWith(needle)) {
                tier = SCORE_CATEGORY;
            } else if (isSubsequence(lowerName, needle)) {
                tier = SCORE_FUZZY;
            } else {
                tier = SCORE_NONE;
            }
        }
        return tier;
    }

    /** Any word after the first starting with the query - "no clip" finds "x-ray no clip". */
    private static boolean startsWord(String lowerName, String needle) {
        boolean match = false;
        int from = 0;
        while (!match) {
            int at = lowerName.indexOf(needle, from);
            // A hit at 0 is a prefix, already handled by the caller; −1 means no further
            // occurrence.
            if (at <= 0) {
                break;
            }
            char before = lowerName.charAt(at - 1);
            if (before == ' ' || before == '-' || before == '_') {
                match = true;
            } else {
                // Continues past a mid-word hit: "clip" in "xclip clip" first hits at 1 after 'x',
                // then at 6 after a space and matches.
                from = at + 1;
            }
        }
        return match;
    }

    /** {@code ivt -> inventory} - every query letter in order. */
    private static boolean isSubsequence(String lowerName, String needle) {
        int matched = 0;
        // Greedy scan: "ivt" in "inventory" matches i at 0, v at 2, t at 5.
        for (int i = 0; i < lowerName.length() && matched < needle.length(); i++) {
            if (lowerName.charAt(i) == needle.charAt(matched)) {
                matched++;
            }
        }
        return matched == needle.length();
    }

    private void onQueryChanged() {
        rebuild();
        // A new query always selects the first hit and jumps to the top with no reveal pending.
        selected = 0;
        scrollHandler.jumpTo(0);
        revealSelected = false;
        SoundPlayer sounds = Evolution.getInstance().getSoundManager();
        if (sounds != null) {
            sounds.playTyping();
        }
    }

    private void moveSelection(int delta) {
        if (results.isEmpty()) {
            return;
        }
        // Wraps at both ends: with 5 results, moving up from 0 selects 4.
        selected = Math.floorMod(selected + delta, results.size());
        revealSelected = true;
        SoundPlayer sounds = Evolution.getInstance().getSoundManager();
        if (sounds != null) {
            sounds.playTab();
        }
    }

    /**
     * Enter or a left click toggles the selected module; Shift+Enter, Tab or any
     * other mouse button opens it in the menu. Category rows always open their
     * category in the menu.
     */
    private void activate(int index, boolean openSettings) {
        // Ignores indexes outside the list, as with Enter on an empty result list.
        if (index < 0 || index >= results.size()) {
            return;
        }
        Entry entry = results.get(index);
        SoundPlayer sounds = Evolution.getInstance().getSoundManager();
        if (entry.kind() == Kind.CATEGORY) {
            openMenu(entry.category(), null);
            return;
        }
        if (openSettings) {
            openMenu(entry.module().getCategory(), entry.module());
            return;
        }
        // The prompt closes before the toggle, and the sound reflects the module's new enabled
        // state.
        close();
        entry.module().toggle();
        if (sounds != null) {
            sounds.playToggle(entry.module().isEnabled());
        }
    }

    /** Opens the ClickGUI focused on the hit, closing the search without releasing the overlay first. */
    private void openMenu(Category category, Module module) {
        // The prompt closes without dismissing the overlay; the overlay is dismissed here only
        // when no menu exists.
        closeQuietly();
        ClickGuiScreen menu = Evolution.getInstance().getMenuScreen();
        if (menu == null) {
            // No menu to hand off to: release the overlay.
            OverlayScreen.dismiss();
            return;
        }
        mc.gui.setScreen(menu);
        if (module != null) {
            // Focus is applied after the menu becomes the current screen, on the module when given
            // and on the category otherwise.
            menu.focusModule(module);
        } else {
            menu.focusCategory(category);
        }
    }
}
