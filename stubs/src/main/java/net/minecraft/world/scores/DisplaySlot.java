// Stand-in for the host's net.minecraft.world.scores.DisplaySlot: only what the mod calls (see README).
package net.minecraft.world.scores;

import java.util.function.IntFunction;

/** Where an objective is shown: id 0 the player list, 1 the sidebar, 2 below names, 3.. one sidebar per team color. */
public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME,
    TEAM_BLACK, TEAM_DARK_BLUE, TEAM_DARK_GREEN, TEAM_DARK_AQUA, TEAM_DARK_RED, TEAM_DARK_PURPLE, TEAM_GOLD, TEAM_GRAY,
    TEAM_DARK_GRAY, TEAM_BLUE, TEAM_GREEN, TEAM_AQUA, TEAM_RED, TEAM_LIGHT_PURPLE, TEAM_YELLOW, TEAM_WHITE;

    /** The slot with that id, or null. */
    public static final IntFunction<DisplaySlot> BY_ID = id -> id >= 0 && id < values().length ? values()[id] : null;
}
