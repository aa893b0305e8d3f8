// Stand-in for the host's net.minecraft.client.gui.navigation.ScreenRectangle: only what the mod calls (see README).
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
