/*
 * Turns a click on a menu slot into a list of SlotClick steps for the caller to send. Each menu is
 * divided into two regions by region: the container versus the player inventory in split menus,
 * and the hotbar versus main storage in the player's own InventoryMenu. plan checks its input,
 * picks the region to scan from the reverse flag and dispatches on MoveMode. The per-mode planners
 * then use findSource and findTarget to choose slot indices. Nothing is kept between calls, and
 * every index returned is a position in menu.slots at planning time.
 */
package evo.systems.base.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.experimental.UtilityClass;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

@UtilityClass
public final class QuickMovePlanner {
  private static final int NO_SLOT = -1;
  private static final int NO_REGION = -1;
  private static final int REGION_FIRST = 0;
  private static final int REGION_SECOND = 1;
  private static final int SINGLE_ITEM = 1;

  /**
   * Slots without a region are rejected: inactive or fake slots, and non-inventory slots inside
   * the player's own inventory screen.
   */
  public static boolean isMovable(AbstractContainerMenu menu, Slot slot) {
    return menu != null && slot != null && region(slot, isSplit(menu)) != NO_REGION;
  }

  public static List<SlotClick> plan(
      AbstractContainerMenu menu,
      Slot source,
      MoveMode mode,
      boolean reverse,
      Player player
  ) {
    // The plans assume an empty cursor, because pickup and placeOne steps would otherwise act on
    // the carried stack, so anything already held yields no clicks.
    if (menu == null || source == null || player == null || mode == null || !menu.getCarried().isEmpty()) {
      return Collections.emptyList();
    }

    var split = isSplit(menu);
    var sourceRegion = region(source, split);
    if (sourceRegion == NO_REGION) {
      return Collections.emptyList();
    }
    // With reverse off, targetRegion is the region opposite the clicked slot, and planners pull
    // items from there toward the clicked side. With reverse on, it is the clicked slot's own
    // region and items are pushed out. For example, without reverse a click on a chest slot in a
    // chest menu scans the player inventory.
    var targetRegion = reverse ? sourceRegion : opposite(sourceRegion);
    var stack = source.getItem();
    return switch (mode) {
      case SINGLE -> planSingle(menu, source, split, targetRegion, stack, reverse, player);
      case STACK -> planStack(menu, source, split, targetRegion, stack, reverse, player);
      case MATCHING -> planMatching(menu, split, targetRegion, stack, player);
      case EVERYTHING -> planEverything(menu, split, targetRegion, player);
    };
  }

  private static List<SlotClick> planSingle(
      AbstractContainerMenu menu,
      Slot source,
      boolean split,
      int targetRegion,
      ItemStack stack,
      boolean reverse,
      Player player
  ) {
    // With reverse on, the clicked slot itself is moved. Otherwise a same-item slot on the far
    // side is searched for, or any filled slot when the clicked slot is empty.
    var sourceIndex = reverse
        ? stack.isEmpty() || !source.mayPickup(player) ? -1 : source.index
        : findSource(menu, split, targetRegion, stack, player);
    if (sourceIndex == NO_SLOT) {
      return Collections.emptyList();
    }

    var movable = menu.slots.get(sourceIndex).getItem();
    if (movable.isEmpty()) {
      return Collections.emptyList();
    }

    // A single item, or a source slot that would refuse the leftover, gets one quick move, because
    // the three-click split below ends by putting the remainder back into the source slot.
    if (movable.getCount() <= SINGLE_ITEM || !menu.slots.get(sourceIndex).mayPlace(movable)) {
      return List.of(SlotClick.quickMove(sourceIndex));
    }

    // This undoes the flip made in plan, so the destination always lies on the side away from
    // sourceIndex. Without reverse, the clicked slot is tried first as the destination.
    var sourceRegion = opposite(targetRegion);
    var destinationIndex = findTarget(menu, split, sourceRegion, movable, reverse ? -1 : source.index);
    if (destinationIndex == NO_SLOT) {
      return Collections.emptyList();
    }

    // Pick up the stack, drop a single item on the destination, then put the rest back.
    return List.of(
        SlotClick.pickup(sourceIndex),
        SlotClick.placeOne(destinationIndex),
        SlotClick.pickup(sourceIndex)
    );
  }

  private static List<SlotClick> planStack(
      AbstractContainerMenu menu,
      Slot source,
      boolean split,
      int targetRegion,
      ItemStack stack,
      boolean reverse,
      Player player
  ) {
    var sourceIndex = reverse
        ? stack.isEmpty() || !source.mayPickup(player) ? -1 : source.index
        : findSource(menu, split, targetRegion, stack, player);
    return sourceIndex == NO_SLOT ? Collections.emptyList() : List.of(SlotClick.quickMove(sourceIndex));
  }

