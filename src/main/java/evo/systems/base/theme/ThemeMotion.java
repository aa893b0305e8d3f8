/*
 * Stores one animation duration per MotionRole, indexed by ordinal, in an immutable record that
 * validates and clones its array on construction; withDuration and lerp build new instances
 * instead of editing.
 */
package evo.systems.base.theme;

public record ThemeMotion(int[] durations) {
    public ThemeMotion {
        if (durations == null || durations.length != MotionRole.COUNT) {
            throw new IllegalArgumentException("durations must have one entry per MotionRole");
        }
        durations = durations.clone();
    }

    public static final ThemeMotion DEFAULT = new ThemeMotion(MotionRole.defaults());

    public int duration(MotionRole role) {
        return durations[role.ordinal()];
    }

    public ThemeMotion withDuration(MotionRole role, int ms) {
        int[] d = durations.clone();
        d[role.ordinal()] = ms;
        return new ThemeMotion(d);
    }

    /**
     * Interpolates each duration and rounds to the nearest int: 100 toward 250 at t = 0.5 gives
     * round(175.0) = 175.
     */
    public ThemeMotion lerp(ThemeMotion o, float t) {
        int[] r = new int[MotionRole.COUNT];
        for (int i = 0; i < r.length; i++) {
            r[i] = Math.round(durations[i] + (o.durations[i] - durations[i]) * t);
        }
        return new ThemeMotion(r);
    }
}
