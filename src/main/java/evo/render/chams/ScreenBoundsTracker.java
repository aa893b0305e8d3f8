/*
 * Computes, once per frame, one screen-space pixel rectangle around every living entity model
 * drawn, plus up to eight smaller cluster rectangles, which other rendering reads through the
 * static getters. Calls must come in order: beginFrame builds the view-projection matrix and
 * resets per-frame state, accumulate runs for each model of each entity, and finish closes the
 * last entity, optionally widens the box with recent frames from a ring buffer, and sets limited.
 * All state is static and shared, and invalidate abandons a frame in progress. Any failure along
 * the way leaves limited false.
 */
package evo.render.chams;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.util.MinecraftAccess;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Builds per-frame screen bounds of rendered entities for scissor clamping.
 *
 * <p>Each entity's model part transforms are replayed against the level camera to project the
 * eight corners of every drawn part's bound to screen space. A corner at or behind the camera
 * disables the limit for the frame.</p>
 */
public final class ScreenBoundsTracker implements MinecraftAccess {

    /**
     * Clip-space w at or below this marks a corner on or behind the camera.
     */
    private static final float NEAR_EPSILON = 1.0E-4F;
    private static final int HISTORY_CAPACITY = 512;
    private static final int RECT_STRIDE = 4;
    /**
     * Configured decay is clamped into this range before historySpan derives a frame count.
     */
    private static final float MIN_HISTORY_DECAY = 0.10F;
    private static final float MAX_HISTORY_DECAY = 0.99F;
    /**
     * Weight at which old frames stop counting: decay 0.9 gives ceil(ln 0.045 / ln 0.9) = 30
     * frames.
     */
    private static final float HISTORY_CUTOFF = 0.045F;
    private static final int CORNER_COUNT = 8;
    /**
     * Offsets into a part's six-float bound: min values start at 0, max values at 3.
     */
    private static final int BOUND_MIN = 0;
    private static final int BOUND_MAX = 3;
    private static final int AXIS_X = 0;
    private static final int AXIS_Y = 1;
    private static final int AXIS_Z = 2;
    private static final float PROJECTION_LIMIT = 1_000_000.0F;

    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Matrix4f CLIP_BASE = new Matrix4f();
    /**
     * Ring of past frame boxes, four floats each (left, top, right, bottom); historyCursor is the
     * next slot written.
     */
    private static final float[] HISTORY = new float[HISTORY_CAPACITY * RECT_STRIDE];

    private static final int MAX_CLUSTERS = 8;
    // Entity rects beyond this count are not recorded.
    private static final int MAX_ENTITY_RECTS = 128;
    /**
     * Rects closer than this on both axes count as touching and merge into one cluster.
     */
    private static final float CLUSTER_GAP_PIXELS = 12.0F;
    // Clusters are not used once their total area reaches this share of the scissor rectangle.
    private static final float CLUSTER_MERGE_RATIO = 0.80F;
    /**
     * Per-entity boxes clipped to the frame; buildClusters merges and compacts them in place, so
     * after finish they hold clusters.
     */
    private static final float[] ENTITY_RECTS = new float[MAX_ENTITY_RECTS * RECT_STRIDE];
    private static final int[] CLUSTER_RECTS = new int[MAX_CLUSTERS * RECT_STRIDE];

    private static float screenX;
    private static float screenY;

    private static int entityRectCount;
    private static int clusterCount;
    private static int historyCursor;
    private static int historyCount;

    /**
     * Exported result; the pixel fields mean something only while limited is true.
     */
    private static boolean limited;
    private static int pixelLeft;
    private static int pixelTop;
    private static int pixelRight;
    private static int pixelBottom;
    /**
     * preparing is true from beginFrame to finish; projectable turns false when the camera is
     * unusable or a corner falls behind it.
     */
    private static boolean preparing;
    private static boolean projectable;
    private static int frameWidth;
    private static int frameHeight;
    private static float marginPixels;
    private static boolean trackHistory;
    private static float historyDecay;

