// Stand-in for the host's net.minecraft.client.gui.components.SubtitleOverlay: only what the mod calls (see README).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The captions of the sounds that play; the stand-in host plays none, so it has none to draw. */
public class SubtitleOverlay {
    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
