// Stand-in for the host's net.minecraft.world.item.Rarity: only what the mod calls (see README).
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

/** An item's rarity and the color its name is shown in. */
public enum Rarity {
    COMMON(ChatFormatting.WHITE), UNCOMMON(ChatFormatting.YELLOW), RARE(ChatFormatting.AQUA), EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }
}
