// Lives with the module tests but in the planner's package, since the planner is package-private.
package evo.systems.base.modules.impl.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.modules.impl.misc.AucHelperModule;
import evo.systems.base.modules.settings.ModeSetting;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.Test;

/** The auction helper reads a listing's prices and plans the cheapest lots that cover the needed count. */
class AuctionPlannerTest {

    @Test
    void aPageThatCannotCoverTheNeedBuysEverythingAndSaysSo() {
        AuctionPlanner planner = new AuctionPlanner();
        planner.begin(3);
        planner.addLot(0, 8, 50L);
        planner.addLot(1, 4, 0L);
        planner.addLot(2, 8, 70L);
        planner.optimize(64);

        assertTrue(planner.shortOnPage());
        assertEquals(16L, planner.available());
        assertEquals(2, planner.plannedLots());
        assertEquals(120L, planner.plannedCost());
        assertFalse(planner.order(1) > 0);
    }

    private static ItemStack lot(int count, String... lore) {
        ItemStack stack = new ItemStack(Items.ENDER_PEARL, count);
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }

    @Test
    void aScannedListingIsPlannedFromItsTooltipPrices() {
        Inventory listing = new Inventory();
        listing.setItem(0, lot(16, "Цена: 160"));
        listing.setItem(1, lot(32, "Price: $400"));
        listing.setItem(2, lot(16, "Price: $1 00"));
        listing.setItem(3, lot(64, "Price: $5", "Продан"));
        ChestMenu menu = new ChestMenu(1, new Inventory(), listing);

        AuctionScanner scanner = new AuctionScanner();
        assertTrue(scanner.update(menu, "Аукцион 1/3", AucHelperModule.INSTANCE));
        AuctionPlanner planner = new AuctionPlanner();
        planner.plan(scanner, 32);

        // The sold lot is skipped; two 16s for 260 beat one 32 for 400.
        assertEquals(260L, planner.plannedCost());
        assertTrue(planner.order(0) > 0 && planner.order(2) > 0);
        assertEquals(0, planner.order(1));
        assertEquals(0, planner.order(3));
    }

    @Test
    void theBestDealInPerStackModeSumsTheLotsWholeStackPrices() {
        Inventory listing = new Inventory();
        listing.setItem(0, lot(16, "Price: $160"));
        listing.setItem(1, lot(16, "Price: $100"));
        ModeSetting priceMode = (ModeSetting) AucHelperModule.INSTANCE.getSettings().stream()
                .filter(setting -> setting.getName().equals("Price mode")).findFirst().orElseThrow();
        priceMode.set("Per stack");
        try {
            AuctionScanner scanner = new AuctionScanner();
            scanner.update(new ChestMenu(1, new Inventory(), listing), "Аукцион 1/3", AucHelperModule.INSTANCE);

            assertEquals(32L, scanner.bulkCount());
            assertEquals(260.0, scanner.bulkTotal());
        } finally {
            priceMode.set("Per item");
        }
    }
}
