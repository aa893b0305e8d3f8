/*
 * Holds the choice of screen overlays to hide and answers one query per overlay for rendering
 * code. Each isRemove method needs both the module enabled and its option ticked. Turning the
 * module off therefore shows every overlay again without changing the selections.
 */
package evo.systems.base.modules.impl.misc;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.MultiSelectSetting;

@ModuleInfo(
        name = "NoRender",
        category = Category.MISC,
        description = "Removes extra elements from the screen"
)
public final class NoRenderModule extends evo.systems.base.modules.Module {
    public static final NoRenderModule INSTANCE = new NoRenderModule();

    /**
     * Each constant is both the option's display name and the key passed to isEnable, so renaming
     * one changes both.
     */
    private static final String FIRE_OPTION = "Fire";
    private static final String BAD_EFFECTS_OPTION = "Bad effects";
    private static final String SCOREBOARD_OPTION = "Scoreboard";
    private static final String BOSS_BAR_OPTION = "Boss bar";

    /**
     * Fire and bad effects are hidden by default, while the scoreboard and boss bar start shown.
     */
    private final MultiSelectSetting settings = (MultiSelectSetting) new MultiSelectSetting("Remove",
            MultiSelectSetting.Value.of(FIRE_OPTION, true),
            MultiSelectSetting.Value.of(BAD_EFFECTS_OPTION, true),
            MultiSelectSetting.Value.of(SCOREBOARD_OPTION, false),
            MultiSelectSetting.Value.of(BOSS_BAR_OPTION, false)
    ).describe(FIRE_OPTION, "Hide the fire overlay while you are burning")
            .describe(BAD_EFFECTS_OPTION, "Hide the screen overlays of harmful potion effects")
            .describe(SCOREBOARD_OPTION, "Hide the server scoreboard sidebar")
            .describe(BOSS_BAR_OPTION, "Hide the boss bars servers put at the top of the screen")
            .description("Screen effects that are hidden");

    /**
     * Example: with the module disabled this returns false even though the Fire option is ticked
     * by default.
     */
    public boolean isRemoveFire() {
        return isEnabled() && settings.isEnable(FIRE_OPTION);
    }

    public boolean isRemoveBadEffect() {
        return isEnabled() && settings.isEnable(BAD_EFFECTS_OPTION);
    }

    public boolean isRemoveScoreboard() {
        return isEnabled() && settings.isEnable(SCOREBOARD_OPTION);
    }

    public boolean isRemoveBossBar() {
        return isEnabled() && settings.isEnable(BOSS_BAR_OPTION);
    }

    private NoRenderModule() {
    }
}
