/*
 * Lets the player move and resize the first-person hands while chat is open. Each frame beginFrame
 * stores the projection and invalidates both hand states; apply records the hand's untranslated
 * clip matrix and translates by the X/Y/Z settings, then applyScale projects the hand origin to a
 * GUI-scaled screen pivot and scales through a spring. click picks a hand through
 * ViewModelGridPass, detects a double click and builds a 2x2 screen-per-offset matrix, which drag
 * and beginFrame invert to write X/Y offsets, while scroll steps the scale setting. Per frame,
 * beginFrame must run before apply, and apply before applyScale.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.anim.Spring;
import evo.render.shader.ViewModelGridPass;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@ModuleInfo(name = "ViewModel", category = Category.RENDER, description = "Double-click an item in chat to drag it; scroll to resize it")
public final class ViewModelModule extends evo.systems.base.modules.Module {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ViewModelModule INSTANCE = new ViewModelModule();

    private static final float MIN_OFFSET = -2.0F;
    private static final float MAX_OFFSET = 2.0F;
    private static final float OFFSET_STEP = 0.01F;
    private static final float MIN_SCALE = 0.2F;
    private static final float MAX_SCALE = 5.0F;
    private static final float SCALE_STEP = 0.05F;
    private static final float DEFAULT_SCALE = 1.0F;
    private static final float SCALE_SCROLL_STEP = 0.2F;
    private static final float SCALE_DURATION = 200.0F;
    private static final float OUTLINE_DURATION = 220.0F;
    /**
     * Smallest clip-space w at the hand origin for which a screen pivot is computed, so points at
     * or behind the camera plane are rejected.
     */
    private static final float MIN_DEPTH = 0.05F;
    /**
     * Below this magnitude the drag matrix is treated as singular and the drag is refused.
     */
    private static final float MIN_DETERMINANT = 0.0001F;

    /**
     * Clicks in this many rows at the bottom of the window fall on the chat input and are ignored.
     */
    private static final int CHAT_INPUT_HEIGHT = 14;
    private static final long DOUBLE_CLICK_NANOS = 300_000_000L;
    /**
     * Squared radius, so two clicks count as a double click only within 30 pixels of each other.
     */
    private static final double DOUBLE_CLICK_DISTANCE_SQUARED = 900.0D;

    public final NumberSetting mainX = (NumberSetting) new NumberSetting("Main X", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the main hand left or right");
    public final NumberSetting mainY = (NumberSetting) new NumberSetting("Main Y", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the main hand up or down");
    public final NumberSetting mainZ = (NumberSetting) new NumberSetting("Main Z", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the main hand closer or farther away");
    public final NumberSetting mainScale = (NumberSetting) new NumberSetting("Main Scale", DEFAULT_SCALE, MIN_SCALE, MAX_SCALE, SCALE_STEP)
            .description("Size of the main hand and held item");
    public final NumberSetting offX = (NumberSetting) new NumberSetting("Off X", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the off hand left or right");
    public final NumberSetting offY = (NumberSetting) new NumberSetting("Off Y", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the off hand up or down");
    public final NumberSetting offZ = (NumberSetting) new NumberSetting("Off Z", 0.0F, MIN_OFFSET, MAX_OFFSET, OFFSET_STEP)
            .description("Move the off hand closer or farther away");
    public final NumberSetting offScale = (NumberSetting) new NumberSetting("Off Scale", DEFAULT_SCALE, MIN_SCALE, MAX_SCALE, SCALE_STEP)
            .description("Size of the off hand and held item");
    public final BooleanSetting highlightMotion = new BooleanSetting("Highlight Motion",
            "Soft pulse and a moving highlight; disable for a calm fading outline", true);

    /**
     * Per-hand projection data, refreshed by apply and applyScale every frame.
     */
    private final HandState mainState = new HandState();
    private final HandState offState = new HandState();
    private final Matrix4f projection = new Matrix4f();
    /**
     * Scratch matrix and point, overwritten on every applyScale call.
     */
    private final Matrix4f workMatrix = new Matrix4f();
    private final Vector4f workPoint = new Vector4f();
    /**
     * Drives outlineAlpha; starts fully hidden at 0.
     */
    private final Spring outlineSpring = Spring.layoutMillis(OUTLINE_DURATION, 0.0F);

    /**
     * Stays set after release until clearEditor, so scroll keeps resizing the last dragged hand.
     */
    private InteractionHand selectedHand;
    private InteractionHand lastClickHand;
    private boolean dragging;
    private long lastClickNanos;
    private double lastClickX;
    private double lastClickY;
    private double dragStartX;
    private double dragStartY;
    private double cursorX;
    private double cursorY;
    /**
     * Snapshot taken at drag start; updateDrag always works from these rather than accumulating
     * per-event deltas.
     */
    private float dragStartOffsetX;
    private float dragStartOffsetY;
    private float dragStartScale;
    private float dragPivotX;
    private float dragPivotY;
    private float dragAx;
    private float dragAy;
    private float dragBx;
    private float dragBy;
    private float dragDeterminant;

    private ViewModelModule() {
    }

    @Override
    public void onDisable() {
        clearEditor();
        super.onDisable();
    }

    public void beginFrame(Matrix4f projectionMatrix) {
        this.projection.set(projectionMatrix);
        this.mainState.valid = false;
        this.offState.valid = false;
        // Re-solving every frame keeps the hand under the cursor while the scale spring is still
        // moving, even when the mouse is still.
        if (this.canEdit() && this.dragging) {
            this.updateDrag();
        }
    }

    public void apply(InteractionHand hand, PoseStack poseStack) {
        if (!this.isEnabled()) {
            return;
        }
        final HandState state = this.state(hand);
        // Captured before the offset translation, so this matrix maps one unit of hand offset into
        // clip space; click reads it.
        state.base.set(this.projection).mul(RenderSystem.getModelViewStack()).mul(poseStack.last().pose());
        final boolean mainHand = hand == InteractionHand.MAIN_HAND;
        poseStack.translate(
                mainHand ? this.mainX.getCurrent() : this.offX.getCurrent(),
                mainHand ? this.mainY.getCurrent() : this.offY.getCurrent(),
                mainHand ? this.mainZ.getCurrent() : this.offZ.getCurrent()
        );
    }

    public void applyScale(InteractionHand hand, PoseStack poseStack) {
        if (!this.isEnabled()) {
            return;
        }
        final HandState state = this.state(hand);
        this.workMatrix.set(this.projection).mul(RenderSystem.getModelViewStack()).mul(poseStack.last().pose());
        this.workMatrix.transform(this.workPoint.set(0.0F, 0.0F, 0.0F, 1.0F));
        // The hand counts as visible only when w is finite and above MIN_DEPTH; otherwise the
        // previous pivot and depth are kept.
        state.valid = this.workPoint.w > MIN_DEPTH && Float.isFinite(this.workPoint.w);
        if (state.valid) {
            final Minecraft minecraft = Minecraft.getInstance();
            final float width = minecraft.getWindow().getGuiScaledWidth();
            final float height = minecraft.getWindow().getGuiScaledHeight();
            state.depth = this.workPoint.w;
            // NDC to GUI pixels, with Y flipped so it grows downward; e.g. x=1, w=2 gives NDC 0.5,
            // and with width 480 the pivot is (1.5)*480*0.5 = 360.
            state.pivotX = (this.workPoint.x / this.workPoint.w + 1.0F) * width * 0.5F;
            state.pivotY = (1.0F - this.workPoint.y / this.workPoint.w) * height * 0.5F;
        }

        final float current = hand == InteractionHand.MAIN_HAND ? this.mainScale.getCurrent() : this.offScale.getCurrent();
        // The spring eases toward the setting, so the rendered scale lags a change by about
        // SCALE_DURATION milliseconds.
        final float scale = state.scale.update(current);
        poseStack.scale(scale, scale, scale);
    }

    public boolean click(MouseButtonEvent event, int windowWidth, int windowHeight) {
        // Only left clicks outside the chat input start editing.
        if (!this.canEdit() || event.button() != 0 || event.y() >= windowHeight - CHAT_INPUT_HEIGHT) {
            return false;
        }

        final InteractionHand hand = ViewModelGridPass.pick(event.x(), event.y(), windowWidth, windowHeight);
        // A miss clears lastClickHand so it cannot form half of a later double click.
        if (hand == null || !this.state(hand).valid) {
            this.lastClickHand = null;
            return false;
        }

        final long now = System.nanoTime();
        final double deltaX = event.x() - this.lastClickX;
        final double deltaY = event.y() - this.lastClickY;
        // A double click needs the same hand, at most 300 ms since the previous click and at most
        // 30 pixels away.
        final boolean doubleClick = hand == this.lastClickHand
                && now - this.lastClickNanos <= DOUBLE_CLICK_NANOS
                && deltaX * deltaX + deltaY * deltaY <= DOUBLE_CLICK_DISTANCE_SQUARED;
        this.lastClickHand = hand;
        this.lastClickNanos = now;
        this.lastClickX = event.x();
        this.lastClickY = event.y();
        // The first click of a pair only records position and time.
        if (!doubleClick) {
            return false;
        }

        this.selectedHand = hand;
        final HandState state = this.state(hand);
        final Matrix4f base = state.base;
        final float ndcX = (float) event.x() / windowWidth * 2.0F - 1.0F;
        final float ndcY = 1.0F - (float) event.y() / windowHeight * 2.0F;
        // Screen-space change per unit of hand offset along X (A) and Y (B), inverted later while dragging
        this.dragAx = (base.m00() - ndcX * base.m03()) / state.depth * windowWidth * 0.5F;
        // Each term is the derivative of the perspective-divided position, (m - ndc*m3)/w, using
        // the cursor's NDC for the point and scaled to pixels; Y is negated because screen Y grows
        // downward.
        this.dragAy = -(base.m01() - ndcY * base.m03()) / state.depth * windowHeight * 0.5F;
        this.dragBx = (base.m10() - ndcX * base.m13()) / state.depth * windowWidth * 0.5F;
        this.dragBy = -(base.m11() - ndcY * base.m13()) / state.depth * windowHeight * 0.5F;
        // Determinant of [[Ax, Bx], [Ay, By]], needed to invert the mapping in updateDrag.
        this.dragDeterminant = this.dragAx * this.dragBy - this.dragBx * this.dragAy;
        // On refusal selectedHand stays set, so scrolling still resizes the hand even though no
        // drag starts.
        if (!Float.isFinite(this.dragDeterminant) || Math.abs(this.dragDeterminant) < MIN_DETERMINANT) {
            return false;
        }

        this.dragging = true;
        this.dragStartX = event.x();
        this.dragStartY = event.y();
        this.cursorX = this.dragStartX;
        this.cursorY = this.dragStartY;
        this.dragStartOffsetX = hand == InteractionHand.MAIN_HAND ? this.mainX.getCurrent() : this.offX.getCurrent();
        this.dragStartOffsetY = hand == InteractionHand.MAIN_HAND ? this.mainY.getCurrent() : this.offY.getCurrent();
        // Uses the spring's rendered value, not the setting, so the scale compensation starts from
        // what is on screen.
        this.dragStartScale = state.scale.value();
        this.dragPivotX = state.pivotX;
        this.dragPivotY = state.pivotY;
        return true;
    }

    public boolean drag(MouseButtonEvent event, int windowHeight) {
        if (!this.canEdit() || !this.dragging || this.selectedHand == null || event.button() != 0 || windowHeight <= 0) {
            return false;
        }
        this.cursorX = event.x();
        this.cursorY = event.y();
        this.updateDrag();
        return true;
    }

    /**
     * Applies the inverse 2x2 matrix to the screen displacement; e.g. Ax=100, By=100, Ay=Bx=0 (det
     * 10000) and a target of (50, -20) pixels adds 0.5 to X and -0.2 to Y before clamping.
     */
    private void updateDrag() {
        final HandState state = this.state(this.selectedHand);
        // Compensate the cursor movement for any scale change around the pivot since the drag began
        final float scaleRatio = state.scale.value() / this.dragStartScale;
        final float targetX = (float) (this.cursorX - this.dragPivotX - scaleRatio * (this.dragStartX - this.dragPivotX));
        final float targetY = (float) (this.cursorY - this.dragPivotY - scaleRatio * (this.dragStartY - this.dragPivotY));
        final float offsetX = clampOffset(this.dragStartOffsetX + (this.dragBy * targetX - this.dragBx * targetY) / this.dragDeterminant);
        final float offsetY = clampOffset(this.dragStartOffsetY + (-this.dragAy * targetX + this.dragAx * targetY) / this.dragDeterminant);
        (this.selectedHand == InteractionHand.MAIN_HAND ? this.mainX : this.offX).setCurrent(offsetX);
        (this.selectedHand == InteractionHand.MAIN_HAND ? this.mainY : this.offY).setCurrent(offsetY);
    }

    public boolean release(MouseButtonEvent event) {
        // Release only ends the drag; the selection stays for scrolling.
        if (!this.dragging || event.button() != 0) {
            return false;
        }
        this.dragging = false;
        return true;
    }

    public boolean scroll(double amount) {
        if (!this.canEdit() || this.selectedHand == null || amount == 0.0D) {
            return false;
        }
        final NumberSetting setting = this.selectedHand == InteractionHand.MAIN_HAND ? this.mainScale : this.offScale;
        // Every scroll event moves exactly one SCALE_SCROLL_STEP whatever its magnitude, then
        // snaps to the 0.05 grid and clamps; e.g. 1.0 up becomes round(1.2/0.05)=24 steps, 1.2.
        final float next = setting.getCurrent() + (float) Math.signum(amount) * SCALE_SCROLL_STEP;
        setting.setCurrent(Math.max(MIN_SCALE, Math.min(MAX_SCALE, Math.round(next / SCALE_STEP) * SCALE_STEP)));
        return true;
    }

    public void clearEditor() {
        this.selectedHand = null;
        this.lastClickHand = null;
        this.dragging = false;
        this.mainState.valid = false;
        this.offState.valid = false;
        // jumpTo hides the outline at once instead of fading it.
        this.outlineSpring.jumpTo(0.0F);
        ViewModelGridPass.release();
    }

    public void resetLayout() {
        this.mainX.setCurrent(0.0F);
        this.mainY.setCurrent(0.0F);
        this.mainZ.setCurrent(0.0F);
        this.mainScale.setCurrent(DEFAULT_SCALE);
        this.offX.setCurrent(0.0F);
        this.offY.setCurrent(0.0F);
        this.offZ.setCurrent(0.0F);
        this.offScale.setCurrent(DEFAULT_SCALE);
        // Snapping the springs makes the reset take effect immediately rather than animating back.
        this.mainState.scale.jumpTo(DEFAULT_SCALE);
        this.offState.scale.jumpTo(DEFAULT_SCALE);
        this.clearEditor();
    }

    /**
     * Editing needs the module on, a player present, the chat screen open and first-person camera.
     */
    public boolean canEdit() {
        final Minecraft minecraft = Minecraft.getInstance();
        return this.isEnabled()
                && minecraft.player != null
                && minecraft.gui.screen() instanceof ChatScreen
                && minecraft.options.getCameraType() == CameraType.FIRST_PERSON;
    }

    public float outlineAlpha() {
        // Advances the spring once per call toward 1 while a drag is live and toward 0 otherwise.
        return this.outlineSpring.update(this.canEdit() && this.dragging ? 1.0F : 0.0F);
    }

    public int selectedMask() {
        // Bit code for the shader: 1 main hand, 2 off hand, 0 none.
        return this.selectedHand == InteractionHand.MAIN_HAND ? 1 : this.selectedHand == InteractionHand.OFF_HAND ? 2 : 0;
    }

    public float selectedPivotX() {
        // Pivot as a 0..1 fraction of the GUI width, or the centre when nothing is selected.
        return this.selectedHand == null ? 0.5F : this.state(this.selectedHand).pivotX / Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public float selectedPivotY() {
        // Flipped to count from the bottom; e.g. pivotY 60 of height 240 gives 1 - 0.25 = 0.75.
        return this.selectedHand == null ? 0.5F : 1.0F - this.state(this.selectedHand).pivotY / Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    private HandState state(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.mainState : this.offState;
    }

    private static float clampOffset(float value) {
        return Math.max(MIN_OFFSET, Math.min(MAX_OFFSET, value));
    }

    /**
     * Per-frame projection of one hand plus its smoothed scale; the scale spring persists across
     * frames while the other fields are overwritten.
     */
    private static final class HandState {
        private final Matrix4f base = new Matrix4f();
        private final Spring scale = Spring.layoutMillis(SCALE_DURATION, DEFAULT_SCALE);
        /**
         * Cleared by beginFrame and set by applyScale, so click only accepts hands projected in
         * the current frame.
         */
        private boolean valid;
        private float depth;
        private float pivotX;
        private float pivotY;
    }
}
