/*
 * Exposes the spatial GUI options as module settings and copies them into a SpatialGuiConfig.
 * applyTo writes camera mode, screen selection, panel scale, distance, opacity, blur, HUD hiding,
 * FOV and camera glide into the config. Percentage settings are multiplied against fixed base
 * values for each camera mode. The open and close animation values are not copied but read through
 * small accessors. Visibility suppliers on several settings depend on the Camera mode, so the UI
 * shows only options that mode can use. A settings change reaches the config only when applyTo
 * runs again.
 */
package evo.systems.base.modules.impl.render;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.spatial.SpatialGuiConfig;

/**
 * Settings facade for the spatial GUI. Exposes the settings and translates them
 * into a {@link SpatialGuiConfig}.
 */
@ModuleInfo(name = "Spatial GUI", category = Category.RENDER, description = "Inventories and containers open as a floating 3D panel in the world")
public final class SpatialGUIModule extends Module {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final SpatialGUIModule INSTANCE = new SpatialGUIModule();

    /**
     * These labels are both the Camera mode names and the strings camera.is compares against, so
     * renaming one changes both.
     */
    private static final String CAMERA_THIRD = "Third Person";
    private static final String CAMERA_FIRST = "First Person";
    private static final String CAMERA_AUTO = "Follow View";

    /**
     * Indices into the Screens setting; they must follow the order its values are declared in.
     */
    private static final int SCREEN_INVENTORY = 0;
    private static final int SCREEN_CONTAINERS = 1;
    private static final int SCREEN_PAUSE = 2;
    private static final int SCREEN_OTHER = 3;

    /**
     * Used as the default for Size, Distance and Opacity and also as their divisor, so the
     * defaults map to a factor of exactly 1.
     */
    private static final float PERCENT = 100f;
    private static final int OPAQUE_ALPHA = 255;

    /**
     * Base panel scales multiplied by Size / 100; Size 50 gives 1.75 in third person and 0.9 in
     * first person.
     */
    private static final double THIRD_PERSON_BASE_SCALE = 3.5;
    private static final double FIRST_PERSON_BASE_SCALE = 1.8;

    /**
     * Base distances multiplied by Distance / 100; Distance 160 gives 4.0 in third person and 2.4
     * in first person.
     */
    private static final double THIRD_PERSON_BASE_DISTANCE = 2.5;
    private static final double FIRST_PERSON_BASE_DISTANCE = 1.5;

    /**
     * The first label is the default mode, so the camera starts in Third Person.
     */
    public final ModeSetting camera = (ModeSetting) new ModeSetting("Camera", CAMERA_THIRD, CAMERA_FIRST, CAMERA_AUTO)
            .describe(CAMERA_THIRD, "Camera slides over your shoulder and the panel floats beside you")
            .describe(CAMERA_FIRST, "Panel hovers in front of your eyes")
            .describe(CAMERA_AUTO, "First person panel in first person view, shoulder camera otherwise")
            .description("Where the camera goes while a screen is open");

    public final MultiSelectSetting screens = (MultiSelectSetting) new MultiSelectSetting("Screens",
            MultiSelectSetting.Value.of("Inventory", true),
            MultiSelectSetting.Value.of("Containers", true),
            MultiSelectSetting.Value.of("Pause Menu", false),
            MultiSelectSetting.Value.of("Other Screens", false))
            .description("Which screens are shown as a 3D panel");

