// Stand-in for the host's net.minecraft.client.gui.components.AbstractWidget: only what the mod calls (see README).
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
