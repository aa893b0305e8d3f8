// Stand-in for the host's net.minecraft.client.renderer.state.GameRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Everything extracted for one frame: the level and the GUI. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
