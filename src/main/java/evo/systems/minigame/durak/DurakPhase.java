/*
 * Lists the table phases together with the string each one uses on the wire.
 */
package evo.systems.minigame.durak;

/** Whose action the table is waiting for right now. */
public enum DurakPhase {
    ATTACK("attack"), DEFEND("defend"), THROW_IN("throw"), OVER("over");

    private final String wire;

    DurakPhase(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /**
     * Unknown or null input maps to OVER.
     */
    public static DurakPhase fromWire(String wire) {
        for (final DurakPhase phase : values()) {
            if (phase.wire.equals(wire)) return phase;
        }
        return OVER;
    }
}
