/*
 * The boot splash covers the game while its resources load. The title menu asks holdsMenu to know
 * whether the splash still covers it, so that its intro only starts once the loading overlay has
 * gone.
 */
package evo.systems.client;

import net.minecraft.client.Minecraft;

public final class BootSplash {

    private BootSplash() {
    }

    /**
     * True while the loading overlay is still shown over the screen.
     */
    public static boolean holdsMenu() {
        return Minecraft.getInstance().getOverlay() != null;
    }
}
