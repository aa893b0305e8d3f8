/*
 * Draws a colour picker for one theme role, made of a hue/chroma wheel, a vertical lightness bar
 * and a role-and-hex label, and turns mouse presses and drags into new colours written back into
 * the theme. Each frame, render records the wheel and bar bounds and the screen positions of the
 * handles; mouseClicked and mouseDragged then read those values to hit-test and to map the cursor
 * back to hue, chroma or lightness, so render must run before input is handled. Hue is the angle
 * around the wheel centre, and chroma is the distance from the centre, scaled so the plotted rim
 * is MAX_CHROMA. The tracked arrays keep the exact hue and chroma last written per role, so that
 * handles do not jump when the colour converts back imprecisely. A drag lasts from mouseClicked
 * until mouseReleased.
 */
package evo.systems.client.screens.menu.appearance;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerColors;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.LchColor;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemePalette;
import evo.systems.client.screens.menu.HoverTracks;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * Hue/chroma wheel with a lightness bar beside it and a role + hex label below.
 * <ul>
 *   <li>When the target is an accent role, all three accent stops are shown as handles. While the
 *       harmony drives the stops, dragging any of them turns the whole harmony; otherwise each
 *       stop moves on its own.</li>
 *   <li>For any other role a single handle edits that role.</li>
 * </ul>
 */
public final class GradientWheelPanel
{
    private static final Identifier WHEEL = Evolution.id("icons/huewheel.png");
    /** The accent stops shown as handles on the wheel. */
    private static final ColorRole[] STOPS = {ColorRole.ACCENT, ColorRole.ACCENT_MIDDLE, ColorRole.ACCENT_END};
    /**
     * Chroma that maps to the full plot radius; larger chroma values are drawn at the rim, and
     * cursor positions beyond it are clamped to this value.
     */
    private static final float MAX_CHROMA = 0.33F;

    private static final float BAR_WIDTH        = 7.0F;
    private static final float BAR_GAP          = 6.0F;
    private static final float LABEL_HEIGHT     = 11.0F;
    private static final float HANDLE_SIZE      = 8.0F;
    private static final float STOP_HANDLE_SIZE = 6.0F;
    private static final float HANDLE_BORDER    = 1.4F;
    /**
     * Extra size added to a handle at full hover, scaled by the eased 0..1 hover progress.
     */
    private static final float HANDLE_HOVER_GROWTH  = 1.5F;
    private static final float HANDLE_SHADOW_SOFTNESS = 3.0F;
    private static final float HANDLE_SHADOW_ALPHA    = 0.45F;
    /**
     * Distance the selection ring extends past the handle on each side, so the ring box is size +
     * 4.
     */
    private static final float TARGET_RING_SPREAD = 2.0F;
    private static final float TARGET_RING_ALPHA  = 0.55F;
    /** Grab radius around a handle. */
    private static final float PICK_RADIUS = 7.0F;
    /** Inset from the wheel edge so the drawn handles stay inside the rim. */
    private static final float PLOT_INSET = 7.4F;
    /**
     * Dot size and centre-to-centre spacing of the dotted guide lines drawn by dotted.
     */
    private static final float GUIDE_DOT = 1.2F;
    private static final float GUIDE_SPACING = 3.5F;
    private static final float SPOKE_ALPHA = 0.35F;
    private static final float EDGE_ALPHA = 0.6F;

    /** Lightness range of the bar: MAX at the top, MIN at the bottom. */
    private static final float LIGHTNESS_MIN = 0.05F;
    private static final float LIGHTNESS_MAX = 0.98F;
    /**
     * Hue in degrees divided by this gives the radians used by Math.cos and Math.sin, and the
     * radians from Math.atan2 times this give degrees again.
     */
    private static final float DEGREES       = 57.295776F;
    private static final float HALF           = 0.5F;
    private static final int   OPAQUE          = 255;
    private static final float HEX_ALPHA      = 0.9F;
    private static final float RING_THICKNESS    = 1.0F;
    private static final float RING_IDLE_ALPHA   = 0.25F;
    private static final float RING_HOVER_ALPHA  = 0.9F;
    private static final float BAR_HANDLE        = 4.5F;
    /** Current drag: none, the wheel or the lightness bar. */
    private static final int TARGET_NONE = -1;
    private static final int TARGET_WHEEL             = 0;
    private static final int TARGET_LIGHTNESS         = 1;
    /**
     * Keys into HoverTracks: 0 is the bar, 1 is the wheel, and 2 + i is stop handle i, so every
     * element eases its hover on its own track.
     */
    private static final int HOVER_LIGHTNESS  = 0;
    private static final int HOVER_WHEEL      = 1;
    private static final int HOVER_HANDLE_BASE = 2;
    private static final int   NO_HANDLE    = -1;