    /**
     * Box of the entity being accumulated, keyed by its render state object; activeFound stays
     * false until a corner projects.
     */
    private static LivingEntityRenderState activeState;
    private static boolean activeFound;
    private static float activeMinX;
    private static float activeMinY;
    private static float activeMaxX;
    private static float activeMaxY;
    private static boolean boundsFound;
    private static float boundsMinX;
    private static float boundsMinY;
    private static float boundsMaxX;
    private static float boundsMaxY;

    private ScreenBoundsTracker() {
    }

    public static boolean isLimited() {
        return limited;
    }

    public static int pixelLeft() {
        return pixelLeft;
    }

    public static int pixelTop() {
        return pixelTop;
    }

    public static int pixelRight() {
        return pixelRight;
    }

    public static int pixelBottom() {
        return pixelBottom;
    }

    public static int clusterCount() {
        return clusterCount;
    }

    public static int clusterLeft(final int index) {
        return CLUSTER_RECTS[index * RECT_STRIDE];
    }

    public static int clusterTop(final int index) {
        return CLUSTER_RECTS[index * RECT_STRIDE + AXIS_Y];
    }

    public static int clusterRight(final int index) {
        return CLUSTER_RECTS[index * RECT_STRIDE + 2];
    }

    public static int clusterBottom(final int index) {
        return CLUSTER_RECTS[index * RECT_STRIDE + 3];
    }

    /**
     * Returns the larger of pixelTop and the cluster top, floored at 0: pixelTop 40 and cluster
     * top 100 give 100.
     */
    public static int bandTop(final int clusterTop) {
        return Math.max(0, Math.max(pixelTop, clusterTop));
    }

    /**
     * Returns clusterBottom capped by pixelBottom, which is first raised to at least 0:
     * pixelBottom 500 and cluster bottom 300 give 300.
     */
    public static int bandBottom(final int clusterBottom) {
        return Math.min(clusterBottom, Math.max(pixelBottom, 0));
    }

    /**
     * Stale values stay in HISTORY, but historySpan never reads more than historyCount entries.
     */
    public static void resetHistory() {
        historyCursor = 0;
        historyCount = 0;
    }

    /**
     * Turns accumulate and finish into no-ops until the next beginFrame and drops the limit.
     */
    public static void invalidate() {
        preparing = false;
        projectable = false;
        limited = false;
        ChamsRenderer.requestFullClear();
    }

    public static void beginFrame(final LevelRenderState levelRenderState,
                                  final float marginPixels,
                                  final boolean trackHistory,
                                  final float historyDecay) {
        // Every frame starts unlimited; only a complete finish turns limiting on, so each early
        // return keeps the full frame.
        limited = false;
        entityRectCount = 0;
        clusterCount = 0;
        activeState = null;
        activeFound = false;
        boundsFound = false;
        ScreenBoundsTracker.marginPixels = marginPixels;
        ScreenBoundsTracker.trackHistory = trackHistory;
        ScreenBoundsTracker.historyDecay = historyDecay;
        preparing = true;
        projectable = false;

        frameWidth = mc.getWindow().getWidth();
        frameHeight = mc.getWindow().getHeight();
        // With no level state or a zero-sized window, projectable stays false and finish records
        // the whole frame.
        if (levelRenderState == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }

        final CameraRenderState cameraRenderState = levelRenderState.cameraRenderState;
        if (cameraRenderState == null
            || !cameraRenderState.initialized
            || cameraRenderState.projectionMatrix == null
            || cameraRenderState.viewRotationMatrix == null
            || cameraRenderState.pos == null) {
            return;
        }

        // Holds projection times view rotation only, with no camera translation, so the poses
        // given to accumulate are taken as camera-relative.
        VIEW_PROJECTION.set(cameraRenderState.projectionMatrix)
            .mul(cameraRenderState.viewRotationMatrix);
        projectable = true;
    }

