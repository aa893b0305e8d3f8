// Stand-in for the host's net.minecraft.client.gui.render.GuiRenderer: only what the mod calls (see README).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Draws a GUI state's elements into the output, the override texture its caller sets. */
public class GuiRenderer {
    public void render(GuiRenderState renderState) {
        GpuTextureView output = RenderSystem.outputColorTextureOverride;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "gui", output, Optional.empty())) {
            pass.setPipeline(RenderPipelines.GUI);
            for (Object element : renderState.elements()) pass.draw(4, 1, 0, 0);
        }
        output.texture().guiDrawn().addAll(renderState.elements());
    }
}