    private static final String HEX_PREFIX  = "#";
    private static final String HEX_FORMAT  = "%02X%02X%02X";
    private static final String SEPARATOR   = "  ";
    private static final String LIGHTNESS_TOOLTIP = "Drag to lighten or darken";
    private static final String HANDLE_ROTATE_TOOLTIP = " - drag to turn the whole harmony";
    private static final String HANDLE_FREE_TOOLTIP = " - drag to move this stop";

    /**
     * Per-key eased hover progress in 0..1, advanced once per render call for each key.
     */
    private final HoverTracks hover = new HoverTracks();
    /**
     * Bounds set on each render and read by the input methods; they stay invalid until the first
     * render, so clicks before then are ignored.
     */
    private final BoundsCache wheelBounds = new BoundsCache();
    private final BoundsCache lightnessBounds = new BoundsCache();
    /**
     * Screen centres of the handles, written by place during render and read by pickHandle and
     * drawGuides. Picking therefore uses the positions from the last frame drawn.
     */
    private final float[] handleX = new float[STOPS.length];
    private final float[] handleY = new float[STOPS.length];
    /** Handles placed in the current frame. */
    private final boolean[] handleVisible = new boolean[STOPS.length];
    /**
     * Tooltip texts are built once in the constructor so render does not concatenate strings each
     * frame.
     */
    private final String[] rotateTooltips = new String[STOPS.length];
    private final String[] freeTooltips = new String[STOPS.length];


    /**
     * Role being edited. Its label is shown below the wheel, and clicking a stop handle changes
     * it.
     */
    private ColorRole target = ColorRole.ACCENT;
    /**
     * Role being moved by the current wheel drag. It is read by mouseDragged and, during a wheel
     * drag, by render to keep that handle highlighted.
     */
    private ColorRole dragRole = ColorRole.ACCENT;
    private int dragging = TARGET_NONE;


    /**
     * Hue and chroma where each role was last placed, with the colour that produced. Converting the
     * colour back can lose the angle (e.g. at low chroma), so the stored position is used while the
     * role's colour is unchanged; once it is changed elsewhere the position is rebuilt from the colour.
     */
    private final float[] trackedHue    = new float[ColorRole.COUNT];
    private final float[] trackedChroma = new float[ColorRole.COUNT];
    /**
     * RGB of the role at the time of tracking; isTracked accepts the stored hue and chroma only
     * while the role still has exactly this colour.
     */
    private final int[] trackedRgb  = new int[ColorRole.COUNT];
    private final boolean[] tracked = new boolean[ColorRole.COUNT];

    /**
     * Cached label text. labelRole starts null, so the first drawLabel call always builds the
     * string.
     */
    private String labelCache = "";
    private ColorRole labelRole;
    private int labelRgb;

    // region === Colorpicker Panel ===

    public GradientWheelPanel()
    {
        // One pair of tooltip strings per stop, with the same index as STOPS and the handle
        // arrays.
        for (int i = 0; i < STOPS.length; i++)
        {
            rotateTooltips[i] = STOPS[i].label() + HANDLE_ROTATE_TOOLTIP;
            freeTooltips[i] = STOPS[i].label() + HANDLE_FREE_TOOLTIP;
        }

    }

    public ColorRole target() {
        return target;
    }

    /**
     * Null is ignored, so target is never null and render can always call target.raw.
     */
    public void target(ColorRole target) {
        if (target != null) {
            this.target = target;
        }
    }

    /**
     * The label row sits below the square wheel and adds LABEL_HEIGHT to the given wheel side.
     */
    public float height(float contentHeight) {
        return contentHeight + LABEL_HEIGHT;
    }

    /** Square wheel plus the gap and the vertical lightness bar. */
    public float width(float contentHeight) {
        return contentHeight + BAR_GAP + BAR_WIDTH;
    }

