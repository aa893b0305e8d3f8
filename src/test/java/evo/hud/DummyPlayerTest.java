package evo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.base.training.DummyPlayer;
import evo.systems.base.training.DummyPlayerManager;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The trainer's dummy copies the local player into the level and is replaced by the next spawn. */
class DummyPlayerTest {

    @Test
    void spawnAddsACopyOfThePlayerAndASecondSpawnReplacesIt() {
        Minecraft mc = Minecraft.getInstance();
        DummyPlayerManager manager = DummyPlayerManager.getInstance();
        mc.level = null;
        assertFalse(manager.spawn());

        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Steve"));
        mc.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));

        assertTrue(manager.spawn());
        DummyPlayer first = manager.getFake();
        assertTrue(mc.level.players().contains(first));
        assertEquals("Steve", first.getGameProfile().name());
        assertNotEquals(mc.player.getUUID(), first.getUUID());
        assertEquals(Items.IRON_HELMET, first.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertTrue(manager.isAlive());

        assertTrue(manager.spawn());
        assertNotEquals(first, manager.getFake());
        assertTrue(first.isRemoved());
        assertTrue(manager.kill());
        assertFalse(manager.isAlive());
    }
}
