/*
 * A source of full-screen menu background frames. prepare readies the source for this frame and
 * says whether it can draw; an extractable source draws into the GUI render state through
 * drawExtracted, otherwise the caller draws it at once with drawImmediate, or clipped to a
 * growing circle with drawImmediateCircle during a transition. start and stop begin and end any
 * background work, and releaseIfStopped lets the caller drop a source whose work has ended.
 */
package evo.render;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

public interface FrameExtractor {

    boolean extractable();

    boolean prepare();

    void start();

    void stop();

    boolean releaseIfStopped();

    void drawExtracted(GuiGraphicsExtractor graphics, int width, int height);

    void drawImmediate(Matrix3x2fStack pose, int width, int height);

    void drawImmediateCircle(Matrix3x2fStack pose, int width, int height, float centerX, float centerY, float radius);
}
