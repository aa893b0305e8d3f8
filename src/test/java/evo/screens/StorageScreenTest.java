package evo.screens;

import static org.junit.jupiter.api.Assertions.assertSame;

import evo.Evolution;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.storage.StorageTracker;
import evo.systems.storage.StorageScreen;
import evo.util.time.FrameClock;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The storage screen lists what the tracked containers hold, and clicking an item highlights it. */
class StorageScreenTest {

    @AfterEach
    void leaveWorld() {
        Minecraft.getInstance().disconnectWithProgressScreen();
    }

    @Test
    void trackedChestItemIsListedAndHighlightedOnClick() throws Exception {
        if (Evolution.getInstance().getMenuScreen() == null) {
            Evolution.INSTANCE.init();
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.currentServer = new ServerData("Test", "storage.test", ServerData.Type.OTHER);
        StorageTracker.INSTANCE.capture(minecraft.level.dimension().identifier(), new BlockPos(1, 64, 1), "chest",
                List.of(new ItemStack(Items.ELYTRA)));

        StorageScreen screen = new StorageScreen();
        minecraft.gui.setScreen(screen);
        for (int frame = 0; frame < 12; frame++) {
            FrameClock.advance();
            screen.extractRenderState(null, 0, 0, 0f);
            screen.renderDeferred();
            Thread.sleep(40);
        }

        // The panel (244 x 300) is centred; the first cell sits below its header and search field.
        float cellX = (screen.width - 244) / 2f + 8 + 10;
        float cellY = (screen.height - 300) / 2f + 44 + 13;
        screen.mouseClicked(cellX, cellY, 0);
        assertSame(Items.ELYTRA, StorageTrackerModule.INSTANCE.getHighlightItem());
    }
}
