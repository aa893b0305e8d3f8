// Stand-in for the host's net.minecraft.client.gui.Hud: only what the mod calls (see README).
package net.minecraft.client.gui;

public class Hud {
}
