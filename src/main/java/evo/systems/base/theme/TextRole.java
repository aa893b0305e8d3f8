/*
 * Lists the text roles, each with a base point size and a FontFamily; COUNT sizes ResolvedTheme's
 * font arrays, and the two default methods build new arrays indexed by role ordinal.
 */
package evo.systems.base.theme;

public enum TextRole {
    DISPLAY(22f, FontFamily.BOLD),
    TITLE(9f, FontFamily.SEMIBOLD),
    HEADING(8f, FontFamily.SEMIBOLD),
    BODY(7f, FontFamily.MEDIUM),
    LABEL(6.5f, FontFamily.MEDIUM),
    LABEL_STRONG(6f, FontFamily.SEMIBOLD),
    CAPTION(6f, FontFamily.MEDIUM),
    MICRO(5.5f, FontFamily.MEDIUM),
    NUMERIC(6.5f, FontFamily.ROUND_BOLD),
    ICON(7f, FontFamily.ICONS);

    public static final int COUNT = values().length;

    private final float baseSize;
    private final FontFamily family;

    TextRole(float baseSize, FontFamily family) {
        this.baseSize = baseSize;
        this.family = family;
    }

    public float baseSize() {
        return baseSize;
    }

    public FontFamily family() {
        return family;
    }

    public static float[] defaultSizes() {
        TextRole[] roles = values();
        float[] sizes = new float[roles.length];
        for (int i = 0; i < roles.length; i++) {
            sizes[i] = roles[i].baseSize;
        }
        return sizes;
    }

    /**
     * Families are stored as FontFamily ordinals, so reordering FontFamily changes what these
     * stored ints mean; ICON, for instance, maps to the ordinal of FontFamily.ICONS.
     */
    public static int[] defaultFamilies() {
        TextRole[] roles = values();
        int[] families = new int[roles.length];
        for (int i = 0; i < roles.length; i++) {
            families[i] = roles[i].family.ordinal();
        }
        return families;
    }
}
