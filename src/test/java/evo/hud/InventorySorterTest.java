package evo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.base.inventory.ClickQueue;
import evo.systems.base.inventory.InventoryLayout;
import evo.systems.base.inventory.InventorySorter;
import evo.systems.base.inventory.SlotClick;
import evo.systems.base.inventory.SortConfig;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The sorter's plan of clicks, sent through the click queue on client ticks, leaves the backpack sorted by the default preset. */
class InventorySorterTest {

    @Test
    void queuedPlanSortsTheBackpackByCategoryAndMergesStacks() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Steve"));
        mc.gameMode = new MultiPlayerGameMode();
        InventoryMenu menu = mc.player.inventoryMenu;
        mc.player.containerMenu = menu;
        Inventory inventory = mc.player.getInventory();
        put(inventory, 9, Items.SUGAR, 3);
        put(inventory, 10, Items.IRON_BLOCK, 20);
        put(inventory, 11, Items.SNOWBALL, 5);
        put(inventory, 12, Items.GLOW_BERRIES, 4);
        put(inventory, 13, Items.IRON_SWORD, 1);
        put(inventory, 14, Items.SNOWBALL, 7);
        put(inventory, 15, Items.IRON_HELMET, 1);
        put(inventory, 16, Items.IRON_PICKAXE, 1);
        SortConfig config = new SortConfig();

        List<SlotClick> clicks = InventorySorter.plan(menu, InventoryLayout.playerInventory(menu, config), config);
        assertTrue(ClickQueue.INSTANCE.submit(menu.containerId, clicks, 4));
        for (int tick = 0; tick < 100 && ClickQueue.INSTANCE.isBusy(); tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);

        assertTrue(menu.getCarried().isEmpty());
        Item[] order = {Items.IRON_SWORD, Items.IRON_PICKAXE, Items.IRON_HELMET, Items.GLOW_BERRIES,
                Items.SNOWBALL, Items.IRON_BLOCK, Items.SUGAR};
        int[] counts = {1, 1, 1, 4, 12, 20, 3};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], inventory.getItem(9 + i).getItem(), "slot " + (9 + i));
            assertEquals(counts[i], inventory.getItem(9 + i).getCount(), "slot " + (9 + i));
        }
        assertTrue(inventory.getItem(9 + order.length).isEmpty());
        // A sorted backpack needs no further clicks.
        assertEquals(List.of(), InventorySorter.plan(menu, InventoryLayout.playerInventory(menu, config), config));
    }

    private static void put(Inventory inventory, int slot, Item item, int count) {
        inventory.setItem(slot, new ItemStack(item, count));
    }
}
