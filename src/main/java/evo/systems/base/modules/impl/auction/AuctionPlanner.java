/*
 * Picks which lots of the scanner's dominant item on the current page to buy so that at least the
 * needed count is covered at the lowest total price. It then gives each chosen slot a 1-based
 * purchase order. plan runs begin, addLot and optimize in that order. The arrays are reused
 * between calls and only ever grow.
 */
package evo.systems.base.modules.impl.auction;

import java.util.Arrays;

import net.minecraft.world.item.Item;

final class AuctionPlanner {
    private static final long UNREACHABLE = Long.MAX_VALUE;
    /**
     * Orders start at 1, so zero marks a slot that is not in the plan.
     */
    private static final int NO_ORDER = 0;

    private int[] lotSlot = new int[0];
    private int[] lotCount = new int[0];
    private long[] lotCost = new long[0];
    private long[] cost = new long[0];
    private int[] lots = new int[0];
    private boolean[] taken = new boolean[0];
    private int[] from = new int[0];
    private int[] order = new int[0];

    private int candidates;
    private int need;
    private int plannedLots;
    private long plannedItems;
    private long plannedCost;
    private long available;

    void clear() {
        this.candidates = 0;
        this.need = 0;
        this.plannedLots = 0;
        this.plannedItems = 0L;
        this.plannedCost = 0L;
        this.available = 0L;
        Arrays.fill(order, NO_ORDER);
    }

    void plan(AuctionScanner scanner, int need) {
        begin(scanner.containerSlots());
        Item target = scanner.dominantItem();
        if (target != null) {
            for (int slot = 0; slot < scanner.containerSlots(); slot++) {
                if (scanner.isLot(slot) && scanner.item(slot) == target) {
                    addLot(slot, scanner.count(slot), scanner.stackPrice(slot));
                }
            }
        }
        optimize(need);
    }

    void begin(int slots) {
        if (lotSlot.length < slots) {
            lotSlot = new int[slots];
            lotCount = new int[slots];
            lotCost = new long[slots];
            order = new int[slots];
        }
        Arrays.fill(order, NO_ORDER);
        this.candidates = 0;
        this.available = 0L;
    }

    void addLot(int slot, int count, long price) {
        // Lots priced at zero or less are skipped, and the number of candidates never exceeds the
        // capacity set in begin. A zero count is stored as one item.
        if (price <= 0L || candidates >= lotSlot.length) return;
        lotSlot[candidates] = slot;
        lotCount[candidates] = Math.max(1, count);
        lotCost[candidates] = price;
        available += lotCount[candidates];
        candidates++;
    }

    void optimize(int need) {
        this.need = need;
        this.plannedLots = 0;
        this.plannedItems = 0L;
        this.plannedCost = 0L;
        if (need <= 0 || candidates == 0) return;

        // Capping at available means a page with fewer items than needed is planned to buy all of
        // them, and shortOnPage reports that case.
        int units = (int) Math.min(need, available);
        solve(units);
        if (cost[units] == UNREACHABLE) return;
        backtrack(units);
    }

    // 0/1 knapsack: cheapest set of lots covering at least `units` items, ties broken by fewer lots.
    private void solve(int units) {
        int width = units + 1;
        if (cost.length < width) {
            cost = new long[width];
            lots = new int[width];
        }
        int cells = candidates * width;
        if (taken.length < cells) {
            taken = new boolean[cells];
            from = new int[cells];
        }

        Arrays.fill(cost, 0, width, UNREACHABLE);
        Arrays.fill(lots, 0, width, 0);
        Arrays.fill(taken, 0, cells, false);
        cost[0] = 0L;

        for (int lot = 0; lot < candidates; lot++) {
            int base = lot * width;
            // Because used goes downward, every cell a lot writes to (next > used) has already
            // been read in this pass, so each lot counts at most once. Any overshoot collapses
            // into the units cell. Example: units 10, with A holding 6 items for 60, B 6 for 50
            // and C 10 for 120. After B, cost[6] is 50 and cost[10] is 110, and C's 120 does not
            // beat that, so A and B are chosen.
            for (int used = units; used >= 0; used--) {
                if (cost[used] == UNREACHABLE) continue;
                int next = Math.min(units, used + lotCount[lot]);
                long nextCost = cost[used] + lotCost[lot];
                int nextLots = lots[used] + 1;
                if (nextCost < cost[next] || (nextCost == cost[next] && nextLots < lots[next])) {
                    cost[next] = nextCost;
                    lots[next] = nextLots;
                    // For each lot, these record the cells it improved and the cell each
                    // improvement came from, so backtrack can rebuild the chosen set.
                    taken[base + next] = true;
                    from[base + next] = used;
                }
            }
        }
    }

    private void backtrack(int units) {
        int width = units + 1;
        int used = units;
        int chosen = 0;
        // The highest lot marked at the current cell is the one that set its final cost. Its from
        // cell holds the value from before that lot, so the walk continues with earlier lots.
        for (int lot = candidates - 1; lot >= 0 && used > 0; lot--) {
            int cell = lot * width + used;
            if (!taken[cell]) continue;
            chosen++;
            order[lotSlot[lot]] = chosen;
            plannedLots++;
            plannedItems += lotCount[lot];
            plannedCost += lotCost[lot];
            used = from[cell];
        }
        // Lots are found last to first, so reversing gives order 1 to the earliest candidate,
        // which plan adds in ascending slot order. With three chosen, 1,2,3 become 3,2,1.
        reverseOrder(chosen);
    }

    private void reverseOrder(int chosen) {
        for (int slot = 0; slot < order.length; slot++) {
            if (order[slot] != NO_ORDER) order[slot] = chosen + 1 - order[slot];
        }
    }

    int order(int slot) {
        return slot >= 0 && slot < order.length ? order[slot] : NO_ORDER;
    }

    int need() { return need; }

    boolean hasPlan() { return plannedLots > 0; }

    int plannedLots() { return plannedLots; }

    long plannedItems() { return plannedItems; }

    long plannedCost() { return plannedCost; }

    long available() { return available; }

    boolean shortOnPage() { return need > 0 && available < need; }
}
