package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.base.modules.impl.render.SpatialGUIModule;
import evo.systems.spatial.SpatialGui;
import evo.systems.spatial.SpatialGuiState;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.Test;

/** An opened inventory becomes the spatial panel, the pause menu does not by default, and closing plays out before release. */
class SpatialGuiTest {

    @Test
    void takesOverSelectedScreensAndReleasesAfterTheCloseAnimation() throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        SpatialGuiState.init();
        SpatialGUIModule.INSTANCE.setToggled(true);
        InventoryScreen inventory = new InventoryScreen(new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "P")));

        mc.gui.setScreen(inventory);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        assertTrue(SpatialGuiState.ownsScreen(inventory));
        assertTrue(SpatialGui.config.inventory);

        PauseScreen pause = new PauseScreen();
        mc.gui.setScreen(pause);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        assertTrue(SpatialGuiState.ownsScreen(inventory), "held while the close animation plays");
        Thread.sleep(SpatialGUIModule.INSTANCE.closeDurationMs() + 50);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        assertFalse(SpatialGuiState.ownsScreen(inventory));
        assertFalse(SpatialGuiState.ownsScreen(pause));

        mc.gui.setScreen(null);
        mc.level = null;
        SpatialGUIModule.INSTANCE.setToggled(false);
    }
}
