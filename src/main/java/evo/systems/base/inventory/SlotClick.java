/*
 * Immutable description of one menu click, made of a slot index, a mouse button and an input type,
 * built through the factories below.
 */
package evo.systems.base.inventory;

import net.minecraft.world.inventory.ContainerInput;

public record SlotClick(int slot, int button, ContainerInput type) {
  private static final int PICKUP_BUTTON = 0;
  private static final int PLACE_ONE_BUTTON = 1;
  private static final int QUICK_MOVE_BUTTON = 0;

  public static SlotClick pickup(int slot) {
    return new SlotClick(slot, PICKUP_BUTTON, ContainerInput.PICKUP);
  }

  /**
   * Button 1 with PICKUP acts as a right click, which drops one item from the carried stack onto
   * the slot.
   */
  public static SlotClick placeOne(int slot) {
    return new SlotClick(slot, PLACE_ONE_BUTTON, ContainerInput.PICKUP);
  }

  public static SlotClick quickMove(int slot) {
    return new SlotClick(slot, QUICK_MOVE_BUTTON, ContainerInput.QUICK_MOVE);
  }

  public static SlotClick swap(int slot, int button) {
    return new SlotClick(slot, button, ContainerInput.SWAP);
  }
}
