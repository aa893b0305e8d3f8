/*
 * Holds the one SpatialGuiManager the client runs. init creates and registers it at startup;
 * renderer returns it, or null before init, and ownsScreen asks it whether a screen is currently
 * shown as a spatial panel.
 */
package evo.systems.spatial;

import net.minecraft.client.gui.screens.Screen;

public final class SpatialGuiState {
    private static SpatialGuiManager renderer;

    private SpatialGuiState() {
    }

    public static void init() {
        if (renderer == null) {
            renderer = new SpatialGuiManager();
            renderer.register();
        }
    }

    public static SpatialGuiManager renderer() {
        return renderer;
    }

    public static boolean ownsScreen(Screen screen) {
        return renderer != null && renderer.owns(screen);
    }
}
