// Stand-in for the host's net.minecraft.ChatFormatting: only what the mod calls (see README).
package net.minecraft;

/** The sixteen chat colors in their fixed order (team sidebar slots follow it), then the italic format. */
public enum ChatFormatting {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE,
    ITALIC
}
