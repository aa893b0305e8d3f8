package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.media.voice.EvoVoicechatPlugin;
import evo.systems.media.voice.VoiceSpeaker;
import evo.systems.media.voice.VoiceTracker;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.media.VoiceChatHost;

/** The voice chat plugin, loaded by the voice chat stand-in, feeds who speaks to the HUD's tracker. */
class VoiceChatHudTest {

    @Test
    void aSpeakingPlayerShowsUpWithALevelAndLeavesOnDisconnect() throws Exception {
        VoiceChatHost host = VoiceChatHost.start();
        assertTrue(host.plugins().stream().anyMatch(EvoVoicechatPlugin.class::isInstance));
        host.setConnected(true);
        host.joinGroup("Squad");
        assertTrue(VoiceTracker.isAvailable());
        assertTrue(VoiceTracker.isConnected());
        assertEquals("Squad", VoiceTracker.getGroupName());

        UUID speaker = UUID.randomUUID();
        short[] voice = new short[960];
        Arrays.fill(voice, (short) 8_000);
        for (int frame = 0; frame < 5; frame++) {
            host.receive(speaker, voice, false);
            VoiceTracker.update();
            Thread.sleep(20L);
        }
        VoiceSpeaker row = VoiceTracker.getSpeakers().getFirst();
        assertEquals(speaker, row.getId());
        assertTrue(row.isTransmitting());
        assertTrue(row.getLevel() > 0.5f, "level " + row.getLevel());

        host.setConnected(false);
        assertTrue(VoiceTracker.getSpeakers().isEmpty());
    }
}
