// Stand-in for the host's net.minecraft.client.renderer.state.gui.GuiRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