    /**
     * Hidden when the mode is Third Person, because only the other two modes can put the panel in
     * first person.
     */
    public final BooleanSetting crosshair = (BooleanSetting) new BooleanSetting("Crosshair Aim", true, this::firstPersonPossible)
            .description("In first person aim at the panel with the crosshair and look around freely");
    public final BooleanSetting curved = (BooleanSetting) new BooleanSetting("Curved Panel", false, this::firstPersonPossible)
            .description("Bend the first person panel around you");
    /**
     * Visible only when first person is possible and Curved Panel is on; whole degrees from 5 to
     * 150.
     */
    public final NumberSetting curve = (NumberSetting) new NumberSetting("Curve", 30f, 5f, 150f, 1f,
            () -> firstPersonPossible() && curved.isEnabled())
            .description("Arc of the curved panel in degrees");
    /**
     * Hidden in First Person mode, since mirroring applies only to the shoulder camera.
     */
    public final BooleanSetting mirror = (BooleanSetting) new BooleanSetting("Mirror", false, this::thirdPersonPossible)
            .description("Put the camera over the other shoulder");

    public final NumberSetting size = (NumberSetting) new NumberSetting("Size", PERCENT, 50f, 160f, 1f)
            .description("Panel size in percent");
    public final NumberSetting distance = (NumberSetting) new NumberSetting("Distance", PERCENT, 60f, 160f, 1f)
            .description("Panel distance from the camera in percent");
    public final NumberSetting opacity = (NumberSetting) new NumberSetting("Opacity", PERCENT, 20f, 100f, 1f)
            .description("Panel opacity in percent");

    public final BooleanSetting blur = (BooleanSetting) new BooleanSetting("Blur World", false)
            .description("Blur the world behind the panel");
    /**
     * Shown only while Blur World is enabled.
     */
    public final NumberSetting blurStrength = (NumberSetting) new NumberSetting("Blur Strength", 5f, 1f, 10f, 1f, blur::isEnabled)
            .description("How strong the world blur is");

    public final BooleanSetting hideHud = (BooleanSetting) new BooleanSetting("Hide HUD", false)
            .description("Hide the HUD while the panel is open");
    public final BooleanSetting hideHotbar = (BooleanSetting) new BooleanSetting("Hide Hotbar", false)
            .description("Hide the hotbar, effects and boss bars while the panel is open");

    public final BooleanSetting zoomFov = (BooleanSetting) new BooleanSetting("Override FOV", false)
            .description("Smoothly change the field of view while the panel is open");
    public final NumberSetting fov = (NumberSetting) new NumberSetting("FOV", 70f, 30f, 110f, 1f, zoomFov::isEnabled)
            .description("Field of view while the panel is open");

    public final ModeSetting openStyle = (ModeSetting) new ModeSetting("Open Style", "Unfold", "Pop", "Rise", "Fade")
            .describe("Unfold", "Panel swings up from its bottom edge like a hologram")
            .describe("Pop", "Panel springs out of a point with a soft overshoot")
            .describe("Rise", "Panel floats up from below")
            .describe("Fade", "Panel only fades in")
            .description("How the panel appears and disappears");
    public final NumberSetting openDuration = (NumberSetting) new NumberSetting("Open Duration", 480f, 120f, 1200f, 10f)
            .description("Open animation length in milliseconds");
    public final BooleanSetting closeAnimation = (BooleanSetting) new BooleanSetting("Close Animation", true)
            .description("Animate the panel away and ease the camera back when a screen closes");
    public final NumberSetting closeDuration = (NumberSetting) new NumberSetting("Close Duration", 260f, 80f, 800f, 10f,
            closeAnimation::isEnabled)
            .description("Close animation length in milliseconds");
    /**
     * Hidden in First Person mode, though applyTo still writes it into the config.
     */
    public final NumberSetting cameraTransition = (NumberSetting) new NumberSetting("Camera Glide", 380f, 50f, 1500f, 10f,
            this::thirdPersonPossible)
            .description("How long the camera takes to glide to the shoulder, in milliseconds");

    public final BooleanSetting hover = (BooleanSetting) new BooleanSetting("Hover", true)
            .description("Panel gently floats while it is open");
    public final BooleanSetting tilt = (BooleanSetting) new BooleanSetting("Cursor Tilt", true)
            .description("Panel leans slightly towards the cursor");
    public final NumberSetting tiltStrength = (NumberSetting) new NumberSetting("Tilt Strength", 4f, 1f, 10f, 0.5f, tilt::isEnabled)
            .description("Maximum lean in degrees");

