// Stand-in for the host's net.minecraft.world.item.CrossbowItem: only what the mod calls (see README).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;

/** The crossbow; only its loaded state is asked. */
public class CrossbowItem {
    public static boolean isCharged(ItemStack stack) {
        return Boolean.TRUE.equals(stack.get(DataComponents.CHARGED_PROJECTILES));
    }
}
