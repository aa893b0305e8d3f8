/*
 * Game-state helpers for the HUD: an entity's health and its display text.
 */
package evo.util;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

public final class GameUtil {
    private GameUtil() {
    }

    public static float getHealth(LivingEntity entity) {
        return entity.getHealth();
    }

    /** The health with one decimal, the decimal dropped when it is zero: 13.5 gives "13.5", 20 gives "20". */
    public static String getHealthString(float health) {
        float rounded = Math.round(health * 10f) / 10f;
        return rounded == (int) rounded ? String.valueOf((int) rounded) : String.format(Locale.ROOT, "%.1f", rounded);
    }
}
