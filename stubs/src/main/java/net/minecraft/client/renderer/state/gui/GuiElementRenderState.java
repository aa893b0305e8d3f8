// Stand-in for the host's net.minecraft.client.renderer.state.gui.GuiElementRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** One GUI element of a frame: what it draws with, where, and its vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    ScreenRectangle bounds();

    ScreenRectangle scissorArea();

    void buildVertices(VertexConsumer consumer);
}
