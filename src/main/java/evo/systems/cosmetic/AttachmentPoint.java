/*
 * Lists the places on the player model where a cosmetic can be anchored, and maps stored ordinal
 * numbers back to a point, falling back to BODY.
 */
package evo.systems.cosmetic;

/**
 * Enum defining where cosmetics can be anchored on the player model.
 */
public enum AttachmentPoint {
    FREE,
    BODY,
    HEAD,
    ABOVE_HEAD,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG,
    FULL_BODY;
    
    /** Point for the given ordinal; out-of-range values fall back to BODY. */
    public static AttachmentPoint byOrdinal(int ordinal) {
        if (ordinal >= 0 && ordinal < values().length) {
            return values()[ordinal];
        }
        return BODY;
    }
}
