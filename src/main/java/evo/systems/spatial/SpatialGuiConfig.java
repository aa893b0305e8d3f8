/*
 * Plain option holder for the spatial GUI, written by SpatialGUIModule.applyTo and read by
 * SpatialGuiManager: camera mode, which screens become panels, panel size, distance and opacity,
 * world blur, HUD hiding, FOV override and the camera glide time.
 */
package evo.systems.spatial;

public class SpatialGuiConfig {
    public boolean autoDetectCameraMode;
    public boolean firstPersonModeInventory;
    public boolean firstPersonModeContainers;
    public boolean useCrosshairForFirstPerson = true;
    public boolean curvedScreenEnabled;
    public int curvedScreenArcDegrees = 30;
    public boolean mirrorThirdPerson;

    public boolean inventory = true;
    public boolean containers = true;
    public boolean pauseScreen;
    public boolean allScreens;

    public double screenScale = 3.5;
    public double firstPersonScreenScale = 1.8;
    public double screenDistance = 2.5;
    public double firstPersonScreenDistance = 1.5;
    public int screenAlpha = 255;

    public boolean blurWorldBackground;
    public int worldBlurStrength = 5;

    public final HudOptions hudOptions = new HudOptions();

    public boolean overrideFov;
    public int targetFov = 70;

    public int transitionDurationMs = 380;

    public static class HudOptions {
        public boolean hideHud;
        public boolean hideHotbar;
    }
}
