// Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener: only what the mod calls (see README).
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
