// Stand-in for the host's net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback: fired by the stand-in host's ItemStack.getTooltipLines.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Asked once a stack's tooltip lines are built; a handler may add to or change the lines. */
@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = Event.create(ItemTooltipCallback.class, handlers -> (stack, context, type, lines) -> {
        for (ItemTooltipCallback handler : handlers) handler.getTooltip(stack, context, type, lines);
    });

    void getTooltip(ItemStack stack, Item.TooltipContext tooltipContext, TooltipFlag tooltipType, List<Component> lines);
}