    /**
     * size is the wheel's side length. Example: x = 0, size = 100 gives a wheel at 0..100, a bar
     * at x 106..113, and a label row from y 100 to 111.
     */
    public void render(RenderContext context, float x, float y, float size, float alpha, Theme theme, float mouseX, float mouseY) {
        wheelBounds.set(x, y, size, size);
        float barX = x + size + BAR_GAP;
        lightnessBounds.set(barX, y, BAR_WIDTH, size);

        ShapeRenderer.drawRoundedTexture(context.pose(), WHEEL, x, y, size, size, RadiusFactory.pill(size), Color.WHITE.mulAlpha(alpha));
        // Theme-coloured ring that brightens while the wheel is hovered or dragged.
        float wheelHover = hover.hover(HOVER_WHEEL, dragging == TARGET_WHEEL || insideWheel(mouseX, mouseY));
        context.drawRoundedBorder(x, y, size, size, RING_THICKNESS, RadiusFactory.pill(size),
                theme.getColor().mulAlpha(alpha * (RING_IDLE_ALPHA + (RING_HOVER_ALPHA - RING_IDLE_ALPHA) * wheelHover)));
        // The wheel is square, so its centre is half the side in from the top-left corner.
        float centerX = x + size * HALF;
        float centerY = y + size * HALF;
        // Handles are plotted on a radius smaller than the wheel, e.g. 50 - 7.4 = 42.6 for size
        // 100, so that full chroma stays inside the rim.
        float radius = plotRadius(size * HALF);
        ThemePalette.Harmony harmony = theme.getPalette().harmony();
        boolean accentRole = isAccentRole(target);

        // Handles are cleared every frame so that positions left over from an earlier target, such
        // as three accent stops after switching to a single role, are neither drawn nor picked.
        for (int i = 0; i < STOPS.length; i++) {
            handleVisible[i] = false;
        }

        // For an accent target, all three stops are plotted. ACCENT's position is derived first,
        // because stopHue and stopChroma place the other stops relative to it while the harmony
        // drives them.
        if (accentRole) {
            float accentHue = plottedHue(theme, ColorRole.ACCENT);
            float accentChroma = plottedChroma(theme, ColorRole.ACCENT);

            for (int i = 0; i < STOPS.length; i++) {
                ColorRole role = STOPS[i];
                place(i, centerX, centerY, radius, stopHue(theme, role, accentHue), stopChroma(theme, role, accentChroma));
            }

            // Guides are drawn before the handles, so the dots sit underneath them.
            if (harmony.drivesStops()) {
                drawGuides(context, theme, centerX, centerY, harmony, alpha);
            }
        } else {
            // Any other role gets a single handle in slot 0, drawn with the target's own colour.
            float hue = plottedHue(theme, target);
            float chroma = plottedChroma(theme, target);
            place(0, centerX, centerY, radius, hue, chroma);
        }

        // While the wheel is dragged, the dragged stop stays highlighted even if the cursor leaves
        // it; otherwise the handle under the cursor is highlighted. indexOf returns NO_HANDLE for
        // a non-accent drag role, so no handle grows then.
        int handle = dragging == TARGET_WHEEL ? indexOf(dragRole) : pickHandle(mouseX, mouseY);

        // Drawn from the last stop to the first, so stop 0 is painted last and sits on top where
        // handles overlap.
        for (int i = STOPS.length - 1; i >= 0; i--) {
            if (!handleVisible[i]) {
                continue;
            }

            ColorRole role = accentRole ? STOPS[i] : target;
            // Eased hover growth; the selected stop is drawn larger and ringed.
            float hoverProgress = hover.hover(HOVER_HANDLE_BASE + i, handle == i);
            // Only the handle of the target role is drawn at full size with the ring; the other
            // stops use the smaller size.
            boolean selected = role == target;
            float handleSize = (selected ? HANDLE_SIZE : STOP_HANDLE_SIZE) + HANDLE_HOVER_GROWTH * hoverProgress;
            drawHandle(context, theme, handleX[i], handleY[i], handleSize, role.raw(theme), selected, alpha);

            // Tooltips show past half hover, only for accent stops and only while nothing is
            // dragged; the text says whether the drag turns the harmony or moves one stop.
            if (accentRole && hoverProgress > HALF && dragging == TARGET_NONE) {
                Tooltips.tooltip(role, harmony.drivesStops() ? rotateTooltips[i] : freeTooltips[i],
                        handleX[i] - handleSize * HALF, handleY[i] - handleSize * HALF,
                        handleSize, handleSize, Tooltips.Anchor.ABOVE);
            }
        }

        // The lightness bar edits the role chosen by lightnessRole.
        drawLightnessBar(context, theme, barX, y, size, alpha, lightnessRole(theme).raw(theme), mouseX, mouseY);
        // The label always shows the target's own colour, even when the bar edits ACCENT for a
        // driven harmony.
        drawLabel(context, theme, x, y + size, width(size), alpha, target, target.raw(theme));
    }