    /**
     * Projects the drawn parts of one model and folds them into the active entity's screen box. A
     * new render state flushes the previous entity's box first.
     */
    public static void accumulate(final LivingEntityRenderState state,
                                  final Model<?> model,
                                  final PoseStack poseStack) {
        if (!preparing) return;
        if (!projectable) return;

        // States are compared by reference, so all models of one entity must arrive consecutively;
        // interleaving splits an entity into several boxes.
        if (state != activeState) {
            flushActiveEntity();
            activeState = state;
        }

        final ModelTree tree = ModelTree.of(model);
        // Per-model clip matrix: view-projection times the current pose; updateTransforms then
        // appends each part's own pose.
        CLIP_BASE.set(VIEW_PROJECTION).mul(poseStack.last().pose());
        tree.updateTransforms(CLIP_BASE);

        final int parts = tree.size();
        for (int p = 0; p < parts; p++) {
            if (!tree.isDrawn(p)) {
                continue;
            }
            final Matrix4f matrix = tree.matrix(p);
            // Only clip rows x, y and w are kept since z is unused; JOML's mCR names column C, row
            // R, so a0k walks row 0.
            final float a00 = matrix.m00(), a01 = matrix.m10(), a02 = matrix.m20(), a03 = matrix.m30();
            final float a10 = matrix.m01(), a11 = matrix.m11(), a12 = matrix.m21(), a13 = matrix.m31();
            final float a30 = matrix.m03(), a31 = matrix.m13(), a32 = matrix.m23(), a33 = matrix.m33();

            for (int c = 0; c < CORNER_COUNT; c++) {
                // Bits of c pick min or max per axis: c = 5 (binary 101) takes max x, min y, max
                // z, covering all eight corners.
                final float x = tree.bound(p, ((c & 1) == 0 ? BOUND_MIN : BOUND_MAX) + AXIS_X);
                final float y = tree.bound(p, ((c & 2) == 0 ? BOUND_MIN : BOUND_MAX) + AXIS_Y);
                final float z = tree.bound(p, ((c & 4) == 0 ? BOUND_MIN : BOUND_MAX) + AXIS_Z);

                final float clipW = a30 * x + a31 * y + a32 * z + a33;
                if (clipW <= NEAR_EPSILON) {
                    // A corner behind or on the camera breaks perspective division; fall back to
                    // the full frame.
                    projectable = false;
                    // The partial box stays, but with projectable false finish ignores it and
                    // later accumulate calls return early.
                    return;
                }

                projectPoint(
                    a00 * x + a01 * y + a02 * z + a03,
                    a10 * x + a11 * y + a12 * z + a13,
                    clipW
                );
                // The first corner of an entity seeds both ends of its box.
                if (!activeFound) {
                    activeMinX = screenX;
                    activeMaxX = screenX;
                    activeMinY = screenY;
                    activeMaxY = screenY;
                    activeFound = true;
                    continue;
                }

                if (screenX < activeMinX) activeMinX = screenX;
                if (screenX > activeMaxX) activeMaxX = screenX;
                if (screenY < activeMinY) activeMinY = screenY;
                if (screenY > activeMaxY) activeMaxY = screenY;
            }
        }
    }

