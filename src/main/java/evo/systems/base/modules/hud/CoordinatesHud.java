/*
 * Draws a two-section HUD bar showing the player's truncated block coordinates on the left and
 * horizontal speed in blocks per second on the right, with a divider between them. Each frame,
 * render measures the text and passes the speed and every width through one shared SmoothSize,
 * then sizes the element from the eased widths. Each section is drawn inside a trailing
 * reveal-fade clip as wide as its eased width. pairWidth and drawTextPair use the same
 * label-gap-value spacing, so measured and drawn positions agree.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.EvoGraphics;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

public class CoordinatesHud extends HudElement {
    private static final float AXIS_GAP = 4.0f;
    private static final float PAIR_GAP = 2.5f;
    private static final String SPEED_UNIT = "bps";
    private static final String SPEED_FORMAT = "%.1f";
    /**
     * Converts a per-tick displacement into a per-second one; for example, moving 0.28 blocks in a
     * tick gives 5.6 bps.
     */
    private static final float TICKS_PER_SECOND = 20.0f;

    private final SmoothSize smoothing = new SmoothSize();
    private final NumberLabel labelX = NumberLabel.integer();
    private final NumberLabel labelY = NumberLabel.integer();
    private final NumberLabel labelZ = NumberLabel.integer();
    private final NumberLabel speedLabel = NumberLabel.formatted(SPEED_FORMAT);

    /**
     * These eased widths carry over between frames and start at zero, so the bar grows in from
     * nothing when it is first shown.
     */
    private float animXWidth = 0f;
    private float animYWidth = 0f;
    private float animZWidth = 0f;
    private float animSpeedTextWidth = 0f;
    private float animCoordsWidth = 0f;
    private float animSpeedWidth = 0f;
    private float currentSpeedBps = 0f;

    public CoordinatesHud(String name, float x, float y, float width, float height, float minScale, float maxScale, Align align) {
        super(name, x, y, width, height, minScale, maxScale, align);
    }

    @Override
    public void render(EvoGraphics graphics) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color textColor = theme.getWhite();
        Color labelColor = theme.getGrayLight();
        SizedFont font = HudStyle.textFont();
        SizedFont iconFont = HudStyle.iconFont();

        float height = HudStyle.barHeight();
        float pad = HudStyle.pad();
        smoothing.beginFrame();

        // horizontal distance moved since last tick, scaled to blocks per second
        float rawSpeed = (float) (Math.hypot(
                mc.player.getX() - mc.player.xo,
                mc.player.getZ() - mc.player.zo
        ) * TICKS_PER_SECOND);
        // Eases toward the raw reading so that per-tick jitter doesn't make the number flicker.
        currentSpeedBps = smoothing.value(currentSpeedBps, rawSpeed);

        // The int cast truncates toward zero, so an X of -0.7 shows as 0 rather than -1.
        String xText = labelX.of((int) mc.player.getX());
        String yText = labelY.of((int) mc.player.getY());
        String zText = labelZ.of((int) mc.player.getZ());
        String speedText = speedLabel.of(currentSpeedBps);

        // Each pair is eased on its own, so a column slides when its digit count changes. The
        // drawing below advances by these eased widths, not by the real text widths.
        animXWidth = smoothing.width(animXWidth, pairWidth(font, "x", xText));
        animYWidth = smoothing.width(animYWidth, pairWidth(font, "y", yText));
        animZWidth = smoothing.width(animZWidth, pairWidth(font, "z", zText));
        animSpeedTextWidth = smoothing.width(animSpeedTextWidth, font.width(speedText));

        // The terms here must match the coordX advances in the drawing code, or the clip edge and
        // the text drift apart.
        float rawCoordsWidth = pad +
                iconFont.width("x") + AXIS_GAP +
                animXWidth + AXIS_GAP +
                animYWidth + AXIS_GAP +
                animZWidth + pad;
        float rawSpeedWidth = pad +
                iconFont.width("b") + AXIS_GAP +
                animSpeedTextWidth + PAIR_GAP +
                font.width(SPEED_UNIT) + pad;

        animCoordsWidth = smoothing.width(animCoordsWidth, rawCoordsWidth);
        animSpeedWidth = smoothing.width(animSpeedWidth, rawSpeedWidth);

        float fullWidth = animCoordsWidth + HudStyle.dividerWidth() + animSpeedWidth;
        // Writes the animated size back to the element so that layout and alignment follow it.
        width = fullWidth;
        this.height = height;

        HudStyle.surface(graphics, x, y, fullWidth, height);
        // The icon and the text are centred separately because the two fonts can differ in height.
        float iconY = y + (height - iconFont.height()) / 2.0f;
        float textY = y + (height - font.height()) / 2.0f;

        // Every clipTrailing here is paired with a popClip before the next section is drawn.
        graphics.clipTrailing(x, y, x + animCoordsWidth, y + height, ClipStack.revealFade());
        float coordX = x + pad;
        graphics.drawText(iconFont, "x", coordX, iconY, labelColor);
        coordX += iconFont.width("x") + AXIS_GAP;
        drawTextPair(graphics, font, "x", xText, coordX, textY, labelColor, textColor);
        coordX += animXWidth + AXIS_GAP;
        drawTextPair(graphics, font, "y", yText, coordX, textY, labelColor, textColor);
        coordX += animYWidth + AXIS_GAP;
        drawTextPair(graphics, font, "z", zText, coordX, textY, labelColor, textColor);
        graphics.popClip();

        // The speed section starts wherever divider reports it ended, not at a fixed offset.
        float speedStart = HudStyle.divider(graphics, x + animCoordsWidth, y, height);
        graphics.clipTrailing(speedStart, y, speedStart + animSpeedWidth, y + height, ClipStack.revealFade());
        float speedX = speedStart + pad;
        graphics.drawText(iconFont, "b", speedX, iconY, labelColor);
        speedX += iconFont.width("b") + AXIS_GAP;
        graphics.drawText(font, speedText, speedX, textY, textColor);
        // Placing the unit after the eased speed-text width makes it slide, rather than snap, when
        // the digit count changes.
        graphics.drawText(font, SPEED_UNIT, speedX + animSpeedTextWidth + PAIR_GAP, textY, labelColor);
        graphics.popClip();
    }

    private float pairWidth(SizedFont font, String label, String value) {
        return font.width(label) + PAIR_GAP + font.width(value);
    }

    private void drawTextPair(EvoGraphics graphics, SizedFont font, String label, String value, float x, float y, Color labelColor, Color valueColor) {
        graphics.drawText(font, label, x, y, labelColor);
        graphics.drawText(font, value, x + font.width(label) + PAIR_GAP, y, valueColor);
    }
}
