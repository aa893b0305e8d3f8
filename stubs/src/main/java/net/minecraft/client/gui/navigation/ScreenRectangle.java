// Stand-in for the host's net.minecraft.client.gui.navigation.ScreenRectangle: only what the mod calls (see README).
package net.minecraft.client.gui.navigation;

/** A rectangle of GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
}
