package evo.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;

import evo.render.shader.ShapeRenderer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Nested soft clips: scissor and fade masks, intersection with the parent and restore on pop. */
class ClipStackTest {

    @AfterEach
    void reset() {
        ClipStack.reset();
    }

    @Test
    void nestedClipIntersectsItsParentAndPopRestoresIt() {
        int scale = Minecraft.getInstance().getWindow().getGuiScale();
        Matrix3x2f identity = new Matrix3x2f();

        ClipStack.push(identity, 10, 10, 100, 100, 4f);
        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        assertTrue(scissor.enabled());
        assertEquals(10 * scale, scissor.x());
        assertEquals(100 * scale, scissor.width());
        assertEquals(4f * scale, ShapeRenderer.maskFadeTop(), 1e-4f);

        // The child reaches past the parent's top edge, so it takes the parent's edge and fade.
        ClipStack.push(identity, 20, 0, 50, 50, 0f);
        assertEquals(20 * scale, scissor.x());
        assertEquals(50 * scale, scissor.width());
        assertEquals(40 * scale, scissor.height());
        assertEquals(4f * scale, ShapeRenderer.maskFadeTop(), 1e-4f);

        ClipStack.pop();
        assertEquals(10 * scale, scissor.x());
        assertEquals(100 * scale, scissor.width());

        ClipStack.pop();
        assertTrue(ClipStack.isEmpty());
        assertFalse(scissor.enabled());
        assertEquals(0f, ShapeRenderer.maskFadeTop(), 0f);
    }
}
