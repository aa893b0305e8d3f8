// Stand-in for the host's net.minecraft.client.gui.components.debug.DebugScreenEntryList: only what the mod calls (see README).
package net.minecraft.client.gui.components.debug;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Which debug overlay entries are shown; the stand-in host switches them on and off. */
public class DebugScreenEntryList {
    public final Set<Identifier> enabled = new HashSet<>();

    public boolean isCurrentlyEnabled(Identifier entry) {
        return enabled.contains(entry);
    }
}
