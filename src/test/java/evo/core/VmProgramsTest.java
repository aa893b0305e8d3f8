package evo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.graffiti.GraffitiStore;
import evo.systems.graffiti.GraffitiTag;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class VmProgramsTest {
    @Test
    void graffitiStoreIndexesRemovesAndHidesThroughItsPrograms() {
        GraffitiStore store = GraffitiStore.getInstance();
        store.openWorld("vm-test");
        GraffitiTag tag = new GraffitiTag("k", "overworld", new BlockPos(-1, 64, 17), Direction.NORTH,
                0f, 1f, "me", 0L, Long.MAX_VALUE);

        assertEquals("-1:64:17:north", tag.faceKey());
        store.add(tag);
        // Block x -1 lies in chunk -1 and block z 17 in chunk 1.
        assertSame(tag, store.chunk("overworld", -1, 1).getFirst());
        assertSame(tag, store.remove("overworld", tag.faceKey()));
        assertNull(store.at("overworld", tag.faceKey()));

        store.hide("overworld", tag.faceKey());
        assertTrue(store.isHidden("overworld", tag.faceKey()));
        store.closeWorld();
    }
}
