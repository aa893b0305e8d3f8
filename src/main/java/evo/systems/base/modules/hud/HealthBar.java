/*
 * Turns plain health, max-health and absorption numbers into a HUD gauge and its labels, all
 * through static methods. healthColor picks the fill colour, draw lays out the track, fill and
 * absorption slice against one shared total, and format trims values for text.
 */
package evo.systems.base.modules.hud;

import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.Locale;

/**
 * The HUD's health gauge: a rounded track filled from the left, shaded red when hurt and green when
 * whole, with any absorption shown as a yellow slice on the right. It takes plain numbers rather
 * than a snapshot.
 */
public final class HealthBar {

    /** Colour of the absorption slice and text. */
    public static final Color ABSORPTION = new Color(232, 186, 74, 255);

    private static final Color LOW = new Color(226, 96, 96, 255);
    private static final Color FULL = new Color(88, 194, 125, 255);

    /** Narrowest filled sliver, so a near-empty bar still reads as a bar and not a stray pixel. */
    private static final float MIN_FILL = 0.6F;

    private HealthBar() {}

    /** Green at full, red as it empties. */
    public static Color healthColor(float health, float maxHealth) {
        // The fraction is clamped to 0–1, and a maxHealth of 0 or less counts as empty and gives
        // LOW; 10 of 20 gives the midpoint between LOW and FULL.
        float fraction = maxHealth <= 0F ? 0F : Math.min(1F, Math.max(0F, health / maxHealth));
        return Color.lerp(LOW, FULL, fraction);
    }

    /**
     * Draws the track, the health fill from the left and the absorption slice from the right, both
     * scaled against {@code maxHealth + absorption} (at least 1).
     */
    public static void draw(EvoGraphics graphics, float x, float y, float width, float height,
                            float health, float maxHealth, float absorption, Theme theme, float opacity) {
        // A radius of half the height makes both ends fully round.
        float radius = height / 2F;
        graphics.drawRoundedRect(x, y, width, height, RadiusFactory.uniform(radius),
                theme.getForegroundDark().mulAlpha(opacity));

        // The floor of 1 avoids dividing by zero when maxHealth and absorption are both 0.
        // Example: width 100, health 15, max 20, absorption 5 gives a total of 25, a fill of 60,
        // and an absorption slice of 20 drawn from x + 80.
        float total = Math.max(1F, maxHealth + absorption);
        // Health is capped at maxHealth, so any excess cannot run into the absorption slice.
        float healthWidth = width * Math.min(health, maxHealth) / total;
        // A zero or negative fill draws nothing, and any positive fill is widened to at least
        // MIN_FILL.
        if (healthWidth > 0F) {
            graphics.drawRoundedRect(x, y, Math.max(MIN_FILL, healthWidth), height,
                    RadiusFactory.uniform(radius), healthColor(health, maxHealth).mulAlpha(opacity));
        }

        if (absorption > 0F) {
            float absorptionWidth = width * absorption / total;
            graphics.drawRoundedRect(x + width - absorptionWidth, y, Math.max(MIN_FILL, absorptionWidth),
                    height, RadiusFactory.uniform(radius), ABSORPTION.mulAlpha(opacity));
        }
    }

    /** One decimal place, dropped when the value is whole: {@code 20.0} becomes {@code 20}. */
    public static String format(float value) {
        // Locale.ROOT keeps the decimal separator a dot, so the ".0" check works; 7.5 stays "7.5".
        String text = String.format(Locale.ROOT, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
