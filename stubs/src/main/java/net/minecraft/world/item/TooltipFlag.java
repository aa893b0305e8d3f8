// Stand-in for the host's net.minecraft.world.item.TooltipFlag: only what the mod calls (see README).
package net.minecraft.world.item;

/** Whether tooltips show the advanced details. */
public enum TooltipFlag {
    NORMAL
}
