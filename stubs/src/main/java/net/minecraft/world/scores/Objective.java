// Stand-in for the host's net.minecraft.world.scores.Objective: only what the mod calls (see README).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** A named score table of a scoreboard, with its title, render type and optional own number format. */
public class Objective {
    private final Scoreboard scoreboard;
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;
    private final NumberFormat numberFormat;

    public Objective(Scoreboard scoreboard, Component displayName, ObjectiveCriteria.RenderType renderType, NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
        this.renderType = renderType;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ObjectiveCriteria.RenderType getRenderType() {
        return renderType;
    }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }
}
