/*
 * Small 2D helpers shared by the HUD: a time-based rainbow color, and the cache of glow textures
 * that InterfaceModule trims each tick. A cached glow counts the ticks since it was last used and
 * reports itself stale after a while, and destroy frees its texture.
 */
package evo.render;

import evo.util.color.Color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;

public final class Render2D {

    /** Milliseconds for one full turn of the hue wheel. */
    private static final float RAINBOW_PERIOD_MS = 3600f;

    public static final Map<Object, GlowTexture> glowCache = new ConcurrentHashMap<>();

    private Render2D() {
    }

    /** A fully opaque color whose hue turns with time; offset shifts it by that many milliseconds. */
    public static Color rainbow(int offset, float saturation, float brightness) {
        float hue = ((System.currentTimeMillis() + offset) % (long) RAINBOW_PERIOD_MS) / RAINBOW_PERIOD_MS;
        return new Color(java.awt.Color.HSBtoRGB(hue, saturation, brightness) | 0xFF000000);
    }

    public static final class GlowTexture {

        /** Ticks without use after which the glow is dropped. */
        private static final int STALE_TICKS = 200;

        private final AbstractTexture texture;
        private int idleTicks;

        public GlowTexture(AbstractTexture texture) {
            this.texture = texture;
        }

        public AbstractTexture texture() {
            idleTicks = 0;
            return texture;
        }

        /** Advances the idle counter and returns true once the glow has gone unused too long. */
        public boolean tick() {
            return ++idleTicks > STALE_TICKS;
        }

        public void destroy() {
            if (texture != null) texture.close();
        }
    }
}
