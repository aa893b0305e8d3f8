package evo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.Evolution;
import evo.EvolutionClient;
import evo.systems.base.modules.impl.builders.ChunkCacheModule;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On a server it is allowed on, the chunk cache widens the kept chunk radius and gives it back when switched off. */
class ChunkCacheTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    private static void tick(Minecraft mc) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    @Test
    void radiusIsHeldWhileOnAndReleasedWhenOff() {
        Minecraft mc = Minecraft.getInstance();
        mc.currentServer = new ServerData("HolyWorld", "mc.holyworld.ru", ServerData.Type.OTHER);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Builder"));
        // One chunk 20 chunks away: outside the default render distance of 12, inside the 24 the module keeps.
        mc.level.setBlock(new BlockPos(20 * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        ChunkCacheModule module = ChunkCacheModule.INSTANCE;
        try {
            module.setToggled(true);
            tick(mc);
            tick(mc);
            assertTrue(module.isHolding());
            assertEquals(1, mc.level.getChunkSource().getLoadedChunksCount());

            module.setToggled(false);
            tick(mc);
            assertFalse(module.isHolding());
            assertEquals(0, mc.level.getChunkSource().getLoadedChunksCount());
        } finally {
            module.setToggled(false);
            mc.currentServer = null;
        }
    }
}