    private SpatialGUIModule() {}

    /**
     * Both this and thirdPersonPossible return true in Follow View, which is why that mode shows
     * every camera option.
     */
    private boolean firstPersonPossible() {
        return !camera.is(CAMERA_THIRD);
    }

    private boolean thirdPersonPossible() {
        return !camera.is(CAMERA_FIRST);
    }

    /** Writes the current settings into the given config. */
    public void applyTo(SpatialGuiConfig config) {
        // Follow View sets autoDetectCameraMode and leaves both first person flags false; First
        // Person sets both flags and turns auto detection off.
        boolean firstPerson = camera.is(CAMERA_FIRST);
        config.autoDetectCameraMode = camera.is(CAMERA_AUTO);
        config.firstPersonModeInventory = firstPerson;
        config.firstPersonModeContainers = firstPerson;

        config.useCrosshairForFirstPerson = crosshair.isEnabled();
        config.curvedScreenEnabled = curved.isEnabled();
        // The int casts here and below drop any fraction; these settings step by whole units, so
        // nothing is lost at valid values.
        config.curvedScreenArcDegrees = (int) curve.getCurrent();
        config.mirrorThirdPerson = mirror.isEnabled();

        // Each flag is read by position in the Screens setting, so the constants above must match
        // its value order.
        config.inventory = screens.isEnable(SCREEN_INVENTORY);
        config.containers = screens.isEnable(SCREEN_CONTAINERS);
        config.pauseScreen = screens.isEnable(SCREEN_PAUSE);
        config.allScreens = screens.isEnable(SCREEN_OTHER);

        float sizeScale = size.getCurrent() / PERCENT;
        float distanceScale = distance.getCurrent() / PERCENT;
        config.screenScale = THIRD_PERSON_BASE_SCALE * sizeScale;
        config.firstPersonScreenScale = FIRST_PERSON_BASE_SCALE * sizeScale;
        config.screenDistance = THIRD_PERSON_BASE_DISTANCE * distanceScale;
        config.firstPersonScreenDistance = FIRST_PERSON_BASE_DISTANCE * distanceScale;
        // Opacity maps to an 8-bit alpha; 20 percent gives round(255 × 0.2) = 51 and 100 percent
        // gives 255.
        config.screenAlpha = Math.round(OPAQUE_ALPHA * opacity.getCurrent() / PERCENT);

        config.blurWorldBackground = blur.isEnabled();
        // Settings hidden in the UI are still copied, so the config always holds their last
        // values.
        config.worldBlurStrength = (int) blurStrength.getCurrent();

        config.hudOptions.hideHud = hideHud.isEnabled();
        config.hudOptions.hideHotbar = hideHotbar.isEnabled();

        config.overrideFov = zoomFov.isEnabled();
        config.targetFov = (int) fov.getCurrent();

        config.transitionDurationMs = (int) cameraTransition.getCurrent();
    }

    /**
     * Returns one of Unfold, Pop, Rise or Fade, as named in the Open Style setting.
     */
    public String openStyle() {
        return openStyle.get();
    }

    /**
     * The float setting is truncated to whole milliseconds; it steps by 10, so valid values
     * convert exactly.
     */
    public long openDurationMs() {
        return (long) openDuration.getCurrent();
    }

    public boolean closeAnimationEnabled() {
        return closeAnimation.isEnabled();
    }

    /**
     * Returned even when Close Animation is off, so callers check closeAnimationEnabled first.
     */
    public long closeDurationMs() {
        return (long) closeDuration.getCurrent();
    }

    public boolean hoverEnabled() {
        return hover.isEnabled();
    }

    /**
     * Returns 0 when Cursor Tilt is off, so callers can use the result directly without checking
     * the flag.
     */
    public float tiltDegrees() {
        return tilt.isEnabled() ? tiltStrength.getCurrent() : 0f;
    }
}
