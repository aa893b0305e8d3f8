/*
 * Names six fixed animation durations in milliseconds, from INSTANT at 80 to DELIBERATE at 450,
 * and can hand them out as an array indexed by role.
 */
package evo.systems.base.theme;

/**
 * The named motion durations a theme exposes. Each role has a base duration in milliseconds.
 */
public enum MotionRole {

    INSTANT(80),
    FAST(150),
    MEDIUM(200),
    SETTLED(250),
    SLOW(300),
    DELIBERATE(450);

    /** The number of roles. */
    public static final int COUNT = values().length;

    private final int baseMillis;

    MotionRole(int baseMillis) {
        this.baseMillis = baseMillis;
    }

    /** @return this role's base duration in milliseconds. */
    public int baseMillis() {
        return baseMillis;
    }

    /** @return a fresh array of every base duration, indexed by {@link #ordinal()}. */
    public static int[] defaults() {
        // values() returns a new array in declaration order, so millis[role.ordinal()] is that
        // role's duration and callers may change the result freely.
        MotionRole[] roles = values();
        int[] millis = new int[roles.length];
        for (int i = 0; i < roles.length; i++) {
            millis[i] = roles[i].baseMillis;
        }
        return millis;
    }
}
