package evo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import evo.util.color.Color;

import org.junit.jupiter.api.Test;

class ColorTest {
    @Test
    void alphaIsReplacedOrScaledAndChannelsBlend() {
        // getRGBWithAlpha and withAlpha replace the alpha, mulAlpha scales the colour's own.
        assertEquals(0x80FFFFFF, Color.getRGBWithAlpha(-1, 128 / 255f));
        assertEquals(0x40112233, new Color(0x80112233).mulAlpha(0.5f).getRGB());
        assertEquals(0x10112233, new Color(0x80112233).withAlpha(16).getRGB());
        // mixRGB blends the colour halfway and takes the given alpha.
        assertEquals(0xFF808080, Color.mixRGB(0xFF000000, 0xFFFFFFFF, 0.5f, 1f));
        assertEquals(new Color(255, 0, 0).getRGB(), Color.lerp(Color.RED, Color.GREEN, -1f).getRGB());
        assertEquals(0xFFFF0000, Color.fromHSB(0f, 1f, 1f).getRGB());
    }
}
