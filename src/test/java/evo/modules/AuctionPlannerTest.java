// Lives with the module tests but in the planner's package, since the planner is package-private.
package evo.systems.base.modules.impl.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The auction planner buys the cheapest set of lots that covers the needed count. */
class AuctionPlannerTest {

    @Test
    void cheapestCoveringLotsAreOrderedByPage() {
        AuctionPlanner planner = new AuctionPlanner();
        planner.begin(6);
        planner.addLot(0, 64, 1000L);
        planner.addLot(2, 32, 300L);
        planner.addLot(3, 16, 100L);
        planner.addLot(5, 32, 350L);
        planner.optimize(64);

        assertTrue(planner.hasPlan());
        assertEquals(650L, planner.plannedCost());
        assertEquals(64L, planner.plannedItems());
        assertEquals(1, planner.order(2));
        assertEquals(2, planner.order(5));
        assertEquals(0, planner.order(0));
        assertEquals(0, planner.order(3));
    }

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
}
