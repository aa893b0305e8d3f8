package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.pat.PatManager;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.Test;

/** A pat plays on a player until prune ends it after its duration or when the player leaves. */
class PatManagerTest {

    @Test
    void patPlaysThenPrunes() {
        PatPatModule.INSTANCE.setToggled(true);
        ClientLevel level = new ClientLevel();
        RemotePlayer patted = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Cat"));
        RemotePlayer gone = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Gone"));
        PatManager pats = PatManager.getInstance();
        pats.prune(level, 0L, 1L);

        pats.pat(patted);
        pats.pat(gone);
        gone.discard();
        assertTrue(pats.isPatted(patted.getId()));

        long now = System.currentTimeMillis();
        pats.prune(level, now, 60_000L);
        assertTrue(pats.isPatted(patted.getId()));
        assertFalse(pats.isPatted(gone.getId()));
        pats.prune(level, now + 60_001L, 60_000L);
        assertTrue(pats.isEmpty());
        assertEquals(PatManager.NO_SQUASH, pats.squash(patted.getId()));
        PatPatModule.INSTANCE.setToggled(false);
    }
}
