// Stand-in for the host's net.minecraft.client.renderer.state.gui.GuiElementRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.gui;

public interface GuiElementRenderState {
}
