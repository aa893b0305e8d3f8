package evo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.modules.impl.crosshair.CrosshairProfileData;
import evo.systems.base.modules.impl.crosshair.CrosshairShareCodec;
import evo.systems.base.modules.impl.crosshair.CrosshairStyle;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** A crosshair shared in chat comes back as the same profile with its name. */
class CrosshairShareCodeTest {

    @Test
    void sharedCodeFoundInChatDecodesToTheSameProfileAndName() {
        CrosshairProfileData profile = CrosshairProfileData.DEFAULT.withStyle(CrosshairStyle.CIRCLE).withColor(0xFF33CC66);
        String code = CrosshairShareCodec.encode(profile, "Sniper | v2");

        Optional<String> found = CrosshairShareCodec.findEmbedded("try mine: " + code + " gl");
        assertEquals(Optional.of(code), found);
        CrosshairShareCodec.SharedCrosshair shared = CrosshairShareCodec.decodeShared(found.get(), 1.0F).orElseThrow();
        assertEquals(profile, shared.profile());
        assertEquals("Sniper | v2", shared.name());
    }

    @Test
    void textWithoutACodeOrWithABrokenOneGivesNothing() {
        assertTrue(CrosshairShareCodec.findEmbedded("no code here").isEmpty());
        assertTrue(CrosshairShareCodec.decode(CrosshairShareCodec.PREFIX + "S:NOPE", 1.0F).isEmpty());
    }
}
