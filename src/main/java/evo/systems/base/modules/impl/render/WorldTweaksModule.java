/*
 * Holds the user's overrides for world lighting, fog, time of day, sky and weather, and answers
 * fog events. A multi-select chooses which of the five aspects are taken over. Every other setting
 * has a visibility supplier that reads that choice. For the sky, those suppliers also read the sky
 * mode, the chosen shader and the theme toggle, so the settings list shows only what currently
 * applies. The single INSTANCE carries all state; its public settings, the two springs,
 * isMenuSkyShader and suppressesLightning are exposed to callers. The fog handler acts only while
 * CustomSky reports a custom sky as active.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.anim.Spring;
import evo.render.sky.CustomSky;
import evo.systems.base.events.impl.other.FogEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.List;
import java.util.function.Supplier;

/**
 * Only one instance exists, built by the static INSTANCE field through the private constructor.
 * The field initializers that read the current theme colour therefore run once, at class load, so
 * Evolution.getInstance() and its theme manager must already be usable by then.
 */
@ModuleInfo(name = "WorldTweaks", description = "Overrides world lighting, fog, time, sky and weather", category = Category.RENDER)
public final class WorldTweaksModule extends evo.systems.base.modules.Module {

    // === MODE SETTING ===
    public final MultiSelectSetting modeSetting = (MultiSelectSetting) MultiSelectSetting.create("Settings",
            List.of("Lighting", "Fog", "Time", "Sky", "Weather"))
            .describe("Lighting", "Override how bright the world is lit")
            .describe("Fog", "Replace the vanilla fog with a custom one")
            .describe("Time", "Lock the world to a time of day")
            .describe("Sky", "Replace the vanilla sky with a gradient or shader, ignored while a shaderpack is loaded")
            .describe("Weather", "Force the weather instead of following the server")
            .description("World aspects this module takes over");

    // === LIGHTING SETTINGS ===
    public final NumberSetting brightSetting = (NumberSetting) new NumberSetting("Lighting", 1.0f, 0f, 1f, 0.1f,
            () -> modeSetting.isEnable(0))
            .description("Adjusts overall world brightness");

    // === FOG SETTINGS ===
    public final ColorSetting fogColor1 = (ColorSetting) new ColorSetting("Fog Color 1",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> modeSetting.isEnable(1))
            .description("Primary color of the custom fog");

    /**
     * The suppliers check positions in the modeSetting list: index 1 is Fog only because of the
     * order Lighting, Fog, Time, Sky, Weather given there. Reordering that list would tie each
     * group of settings to a different aspect.
     */
    public final ColorSetting fogColor2 = (ColorSetting) new ColorSetting("Fog Color 2",
            new Color(255, 255, 255, 255),
            (Supplier<Boolean>) () -> modeSetting.isEnable(1))
            .description("Secondary color of the custom fog");

    /**
     * Fog Start and Fog End are separate sliders with their own ranges. With the defaults, fog
     * begins at 32 and is opaque at 128, a band 96 units deep.
     */
    public final NumberSetting fogStart = (NumberSetting) new NumberSetting("Fog Start", 32.0f, 0f, 200f, 1f,
            () -> modeSetting.isEnable(1))
            .description("Distance at which fog begins to appear");

    public final NumberSetting fogEnd = (NumberSetting) new NumberSetting("Fog End", 128.0f, 10f, 500f, 1f,
            () -> modeSetting.isEnable(1))
            .description("Distance at which fog is fully opaque");

    /**
     * Ranges from 0 to 320 in steps of 1, with a default of 64.
     */
    public final NumberSetting fogHeight = (NumberSetting) new NumberSetting("Fog Height", 64.0f, 0f, 320f, 1f,
            () -> modeSetting.isEnable(1))
            .description("Maximum height of the custom fog");

    /**
     * The lower bound of 0.01 keeps the falloff above zero at every slider position.
     */
    public final NumberSetting fogHeightFalloff = (NumberSetting) new NumberSetting("Height Falloff", 0.1f, 0.01f, 1.0f, 0.01f,
            () -> modeSetting.isEnable(1))
            .description("How quickly fog fades at higher elevations");

    public final NumberSetting fogNoiseStrength = (NumberSetting) new NumberSetting("Noise Strength", 0.5f, 0f, 1f, 0.05f,
            () -> modeSetting.isEnable(1))
            .description("Intensity of visual noise applied to the fog");

    // === TIME SETTINGS ===
    public final NumberSetting timeSetting = (NumberSetting) new NumberSetting("Time of day", 12f, 0f, 24f, 1f,
            () -> modeSetting.isEnable(2))
            .description("Locks the world time to this hour");
    // Animation spring for the time lock.
    public final Spring timeAnim = Spring.layoutMillis(500f, 0f);

    // === SKY SETTINGS ===
    public final ModeSetting skyMode = (ModeSetting) new ModeSetting("Sky Mode", () -> modeSetting.isEnable(3),
            new String[]{"Gradient", "Shader"})
            .describe("Gradient", "Custom vertical color gradient")
            .describe("Shader", "Animated custom shader sky")
            .description("Style of the custom sky");