    public static void finish() {
        // preparing is cleared next, so a second finish without beginFrame does nothing.
        if (!preparing) return;
        preparing = false;
        // No later state change closes the last entity, so it is flushed here.
        flushActiveEntity();

        if (!projectable || !boundsFound) {
            // Without usable bounds the whole frame is recorded in the history.
            pushHistory(0.0F, 0.0F, frameWidth, frameHeight);
            return;
        }

        float boundsLeft = boundsMinX;
        float boundsTop = boundsMinY;
        float boundsRight = boundsMaxX;
        float boundsBottom = boundsMaxY;
        // The unclamped, unwidened box is stored, so each history entry is one frame's own box
        // rather than a running union.
        pushHistory(boundsLeft, boundsTop, boundsRight, boundsBottom);

        if (trackHistory) {
            // Walks newest first and includes the box just pushed at historyCursor - 1; floorMod
            // wraps, so with cursor 0 the first read is slot 511.
            final int span = historySpan(historyDecay);
            for (int i = 0; i < span; i++) {
                final int index = Math.floorMod(historyCursor - 1 - i, HISTORY_CAPACITY) * RECT_STRIDE;
                if (HISTORY[index] < boundsLeft) boundsLeft = HISTORY[index];
                if (HISTORY[index + AXIS_Y] < boundsTop) boundsTop = HISTORY[index + AXIS_Y];
                if (HISTORY[index + 2] > boundsRight) boundsRight = HISTORY[index + 2];
                if (HISTORY[index + 3] > boundsBottom) boundsBottom = HISTORY[index + 3];
            }
        }

        boundsLeft = Math.max(boundsLeft, 0.0F);
        boundsTop = Math.max(boundsTop, 0.0F);
        boundsRight = Math.min(boundsRight, frameWidth);
        boundsBottom = Math.min(boundsBottom, frameHeight);
        // A box entirely off screen collapses here and limited stays false.
        if (boundsRight <= boundsLeft || boundsBottom <= boundsTop) {
            return;
        }

        // Rounding outward covers every partly touched pixel: left 10.3 and right 99.2 become 10
        // and 100.
        pixelLeft = (int) Math.floor(boundsLeft);
        pixelRight = Math.min(frameWidth, (int) Math.ceil(boundsRight));
        pixelTop = (int) Math.floor(boundsTop);
        pixelBottom = Math.min(frameHeight, (int) Math.ceil(boundsBottom));
        limited = true;
        // Runs after the pixel fields are set because buildClusters compares cluster area with
        // that box.
        buildClusters();
    }

    private static void flushActiveEntity() {
        if (!activeFound) return;
        activeFound = false;
        // The margin widens each entity box on all sides before it joins the union.
        final float left = activeMinX - marginPixels;
        final float top = activeMinY - marginPixels;
        final float right = activeMaxX + marginPixels;
        final float bottom = activeMaxY + marginPixels;
        if (!boundsFound) {
            boundsMinX = left;
            boundsMinY = top;
            boundsMaxX = right;
            boundsMaxY = bottom;
            boundsFound = true;
        } else {
            if (left < boundsMinX) boundsMinX = left;
            if (top < boundsMinY) boundsMinY = top;
            if (right > boundsMaxX) boundsMaxX = right;
            if (bottom > boundsMaxY) boundsMaxY = bottom;
        }

        addEntityRect(left, top, right, bottom);
    }

    private static void addEntityRect(final float left, final float top, final float right, final float bottom) {
        // A dropped rect already widened the union in flushActiveEntity, so it stays inside the
        // pixel box, just in no cluster.
        if (entityRectCount >= MAX_ENTITY_RECTS) {
            return;
        }
        final float clippedLeft = Math.max(left, 0.0F);
        final float clippedTop = Math.max(top, 0.0F);
        final float clippedRight = Math.min(right, frameWidth);
        final float clippedBottom = Math.min(bottom, frameHeight);
        if (clippedRight <= clippedLeft || clippedBottom <= clippedTop) {
            return;
        }

        final int index = entityRectCount * RECT_STRIDE;
        ENTITY_RECTS[index] = clippedLeft;
        ENTITY_RECTS[index + AXIS_Y] = clippedTop;
        ENTITY_RECTS[index + 2] = clippedRight;
        ENTITY_RECTS[index + 3] = clippedBottom;
        entityRectCount++;
    }

