/*
 * Holds the settings for a shader effect drawn over the player's hand and exposes them through
 * small accessors. The mode list and its descriptions are parallel arrays that build the mode
 * setting. Callers get the numeric index of the chosen mode from modeIndex, and the public mode
 * constants are positions in that array. Per-mode tuning settings show only when their mode is
 * selected, and the custom colour is hidden while the client colour is in use.
 */
package evo.systems.base.modules.impl.render;

import evo.Evolution;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

@ModuleInfo(
        name = "CustomHand",
        category = Category.RENDER,
        description = "Hand post-process shader"
)
public final class CustomHandModule extends evo.systems.base.modules.Module {
    /**
     * Order matters: modeIndex returns positions in this array, and LIQUID_GLASS_MODE, SMOKE_MODE
     * and FLAME_MODE are fixed positions in it.
     */
    private static final String[] MODES = {
            "Solid", "Rainbow", "Wave", "Pulse", "Cosmos", "Nebula", "Cobweb", "Plasma", "LiquidGlass",
            "Matrix", "CosmicBlast", "AlienNebula", "Smoke", "Flame",
            "Aqua", "Purple", "Golden", "Flow", "Galaxy", "Smoky", "Homie", "Yippie", "HiDef", "Gang",
            "Holy", "Teal", "Gamer", "Techno", "Sheldon", "Network"
    };
    /**
     * Must match MODES entry for entry; buildModeSetting pairs them by index and would throw if
     * this array were shorter.
     */
    private static final String[] MODE_DESCRIPTIONS = {
            "Flat custom color with no animation",
            "Hue cycling across the hand",
            "Bright wave sweeping across the hand",
            "The color breathes in and out",
            "Drifting star field",
            "Purple space nebula",
            "Intertwined web strands",
            "Flowing plasma",
            "Refractive glass pane over the hand",
            "Falling code rain",
            "Bursting cosmic energy",
            "Distorted alien nebula",
            "Smoke plume trailing off the hand",
            "Burning flame with smoke above it",
            "Rippling teal caustics",
            "Rippling violet caustics",
            "Ray-marched golden fractal tunnel",
            "Slow flowing color currents",
            "Swirling galaxy arms",
            "Drifting smoky clouds",
            "Warm pastel marble",
            "Bright playful color swirl",
            "Sharp high-contrast color bands",
            "Muted red and green marble",
            "Magenta and violet haze",
            "Cool teal marble",
            "Saturated RGB color storm",
            "Glowing voronoi grid",
            "Interference stripes",
            "Rotating wireframe network"
    };

    /**
     * Must equal the position of "LiquidGlass" in MODES; the same holds for SMOKE_MODE ("Smoke",
     * 12) and FLAME_MODE ("Flame", 13).
     */
    public static final int LIQUID_GLASS_MODE = 8;
    public static final int SMOKE_MODE = 12;
    public static final int FLAME_MODE = 13;

    /**
     * Declared after MODES and MODE_DESCRIPTIONS on purpose, since buildModeSetting reads them
     * during construction and they would still be null if this came first.
     */
    public static final CustomHandModule INSTANCE = new CustomHandModule();

    /**
     * Field initializers run before the constructor body, so color and clientColor already exist
     * here even though they are declared further down.
     */
    private CustomHandModule() {
        color.setVisible(() -> !clientColor.isEnabled());
    }

    private static ModeSetting buildModeSetting() {
        ModeSetting setting = new ModeSetting("Mode", MODES);
        for (int i = 0; i < MODES.length; i++) {
            setting.describe(MODES[i], MODE_DESCRIPTIONS[i]);
        }
        return (ModeSetting) setting.description("Type of shader effect applied");
    }

    public boolean shaderActive() {
        return isEnabled() && shaderEnabled.isEnabled();
    }

