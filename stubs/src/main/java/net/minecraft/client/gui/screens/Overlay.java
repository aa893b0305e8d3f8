// Stand-in for the host's net.minecraft.client.gui.screens.Overlay: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

/** A full-window layer drawn over the screen, such as the loading overlay. */
public abstract class Overlay {
}
