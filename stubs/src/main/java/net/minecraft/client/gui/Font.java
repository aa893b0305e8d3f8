// Stand-in for the host's net.minecraft.client.gui.Font: only what the mod calls (see README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    private static final float CHAR_WIDTH = 6.0F;
    private static final float SPACE_WIDTH = 4.0F;
    private static final RenderType TEXT = RenderType.create("text",
            RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());

    /** Height of one line of text in GUI pixels. */
    public final int lineHeight = 9;

    /** Advance of one character: the stand-in's fixed-pitch font gives spaces 4 and everything else 6. */
    private static float advance(char c) {
        return c == ' ' ? SPACE_WIDTH : CHAR_WIDTH;
    }

    public int width(String text) {
        float width = 0;
        for (int i = 0; i < text.length(); i++) width += advance(text.charAt(i));
        return (int) Math.ceil(width);
    }

    public int width(net.minecraft.network.chat.Component text) {
        return width(text.getString());
    }

    /** Lays the text out from (x, y), one glyph quad per visible character. */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                                    boolean includeEmpty, int backgroundColor) {
        List<TextRenderable.Styled> glyphs = new ArrayList<>();
        float cursor = x;
        String chars = text.text();
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            float left = cursor;
            float right = cursor + advance(c) - 1.0F;
            if (c != ' ' || includeEmpty) glyphs.add(new Glyph(left, y, right, y + lineHeight - 1, color));
            cursor += advance(c);
        }
        return visitor -> glyphs.forEach(visitor::acceptGlyph);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** Receives laid-out glyphs and effects in drawing order. */
    public interface GlyphVisitor {
        void acceptGlyph(TextRenderable.Styled glyph);

        default void acceptEffect(TextRenderable effect) {
        }
    }

    /** Text laid out once, which can be visited any number of times. */
    @FunctionalInterface
    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    private record Glyph(float x0, float y0, float x1, float y1, int color) implements TextRenderable.Styled {
        @Override
        public RenderType renderType(DisplayMode mode) {
            return TEXT;
        }

        @Override
        public void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat) {
            consumer.addVertex(pose, x0, y0, 0.0F).setColor(color).setUv(0.0F, 0.0F).setLight(packedLight);
            consumer.addVertex(pose, x0, y1, 0.0F).setColor(color).setUv(0.0F, 1.0F).setLight(packedLight);
            consumer.addVertex(pose, x1, y1, 0.0F).setColor(color).setUv(1.0F, 1.0F).setLight(packedLight);
            consumer.addVertex(pose, x1, y0, 0.0F).setColor(color).setUv(1.0F, 0.0F).setLight(packedLight);
        }
    }
}