    /**
     * Linear search over the mode names; a name that is not found falls back to 0, the "Solid"
     * mode.
     */
    public int modeIndex() {
        String name = mode.get();
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The client colour overrides the custom colour, in line with the visibility rule set in the
     * constructor.
     */
    public Color handColor() {
        if (clientColor.isEnabled()) {
            return Evolution.getInstance().getThemeManager().getClientColor(0);
        }
        return color.getColor(1.0F);
    }

    public final BooleanSetting shaderEnabled = (BooleanSetting) new BooleanSetting("Shader", true)
            .description("Apply a shader effect to your hand");
    public final ModeSetting mode = buildModeSetting();
    public final BooleanSetting clientColor = (BooleanSetting) new BooleanSetting("Client Color", false)
            .description("Use the global client color for the shader");
    public final ColorSetting color = (ColorSetting) new ColorSetting("Color", new Color(0, 180, 255, 255))
            .description("Custom color for the hand shader");
    public final NumberSetting speed = (NumberSetting) new NumberSetting("Speed", 1.0F, 0.0F, 5.0F, 0.1F)
            .description("Animation speed of the hand shader");
    public final NumberSetting opacity = (NumberSetting) new NumberSetting("Opacity", 1.0F, 0.0F, 1.0F, 0.05F)
            .description("Transparency of the hand shader");
    public final BooleanSetting shaderOnly = (BooleanSetting) new BooleanSetting("Shader only", false)
            .description("Hide the actual hand and only render the shader");

    /**
     * Shared by Smoke and Flame, so it is visible in either mode; the other smoke settings appear
     * only for Smoke.
     */
    public final NumberSetting smokeIntensity = (NumberSetting) new NumberSetting("Intensity", 0.85F, 0.1F, 1.5F, 0.01F, () -> mode.is("Smoke") || mode.is("Flame"))
            .description("Overall strength of the smoke or flame effect");
    public final NumberSetting smokeLength = (NumberSetting) new NumberSetting("Smoke Length", 0.72F, 0.1F, 1.0F, 0.05F, () -> mode.is("Smoke"))
            .description("How far the smoke plume stretches from the hand");
    public final NumberSetting smokeDensity = (NumberSetting) new NumberSetting("Smoke Density", 0.55F, 0.0F, 0.8F, 0.05F, () -> mode.is("Smoke"))
            .description("How thick the smoke reads");
    public final NumberSetting smokeFade = (NumberSetting) new NumberSetting("Smoke Fade", 0.91F, 0.55F, 0.98F, 0.01F, () -> mode.is("Smoke"))
            .description("How quickly the smoke dissolves along the plume");
    public final NumberSetting smokeSoftness = (NumberSetting) new NumberSetting("Smoke Softness", 1.35F, 0.45F, 2.5F, 0.05F, () -> mode.is("Smoke"))
            .description("Softness of the smoke body");
    public final NumberSetting smokeBlur = (NumberSetting) new NumberSetting("Smoke Blur", 1.55F, 0.2F, 3.0F, 0.05F, () -> mode.is("Smoke"))
            .description("Blur applied to the smoke body");
    public final NumberSetting smokeEdgeSoftness = (NumberSetting) new NumberSetting("Edge Softness", 1.30F, 0.45F, 2.5F, 0.05F, () -> mode.is("Smoke"))
            .description("Softness of the smoke silhouette");
    public final NumberSetting smokeEdgeBlur = (NumberSetting) new NumberSetting("Edge Blur", 1.45F, 0.2F, 3.0F, 0.05F, () -> mode.is("Smoke"))
            .description("Blur applied to the smoke silhouette");

    /**
     * These flame settings appear only while the Flame mode is selected.
     */
    public final BooleanSetting flameGrey = (BooleanSetting) new BooleanSetting("Grey Smoke", false, () -> mode.is("Flame"))
            .description("Drain the color out of the smoke above the flame");
    public final NumberSetting flameGlow = (NumberSetting) new NumberSetting("Flame Glow", 2.0F, 0.5F, 5.0F, 0.1F, () -> mode.is("Flame"))
            .description("Brightness of the glow around the flame");
    public final NumberSetting flameHeight = (NumberSetting) new NumberSetting("Flame Height", 0.06F, 0.02F, 0.6F, 0.01F, () -> mode.is("Flame"))
            .description("How tall the flame burns");
    public final NumberSetting flameWind = (NumberSetting) new NumberSetting("Flame Wind", 1.0F, 0.0F, 3.0F, 0.1F, () -> mode.is("Flame"))
            .description("How far sideways the flame is blown");
    public final NumberSetting flameWave = (NumberSetting) new NumberSetting("Flame Wave", 1.0F, 0.0F, 3.0F, 0.1F, () -> mode.is("Flame"))
            .description("How much the flame flickers");

    /**
     * Accessors give callers the current values without reaching into the setting objects.
     */
    public float shaderSpeed() {
        return speed.getCurrent();
    }

    public float shaderOpacity() {
        return opacity.getCurrent();
    }

    public boolean onlyMode() {
        return shaderOnly.isEnabled();
    }
}
