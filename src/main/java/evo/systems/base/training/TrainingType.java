/*
 * Catalogue of training drills with display text and a score kind; the score kind sets the
 * comparison direction for stats and whether a run with no hits counts.
 */
package evo.systems.base.training;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum TrainingType {
    FLICKING("Flicking", "Snap onto targets that pop up one at a time.", ScoreKind.REACTION),
    TRACKING("Tracking", "Hold your crosshair on a moving target.", ScoreKind.PERCENT),
    TOTEM_REACTION("Totem Reaction", "Re-totem as fast as you can after a pop.", ScoreKind.REACTION),
    TOTEM_SPEED("Totem Speed", "Move a totem into your offhand through the inventory.", ScoreKind.REACTION),
    ANCHOR_SPEED("Anchor Speed", "Place and charge respawn anchors on a cycle.", ScoreKind.REACTION),
    ANCHOR_DESTRUCTION("Anchor Destruction", "Break charged anchors as fast as possible.", ScoreKind.REACTION);

    private final String displayName;
    private final String description;
    private final ScoreKind scoreKind;

    /**
     * REACTION kinds rank lower scores as better; PERCENT kinds rank higher scores as better.
     */
    public boolean isLowerBetter() {
        return this.scoreKind == ScoreKind.REACTION;
    }

    public boolean requiresSingleplayer() {
        return this == ANCHOR_SPEED || this == ANCHOR_DESTRUCTION;
    }

    /**
     * Used as the JSON property name, e.g. TOTEM_REACTION becomes totem_reaction, so renaming a
     * constant leaves its saved stats unread.
     */
    public String getKey() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public enum ScoreKind {
        REACTION,
        PERCENT
    }
}