    private static void buildClusters() {
        clusterCount = 0;
        // With history on, the pixel box can include past boxes that no current rect covers, so no
        // clusters are built.
        if (trackHistory || entityRectCount == 0) {
            return;
        }

        int entities = entityRectCount;
        boolean changed = true;
        // Full passes repeat until nothing merges, since a grown rect can reach one already
        // checked. On a merge, the last rect fills b's slot and b-- retests that slot.
        while (changed) {
            changed = false;
            for (int a = 0; a < entities; a++) {
                for (int b = a + 1; b < entities; b++) {
                    if (overlaps(a, b)) {
                        mergeInto(a, b);
                        moveRect(--entities, b);
                        changed = true;
                        b--;
                    }
                }
            }
        }

        // Then the pair whose union adds the least uncovered area merges until eight remain: 10x10
        // rects at x 0 and 20 on one row have union 300 and waste 100.
        while (entities > MAX_CLUSTERS) {
            int bestA = 0;
            int bestB = 1;
            float bestWaste = Float.MAX_VALUE;
            for (int a = 0; a < entities; a++) {
                for (int b = a + 1; b < entities; b++) {
                    final float waste = unionArea(a, b) - area(a) - area(b);
                    if (waste < bestWaste) {
                        bestWaste = waste;
                        bestA = a;
                        bestB = b;
                    }
                }
            }
            mergeInto(bestA, bestB);
            moveRect(--entities, bestB);
        }

        float clusterArea = 0.0F;
        for (int i = 0; i < entities; i++) {
            clusterArea += area(i);
        }
        // Measured against the pixel box, not the window.
        final float frameArea = (float) (pixelRight - pixelLeft) * (pixelBottom - pixelTop);
        // A single remaining rect adds nothing over the pixel box, so clusterCount stays 0, as it
        // does in the area case.
        if (entities <= 1 || clusterArea >= frameArea * CLUSTER_MERGE_RATIO) {
            return;
        }

        for (int i = 0; i < entities; i++) {
            final int source = i * RECT_STRIDE;
            final int target = i * RECT_STRIDE;
            // Rounded outward like the pixel box, so clusters never shrink below their float
            // rects.
            CLUSTER_RECTS[target] = (int) Math.floor(ENTITY_RECTS[source]);
            CLUSTER_RECTS[target + AXIS_Y] = (int) Math.floor(ENTITY_RECTS[source + AXIS_Y]);
            CLUSTER_RECTS[target + 2] = (int) Math.ceil(ENTITY_RECTS[source + 2]);
            CLUSTER_RECTS[target + 3] = (int) Math.ceil(ENTITY_RECTS[source + 3]);
        }
        clusterCount = entities;
    }

    private static boolean overlaps(final int a, final int b) {
        final int ao = a * RECT_STRIDE;
        final int bo = b * RECT_STRIDE;
        // The gap is subtracted only from left and top edges: a right edge at 100 and a left edge
        // at 110 give 98 < 100, so they touch on x.
        return ENTITY_RECTS[ao] - CLUSTER_GAP_PIXELS < ENTITY_RECTS[bo + 2]
            && ENTITY_RECTS[bo] - CLUSTER_GAP_PIXELS < ENTITY_RECTS[ao + 2]
            && ENTITY_RECTS[ao + AXIS_Y] - CLUSTER_GAP_PIXELS < ENTITY_RECTS[bo + 3]
            && ENTITY_RECTS[bo + AXIS_Y] - CLUSTER_GAP_PIXELS < ENTITY_RECTS[ao + 3];
    }

    private static void mergeInto(final int a, final int b) {
        final int ao = a * RECT_STRIDE;
        final int bo = b * RECT_STRIDE;
        // Grows a to cover b; the caller then overwrites b's slot.
        ENTITY_RECTS[ao] = Math.min(ENTITY_RECTS[ao], ENTITY_RECTS[bo]);
        ENTITY_RECTS[ao + AXIS_Y] = Math.min(ENTITY_RECTS[ao + AXIS_Y], ENTITY_RECTS[bo + AXIS_Y]);
        ENTITY_RECTS[ao + 2] = Math.max(ENTITY_RECTS[ao + 2], ENTITY_RECTS[bo + 2]);
        ENTITY_RECTS[ao + 3] = Math.max(ENTITY_RECTS[ao + 3], ENTITY_RECTS[bo + 3]);
    }

