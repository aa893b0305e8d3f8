package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import evo.systems.base.discord.DiscordRpcClient;
import evo.systems.base.discord.RichPresence;
import evo.systems.base.discord.RichPresenceButton;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.media.DiscordIpcPeer;

/** The rich presence reaches a local Discord peer over IPC, after the handshake. */
class DiscordPresenceTest {

    @Test
    void presenceIsSentAsSetActivityAfterTheHandshake() throws Exception {
        try (DiscordIpcPeer peer = DiscordIpcPeer.start(DiscordIpcPeer.defaultDirectory())) {
            DiscordRpcClient client = DiscordRpcClient.getInstance();
            // A one-character text is dropped, and a button without https is left out.
            client.publish(new RichPresence("Playing on mc.example.net", " x ", "head", "Steve",
                    null, null, 1_700_000_000L, new RichPresenceButton("Site", "http://example.net")));
            client.start();
            try {
                JsonObject activity = peer.nextActivity(10, TimeUnit.SECONDS);
                assertNotNull(activity, "no SET_ACTIVITY arrived");
                assertEquals("YOUR_DISCORD_APPLICATION_ID", peer.clientId());
                assertEquals("Playing on mc.example.net", activity.get("details").getAsString());
                assertFalse(activity.has("state"));
                assertEquals(1_700_000_000L, activity.getAsJsonObject("timestamps").get("start").getAsLong());
                assertEquals("Steve", activity.getAsJsonObject("assets").get("large_text").getAsString());
                assertFalse(activity.has("buttons"));
            } finally {
                client.stop();
            }
        }
    }
}
