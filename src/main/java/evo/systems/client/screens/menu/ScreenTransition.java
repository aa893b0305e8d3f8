/*
 * Holds the open and close animation state of a menu screen and maps between screen and layout
 * coordinates. Call measure with the screen and content sizes to get a fit scale, then advance
 * each frame to step the tween and read the effect's alpha, scale and vertical rise. push or
 * pushView then applies the same transform to the pose stack, and pop must follow. toViewX/Y and
 * toLocalX/Y undo that transform on mouse positions, using the pivot, scale and rise left by the
 * last push, pushView or advance.
 */
package evo.systems.client.screens.menu;

import evo.render.EvoGraphics;
import evo.render.anim.Tween;
import evo.systems.base.modules.impl.misc.InterfaceModule;

import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class ScreenTransition {

    /**
     * Halves the module's stored custom scale; applyUserScale doubles the value again, so the two
     * round-trip.
     */
    public static float userScale() {
        return InterfaceModule.INSTANCE.getCustomScale() / SCALE_DIVISOR;
    }

    public static float minUserScale() {
        return InterfaceModule.INSTANCE.getCustomScaleMin() / SCALE_DIVISOR;
    }

    public static float maxUserScale() {
        return InterfaceModule.INSTANCE.getCustomScaleMax() / SCALE_DIVISOR;
    }

    public static void applyUserScale(float value) {
        InterfaceModule.INSTANCE.setCustomScale(value * SCALE_DIVISOR);
    }

    /**
     * Starts from the user scale and shrinks it until the content fits with a 10-unit margin on
     * each side, never below 0.3. For example, a 400x300 screen with 500x200 content and user
     * scale 1 gives min(1, 380/500 = 0.76, 280/200 = 1.4) = 0.76. A zero or negative content size
     * skips that axis.
     */
    public static float fitScale(float screenW, float screenH, float totalW, float totalH) {
        float scale = userScale();

        // Leave a margin on both sides of the screen
        if (totalW > 0f) {
            scale = Math.min(scale, (screenW - VIEWPORT_MARGIN * 2f) / totalW);
        }

        if (totalH > 0f) {
            scale = Math.min(scale, (screenH - VIEWPORT_MARGIN * 2f) / totalH);
        }

        return Math.max(MIN_FIT_SCALE, scale);
    }

    public static final float BACKDROP_ALPHA = 0.4f;

    private static final float SCALE_DIVISOR = 2f;
    private static final float HALF = 0.5f;
    private static final float FULL = 1f;
    private static final float CLOSED_PHASE = 0f;
    private static final float OPEN_PHASE = 1f;
    private static final float CLOSED_EPSILON = 0.02f;
    private static final float INTERACTIVE_PHASE = 0.5f;
    private static final float MIN_FIT_SCALE = 0.3f;
    private static final float MIN_OPEN_SCALE = 0.01f;
    private static final float VIEWPORT_MARGIN = 10f;

    /**
     * Starts at the closed phase; advance replaces its duration and easing on every frame.
     */
    private final Tween transition = new Tween(
            OpenAnimation.DEFAULT.durationMillis(),
            OpenAnimation.DEFAULT.getEasing(),
            CLOSED_PHASE
    );

    private boolean opened;
    private boolean closing;

    private float scale = FULL;

    private float screenWidth;
    private float screenHeight;

    private float pivotX;
    private float pivotY;

    private float phase = CLOSED_PHASE;
    private float alpha;

    private float openScaleX = FULL;
    private float openScaleY = FULL;
    private float riseY;

    /**
     * A repeated open only cancels a pending close and leaves the current phase alone. The first
     * open snaps the tween to closed so the effect plays from the start.
     */
    public void open() {
        closing = false;

        if (opened) {
            return;
        }

        opened = true;
        transition.jumpTo(CLOSED_PHASE);
    }

    /**
     * Unlike open, this always forces phase, alpha and the tween back to closed, even on an
     * already open screen.
     */
    public void restart() {
        opened = true;
        closing = false;

        phase = CLOSED_PHASE;
        alpha = CLOSED_PHASE;

        transition.jumpTo(CLOSED_PHASE);
    }

    public void beginClose() {
        closing = true;
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * Only true after beginClose, once the phase has fallen within 0.02 of closed.
     */
    public boolean isClosed() {
        return closing && phase <= CLOSED_EPSILON;
    }

    /**
     * Input is accepted from halfway through opening until a close begins.
     */
    public boolean isInteractive() {
        return !closing && phase >= INTERACTIVE_PHASE;
    }

    public void measure(float screenWidth, float screenHeight, float totalWidth, float totalHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        scale = fitScale(screenWidth, screenHeight, totalWidth, totalHeight);
    }

    /**
     * Reads the module's current effect on every frame, so a changed setting applies to a running
     * animation. The tween moves toward 1, or toward 0 while closing.
     */
    public float advance() {
        OpenAnimation animation = InterfaceModule.INSTANCE.getMenuOpenEffect();

        transition.retime(animation.durationMillis(), animation.getEasing());

        float target = closing ? CLOSED_PHASE : OPEN_PHASE;
        phase = transition.update(target);

        alpha = Mth.clamp(animation.alpha(phase), 0f, 1f);
        // The 0.01 floor keeps toLocalX/Y from dividing by zero at the start of a scale-in effect.
        openScaleX = Math.max(MIN_OPEN_SCALE, animation.scaleX(phase));
        openScaleY = Math.max(MIN_OPEN_SCALE, animation.scaleY(phase));
        riseY = animation.offsetY(phase);

        return alpha;
    }

    public float alpha() {
        return alpha;
    }

    public float phase() {
        return phase;
    }

    public float scale() {
        return scale;
    }

    /**
     * The content is scaled about the screen centre, so the visible layout area grows as the scale
     * drops. A 400-wide screen at scale 0.8 shows 500 units, from viewLeft -50 to viewRight 450.
     */
    public float viewWidth() {
        return screenWidth / scale;
    }

    public float viewHeight() {
        return screenHeight / scale;
    }

    public float viewLeft() {
        return screenWidth * HALF * (FULL - FULL / scale);
    }

    public float viewTop() {
        return screenHeight * HALF * (FULL - FULL / scale);
    }

    public float viewRight() {
        return viewLeft() + viewWidth();
    }

    public float viewBottom() {
        return viewTop() + viewHeight();
    }

    public float centerX(float width) {
        return (screenWidth - width) * HALF;
    }

    public float centerY(float height) {
        return (screenHeight - height) * HALF;
    }

    /**
     * The pose is applied in reverse order to each point: first the open scale about the pivot,
     * then the rise offset, then the fit scale about the screen centre. toLocalX/Y undo these in
     * the opposite order. The pivot is stored so those methods can use it.
     */
    public void push(EvoGraphics graphics, float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;

        Matrix3x2fStack pose = graphics.pose();

        graphics.pushMatrix();

        float centerX = screenWidth * HALF;
        float centerY = screenHeight * HALF;

        pose.translate(centerX, centerY);
        pose.scale(scale, scale);
        pose.translate(-centerX, -centerY);

        pose.translate(0f, riseY);

        pose.translate(pivotX, pivotY);
        pose.scale(openScaleX, openScaleY);
        pose.translate(-pivotX, -pivotY);
    }

    /**
     * Applies only the fit scale. It also resets the pivot, open scale and rise, so toLocalX/Y
     * return view coordinates until the next advance.
     */
    public void pushView(EvoGraphics graphics) {
        pivotX = 0f;
        pivotY = 0f;

        openScaleX = FULL;
        openScaleY = FULL;
        riseY = 0f;

        Matrix3x2fStack pose = graphics.pose();

        graphics.pushMatrix();

        float centerX = screenWidth * HALF;
        float centerY = screenHeight * HALF;

        pose.translate(centerX, centerY);
        pose.scale(scale, scale);
        pose.translate(-centerX, -centerY);
    }

    public void pop(EvoGraphics graphics) {
        graphics.popMatrix();
    }

    public double toViewX(double screenX) {
        float centerX = screenWidth * HALF;
        return centerX + (screenX - centerX) / scale;
    }

    public double toViewY(double screenY) {
        float centerY = screenHeight * HALF;
        return centerY + (screenY - centerY) / scale;
    }

    /**
     * Undoes the centre scaling through toViewX, then the pivot scaling. Only toLocalY subtracts
     * riseY, because the rise is vertical.
     */
    public double toLocalX(double screenX) {
        return pivotX + (toViewX(screenX) - pivotX) / openScaleX;
    }

    public double toLocalY(double screenY) {
        return pivotY + (toViewY(screenY) - riseY - pivotY) / openScaleY;
    }
}
