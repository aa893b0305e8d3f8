package evo.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.font.TextMeasurer;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The bundled MSDF fonts as read from their data files, and text measured with them. */
class FontMetricsTest {

    private static final float SIZE = 10f;
    private static final float EPSILON = 1e-4f;

    @Test
    void glyphMetricsComeFromTheDataFile() {
        SizedFont font = Fonts.MEDIUM.getFont(SIZE);
        // medium.json: 'A' advances 0.653 em, plus the 0.05 em gap the walker adds after each glyph.
        assertEquals((0.653f + 0.05f) * SIZE, font.width("A"), EPSILON);
        // planeBounds of 'A': top 0.72, bottom 0.0.
        assertEquals(0.72f * SIZE, Fonts.MEDIUM.glyph('A').inkTop(SIZE), EPSILON);
        assertEquals(0.72f * SIZE, Fonts.MEDIUM.glyph('A').inkHeight(SIZE), EPSILON);
    }

    @Test
    void kerningSpacesAndFormattingCodesChangeTheWidth() {
        SizedFont font = Fonts.MEDIUM.getFont(SIZE);
        // The data file kerns "AV" by -0.06 em.
        assertEquals(font.width("A") + font.width("V") - 0.06f * SIZE, font.width("AV"), EPSILON);
        assertEquals(font.width("A") + 0.35f * SIZE + font.width("V"), font.width("A V"), EPSILON);
        // A section sign and the code after it take no room.
        assertEquals(font.width("AV"), font.width("A§cV"), EPSILON);
    }

    @Test
    void textWithUnsupportedCharactersFallsBackToTheVanillaFont() {
        SizedFont font = Fonts.MEDIUM.getFont(SIZE);
        assertTrue(Fonts.MEDIUM.supports('A'));
        assertFalse(Fonts.MEDIUM.supports('\u65e5'));
        assertEquals(font.width("AB"), TextMeasurer.width(font, Component.literal("AB")), EPSILON);
        // The unsupported run is measured by the vanilla font and scaled to the MSDF size.
        float vanilla = net.minecraft.client.Minecraft.getInstance().font.width("\u65e5") * TextMeasurer.vanillaScale(SIZE);
        assertEquals(font.width("A") + vanilla, TextMeasurer.width(font, Component.literal("A\u65e5")), EPSILON);
    }
}
