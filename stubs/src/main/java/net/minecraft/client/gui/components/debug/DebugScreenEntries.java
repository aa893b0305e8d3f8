// Stand-in for the host's net.minecraft.client.gui.components.debug.DebugScreenEntries: only what the mod calls (see README).
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntries {
}
