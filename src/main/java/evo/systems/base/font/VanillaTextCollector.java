/*
 * Renders a string with the vanilla font by first capturing every glyph and effect renderable it
 * prepares, then drawing them in batches that share a render type. draw prepares the text at the
 * given position and colour, and lets the prepared text visit one shared visitor that appends into
 * a static list. It then walks that list in order, opening a new buffer each time the render type
 * changes and drawing the previous one. The static list is cleared before visiting and after
 * drawing, so each call starts and ends with it empty.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.vertex.BufferBuilder;

import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class VanillaTextCollector implements MinecraftAccess {
    /**
     * Packed light value passed to every renderable's render call.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_BACKGROUND = 0;
    /**
     * Shared between the visitor and draw, and filled in visit order, so glyphs and effects keep
     * their drawing order.
     */
    private static final List<TextRenderable> COLLECTED = new ArrayList<>();
    private static final Font.GlyphVisitor COLLECTOR = new Font.GlyphVisitor() {
        @Override
        public void acceptGlyph(final TextRenderable.Styled renderable) {
            COLLECTED.add(renderable);
        }

        @Override
        public void acceptEffect(final TextRenderable renderable) {
            COLLECTED.add(renderable);
        }
    };

    private VanillaTextCollector() {
    }

    public static void draw(final String text, final Style style, final Matrix4f pose, final float x, final float y, final int color) {
        final Font.PreparedText prepared = mc.font.prepareText(FormattedCharSequence.forward(text, style), x, y, color, false, false, NO_BACKGROUND);
        COLLECTED.clear();
        prepared.visit(COLLECTOR);
        if (COLLECTED.isEmpty()) {
            return;
        }

        ShaderProgram.clearActive();
        BufferBuilder buffer = null;
        RenderType active = null;
        // Consecutive renderables sharing a render type go into the same buffer.
        for (final TextRenderable renderable : COLLECTED) {
            final RenderType next = renderable.renderType(Font.DisplayMode.NORMAL);
            // Render types are compared by reference. For glyph, glyph, effect, glyph the loop
            // draws three batches, because only consecutive matches share a buffer.
            if (next != active) {
                if (buffer != null) {
                    EvoRenderTypes.draw(active, buffer);
                }

                active = next;
                buffer = EvoRenderTypes.begin(active);
            }

            renderable.render(pose, buffer, FULL_BRIGHT, false);
        }

        // Flushes the last batch. The buffer is only null here when nothing was collected, and
        // that case already returned.
        if (buffer != null) {
            EvoRenderTypes.draw(active, buffer);
        }
        COLLECTED.clear();
    }
}