  private static List<SlotClick> planMatching(
      AbstractContainerMenu menu,
      boolean split,
      int targetRegion,
      ItemStack stack,
      Player player
  ) {
    if (stack.isEmpty()) {
      return Collections.emptyList();
    }

    List<SlotClick> clicks = new ArrayList<>();
    // Each matching slot gets its own quick move in ascending order. For example, matches in slots
    // 5, 12 and 30 give three clicks.
    for (var index = 0; index < menu.slots.size(); index++) {
      var slot = menu.slots.get(index);
      if (region(slot, split) != targetRegion) {
        continue;
      }

      var candidate = slot.getItem();
      if (!candidate.isEmpty() && slot.mayPickup(player) && ItemStack.isSameItemSameComponents(candidate, stack)) {
        clicks.add(SlotClick.quickMove(index));
      }
    }
    return clicks;
  }

  private static List<SlotClick> planEverything(
      AbstractContainerMenu menu,
      boolean split,
      int targetRegion,
      Player player
  ) {
    List<SlotClick> clicks = new ArrayList<>();
    for (var index = 0; index < menu.slots.size(); index++) {
      var slot = menu.slots.get(index);
      if (region(slot, split) == targetRegion && !slot.getItem().isEmpty() && slot.mayPickup(player)) {
        clicks.add(SlotClick.quickMove(index));
      }
    }
    return clicks;
  }

  /**
   * With a nonempty stack, returns the first pickable slot holding the same item and components,
   * or NO_SLOT. With an empty stack, returns the last filled pickable slot, since fallback is
   * overwritten each time; filled slots 3 and 7 give 7.
   */
  private static int findSource(
      AbstractContainerMenu menu,
      boolean split,
      int region,
      ItemStack stack,
      Player player
  ) {
    var fallback = NO_SLOT;
    for (var index = 0; index < menu.slots.size(); index++) {
      var slot = menu.slots.get(index);
      if (region(slot, split) != region) {
        continue;
      }

      var candidate = slot.getItem();
      if (candidate.isEmpty() || !slot.mayPickup(player)) {
        continue;
      }

      if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(candidate, stack)) {
        return index;
      }
      fallback = index;
    }
    return stack.isEmpty() ? fallback : NO_SLOT;
  }

  /**
   * Preference order is the preferred slot if it is in the region and accepts the stack, then the
   * first same-item slot below its max size, then the first empty slot that mayPlace allows, and
   * NO_SLOT otherwise.
   */
  private static int findTarget(
      AbstractContainerMenu menu,
      boolean split,
      int region,
      ItemStack stack,
      int preferredIndex
  ) {
    int emptySlot = NO_SLOT;
    if (preferredIndex != NO_SLOT && preferredIndex >= 0 && preferredIndex < menu.slots.size()) {
      var preferred = menu.slots.get(preferredIndex);
      if (region(preferred, split) == region && accepts(preferred, stack)) {
        return preferredIndex;
      }
    }

    for (var index = 0; index < menu.slots.size(); index++) {
      var slot = menu.slots.get(index);
      if (region(slot, split) != region || !slot.mayPlace(stack)) {
        continue;
      }

      var candidate = slot.getItem();
      if (candidate.isEmpty()) {
        // Only the first empty slot is remembered, and a later partial stack still wins over it.
        if (emptySlot == NO_SLOT) {
          emptySlot = index;
        }
      } else if (ItemStack.isSameItemSameComponents(candidate, stack)
          && candidate.getCount() < slot.getMaxStackSize(candidate)) {
        return index;
      }
    }
    return emptySlot;
  }

  private static boolean accepts(Slot slot, ItemStack stack) {
    if (!slot.mayPlace(stack)) {
      return false;
    }

    var current = slot.getItem();
    return current.isEmpty() || ItemStack.isSameItemSameComponents(current, stack)
        && current.getCount() < slot.getMaxStackSize(current);
  }

  /**
   * Only the player's own InventoryMenu is unsplit; every other menu pairs its container with the
   * player inventory.
   */
  private static boolean isSplit(AbstractContainerMenu menu) {
    return !(menu instanceof InventoryMenu);
  }

  // In a container menu the player inventory is one region and the container the other;
  // in the player's own inventory the hotbar and the main inventory are the two regions.
  private static int region(Slot slot, boolean split) {
    if (!slot.isActive() || slot.isFake()) {
      return NO_REGION;
    }

    // Slots of other containers form the second region in split menus and are left out in the
    // player's own inventory screen.
    if (!(slot.container instanceof Inventory)) {
      return split ? REGION_SECOND : NO_REGION;
    }

    var inventorySlot = slot.getContainerSlot();
    // Player inventory slots 36 and above, past the hotbar and main storage, are never moved.
    if (inventorySlot >= 36) {
      return NO_REGION;
    }
    if (split) {
      return REGION_FIRST;
    }
    return inventorySlot < 9 ? REGION_FIRST : REGION_SECOND;
  }

  /**
   * Any value other than REGION_FIRST maps to REGION_FIRST, so NO_REGION must be filtered out
   * first, as plan does.
   */
  private static int opposite(int region) {
    return region == REGION_FIRST ? REGION_SECOND : REGION_FIRST;
  }
}
