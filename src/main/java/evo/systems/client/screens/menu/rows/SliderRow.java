package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.Locale;

import lombok.Generated;

import net.minecraft.util.Mth;

/**
 * Slider row. Layout: a uniform-hover icon + label on the left, and a right-aligned
 * control - {@code [value pill][slim track][thumb]} - toward the panel edge so values
 * read in a clean column. The capsule track carries the fill plus subtle step ticks
 * for integer/small ranges.
 */
public class SliderRow extends SettingRow {

    /** Track capsule height. */
    private static final float TRACK_HEIGHT = 4f;
    /** White thumb diameter. */
    private static final float THUMB_D = 8f;
    private static final CornerRadii TRACK_RADIUS = RadiusFactory.pill(TRACK_HEIGHT);
    private static final CornerRadii THUMB_RADIUS = RadiusFactory.pill(THUMB_D);
    private static final float TRACK_RATIO = 0.36f, TRACK_MIN_WIDTH = 42f, TRACK_MAX_WIDTH = 72f, LABEL_MIN_WIDTH = 24f;
    /** Value pill geometry. */
    private static final float PILL_MIN_WIDTH = 22f, PILL_HEIGHT = 13f, PILL_PAD_X = 5f;
    /** Gap between the value pill and the right-aligned slider track. */
    private static final float PILL_GAP = 6f;
    /** Value-pill lifts above the track while being dragged. */
    private static final float BUBBLE_LIFT = 13f, BUBBLE_SHADOW_SOFTNESS = 5f, BUBBLE_SHADOW_ALPHA = 0.35f;
    private static CornerRadii PILL_RADIUS() { return RadiusFactory.all(RadiusRole.CARD); }
    /** Minimum gap between label and the right-aligned control cluster. */
    private static float labelTrackGap() { return ResolvedTheme.current().spacing(SpacingStep.MD); }

    private final NumberSetting setting;
    private boolean dragging = false;

    private final BoundsCache rect = new BoundsCache();

    // Drag life: 0 = static row, 1 = grabbed - lifts the thumb + bubble at the fast token.
    private final Spring dragAnimation = Spring.layout(MotionRole.FAST);
    // The fill + thumb ease toward the held value so a click or a snap eases into place
    // rather than teleporting, while the value itself stays snapped to the increment.
    private final Spring fillAnimation = Spring.layout(MotionRole.FAST);
    private static final float THUMB_DRAG_GROWTH = 0.35f;

    public SliderRow(NumberSetting setting) {
        this.setting = setting;
        // Seed fill at the CURRENT value so it doesn't ease in from min on first render.
        this.fillAnimation.jumpTo(setting.getCurrent());
        this.rawDragValue = setting.getCurrent();
    }

    /** Value readout - trims to a whole number for integer-step ranges. */
    private String format(float value) {
        return setting.getIncrement() >= 1f ? String.format(Locale.US, "%.0f", value) : String.format(Locale.US, "%.1f", value);
    }

    /** Minimum time between slider sounds. */
    private static final long SOUND_INTERVAL_MS = 45L;
    /** Highest step count that still earns ticks. */
    private static final int MAX_TICK_STEPS = 20;
    /** Tick pitch floor - a tick is only drawn where it can stand clear of its neighbours. */
    private static final float MIN_TICK_SPACING = 6f, TICK_WIDTH = 1f, TICK_HEIGHT = 3f;
    private static final CornerRadii TICK_RADIUS = RadiusFactory.pill(TICK_WIDTH);
    private static final float TICK_ALPHA = 0.18f;
    private static final int LAST_DIGIT = 9;
    private static final String ICON_GLYPH = "D";
    /** Unsnapped value under the cursor while dragging; the fill eases toward it. */
    private float rawDragValue;
    /** Time of the last slider sound, used to throttle sounds during a drag. */
    private long lastSoundAt;

    /**
     * Widest readout for this font, cached per font. Every digit counts at the widest
     * digit's advance so the pill keeps a fixed size whatever value it shows.
     */
    private SizedFont pillFont;
    private float cachedPillWidth;
    private float pillWidth(SizedFont valueFont) {
        if (valueFont == pillFont) return cachedPillWidth;
        float digit = 0f;
        for (int i = 0; i <= LAST_DIGIT; i++) digit = Math.max(digit, valueFont.width(String.valueOf(i)));
        float widest = Math.max(worstCaseWidth(valueFont, format(setting.getMin()), digit),
                worstCaseWidth(valueFont, format(setting.getMax()), digit));
        pillFont = valueFont;
        return cachedPillWidth = Math.max(widest + PILL_PAD_X * 2f, PILL_MIN_WIDTH);
    }

