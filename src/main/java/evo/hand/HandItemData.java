/*
 * Keeps a static first-in, first-out queue of swing contexts: addData enqueues one context per
 * qualifying item, get hands them back oldest first, and clear discards whatever is left.
 */
package evo.hand;

import com.holdmylua.source.HoldMyLua;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;

public class HandItemData {

    private static final List<HandSwingContext> data = new ArrayList<>();

    /**
     * The stack only decides whether the context is added; an empty stack or one with BLOCK or
     * TRIDENT use animation adds nothing, and the stack itself is never stored.
     */
    public static void addData(HandSwingContext handContext, ItemStack stack) {
        var renderedStack = stack;
        if (!renderedStack.isEmpty() && renderedStack.getUseAnimation() != ItemUseAnimation.BLOCK && renderedStack.getUseAnimation() != ItemUseAnimation.TRIDENT)
            data.add(handContext);
    }

    /**
     * Removes and returns the oldest context; when the queue is empty it builds a default for the
     * current player, main hand, current deltaTime and an air stack.
     */
    public static HandSwingContext get() {
        if (!data.isEmpty()) {
            var swingContext = data.getFirst();
            data.remove(swingContext);
            return swingContext;
        }
        return new HandSwingContext(false, 0, Minecraft.getInstance().player, InteractionHand.MAIN_HAND, false, HoldMyLua.deltaTime, 0, 0, 0, false, false, false, false, false, false, Items.AIR.getDefaultInstance());
    }

    public static void clear() {
        data.clear();
    }
}
