/*
 * Maps game results to and from their wire names. fromWire matches exactly and falls back to NONE
 * for unknown or null input.
 */
package evo.systems.minigame;

/**
 * How a game ended, with the name used for it on the wire.
 */
public enum Outcome {

    NONE("none"),
    WIN("win"),
    LOSS("loss"),
    DRAW("draw"),
    OPPONENT_LEFT("left");

    private final String wire;

    Outcome(String wire) { this.wire = wire; }

    public static Outcome fromWire(String wire) {
        for (var value : values())
            if (value.wire.equals(wire))
                return value;
        return NONE;
    }
}
