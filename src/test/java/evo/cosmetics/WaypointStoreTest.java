package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Waypoints belong to the world they were placed in, survive a save and load, and friends' pins join the view. */
class WaypointStoreTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void keepsWaypointsPerWorldAcrossSaveAndLoad() {
        WaypointStore store = WaypointStore.getInstance();
        store.openWorld("server_a");
        Waypoint home = store.add("Home", new BlockPos(1, 64, 1), OVERWORLD, 0xFF0000, "", true);
        store.openWorld("server_b");
        assertTrue(store.own().isEmpty());
        assertNull(store.add("   ", new BlockPos(0, 0, 0), OVERWORLD, 0, "", false));

        JsonObject saved = new JsonObject();
        store.save(saved);
        store.closeWorld();
        store.load(saved);
        store.openWorld("server_a");
        assertEquals(List.of(home), store.own());

        store.replaceShared(List.of(
                new Waypoint("7", "Base", OVERWORLD, 5, 70, 5, 0, "", true, true, "friend", 1L),
                new Waypoint("8", "Mine", OVERWORLD, 9, 70, 9, 0, "", true, true, "", 1L)));
        List<Waypoint> visible = new ArrayList<>();
        store.collectVisible(OVERWORLD, true, visible);
        assertEquals(List.of("Home", "Base"), visible.stream().map(Waypoint::name).toList());
        assertEquals("friend|7", visible.get(1).id());
    }

    @Test
    void aPinMovedHereFromAnotherDimensionTakesThePlayersDimension() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Player"));
        WaypointStore store = WaypointStore.getInstance();
        store.openWorld("server_c");
        Waypoint portal = store.add("Portal", new BlockPos(8, 70, 8), "minecraft:the_nether", 0, "", false);
        assertTrue(store.moveHere(portal.id()));
        assertEquals(OVERWORLD, store.own().getFirst().dimension());
    }
}
