/*
 * Collects HUD text runs into fixed parallel arrays during a frame and paints them later in one
 * batch. add stores a run at slot size. drain, which must follow the adds, renders every slot in
 * order inside one GUI pass and one font batch, then resets the count. Lombok's UtilityClass makes
 * the members static, so the queue is one global buffer shared by every caller.
 */
package evo.systems.base.modules.hud;

import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.client.screens.menu.EvoScreen;
import evo.util.MinecraftAccess;

import lombok.experimental.UtilityClass;

import org.joml.Matrix4f;

/**
 * Order-preserving queue for HUD text, drawn afterwards in one {@link FontRenderer} batch inside a
 * single GUI pass instead of one pass per text run. Each entry is drawn twice: a shadow copy at
 * the given offset, then the main copy.
 */
@UtilityClass
public class HudTextQueue implements MinecraftAccess {

    /**
     * Hard cap on runs queued per drain; a 33rd add before a drain is silently dropped.
     */
    private static final int CAPACITY = 32;

    private static final float[] positionX = new float[CAPACITY];
    private static final float[] positionY = new float[CAPACITY];
    private static final float[] fontSize = new float[CAPACITY];
    private static final float[] shadowOffset = new float[CAPACITY];
    private static final String[] content = new String[CAPACITY];
    private static final int[] mainColor = new int[CAPACITY];
    private static final int[] shadowColor = new int[CAPACITY];
    /**
     * Shared identity transform passed for every run, so queued positions are drawn as given with
     * no extra transform.
     */
    private static final Matrix4f identity = new Matrix4f();

    /**
     * Number of filled slots; entries at or beyond it are leftovers and are never read.
     */
    private int size = 0;

    /** Queues one text run; no-op once {@link #CAPACITY} is reached. */
    public void add(float x, float y, float fontPx, float shadowDist, String text, int mainArgb, int shadowArgb) {
        if (size >= CAPACITY) return;
        positionX[size] = x;
        positionY[size] = y;
        fontSize[size] = fontPx;
        shadowOffset[size] = shadowDist;
        content[size] = text;
        mainColor[size] = mainArgb;
        shadowColor[size] = shadowArgb;
        ++size;
    }

    /** Draws and clears the queue; a no-op when empty, and culled when the overlay is hidden. */
    public void drain() {
        if (size == 0) return;

        // Re-check visibility at draw time: the overlay may have been hidden since the text was
        // queued, and the queued text must not paint on a hidden overlay.
        if (!isHudOverlayVisible()) {
            // Discards the queued runs instead of keeping them, so text queued while the overlay
            // was hidden cannot appear later when it returns.
            size = 0;
            return;
        }

        ShapeRenderer.beginGui();
        FontRenderer.beginBatch();
        try {
            for (int i = 0; i < size; ++i) {
                float off = shadowOffset[i];
                // The shadow copy is drawn first, offset by the same distance on both axes, so the
                // main copy drawn after it sits on top.
                FontRenderer.renderText(Fonts.MEDIUM, content[i], fontSize[i], shadowColor[i], identity,
                        positionX[i] + off, positionY[i] + off, 0.0f);
                FontRenderer.renderText(Fonts.MEDIUM, content[i], fontSize[i], mainColor[i], identity,
                        positionX[i], positionY[i], 0.0f);
            }
        } finally {
            FontRenderer.endBatch();
            ShapeRenderer.endGui();
            // The reset sits in finally, so a failure mid-draw still closes the batch and the GUI
            // pass and empties the queue for the next frame.
            size = 0;
        }
    }

    /**
     * Whether the HUD overlay is currently showing, as reported by {@link EvoScreen}.
     */
    private boolean isHudOverlayVisible() {
        return EvoScreen.hudOverlaysVisible();
    }

}
