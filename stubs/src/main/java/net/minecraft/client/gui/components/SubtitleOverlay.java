// Stand-in for the host's net.minecraft.client.gui.components.SubtitleOverlay: only what the mod calls (see README).
package net.minecraft.client.gui.components;

public class SubtitleOverlay {
}
