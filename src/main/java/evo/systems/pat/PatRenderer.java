/*
 * Runs once per world render. It clears PatManager when there is no level or the module is off.
 * Otherwise it prunes with the same timestamp it later uses to pick frames. collect then turns
 * each visible pat into four camera-relative corners, a U range and a light value, stored at slot
 * count in parallel arrays. The submitted callback reads those slots back and emits four vertices
 * per pat. The arrays and scratch vectors belong to the singleton and are overwritten on every
 * call.
 */
package evo.systems.pat;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.util.MinecraftAccess;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws every active pat as a billboarded quad hovering over the patted entity's head, animated
 * through the frame strip one frame per {@link PatManager#FRAME_COUNT}-th of the eased progress.
 *
 * <p>The quad is emitted relative to the camera, so the camera position is subtracted from every
 * entity position.
 *
 * <p>Geometry is written into preallocated arrays before submission, so everything the submitted
 * geometry callback reads is complete before it runs. A single {@code submitCustomGeometry} call
 * draws the whole batch.
 */
public final class PatRenderer implements MinecraftAccess {

    private static final Identifier TEXTURE = Evolution.id("textures/cosmetic/pat/pat_hand.png");

    /** Hard ceiling on pats drawn in one pass, so a bulk pat can never blow past the arrays. */
    private static final int MAX_VISIBLE_PATS = 16;

    private static final int CORNERS = 4;
    private static final int AXES = 3;
    /**
     * Four corners of x, y and z make 12 floats per pat in corners.
     */
    private static final int FLOATS_PER_QUAD = CORNERS * AXES;

    /** Corners below this index sample the left edge of the frame, the rest the right edge. */
    private static final int RIGHT_SPLIT = CORNERS / 2;

    /** Fraction of the texture's U axis a single frame occupies in the horizontal strip. */
    private static final float FRAME_SPAN = 1.0F / PatManager.FRAME_COUNT;

    /** Keeps bilinear filtering from bleeding into the adjacent strip frame at the slice seam. */
    private static final float UV_INSET = 0.0015F;

    /**
     * Gap above the bounding box used when the entity exposes no {@link EntityAttachment#NAME_TAG}
     * attachment.
     */
    private static final float NAME_TAG_FALLBACK_GAP = 0.5F;

    /** Half-scale around the quad origin, so the scale slider grows the quad outward from its centre. */
    private static final float HALF = 0.5F;

    /**
     * Full alpha and white, so the texture is drawn untinted.
     */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;

    /** Corners 0 and 3 form the top edge of the quad and sample the top of the frame. */
    private static final float[] CORNER_V = { 0.0F, 1.0F, 1.0F, 0.0F };

    private static final PatRenderer INSTANCE = new PatRenderer();

    /**
     * Slot i's corners occupy indices i·12 to i·12 + 11, as x, y, z triples in top-left,
     * bottom-left, bottom-right, top-right order.
     */
    private final float[] corners = new float[MAX_VISIBLE_PATS * FLOATS_PER_QUAD];
    private final float[] minU = new float[MAX_VISIBLE_PATS];
    private final float[] maxU = new float[MAX_VISIBLE_PATS];
    private final int[] lights = new int[MAX_VISIBLE_PATS];

    /** Camera right and up, reused across pats and frames to avoid per-render allocation. */
    private final Vector3f scratchRight = new Vector3f();
    private final Vector3f scratchUp = new Vector3f();

    private PatRenderer() {
    }

    public static PatRenderer getInstance() {
        return INSTANCE;
    }

    public void onWorldRender(LevelRenderContext context) {
        PatPatModule patManager = PatPatModule.INSTANCE;
        PatManager manager = PatManager.getInstance();

        // clear also resets PatManager's tracked level, so entries from an unloaded world never
        // carry into the next one.
        if (mc.level == null) {
            manager.clear();
            return;
        }
        // Clearing on disable means re-enabling starts with no leftover pats.
        if (!patManager.isEnabled()) {
            if (!manager.isEmpty()) {
                manager.clear();
            }
            return;
        }

        long now = System.currentTimeMillis();
        long duration = patManager.durationMillis();
        // now and duration are passed on to collect, so pruning and frame choice work from one
        // consistent time.
        manager.prune(mc.level, now, duration);
        if (manager.isEmpty()) {
            return;
        }

        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (poseStack == null || collector == null || camera == null) {
            return;
        }

        int count = collect(manager, patManager, camera, now, duration);
        // Zero when every remaining pat is on an invisible entity; nothing is submitted then.
        if (count == 0) {
            return;
        }

        // The callback draws only slots 0 to count - 1, so values left in higher slots from
        // earlier frames are never read.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TEXTURE), (pose, vertexConsumer) -> {
            for (int i = 0; i < count; i++) {
                int base = i * FLOATS_PER_QUAD;
                int lightCoords = lights[i];
                float u0 = minU[i];
                float u1 = maxU[i];

                for (int corner = 0; corner < CORNERS; corner++) {
                    int offset = base + corner * AXES;
                    // Corners 0 and 1 (the left edge) take u0, and corners 2 and 3 take u1.
                    // Together with CORNER_V, this maps the frame upright onto the quad.
                    float u = corner < RIGHT_SPLIT ? u0 : u1;
                    vertexConsumer.addVertex(pose, corners[offset], corners[offset + 1], corners[offset + 2])
                            .setColor(OPAQUE_WHITE)
                            .setUv(u, CORNER_V[corner])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(lightCoords)
                            .setNormal(pose, 0.0F, 1.0F, 0.0F);
                }
            }
        });
    }

    /** Fills the scratch arrays with camera-relative, camera-facing quads above the patted heads. */
    private int collect(PatManager manager, PatPatModule patManager, Camera camera, long now, long duration) {
        Quaternionf orientation = camera.rotation();
        // Camera right and up vectors; building the corners from them keeps the quad facing the
        // camera.
        Vector3f right = orientation.transform(1.0F, 0.0F, 0.0F, scratchRight);
        Vector3f up = orientation.transform(0.0F, 1.0F, 0.0F, scratchUp);
        Vec3 cameraPos = camera.position();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        float patWeight = patManager.patWeight();
        // Example: handScale 1.0 gives a halfScale of 0.5, so the quad is one block wide and one
        // block tall.
        float halfScale = patManager.handScale() * HALF;
        float heightOffset = patManager.heightOffset();

        // Half extents of the quad along the camera's right and up axes.
        float rightHalfX = right.x * halfScale;
        float rightHalfY = right.y * halfScale;
        float rightHalfZ = right.z * halfScale;
        float upHalfX = up.x * halfScale;
        float upHalfY = up.y * halfScale;
        float upHalfZ = up.z * halfScale;

        int count = 0;
        ObjectIterator<Int2ObjectMap.Entry<PatState>> iterator = manager.entries().fastIterator();
        // At most 16 pats are drawn. Further entries are simply not reached this frame, and the
        // map's iteration order decides which are left out.
        while (iterator.hasNext() && count < MAX_VISIBLE_PATS) {
            PatState state = iterator.next().getValue();
            LivingEntity entity = state.entity();
            // A hidden entity gets no hand drawn over it.
            if (entity.isInvisible()) {
                // count is not advanced, so the slot goes to the next visible pat.
                continue;
            }

            float eased = PatManager.eased(state.linear(now, duration));
            // The hand follows the squashed head, so its height is scaled by the same squash.
            float squash = PatManager.squashOf(eased, patWeight, state.height());
            Vec3 entityPos = entity.getPosition(partialTick);
            // Example: a name-tag height of 2.0 and a squash of 0.889 put the hand at 1.778 above
            // the feet, plus heightOffset.
            double baseY = entityPos.y + nameTagHeight(entity, partialTick) * squash + heightOffset;

            // The subtraction is done in double before the cast to float, which keeps precision
            // far from the world origin.
            float cx = (float) (entityPos.x - cameraPos.x);
            float cy = (float) (baseY - cameraPos.y);
            float cz = (float) (entityPos.z - cameraPos.z);

            int corner = count * FLOATS_PER_QUAD;
            // Corner order: top-left, bottom-left, bottom-right, top-right.
            writeCorner(corner, cx - rightHalfX + upHalfX, cy - rightHalfY + upHalfY, cz - rightHalfZ + upHalfZ);
            writeCorner(corner + AXES, cx - rightHalfX - upHalfX, cy - rightHalfY - upHalfY, cz - rightHalfZ - upHalfZ);
            writeCorner(corner + 2 * AXES, cx + rightHalfX - upHalfX, cy + rightHalfY - upHalfY, cz + rightHalfZ - upHalfZ);
            writeCorner(corner + 3 * AXES, cx + rightHalfX + upHalfX, cy + rightHalfY + upHalfY, cz + rightHalfZ + upHalfZ);

            int frame = PatManager.frameOf(eased);
            // Example: frame 2 gives U from 0.4015 to 0.5985, the 0.2-wide slice starting at 0.4
            // with 0.0015 trimmed from each side.
            minU[count] = frame * FRAME_SPAN + UV_INSET;
            maxU[count] = (frame + 1) * FRAME_SPAN - UV_INSET;
            // Light is sampled at the block containing the hand's centre, not at the entity's
            // feet.
            lights[count] = LightCoordsUtil.getLightCoords(entity.level(), BlockPos.containing(entityPos.x, baseY, entityPos.z));
            count++;
        }
        return count;
    }

    private void writeCorner(int index, float x, float y, float z) {
        corners[index] = x;
        corners[index + 1] = y;
        corners[index + 2] = z;
    }

    /** The entity's nametag attachment height above its feet, or a fixed gap when it declares none. */
    private static float nameTagHeight(LivingEntity entity, float partialTick) {
        // Uses attachment index 0 at the interpolated yaw; a null result falls back to the
        // bounding-box height plus 0.5.
        Vec3 attachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTick));
        return attachment != null ? (float) attachment.y : entity.getBbHeight() + NAME_TAG_FALLBACK_GAP;
    }
}
