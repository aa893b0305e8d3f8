/*
 * Lists the menu backdrop styles, each with an id, a label, an icon string and a menuBackground
 * flag, and maps each style to a numeric shader selector.
 */
package evo.systems.client;

import lombok.Getter;

@Getter
public enum MenuBackgroundStyle {

    NEBULA("nebula", "Nebula", "g", false),
    SILK("silk", "Silk", "m", true),
    CONTOUR("contour", "Contour", "a", true),
    EMBER("ember", "Ember", "T", true),
    VORTEX("vortex", "Vortex", "B", true);

    private static final float SHADER_OFFSET = 1f;

    private final String id;
    private final String label;
    private final String icon;
    private final boolean menuBackground;

    MenuBackgroundStyle(String id, String label, String icon, boolean menuBackground) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.menuBackground = menuBackground;
    }

    /**
     * Shader ids are 1-based ordinals: NEBULA gives 1f and VORTEX gives 5f, so reordering the
     * constants changes each style's shader.
     */
    public float shaderId() {
        return ordinal() + SHADER_OFFSET;
    }
}
