/*
 * Draws a 10 by 10 sprite at the given position on the supplied graphics, using the GUI_TEXTURED
 * render pipeline.
 */
package evo.dev;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public class PipelineTest {
    public void test(GuiGraphicsExtractor graphics, Identifier gui, int x, int y) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, gui, x, y, 10, 10);
    }
}
