/*
 * Wraps an EvoGraphics drawing backend together with the mouse position and frame delta captured
 * for one frame, so drawing code can hit-test while it draws. The two factories pick the backing
 * target: either a supplied GuiGraphicsExtractor or the game renderer's current GUI render state.
 */
package evo.render;

import lombok.Getter;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Bundles the immediate-mode graphics backend together with the current
 * frame's input state, so rendering code can draw and read the mouse at the
 * same time.
 */
public class RenderContext extends EvoGraphics {

    /**
     * Fixed at construction, so a fresh context is needed each frame to see new input.
     */
    @Getter
    private final int mouseX, mouseY;
    @Getter
    private final float delta;

    protected RenderContext(GuiGraphicsExtractor context, int mx, int my, float delta) {
        super(context);
        this.mouseX = mx;
        this.mouseY = my;
        this.delta = delta;
    }

    /**
     * Creates a render context backed by the game's current GUI render state.
     *
     * @param mx    current mouse X
     * @param my    current mouse Y
     * @param delta frame delta
     */
    protected RenderContext(int mx, int my, float delta) {
        // Hands the superclass the gui render state reached through mc instead of a
        // caller-supplied extractor.
        super(mc.gameRenderer.gameRenderState().guiRenderState);
        this.mouseX = mx;
        this.mouseY = my;
        this.delta = delta;
    }

    /**
     * Creates a render context from the supplied {@link GuiGraphicsExtractor} and mouse position.
     *
     * @param context the graphics context
     * @param mx      current mouse X
     * @return a new {@link RenderContext}
     */
    public static RenderContext of(GuiGraphicsExtractor context, int mx, int my, float delta) {
        return new RenderContext(context, mx, my, delta);
    }

    /**
     * Creates a render context backed by the game's current GUI render state.
     *
     * @return a new {@link RenderContext}
     */
    public static RenderContext of(int mx, int my, float delta) {
        // Unlike the other factory, this one reads renderer state at call time, so it depends on
        // when it is called.
        return new RenderContext(mx, my, delta);
    }
}
