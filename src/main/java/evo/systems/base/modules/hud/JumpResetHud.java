/*
 * Shows jump-reset training results as two side-by-side sections: an accuracy percentage with a
 * fill gauge, and the last jump's timing with a gauge showing the tolerance zone and a marker.
 * `tick` feeds the shared `JumpResetAccuracy` singleton once per game tick. `render` reads that
 * singleton every frame, rebuilds cached texts only when their inputs change, and eases fill,
 * marker and section widths through one `SmoothSize`. It then sizes the panel from the eased
 * widths and draws the two clipped sections with a divider between them.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.Theme;
import evo.systems.base.training.JumpResetAccuracy;
import evo.util.color.Color;

import net.minecraft.util.Mth;

public class JumpResetHud extends HudElement {

    private static final String ACCURACY_LABEL = "RESET";
    private static final String TIMING_LABEL = "LAST";
    private static final String PERCENT_SUFFIX = "%";
    private static final String NO_DATA_VALUE = "--%";
    private static final String NO_DATA_STATUS = "No Jump";
    private static final String PERFECT_STATUS = "Perfect";
    private static final String MISS_STATUS = "Miss";
    private static final String EARLY_PREFIX = "Early ";
    private static final String LATE_PREFIX = "Late ";
    private static final String TICK_SUFFIX = "t";

    private static final float LABEL_GAP = 4f;
    private static final float GAUGE_HEIGHT = 2.5f;
    private static final CornerRadii GAUGE_RADIUS = RadiusFactory.pill(GAUGE_HEIGHT);
    private static final float MARKER_WIDTH = 2f;
    private static final CornerRadii MARKER_RADIUS = RadiusFactory.pill(MARKER_WIDTH);
    /**
     * The marker extends this far above and below the gauge, so it is 2.5 + 2 × 1.25 = 5 units
     * tall.
     */
    private static final float MARKER_OVERHANG = 1.25f;
    /**
     * These floors keep a section from collapsing when its text is short, such as "--%".
     */
    private static final float MIN_ACCURACY_INNER = 38f;
    private static final float MIN_TIMING_INNER = 46f;
    private static final float GAUGE_BOTTOM_INSET = 3.5f;
    /**
     * Text is centered at 32% of the section height, which leaves the lower part free for the
     * gauge.
     */
    private static final float TEXT_CENTER_RATIO = 0.32f;
    private static final float PANEL_HEIGHT_SCALE = 1.35f;

    private static final float TRACK_ALPHA = 0.12f;
    private static final float ZONE_ALPHA = 0.32f;
    private static final float CENTER_FRACTION = 0.5f;
    /**
     * Widens the tolerance zone by half a tick on each side, so markers for the edge offsets land
     * inside it rather than on its border.
     */
    private static final float ZONE_HALF_TICK = 0.5f;
    private static final float PERCENT_TO_FRACTION = 0.01f;
    private static final float STALE_ALPHA = 0.25f;
    /**
     * Once the last result is this old, the marker dims to `STALE_ALPHA`.
     */
    private static final long STALE_AFTER_MS = 5000L;

    /**
     * `Integer.MIN_VALUE` acts as "nothing cached", so the first frame always builds the text and
     * status. `cachedTolerance` shares the sequence sentinel.
     */
    private static final int NO_CACHED_PERCENT = Integer.MIN_VALUE;
    private static final int NO_CACHED_SEQUENCE = Integer.MIN_VALUE;

    private final SmoothSize smoothing = new SmoothSize();
    private float animAccuracyInner = 0f;
    private float animTimingInner = 0f;
    private float animFill = 0f;
    /**
     * The marker starts centered and fully transparent, so the first result fades in rather than
     * appearing abruptly.
     */
    private float animMarker = CENTER_FRACTION;
    private float animMarkerAlpha = 0f;

    private int cachedPercent = NO_CACHED_PERCENT;
    private String percentText = NO_DATA_VALUE;
    private int cachedSequence = NO_CACHED_SEQUENCE;
    private int cachedTolerance = NO_CACHED_SEQUENCE;
    private String statusText = NO_DATA_STATUS;
    /**
     * Null means "no status color", and the timing section then uses the theme's value color.
     */
    private Color statusColor = null;

    public JumpResetHud(String name, float defaultX, float defaultY, float defaultWidth, float defaultHeight, float defaultScaleX, float defaultScaleY, HudElement.Align align) {
        super(name, defaultX, defaultY, defaultWidth, defaultHeight, defaultScaleX, defaultScaleY, align);
    }

    @Override
    public void tick() {
        // Without a player or level, the accumulated accuracy is cleared and polling is skipped.
        if (mc.player == null || mc.level == null) {
            JumpResetAccuracy.INSTANCE.reset();
            return;
        }
        JumpResetAccuracy.INSTANCE.poll(mc.player.tickCount);
    }

    @Override
    public void render(EvoGraphics graphics) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color labelColor = theme.getGrayLight();
        Color valueColor = theme.getWhite();
        Color emptyColor = theme.getWhite().withAlpha(TRACK_ALPHA);

        SizedFont label = HudStyle.labelFont();
        SizedFont value = HudStyle.valueFont();
        float sectionHeight = HudStyle.barHeight() * PANEL_HEIGHT_SCALE;
        float pad = HudStyle.pad();

        // Must run before any `smoothing.value` or `smoothing.width` call in this frame.
        this.smoothing.beginFrame();
        JumpResetAccuracy accuracy = JumpResetAccuracy.INSTANCE;
        int tolerance = InterfaceModule.INSTANCE.getJumpResetTolerance();
        // A negative percent is treated as "no data" throughout: dashed text, empty gauge and
        // plain value color.
        int percent = accuracy.accuracyPercent(tolerance);
        updatePercentText(percent);
        updateStatus(accuracy, tolerance);

        // For example, 75 becomes a target fill of 0.75.
        float targetFill = (percent < 0) ? 0f : percent * PERCENT_TO_FRACTION;
        this.animFill = this.smoothing.value(this.animFill, targetFill);
        this.animMarker = this.smoothing.value(this.animMarker, markerFraction(accuracy));
        this.animMarkerAlpha = this.smoothing.value(this.animMarkerAlpha, markerAlpha(accuracy));

        // Sizes are measured from the texts that were just refreshed, so the width matches what is
        // drawn this frame.
        float accuracyInner = sectionInner(label, value, ACCURACY_LABEL, this.percentText, MIN_ACCURACY_INNER);
        float timingInner = sectionInner(label, value, TIMING_LABEL, this.statusText, MIN_TIMING_INNER);
        this.animAccuracyInner = this.smoothing.width(this.animAccuracyInner, accuracyInner);
        this.animTimingInner = this.smoothing.width(this.animTimingInner, timingInner);

        float accuracyWidth = this.animAccuracyInner + pad * 2f;
        float timingWidth = this.animTimingInner + pad * 2f;
        // The panel width follows the eased inner widths, so the panel grows and shrinks smoothly
        // when the texts change length.
        this.width = accuracyWidth + HudStyle.dividerWidth() + timingWidth;
        this.height = sectionHeight;

        HudStyle.surface(graphics, x, y, this.width, sectionHeight);
        float cursor = x;
        drawAccuracySection(graphics, label, value, cursor, accuracyWidth, this.animAccuracyInner, sectionHeight, pad, percent, labelColor, valueColor, emptyColor);
        cursor += accuracyWidth;
        // `divider` returns the x position just past the divider, which becomes the left edge of
        // the timing section.
        cursor = HudStyle.divider(graphics, cursor, y, sectionHeight);
        drawTimingSection(graphics, label, value, cursor, timingWidth, this.animTimingInner, sectionHeight, pad, tolerance, labelColor, valueColor, emptyColor);
    }

    /**
     * The string is rebuilt only when the percent changes, avoiding a concatenation every frame.
     */
    private void updatePercentText(int percent) {
        if (percent == this.cachedPercent) {
            return;
        }
        this.cachedPercent = percent;
        this.percentText = (percent < 0) ? NO_DATA_VALUE : percent + PERCENT_SUFFIX;
    }

    /**
     * The cache is keyed on tolerance as well as the result sequence, because tolerance decides
     * between the warn and bad colors.
     */
    private void updateStatus(JumpResetAccuracy accuracy, int tolerance) {
        int sequence = accuracy.resultSequence();
        if (sequence == this.cachedSequence && tolerance == this.cachedTolerance) {
            return;
        }
        this.cachedSequence = sequence;
        this.cachedTolerance = tolerance;
        if (!accuracy.hasResult()) {
            this.statusText = NO_DATA_STATUS;
            this.statusColor = null;
            return;
        }
        if (accuracy.lastMissed()) {
            this.statusText = MISS_STATUS;
            this.statusColor = HudStyle.gaugeBad();
            return;
        }
        int offset = accuracy.lastOffset();
        if (offset == 0) {
            this.statusText = PERFECT_STATUS;
            this.statusColor = HudStyle.gaugeGood();
            return;
        }
        int magnitude = Math.abs(offset);
        this.statusText = (offset < 0 ? EARLY_PREFIX : LATE_PREFIX) + magnitude + TICK_SUFFIX;
        // A nonzero offset within tolerance is a warning and anything beyond it is bad. With
        // tolerance 3, an offset of -2 gives "Early 2t" in the warn color, and an offset of 4
        // gives "Late 4t" in the bad color.
        this.statusColor = magnitude <= tolerance ? HudStyle.gaugeWarn() : HudStyle.gaugeBad();
    }

    private float markerFraction(JumpResetAccuracy accuracy) {
        // With no result or a miss, the marker heads back to center; its alpha also eases toward 0
        // there.
        if (!accuracy.hasResult() || accuracy.lastMissed()) {
            return CENTER_FRACTION;
        }
        return offsetFraction(accuracy.lastOffset());
    }

    private float markerAlpha(JumpResetAccuracy accuracy) {
        if (!accuracy.hasResult() || accuracy.lastMissed()) {
            return 0f;
        }
        // Age is measured on the wall clock in milliseconds against the stored result time.
        long age = System.currentTimeMillis() - accuracy.lastResultTime();
        return (age >= STALE_AFTER_MS) ? STALE_ALPHA : 1f;
    }

    // Maps a tick offset in [-11, 11] onto the gauge as a fraction in [0, 1].
    private float offsetFraction(float offset) {
        // For example, -11 maps to 0, 0 maps to 0.5 and 11 maps to 1. Offsets beyond ±11 are
        // clamped to the gauge ends.
        float fraction = (offset + 11f) / 22f;
        return Mth.clamp(fraction, 0f, 1f);
    }

    private float sectionInner(SizedFont label, SizedFont value, String prefix, String suffix, float minInner) {
        // The inner width is label width plus gap plus value width, floored at `minInner`.
        float width = label.width(prefix) + LABEL_GAP + value.width(suffix);
        return Math.max(width, minInner);
    }

    private void drawSectionText(EvoGraphics graphics, SizedFont label, SizedFont value, float left, float sectionHeight, String prefix, String suffix, Color labelColor, Color valueColor) {
        // Both fonts are centered on the same line, so label and value align even when their
        // heights differ.
        float centerY = y + sectionHeight * TEXT_CENTER_RATIO;
        graphics.drawText(label, prefix, left, centerY - label.height() / 2f, labelColor);
        graphics.drawText(value, suffix, left + label.width(prefix) + LABEL_GAP, centerY - value.height() / 2f, valueColor);
    }

    private void drawAccuracySection(EvoGraphics graphics, SizedFont label, SizedFont value, float left, float sectionWidth, float inner, float sectionHeight, float pad, int percent, Color labelColor, Color valueColor, Color emptyColor) {
        // Clips to the section's eased width with a fade at the trailing edge, so text wider than
        // the current width fades out. It is paired with the `popClip` at the end of this method.
        graphics.clipTrailing(left, y, left + sectionWidth, y + sectionHeight, ClipStack.revealFade());

        float textLeft = left + pad;
        // The percent text takes the same color as the gauge, derived from the eased fill; with no
        // data it uses the plain value color.
        Color fillColor = (percent < 0) ? valueColor : HudStyle.healthColor(this.animFill);
        drawSectionText(graphics, label, value, textLeft, sectionHeight, ACCURACY_LABEL, this.percentText, labelColor, fillColor);

        float gaugeY = y + sectionHeight - GAUGE_HEIGHT - GAUGE_BOTTOM_INSET;
        graphics.drawSurface(SurfaceKind.CONTROL, textLeft, gaugeY, inner, GAUGE_HEIGHT, GAUGE_RADIUS, emptyColor);
        // The fill is never narrower than the gauge height, so 0% still shows a rounded dot. For
        // example, inner 40 at fill 0.5 gives a width of 20.
        float fillWidth = Math.max(GAUGE_HEIGHT, inner * Mth.clamp(this.animFill, 0f, 1f));
        graphics.drawRoundedRect(textLeft, gaugeY, fillWidth, GAUGE_HEIGHT, GAUGE_RADIUS, HudStyle.healthColor(this.animFill));

        graphics.popClip();
    }

    private void drawTimingSection(EvoGraphics graphics, SizedFont label, SizedFont value, float left, float sectionWidth, float inner, float sectionHeight, float pad, int tolerance, Color labelColor, Color valueColor, Color emptyColor) {
        graphics.clipTrailing(left, y, left + sectionWidth, y + sectionHeight, ClipStack.revealFade());

        float textLeft = left + pad;
        Color resultColor = (this.statusColor == null) ? valueColor : this.statusColor;
        drawSectionText(graphics, label, value, textLeft, sectionHeight, TIMING_LABEL, this.statusText, labelColor, resultColor);

        float gaugeY = y + sectionHeight - GAUGE_HEIGHT - GAUGE_BOTTOM_INSET;
        graphics.drawSurface(SurfaceKind.CONTROL, textLeft, gaugeY, inner, GAUGE_HEIGHT, GAUGE_RADIUS, emptyColor);

        // With tolerance 2, the zone runs from offset -2.5 to 2.5, which is the fraction 8.5/22 ≈
        // 0.386 to 13.5/22 ≈ 0.614.
        float zoneStart = offsetFraction(-tolerance - ZONE_HALF_TICK);
        float zoneEnd = offsetFraction(tolerance + ZONE_HALF_TICK);
        // The zone's width is floored at the gauge height, like the fill in the accuracy section.
        graphics.drawRoundedRect(textLeft + inner * zoneStart, gaugeY, Math.max(GAUGE_HEIGHT, inner * (zoneEnd - zoneStart)), GAUGE_HEIGHT, GAUGE_RADIUS, HudStyle.gaugeGood().withAlpha(ZONE_ALPHA));

        // Skips drawing the marker entirely while it is fully faded out.
        if (this.animMarkerAlpha > 0f) {
            float markerSize = GAUGE_HEIGHT + MARKER_OVERHANG * 2f;
            // The marker is centered on its fraction, then clamped so it stays on the track. For
            // example, with inner 46 and fraction 1.0 the left edge would be textLeft + 45, and it
            // is clamped to textLeft + 44.
            float markerLeft = Mth.clamp(textLeft + inner * this.animMarker - MARKER_WIDTH / 2f, textLeft, textLeft + inner - MARKER_WIDTH);
            graphics.drawRoundedRect(markerLeft, gaugeY - MARKER_OVERHANG, MARKER_WIDTH, markerSize, MARKER_RADIUS, resultColor.mulAlpha(Mth.clamp(this.animMarkerAlpha, 0f, 1f)));
        }

        // Balances the `clipTrailing` pushed at the start of this method; skipping it would leave
        // the clip applied to later drawing.
        graphics.popClip();
    }
}
