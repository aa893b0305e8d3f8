package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.cape.CapeSimulation;
import evo.systems.cosmetic.cape.CapeSimulationManager;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** A caped player's cloth hangs straight at rest, lifts while falling and is dropped when the player leaves. */
class CapeSimulationTest {

    @Test
    void capeHangsBlowsBackAndIsDropped() {
        ClientLevel level = new ClientLevel();
        RemotePlayer player = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Caped"));
        level.players.add(player);
        CosmeticManager.getInstance().setCape("Caped", Identifier.fromNamespaceAndPath("evolution", "cape/test"));
        CapeSimulationManager manager = CapeSimulationManager.getInstance();

        manager.tickAll(level);
        manager.tickAll(level);
        CapeSimulation simulation = manager.simulationFor(player);
        assertEquals(-15f, simulation.lerpY(15, 1f), 0.05f);
        assertEquals(0f, simulation.lerpX(15, 1f), 0.05f);

        for (int tick = 1; tick <= 5; tick++) {
            player.setPos(0, -tick, 0);
            manager.tickAll(level);
        }
        assertTrue(simulation.lerpY(15, 1f) > -10f, "falling lifts the cape's hem");
        assertTrue(simulation.lerpX(15, 1f) <= 0f, "the cape never swings into the body");

        level.players.clear();
        manager.tickAll(level);
        assertNull(manager.simulationFor(player));
    }
}