    /**
     * Sky Color 1 and 2 show in Gradient mode and for every shader except Dreamscape with Theme
     * Colors on, as decided by usesCustomSkyColors.
     */
    public final ColorSetting skyColor1 = (ColorSetting) new ColorSetting("Sky Color 1",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> modeSetting.isEnable(3) && usesCustomSkyColors())
            .description("Primary color for the sky gradient/shader");

    public final ColorSetting skyColor2 = (ColorSetting) new ColorSetting("Sky Color 2",
            new Color(255, 255, 255, 255),
            (Supplier<Boolean>) () -> modeSetting.isEnable(3) && usesCustomSkyColors())
            .description("Secondary color for the sky gradient/shader");

    /**
     * Entries are matched by their display string in isMenuSkyShader and isPostSkyShader. Renaming
     * an entry here means changing those checks as well.
     */
    public final ModeSetting skyShader = (ModeSetting) new ModeSetting("Sky Shader",
            () -> modeSetting.isEnable(3) && skyMode.is("Shader"),
            new String[]{"Dreamscape", "Aurora", "Galaxy", "Nebula", "Clouds", "Black Hole",
                    "Starfall", "Caustics", "Storm", "End Beams"})
            .describe("Dreamscape", "Slow flowing ember, nebula, silk or contour patterns across the dome")
            .describe("Aurora", "Volumetric northern lights with bloom")
            .describe("Galaxy", "Swirling galaxy effect")
            .describe("Nebula", "Purple space nebula")
            .describe("Clouds", "Moving custom clouds")
            .describe("Black Hole", "Ray-marched accretion disc with gravitational lensing")
            .describe("Starfall", "Deep space meteor shower with bloom")
            .describe("Caustics", "Rippling liquid light woven across the dome")
            .describe("Storm", "Overcast cloud deck with lightning strikes")
            .describe("End Beams", "End void with sharp stars and a glowing beam horizon")
            .description("Specific shader to apply to the sky");

    /**
     * The Dreamscape-only settings below rely on isMenuSkyShader, which also requires Shader mode.
     * Switching back to Gradient hides them even while Dreamscape stays selected.
     */
    public final ModeSetting skyMenuStyle = (ModeSetting) new ModeSetting("Dreamscape Style",
            () -> modeSetting.isEnable(3) && isMenuSkyShader(),
            new String[]{"Ember", "Nebula", "Silk", "Contour"})
            .describe("Ember", "Swirling molten glow")
            .describe("Nebula", "Drifting nebula clouds over twinkling stars")
            .describe("Silk", "Flowing satin bands with a soft sheen")
            .describe("Contour", "Animated topographic contour lines")
            .description("Pattern the Dreamscape sky draws");

    public final BooleanSetting skyMenuThemeColors = (BooleanSetting) new BooleanSetting("Theme Colors", true,
            () -> modeSetting.isEnable(3) && isMenuSkyShader())
            .description("Follows the client theme accent instead of the sky colors");

    /**
     * Sky Color 3 stands in for the theme accent, so it appears only with Dreamscape chosen and
     * Theme Colors off.
     */
    public final ColorSetting skyColor3 = (ColorSetting) new ColorSetting("Sky Color 3",
            new Color(255, 170, 90, 255),
            (Supplier<Boolean>) () -> modeSetting.isEnable(3) && isMenuSkyShader() && !skyMenuThemeColors.isEnabled())
            .description("Highlight color of the Dreamscape sky");

    /**
     * Ranges from 0.2 to 2.0 in steps of 0.05, with a default of 0.5.
     */
    public final NumberSetting skyMenuSize = (NumberSetting) new NumberSetting("Pattern Size", 0.5f, 0.2f, 2.0f, 0.05f,
            () -> modeSetting.isEnable(3) && isMenuSkyShader())
            .description("How large the Dreamscape pattern appears across the sky");

    /**
     * Speed and Alpha are shown for every shader whenever Shader mode is on.
     */
    public final NumberSetting skyShaderSpeed = (NumberSetting) new NumberSetting("Shader Speed", 1.0f, 0f, 5f, 0.1f,
            () -> modeSetting.isEnable(3) && skyMode.is("Shader"))
            .description("Animation speed of the sky shader");

    public final NumberSetting skyShaderAlpha = (NumberSetting) new NumberSetting("Shader Alpha", 1.0f, 0f, 1f, 0.05f,
            () -> modeSetting.isEnable(3) && skyMode.is("Shader"))
            .description("Transparency of the sky shader");

    /**
     * Brightness shows for the four shaders in isPostSkyShader and for Dreamscape. Choosing
     * Galaxy, Nebula, Clouds, Caustics or Storm hides it.
     */
    public final NumberSetting skyShaderBrightness = (NumberSetting) new NumberSetting("Shader Brightness", 1.0f, 0.1f, 2f, 0.05f,
            () -> modeSetting.isEnable(3) && skyMode.is("Shader") && (isPostSkyShader() || isMenuSkyShader()))
            .description("Exposure of the shader sky");

