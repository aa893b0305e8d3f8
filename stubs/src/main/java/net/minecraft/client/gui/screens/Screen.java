// Stand-in for the host's net.minecraft.client.gui.screens.Screen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

public class Screen {
}
