// Stand-in for the host's net.minecraft.client.gui.font.TextRenderable: only what the mod calls (see README).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

/** One piece of laid-out text (a glyph or an effect such as an underline) that can emit its quads. */
public interface TextRenderable {

    RenderType renderType(Font.DisplayMode mode);

    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat);

    /** A glyph drawn in a text style. */
    interface Styled extends TextRenderable {
    }
}
