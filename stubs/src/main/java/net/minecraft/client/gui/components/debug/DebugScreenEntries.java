// Stand-in for the host's net.minecraft.client.gui.components.debug.DebugScreenEntries: only what the mod calls (see README).
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

/** Ids of the debug overlay's entries. */
public class DebugScreenEntries {
    public static final Identifier THREE_DIMENSIONAL_CROSSHAIR = Identifier.withDefaultNamespace("3d_crosshair");
}
