/*
 * Immutable view of what the replay system is doing, with a display label and a 0-to-1 progress
 * fraction.
 */
package evo.systems.replay;

public record ReplayStatus(Kind kind, String label, float progress) {

    public static final ReplayStatus NONE = new ReplayStatus(Kind.NONE, "", 0f);

    public boolean active() {
        return kind != Kind.NONE;
    }

    public enum Kind {
        NONE,
        RECORDING,
        SAVING,
        EXPORTING,
        TUNING
    }
}
