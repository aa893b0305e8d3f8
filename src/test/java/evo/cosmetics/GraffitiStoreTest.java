package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import evo.systems.graffiti.GraffitiStore;
import evo.systems.graffiti.GraffitiTag;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A sprayed tag stays on its face until it expires or its block breaks; another world does not see it. */
class GraffitiStoreTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void pruneDropsExpiredAndBrokenTagsOnly() {
        GraffitiStore store = GraffitiStore.getInstance();
        store.openWorld("graffiti_test_" + System.nanoTime());
        Level level = new Level();
        BlockPos wall = new BlockPos(0, 64, 0);
        BlockPos broken = new BlockPos(3, 64, 0);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(broken, Blocks.AIR.defaultBlockState(), 3);

        GraffitiTag fresh = new GraffitiTag("evo", OVERWORLD, wall, Direction.NORTH, 0f, 1f, "me", 0L, 10_000L);
        GraffitiTag old = new GraffitiTag("evo", OVERWORLD, wall, Direction.SOUTH, 0f, 1f, "me", 0L, 500L);
        GraffitiTag orphan = new GraffitiTag("noai", OVERWORLD, broken, Direction.UP, 0f, 1f, "me", 0L, 10_000L);
        store.add(fresh);
        store.add(old);
        store.add(orphan);

        List<GraffitiTag> removed = store.prune(1_000L, level, OVERWORLD);

        assertEquals(Set.of(old, orphan), Set.copyOf(removed));
        assertSame(fresh, store.at(OVERWORLD, wall, Direction.NORTH));
        assertNull(store.at(OVERWORLD, wall, Direction.SOUTH));

        store.openWorld("graffiti_other_" + System.nanoTime());
        assertNull(store.at(OVERWORLD, wall, Direction.NORTH));
        store.closeWorld();
    }

    @Test
    void tagPaintedWhileTheWorldLoadsKeepsItsFace() throws InterruptedException {
        GraffitiStore store = GraffitiStore.getInstance();
        String world = "graffiti_reload_" + System.nanoTime();
        BlockPos wall = new BlockPos(0, 64, 0);
        long now = System.currentTimeMillis();
        store.openWorld(world);
        store.add(new GraffitiTag("evo", OVERWORLD, wall, Direction.NORTH, 0f, 1f, "me", now, now + 60_000L));
        store.add(new GraffitiTag("evo", OVERWORLD, wall, Direction.SOUTH, 0f, 1f, "me", now, now + 60_000L));
        store.closeWorld();

        store.openWorld(world);
        GraffitiTag repainted = new GraffitiTag("noai", OVERWORLD, wall, Direction.NORTH, 0f, 1f, "me", now, now + 60_000L);
        store.add(repainted);
        for (int i = 0; i < 200 && store.at(OVERWORLD, wall, Direction.SOUTH) == null; i++) {
            Thread.sleep(10);
            Minecraft.getInstance().runTasks();
        }

        assertNotNull(store.at(OVERWORLD, wall, Direction.SOUTH));
        assertSame(repainted, store.at(OVERWORLD, wall, Direction.NORTH));
        store.closeWorld();
    }
}