    private void place(int index, float centerX, float centerY, float radius, float hue, float chroma) {
        // Screen y grows downward, so y subtracts the sine: hue 90 places the handle straight
        // above the centre, and hue 0 places it to the right.
        float angle = hue / DEGREES;
        // Example: radius 42.6 and chroma 0.165 give 42.6 * 0.5 = 21.3 px from the centre; chroma
        // 0.4 is capped and lands at 42.6.
        float distance = radius * (Math.min(chroma, MAX_CHROMA) / MAX_CHROMA);
        handleX[index] = centerX + (float) Math.cos(angle) * distance;
        handleY[index] = centerY - (float) Math.sin(angle) * distance;
        handleVisible[index] = true;
    }

    /** Spokes to all three stops, and the wedge connecting them — the drawn form of "the harmony". */
    private void drawGuides(RenderContext context, Theme theme, float centerX, float centerY, ThemePalette.Harmony harmony, float alpha) {
        // Each stop gets a faint spoke from the wheel centre; the wedge edges are drawn brighter.
        Color spoke = theme.getWhite().mulAlpha(alpha * SPOKE_ALPHA);
        for (int i = 0; i < STOPS.length; i++) {
            dotted(context, centerX, centerY, handleX[i], handleY[i], spoke);
        }

        Color edge = theme.getWhite().mulAlpha(alpha * EDGE_ALPHA);
        // Stops 0 to 1 and 1 to 2 are always joined; the closing edge from 2 back to 0 is added
        // only for TRIAD and SPLIT.
        dotted(context, handleX[0], handleY[0], handleX[1], handleY[1], edge);
        dotted(context, handleX[1], handleY[1], handleX[2], handleY[2], edge);

        if (harmony == ThemePalette.Harmony.TRIAD || harmony == ThemePalette.Harmony.SPLIT) {
            dotted(context, handleX[2], handleY[2], handleX[0], handleY[0], edge);
        }
    }

    private static void dotted(RenderContext context, float x1, float y1, float x2, float y2, Color color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // The dot count is the line length divided by the spacing, truncated. Example: length 20
        // gives 5 steps.
        int steps = (int) ((float) Math.sqrt(dx * dx + dy * dy) / GUIDE_SPACING);

        // Starting at 1 and stopping before steps skips both ends, so no dot covers a handle or
        // the centre. With 5 steps, dots fall at 4, 8, 12 and 16 px; lines shorter than 7 px get
        // no dots.
        for (int i = 1; i < steps; i++) {
            float progress = (float) i / steps;
            context.drawRoundedRect(x1 + dx * progress - GUIDE_DOT * HALF, y1 + dy * progress - GUIDE_DOT * HALF,
                    GUIDE_DOT, GUIDE_DOT, RadiusFactory.pill(GUIDE_DOT), color);
        }
    }

    /**
     * Every handle is a pill filled with the colour of its stop. Soft shadow + ring;
     * the selected stop is the larger one and carries the ring.
     */
    private static void drawHandle(RenderContext context, Theme theme, float centerX, float centerY,
                                   float size, Color fill, boolean selected, float alpha) {
        float left = centerX - size * HALF;
        float top = centerY - size * HALF;

        // The order is shadow, then selection ring, then fill, then white border, so each layer
        // paints over the one before.
        ShapeRenderer.drawShadow(context.pose(), left, top, size, size, HANDLE_SHADOW_SOFTNESS,
                RadiusFactory.pill(size), Color.BLACK.withAlpha(alpha * HANDLE_SHADOW_ALPHA));
        if (selected) {
            float ring = size + 2.0F * TARGET_RING_SPREAD;
            context.drawRoundedBorder(left - TARGET_RING_SPREAD, top - TARGET_RING_SPREAD, ring, ring, HANDLE_BORDER,
                    RadiusFactory.pill(ring), theme.getWhite().mulAlpha(alpha * TARGET_RING_ALPHA));
        }
        context.drawRoundedRect(left, top, size, size, RadiusFactory.pill(size), fill.mulAlpha(alpha));
        context.drawRoundedBorder(left, top, size, size, HANDLE_BORDER, RadiusFactory.pill(size),
                theme.getWhite().mulAlpha(alpha));
    }