    /**
     * Shows only for the four shaders listed in isPostSkyShader; Dreamscape is not among them.
     */
    public final BooleanSetting skyDualColor = (BooleanSetting) new BooleanSetting("Sky Gradient", true,
            () -> modeSetting.isEnable(3) && skyMode.is("Shader") && isPostSkyShader())
            .description("Blends both sky colors instead of using only the first");

    /**
     * onFog passes this flag to the event as its fog-disabled value on every event it handles.
     */
    public final BooleanSetting skyFullSky = (BooleanSetting) new BooleanSetting("Full Sky", false,
            () -> modeSetting.isEnable(3))
            .description("Removes the fog and draws the sky shader below the horizon as well");

    /**
     * The sun, moon and cloud toggles depend only on Sky being selected, not on the sky mode or
     * shader.
     */
    public final BooleanSetting showSunMoon = (BooleanSetting) new BooleanSetting("Show Sun & Moon", false,
            () -> modeSetting.isEnable(3)).description("Keeps the vanilla sun and moon visible over the custom sky");

    public final BooleanSetting showClouds = (BooleanSetting) new BooleanSetting("Show Clouds", false,
            () -> modeSetting.isEnable(3)).description("Keeps the vanilla clouds visible over the custom sky");

    // === WEATHER ===
    public final ModeSetting weatherMode = (ModeSetting) new ModeSetting("Weather", () -> modeSetting.isEnable(4),
            new String[]{"Clear", "Rain", "Thunder"})
            .describe("Clear", "Force clear skies, no rain or snow")
            .describe("Rain", "Force rain (snow in cold biomes)")
            .describe("Thunder", "Force a thunderstorm")
            .description("Overrides the local weather");

    /**
     * Hidden for Clear, so it shows only for Rain and Thunder.
     */
    public final NumberSetting weatherStrength = (NumberSetting) new NumberSetting("Weather Strength", 1.0f, 0f, 1f, 0.05f,
            () -> modeSetting.isEnable(4) && !weatherMode.is("Clear"))
            .description("Intensity of the forced rain/thunder");

    // Animation spring for the forced weather.
    public final Spring weatherAnim = Spring.layoutMillis(800f, 0f);

    // True while the weather override is active in a mode other than Thunder.
    public boolean suppressesLightning() {
        // For example, Weather selected with mode Rain gives true. Mode Thunder, Weather not
        // selected, or the module disabled all give false.
        return isEnabled() && modeSetting.isEnable(4) && !weatherMode.is("Thunder");
    }

    // === ADDITIONAL SETTINGS ===
    public final BooleanSetting smoothMorning = (BooleanSetting) new BooleanSetting("Smooth Morning", true)
            .description("Smoothly transition colors during sunrise");

    // === STATE ===
    public static final WorldTweaksModule INSTANCE = new WorldTweaksModule();

    /**
     * Keeping the constructor private leaves INSTANCE as the only instance.
     */
    private WorldTweaksModule() {}

    public boolean isMenuSkyShader() {
        // Both checks are needed because skyShader keeps its value while hidden. In Gradient mode
        // with Dreamscape still selected, this returns false.
        return skyMode.is("Shader") && skyShader.is("Dreamscape");
    }

    private boolean usesCustomSkyColors() {
        // Gradient mode always uses the two custom sky colours.
        if (skyMode.is("Gradient")) return true;
        // Trace: Shader plus Dreamscape with Theme Colors on gives false and hides Sky Color 1 and
        // 2. Theme Colors off, or any other shader, gives true. Any mode other than Gradient or
        // Shader falls through to false.
        return skyMode.is("Shader") && (!isMenuSkyShader() || !skyMenuThemeColors.isEnabled());
    }

    // Shaders that can blend both sky colors.
    private boolean isPostSkyShader() {
        // Compares against the display names listed in skyShader.
        return skyShader.is("Black Hole") || skyShader.is("Starfall") || skyShader.is("Aurora") || skyShader.is("End Beams");
    }

    @EventTarget
    public void onFog(FogEvent event) {
        // Only override the fog while the custom sky is active.
        if (!CustomSky.isCustomSkyActive()) {
            // Without a custom sky the handler returns before touching the event, so its colour,
            // fog flag and cancel state stay as they arrived.
            return;
        }
        // Use the custom sky's fog colour, falling back to the second sky colour.
        int skyFog = CustomSky.customSkyFogColor();
        // A return of -1 from customSkyFogColor is treated as no colour and is replaced by Sky
        // Color 2's int colour. Any other value is passed through unchanged.
        event.setColor(skyFog == -1 ? skyColor2.getIntColor() : skyFog);
        // The flag is set on every handled event, so switching Full Sky off takes effect on the
        // next one.
        event.setFogDisabled(skyFullSky.isEnabled());
        // The event is marked cancelled only after its colour and fog flag are set, on every path
        // that gets past the custom-sky check.
        event.setCancelled(true);
    }
}
