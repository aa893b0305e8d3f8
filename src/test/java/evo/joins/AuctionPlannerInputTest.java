package evo.joins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.example.ExampleHost;
import evo.mixin.HandledScreenAccessor;
import evo.systems.base.font.Fonts;
import evo.systems.base.modules.impl.auction.AuctionOverlay;
import evo.systems.base.modules.impl.misc.AucHelperModule;

import java.util.List;

import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The auction helper's planner block takes the chest screen's clicks, typed keys and scrolls. */
class AuctionPlannerInputTest {
    @Test
    void plannerBlockTakesTheContainerScreensInput() throws Throwable {
        Knot.main(new String[] {InHost.class.getName()});
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        public static void main(String[] args) throws InterruptedException {
            Minecraft mc = Minecraft.getInstance();
            ExampleHost.startInWorld();
            AucHelperModule.INSTANCE.setToggled(true);
            Inventory listing = new Inventory();
            listing.setItem(0, new ItemStack(Items.ENDER_PEARL, 16));
            listing.getItem(0).set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Price: $160"))));
            AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(new ChestMenu(8, mc.player.getInventory(), listing)) {
                @Override public Component getTitle() { return Component.literal("Аукцион 1/3"); }
            };
            mc.gui.setScreen(screen);
            AuctionOverlay.onCommand("ah");
            AuctionOverlay.render();
            Thread.sleep(300); // the panel has slid in
            AuctionOverlay.render();

            // The panel sits 8 left of the chest; its block starts below the padding and the title row.
            HandledScreenAccessor chest = (HandledScreenAccessor) screen;
            double fieldX = chest.getX() - 104 - 8 + 7 + 45, fieldY = chest.getY() + 7 + Fonts.BOLD.getFont(8F).height() + 6.4 + 4 + 8;
            assertTrue(screen.mouseClicked(new MouseButtonEvent(fieldX, fieldY, new MouseButtonInfo(0, 0)), false));
            assertTrue(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_5, 0, 0)));
            assertTrue(screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0))); // leaves the field, not the screen
            assertSame(screen, mc.gui.screen());
            assertTrue(screen.mouseScrolled(fieldX, fieldY, 0, 1));
            assertFalse(screen.mouseScrolled(fieldX, fieldY - 40, 0, 1));
            screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
            assertNull(mc.gui.screen());
        }
    }
}