    private static void moveRect(final int from, final int to) {
        // from equals to when the merged-away rect was already last, and nothing needs copying.
        if (from == to) {
            return;
        }
        final int fo = from * RECT_STRIDE;
        final int to_ = to * RECT_STRIDE;
        ENTITY_RECTS[to_] = ENTITY_RECTS[fo];
        ENTITY_RECTS[to_ + AXIS_Y] = ENTITY_RECTS[fo + AXIS_Y];
        ENTITY_RECTS[to_ + 2] = ENTITY_RECTS[fo + 2];
        ENTITY_RECTS[to_ + 3] = ENTITY_RECTS[fo + 3];
    }

    private static float area(final int rect) {
        final int index = rect * RECT_STRIDE;
        return (ENTITY_RECTS[index + 2] - ENTITY_RECTS[index])
            * (ENTITY_RECTS[index + 3] - ENTITY_RECTS[index + AXIS_Y]);
    }

    private static float unionArea(final int a, final int b) {
        final int ao = a * RECT_STRIDE;
        final int bo = b * RECT_STRIDE;
        final float left = Math.min(ENTITY_RECTS[ao], ENTITY_RECTS[bo]);
        final float top = Math.min(ENTITY_RECTS[ao + AXIS_Y], ENTITY_RECTS[bo + AXIS_Y]);
        final float right = Math.max(ENTITY_RECTS[ao + 2], ENTITY_RECTS[bo + 2]);
        final float bottom = Math.max(ENTITY_RECTS[ao + 3], ENTITY_RECTS[bo + 3]);
        return (right - left) * (bottom - top);
    }

    private static void projectPoint(final float x, final float y, final float clipW) {
        // Maps normalized x and y from [-1, 1] to pixels, flipping y since screen rows grow
        // downward: x 0 on a 1920-wide frame gives 960, y 1 gives row 0.
        final float inverse = 1.0F / clipW;
        // Small w values produce huge screen coordinates; the clamp keeps them finite.
        screenX = Mth.clamp((x * inverse * 0.5F + 0.5F) * frameWidth, -PROJECTION_LIMIT, PROJECTION_LIMIT);
        screenY = Mth.clamp(frameHeight - ((y * inverse * 0.5F + 0.5F) * frameHeight), -PROJECTION_LIMIT, PROJECTION_LIMIT);
    }

    private static void pushHistory(final float left, final float top, final float right, final float bottom) {
        // With tracking off nothing is written and historyCount keeps its old value.
        if (!trackHistory) {
            return;
        }
        final int index = historyCursor * RECT_STRIDE;
        HISTORY[index] = left;
        HISTORY[index + AXIS_Y] = top;
        HISTORY[index + 2] = right;
        HISTORY[index + 3] = bottom;
        // The cursor wraps after slot 511 and the count saturates at capacity, after which the
        // oldest entry is overwritten.
        historyCursor = (historyCursor + 1) % HISTORY_CAPACITY;
        if (historyCount < HISTORY_CAPACITY) historyCount++;
    }

    private static int historySpan(final float configuredDecay) {
        final float decay = Math.min(Math.max(configuredDecay, MIN_HISTORY_DECAY), MAX_HISTORY_DECAY);
        // Frames until decay to that power drops below HISTORY_CUTOFF: decay 0.5 gives ceil(-3.10
        // / -0.693) = 5, decay 0.99 gives 309.
        final int frames = (int) Math.ceil(Math.log(HISTORY_CUTOFF) / Math.log(decay));
        // Capped by entries written so far, so a fresh history never reads unwritten slots.
        return Math.min(historyCount, Math.min(Math.max(frames, 1), HISTORY_CAPACITY));
    }

}