    private float worstCaseWidth(SizedFont valueFont, String value, float digitGlyphWidth) {
        float width = 0f;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            width += character >= '0' && character <= '9' ? digitGlyphWidth
                    : valueFont.width(String.valueOf(character));
        }
        return width;
    }

    @Override
    protected boolean isRowActive() { return dragging; }

    @Override
    public void render(RenderContext render, float mouseX, float mouseY, float x, float y, float width, float alphaMultiplier, float hoverAmount, int iconBase, int labelBase, int controlBase, Theme theme) {

        float contentRight = rowInset();
        beginRow(render, mouseX, mouseY, x, y, width, alphaMultiplier, theme);
        SizedFont labelFont = rowLabelFont();
        SizedFont pillFont = rowLabelFont();
        float labelY = rowTextY(y, labelFont);
        drawRowIcon(render, "D", x, y, iconBase);

        // Right-side control occupies a stable trailing zone; the label gets
        // everything that remains and is clipped before it can enter that zone.
        float cy = rowCenterY(y);

        float value = setting.getCurrent();
        String valueText = format(value);
        float valueWidth = pillFont.width(valueText);
        float pillWidth = pillWidth(pillFont);
        float labelRight = x + contentRight + LABEL_INDENT, controlRight = x + width - contentRight;
        float remaining = Math.min(width * TRACK_RATIO, controlRight - labelRight - pillWidth - CONTROL_GAP - labelTrackGap() - LABEL_MIN_WIDTH);
        float trackWidth = Mth.clamp(remaining, TRACK_MIN_WIDTH, TRACK_MAX_WIDTH);
        float trackX = controlRight - trackWidth;
        float trackY = cy - TRACK_HEIGHT / 2f;
        float pillX0 = trackX - CONTROL_GAP - pillWidth;
        float pillY0 = cy - PILL_HEIGHT / 2f;
        render.drawScrollingText(labelFont, setting.getName(), labelRight, labelY, Math.max(pillX0 - labelRight - labelTrackGap(), LABEL_MIN_WIDTH), rowLabelColor(labelBase, theme), true);

        dragAnimation.animateTo(dragging ? 1f : 0f);
        float dragT = dragAnimation.update();

        // Track well + step ticks so an integer/small-range slider reads as discrete notches.
        render.drawSurface(SurfaceKind.CONTROL, trackX, trackY, trackWidth, TRACK_HEIGHT, TRACK_RADIUS, theme.getForegroundColor().getRGBWithAlpha(alphaMultiplier * 0.5f));
        drawStepTicks(render, trackX, cy, trackWidth, alphaMultiplier, theme);

        // Eased fill: chase the HELD value (raw on drag, committed when released).
        // Only the fill/thumb animate - the readout shows the discrete snapped value.
        fillAnimation.animateTo(dragging ? rawDragValue : value);
        float shown = fillAnimation.update();
        float normalized = Math.max(0f, Math.min(1f, (shown - setting.getMin()) / (setting.getMax() - setting.getMin())));
        float fillWidth = trackWidth * normalized;
        float activeStart = trackX;
        if (fillWidth > 0.5f) {
            // The fill is drawn at least as wide as the track is tall so its caps stay round.
            float drawnButtonWidth = Math.max(fillWidth, TRACK_HEIGHT);
            ShapeRenderer.drawShadow(render.pose(), trackX, trackY,
                    drawnButtonWidth, TRACK_HEIGHT, 5f, TRACK_RADIUS,
                    Color.mixRGB(theme.getGray().getRGB(), iconBase, hoverAmount, alphaMultiplier * 0.14f));
            render.drawRoundedRect(activeStart, trackY, drawnButtonWidth, TRACK_HEIGHT, TRACK_RADIUS, Color.mixRGB(theme.getGray().getRGB(), iconBase, hoverAmount, alphaMultiplier));
        }

        // Thumb grows while dragged, with a drop shadow to lift it off the fill.
        float thumbSize = THUMB_D * (1f + THUMB_DRAG_GROWTH * dragT); float thumbX = Math.max(trackX - thumbSize / 2f + 1f, Math.min(trackX + trackWidth - thumbSize / 2f - 1f, activeStart + fillWidth - thumbSize / 2f)), thumbY = cy - thumbSize / 2f;
        CornerRadii knobRadius = dragT > 0.01f ? RadiusFactory.pill(thumbSize) : THUMB_RADIUS;
        ShapeRenderer.drawShadow(render.pose(), thumbX, thumbY, thumbSize, thumbSize, 4f, knobRadius, theme.getWhite().getRGBWithAlpha(0.16f * alphaMultiplier));
        ShapeRenderer.drawActiveGlow(render.pose(), thumbX, thumbY, thumbSize, thumbSize,
                knobRadius, alphaMultiplier, theme.getWhite().getRGBWithAlpha(alphaMultiplier));
        render.drawRoundedRect(thumbX, thumbY, thumbSize, thumbSize, knobRadius, theme.getWhite().getRGBWithAlpha(alphaMultiplier));

        // While dragging, the readout rises from its rest spot into a bubble above the thumb
        // and only then carries a drop shadow.
        float pillRestX = pillX0, pillRestY = pillY0, pillDragY = pillRestY - BUBBLE_LIFT;
        // Keep the bubble centred on the thumb, clamped so it never rides off the track ends.
        float dragPillX = Mth.clamp(thumbX + thumbSize / 2f - pillWidth / 2f, trackX - pillWidth / 2f, trackX + trackWidth - pillWidth / 2f);
        float pillX = pillRestX + (dragPillX - pillRestX) * dragT;
        float pillY = pillRestY + (pillDragY - pillRestY) * dragT;
        int baseColor = Color.mixRGB(theme.getWhite().getRGB(), theme.getForegroundColor().getRGB(), 0.85f, alphaMultiplier * 0.45f);
        int textColor = Color.getRGBWithAlpha(iconBase, alphaMultiplier);
        if (dragT > 0.01f) {
            ShapeRenderer.drawShadow(render.pose(), pillX, pillY, pillWidth, PILL_HEIGHT, BUBBLE_SHADOW_SOFTNESS, PILL_RADIUS(), Color.BLACK.withAlpha(alphaMultiplier * BUBBLE_SHADOW_ALPHA * dragT));
        }
        render.drawSurface(SurfaceKind.CONTROL, pillX, pillY, pillWidth, PILL_HEIGHT, PILL_RADIUS(), Color.mixRGB(baseColor, textColor, dragT, 1f));
        render.drawText(pillFont, valueText, pillX + (pillWidth - valueWidth) / 2f, pillY + (PILL_HEIGHT - pillFont.height()) / 2f + 0.5f, Color.mixRGB(labelBase, theme.getWhite().getRGB(), dragT, 1f));


        rect.set(trackX, cy - 6f, trackWidth, 12f);
        endRow(render);
        // No tooltip while the thumb is held.
        if (dragging) Tooltips.suppress();
        updateSlider(mouseX);
    }

    /** Faint pill ticks across the track, one per step. */
    private void drawStepTicks(RenderContext render, float trackX, float cy, float trackWidth, float alphaMultiplier, Theme theme) {
        float range = setting.getMax() - setting.getMin(), step = setting.getIncrement();
        if (step <= 0f || range <= 0f || Math.round(range / step) < 2 || Math.round(range / step) > MAX_TICK_STEPS) return;
        int steps = Math.round(range / step); if (trackWidth / steps < MIN_TICK_SPACING) return;
        var color = theme.getWhite().mulAlpha(alphaMultiplier * TICK_ALPHA);
        float tickY = cy - TICK_HEIGHT / 2f; // vertically centre the tick on the track
        for (int i = 1; i < steps; i++) render.drawRoundedRect(trackX + trackWidth * ((float) i / steps) - TICK_WIDTH / 2f, tickY, TICK_WIDTH, TICK_HEIGHT, TICK_RADIUS, color);
    }

    /** While dragging, maps the cursor to a value between min and max snapped to the increment. */
    public void updateSlider(double mouseX) {
        if (!dragging || !rect.isValid()) return;

        double t = Math.max(0, Math.min(1, (scaleMouseX(mouseX) - rect.x()) / rect.width()));
        double min = setting.getMin(), max = setting.getMax();

        float step = setting.getIncrement();
        double raw = min + (max - min) * t;
        rawDragValue = (float) raw; // live cursor position for the eased fill (fillAnimation chases this)
        double snapped = Math.round((raw - min) / step) * step + min;
        snapped = Math.max(min, Math.min(max, snapped));

        if (setting.getCurrent() != (float) snapped) {
            setting.setCurrent((float) snapped);
            long now = System.currentTimeMillis();
            if (now - lastSoundAt >= SOUND_INTERVAL_MS && Evolution.getInstance().getSoundManager() != null) {
                lastSoundAt = now;
                float fraction = (float) ((snapped - setting.getMin()) / (setting.getMax() - setting.getMin()));
                Evolution.getInstance().getSoundManager().playSlider(fraction);
            }
        }
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        double screenX = scaleMouseX(mouseX), screenY = scaleMouseY(mouseY);
        if (button == MouseButton.LEFT && rect.contains(screenX, screenY)) {
            dragging = true;
            rawDragValue = setting.getCurrent(); // fill eases up from the existing value, not jumping to the cursor
            lastSoundAt = 0L; // the first value change plays a sound immediately
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        if (button == MouseButton.LEFT) {
            dragging = false;
        }
    }

    @Override
    public float getWidth() { return 0; }

    @Override
    public float getHeight() {
        return 14f;
    }

    @Override
    public boolean isVisible() { return (Boolean) setting.getVisible().get(); }

    @Override
    @Generated
    public NumberSetting getSetting() {
        return setting;
    }
}
