/*
 * Keeps a static first-in, first-out queue of item stacks to be read back in the order they were
 * added, with the same admission rule as the swing-context queue.
 */
package evo.hand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;

public class RenderedItemCache {

    private static final List<ItemStack> renderedItems = new ArrayList<>();

    /**
     * Empty stacks and stacks with BLOCK or TRIDENT use animation are not queued.
     */
    public static void setItem(ItemStack stack) {
        var renderedStack = stack;
        if (!renderedStack.isEmpty() && renderedStack.getUseAnimation() != ItemUseAnimation.BLOCK && renderedStack.getUseAnimation() != ItemUseAnimation.TRIDENT)
            renderedItems.add(stack);
    }

    /**
     * Removes and returns the oldest stack, or a new air stack when nothing is queued, so callers
     * never receive null.
     */
    public static ItemStack getRenderedItem() {
        ItemStack stack = null;
        if (!renderedItems.isEmpty()) {
            stack = renderedItems.getFirst();
            renderedItems.remove(stack);
            return stack;
        }
        return Items.AIR.getDefaultInstance();
    }

    public static void clear() {
        renderedItems.clear();
    }
}