    /** Role name and hex of the given colour, cached until either changes. */
    private void drawLabel(RenderContext context, Theme theme, float x, float y, float width, float alpha, ColorRole labelRole, Color color) {
        // The string is rebuilt only when the role or its RGB changes; otherwise the cached text
        // is reused on every frame.
        if (labelRole != this.labelRole || color.getRGB() != labelRgb) {
            this.labelRole = labelRole;
            this.labelRgb = color.getRGB();
            labelCache = labelRole.label() + SEPARATOR + hex(color);
        }

        SizedFont font = TextRenderer.font(TextRole.MICRO);
        // The text is centred when it fits; when it is wider than the panel it is clamped to the
        // width, starts at x and scrolls.
        float textWidth = Math.min(font.width(labelCache), width);
        context.drawScrollingText(font, labelCache, x + (width - textWidth) * HALF,
                y + (LABEL_HEIGHT - font.height()) * HALF, width, theme.getGrayLight().mulAlpha(alpha * HEX_ALPHA), true);
    }

    /** Vertical lightness ramp — hue and chroma held at the current colour, dark at the bottom, light at the top. */
    private void drawLightnessBar(RenderContext context, Theme theme, float x, float y, float height, float alpha, Color source, float mouseX, float mouseY) {
        // Hue and chroma are read from the colour itself, not from the tracked values, so the ramp
        // always matches what the role actually holds.
        float hue = LchColor.hue(source);
        float chroma = LchColor.chroma(source);
        Color high = LchColor.of(LIGHTNESS_MAX, chroma, hue, OPAQUE).mulAlpha(alpha);
        Color low  = LchColor.of(LIGHTNESS_MIN, chroma, hue, OPAQUE).mulAlpha(alpha);
        context.drawRoundedRect(x, y, BAR_WIDTH, height, RadiusFactory.pill(BAR_WIDTH),
                CornerColors.of(high, low, high, low));
        // The bar counts as hovered while its drag is active, even if the cursor has left it.
        float hover = this.hover.hover(HOVER_LIGHTNESS, dragging == TARGET_LIGHTNESS || lightnessBounds.isValid() && lightnessBounds.contains(mouseX, mouseY));
        context.drawRoundedBorder(x, y, BAR_WIDTH, height, RING_THICKNESS, RadiusFactory.pill(BAR_WIDTH),
                theme.getColor().mulAlpha(alpha * (RING_IDLE_ALPHA + (RING_HOVER_ALPHA - RING_IDLE_ALPHA) * hover)));

        float barHandle = BAR_HANDLE + HANDLE_HOVER_GROWTH * hover;
        // This is the inverse of the mapping in mouseDragged. Example: lightness 0.515 gives
        // (0.515 - 0.05) / 0.93 = 0.5, placing the handle centre at mid-height; a value outside
        // the range is clamped to an end.
        float handleY = y + (1.0F - clamp01((LchColor.lightness(source) - LIGHTNESS_MIN) / (LIGHTNESS_MAX - LIGHTNESS_MIN))) * height - barHandle * HALF;
        float handleX = x + (BAR_WIDTH - barHandle) * HALF;
        ShapeRenderer.drawShadow(context.pose(), handleX, handleY, barHandle, barHandle, HANDLE_SHADOW_SOFTNESS,
                RadiusFactory.pill(barHandle), Color.BLACK.withAlpha(alpha * HANDLE_SHADOW_ALPHA));
        context.drawRoundedRect(handleX, handleY, barHandle, barHandle, RadiusFactory.pill(barHandle),
                theme.getWhite().mulAlpha(alpha));
        // The tooltip is keyed to the panel itself, not to a role, because the bar belongs to the
        // panel as a whole.
        if (hover > HALF) {
            Tooltips.tooltip(this, LIGHTNESS_TOOLTIP, x, y, BAR_WIDTH, height, Tooltips.Anchor.LEFT);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, Theme theme) {
        // The bar is tested first. A press on it starts the lightness drag and applies it at once,
        // so a plain click sets the lightness.
        if (lightnessBounds.isValid() && lightnessBounds.contains(mouseX, mouseY)) {
            dragging = TARGET_LIGHTNESS;
            mouseDragged(mouseX, mouseY, theme);
            return true;
        }

        if (!wheelBounds.isValid()) {
            return false;
        }

        // pickHandle returns NO_HANDLE unless the target is an accent role, so other roles only
        // react to presses inside the wheel disc.
        int handle = pickHandle(mouseX, mouseY);

        // A handle within the pick radius can be grabbed even if it pokes past the wheel edge.
        if (handle == NO_HANDLE && !insideWheel(mouseX, mouseY)) {
            return false;
        }

        // Grabbing a stop handle selects that stop and drags it; grabbing elsewhere on the
        // wheel drags the target.
        if (handle != NO_HANDLE && isAccentRole(target)) {
            // Grabbing a handle selects it but does not call mouseDragged, so the colour only
            // changes once the mouse moves and a small offset in the grab does not make the stop
            // jump.
            dragRole = STOPS[handle];
            target = dragRole;
            dragging = TARGET_WHEEL;
            return true;
        }

        // A press anywhere else on the wheel drags the current target and applies it immediately,
        // so a click jumps the colour to the cursor.
        dragRole = target;
        dragging = TARGET_WHEEL;
        mouseDragged(mouseX, mouseY, theme);
        return true;
    }

    public void mouseDragged(double mouseX, double mouseY, Theme theme) {
        // Calls without an active drag, for example after mouseReleased, do nothing.
        if (dragging == TARGET_NONE || theme == null) {
            return;
        }

        ThemePalette palette = theme.getPalette();
        boolean driving = palette.harmony().drivesStops();

        if (dragging == TARGET_LIGHTNESS) {
            // Keep the plotted hue and chroma so the handle stays put on the wheel while only
            // the lightness changes.
            ColorRole role = lightnessRole(theme);
            float hue = plottedHue(theme, role);
            float chroma = plottedChroma(theme, role);
            // This must be read before write, because write changes the RGB and isTracked would
            // then fail. Only a role that was already tracked keeps its stored hue and chroma
            // afterward.
            boolean known = isTracked(theme, role);
            // Top of the bar gives 0.98, bottom gives 0.05, and the middle gives 0.98 - 0.5 * 0.93
            // = 0.515; positions outside the bar are clamped.
            float lightness = LIGHTNESS_MAX - clamp01((float) (mouseY - lightnessBounds.y()) / lightnessBounds.height()) * (LIGHTNESS_MAX - LIGHTNESS_MIN);
            write(theme, role, LchColor.of(lightness, chroma, hue, OPAQUE));
            if (known) {
                track(theme, role, hue, chroma);
            }
            return;
        }

        // The same geometry as render, rebuilt from the stored bounds so the cursor maps back onto
        // the plotted positions.
        float centerX = wheelBounds.x() + wheelBounds.width() * HALF;
        float centerY = wheelBounds.y() + wheelBounds.height() * HALF;
        float radius  = plotRadius(wheelBounds.width() * HALF);
        float dx = (float) mouseX - centerX;
        // The sign is flipped so that up is positive, matching place. The result from atan2 is
        // normalised into the hue range.
        float dy = centerY - (float) mouseY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        float hue    = LchColor.normalizeHue((float) Math.atan2(dy, dx) * DEGREES);
        // Example: with radius 42.6, a cursor 21.3 px from the centre gives 0.5 * 0.33 = 0.165.
        // Anywhere past the plot radius, including the strip up to the wheel edge, gives
        // MAX_CHROMA.
        float chroma = clamp01(distance / Math.max(radius, 1.0F)) * MAX_CHROMA;

        if (driving && isAccentRole(dragRole)) {
            // Any accent stop turns the whole harmony: ACCENT is set so that the dragged stop,
            // with its offset and chroma scale, lands under the cursor.
            float accent = LchColor.normalizeHue(hue - offsetOf(palette.harmony(), dragRole));
            // Dividing by the stop's scale puts that stop under the cursor once stopChroma
            // multiplies the scale back in. Example: the end stop at cursor chroma 0.23 gives
            // 0.25, and 0.25 * 0.92 = 0.23. Near the rim the cap applies, so the stop falls short.
            float chromaMax = Math.min(chroma / chromaScaleOf(dragRole), MAX_CHROMA);
            Color source = theme.getColor();
            ColorRole.ACCENT.apply(theme, LchColor.of(LchColor.lightness(source), chromaMax, accent, OPAQUE));
            // The palette is rebuilt with its current harmony as the active one, and then the
            // generator runs, so the middle and end stops follow the new ACCENT.
            theme.setPalette(palette.withActiveHarmony(palette.harmony()));
            PaletteGenerator.apply(theme);
            // Only ACCENT is tracked here, because the other stops are placed from ACCENT by
            // stopHue and stopChroma.
            track(theme, ColorRole.ACCENT, accent, chromaMax);
        } else {
            // The dragged role keeps its lightness and takes hue and chroma from the cursor.
            Color source = dragRole.raw(theme);
            // For a single role, or for stops that move on their own, only this role changes; its
            // lightness is read from its current colour.
            write(theme, dragRole, LchColor.of(LchColor.lightness(source), chroma, hue, OPAQUE));
            track(theme, dragRole, hue, chroma);
        }
    }

    /** Applies the colour; a non-accent role of a generated palette is locked so regeneration keeps the edit. */
    private void write(Theme theme, ColorRole role, Color color) {
        role.apply(theme, color);
        // Accent roles are never locked here. Other roles of a generated palette are locked before
        // the generator runs, so the edit survives regeneration.
        if (!isAccentRole(role) && theme.getPalette().generated()) {
            theme.setPalette(theme.getPalette().withLock(role, true));
        }

        PaletteGenerator.apply(theme);
    }

    private void track(Theme theme, ColorRole role, float hue, float chroma) {
        int index = role.ordinal();
        trackedHue[index] = hue;
        trackedChroma[index] = chroma;
        // RGB is read after the write, so it is compared against the colour the theme actually
        // stored.
        trackedRgb[index] = role.raw(theme).getRGB();
        tracked[index] = true;
    }

    private boolean isTracked(Theme theme, ColorRole role) {
        int index = role.ordinal();
        // A role counts as tracked only if its colour is unchanged since tracking. Any edit made
        // elsewhere makes the position be rebuilt from the colour.
        return tracked[index] && trackedRgb[index] == role.raw(theme).getRGB();
    }

    private float plottedHue(Theme theme, ColorRole role) {
        // A tracked role returns the exact hue it was placed at; otherwise the hue is taken from
        // the role's current colour.
        return isTracked(theme, role) ? trackedHue[role.ordinal()] : LchColor.hue(role.raw(theme));
    }

    private float plottedChroma(Theme theme, ColorRole role) {
        return isTracked(theme, role) ? trackedChroma[role.ordinal()] : LchColor.chroma(role.raw(theme));
    }

    /** Keeps handles inside the wheel's rim — see {@link #PLOT_INSET}. */
    private static float plotRadius(float wheelRadius) {
        // The result is at least 1, so handle placement and the chroma division in mouseDragged
        // keep a positive radius even for a tiny wheel.
        return Math.max(wheelRadius - PLOT_INSET, 1.0F);
    }

    /** ACCENT while the harmony drives the accent stops and an accent role is targeted, otherwise the target. */
    private ColorRole lightnessRole(Theme theme) {
        // While a harmony drives the stops, the middle and end stops follow ACCENT, so the bar
        // edits ACCENT's lightness.
        return isAccentRole(target) && theme.getPalette().harmony().drivesStops() ? ColorRole.ACCENT : target;
    }

    /**
     * Ends any drag; hover easing for the bar and wheel then falls back to the cursor position
     * alone.
     */
    public void mouseReleased() { dragging = TARGET_NONE; }

    public boolean isDragging() {
        return dragging != TARGET_NONE;
    }

    /**
     * The nearest visible handle within the pick radius, or {@link #NO_HANDLE}. Only handles of
     * accent stops can be picked, so nothing is returned unless the target is an accent role.
     */
    private int pickHandle(double mouseX, double mouseY) {
        if (!isAccentRole(target)) {
            return NO_HANDLE;
        }

        int best = NO_HANDLE;
        // Starting at the squared pick radius means handles farther than 7 px are never chosen,
        // and comparing squared distances avoids a square root.
        double bestDistance = PICK_RADIUS * PICK_RADIUS;

        for (int i = STOPS.length - 1; i >= 0; i--) {
            if (!handleVisible[i]) {
                continue;
            }

            double dx = mouseX - handleX[i];
            double dy = mouseY - handleY[i];
            double distance = dx * dx + dy * dy;

            if (distance <= bestDistance) { // "<=" with the reverse loop: coincident handles favour the earlier stop, drawn on top
                bestDistance = distance;
                best = i;
            }
        }

        return best;
    }

    /**
     * Returns NO_HANDLE for a role that is not one of the STOPS.
     */
    private static int indexOf(ColorRole role) {
        for (int i = 0; i < STOPS.length; i++) {
            if (STOPS[i] == role) {
                return i;
            }
        }
        return NO_HANDLE;
    }

    /** The harmony offset a stop sits at — ACCENT itself is the origin, the others ride it. */
    private static float offsetOf(ThemePalette.Harmony harmony, ColorRole role) {
        // ACCENT and any non-stop role get offset 0, so turning from ACCENT sets its hue to the
        // cursor directly.
        if (role == ColorRole.ACCENT_MIDDLE) {
            return harmony.middleOffset();
        }
        if (role == ColorRole.ACCENT_END) {
            return harmony.endOffset();
        }
        return 0.0F;
    }

    /** The chroma scale a stop applies to ACCENT's chroma. */
    private static float chromaScaleOf(ColorRole role) {
        // These scales must match stopChroma's use of them; mouseDragged divides by the same
        // values to land the dragged stop under the cursor.
        if (role == ColorRole.ACCENT_MIDDLE) {
            return 0.96F;
        }
        if (role == ColorRole.ACCENT_END) {
            return 0.92F;
        }
        return 1.0F;
    }

    /**
     * Where a stop sits: offset from ACCENT while the harmony drives the stops and the stop is not
     * locked, otherwise at its own plotted hue.
     */
    private float stopHue(Theme theme, ColorRole role, float accentHue) {
        ThemePalette palette = theme.getPalette();

        // ACCENT always sits at its own position, because the other stops are measured from it.
        if (role == ColorRole.ACCENT) {
            return accentHue;
        }

        // A locked stop keeps its own position even while the harmony drives the others.
        if (palette.harmony().drivesStops() && !palette.locked(role)) {
            return LchColor.normalizeHue(accentHue + offsetOf(palette.harmony(), role));
        }

        // Stops that move on their own use their tracked or colour-derived hue, as a single role
        // would.
        return plottedHue(theme, role);
    }

    private float stopChroma(Theme theme, ColorRole role, float accentChroma) {
        ThemePalette palette = theme.getPalette();

        if (role == ColorRole.ACCENT) {
            return accentChroma;
        }

        // Example: ACCENT chroma 0.25 puts a driven middle stop at 0.24 and a driven end stop at
        // 0.23.
        if (palette.harmony().drivesStops() && !palette.locked(role)) {
            return accentChroma * chromaScaleOf(role);
        }

        return plottedChroma(theme, role);
    }

    /** ACCENT and its middle and end stops. */
    private static boolean isAccentRole(ColorRole role) {
        return role == ColorRole.ACCENT || role == ColorRole.ACCENT_MIDDLE || role == ColorRole.ACCENT_END;
    }

    private boolean insideWheel(double mouseX, double mouseY) {
        if (!wheelBounds.isValid()) {
            return false;
        }

        float centerX = wheelBounds.x() + wheelBounds.width() * HALF;
        float centerY = wheelBounds.y() + wheelBounds.height() * HALF;
        // The full wheel radius is used here, not the plot radius, so presses between the plotted
        // rim and the texture edge still hit the wheel and map to MAX_CHROMA.
        float radius = wheelBounds.width() * HALF;
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }


    private static String hex(Color color) {
        // Locale.US fixes the formatting regardless of the default locale, producing # plus six
        // upper-case hex digits for red, green and blue.
        return HEX_PREFIX + String.format(Locale.US, HEX_FORMAT, color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Clamps to the 0..1 range; in-range values pass through unchanged.
     */
    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        } else {
            return value > 1.0F ? 1.0F : value;
        }
    }

    // endregion
}
