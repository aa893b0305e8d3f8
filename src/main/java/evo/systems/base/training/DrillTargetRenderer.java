/*
 * Draws drill targets in two passes. The first submits filled boxes as custom geometry built in
 * camera-relative coordinates; the second submits one shape outline per target through a pose
 * stack shifted by the camera. Both passes skip targets whose fade has reached 0 and share boxOf,
 * so fill and outline inflate together. Both alphas are scaled by the fade.
 */
package evo.systems.base.training;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.EvoRenderTypes;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Renders drill targets as world-space boxes: a translucent fill with an outline on top.
 * A hit target grows slightly while it fades out.
 */
public final class DrillTargetRenderer {

    /** Alpha of the body fill. */
    private static final float FILL_ALPHA = 0.5F;
    /**
     * Full outline alpha before the fade scales it.
     */
    private static final float OUTLINE_ALPHA = 1F;

    /** Outward expansion applied while a hit target dies. */
    private static final float HIT_EXPAND = 0.18F;

    private static final float LINE_WIDTH = 2F;

    private DrillTargetRenderer() {
    }

    /**
     * @param fillColor    the fill, without alpha
     * @param outlineColor the outline, without alpha
     */
    public static void render(PoseStack matrices, SubmitNodeCollector nodeCollector, Vec3 cam,
                              List<DrillTarget> targets, int fillColor, int outlineColor) {

        // One submission carries every fill, and the lambda adds all the targets' quads through a
        // single consumer.
        nodeCollector.submitCustomGeometry(matrices, EvoRenderTypes.positionColorDepthNoWrite(),
                (pose, consumer) -> {
                    for (DrillTarget target : targets) {
                        float fade = target.getFade();
                        // A fully faded target would contribute only transparent geometry, so it
                        // is skipped.
                        if (fade <= 0) continue;
                        addFilledBox(consumer, pose, boxOf(target), cam, withAlpha(fillColor, FILL_ALPHA * fade));
                    }
                });

        // The shape outline is drawn at absolute coordinates, so the camera offset is
        // folded into the stack rather than subtracted by hand.
        matrices.pushPose();
        matrices.translate(-cam.x, -cam.y, -cam.z);
        for (DrillTarget target : targets) {
            float fade = target.getFade();
            if (fade <= 0) continue;

            nodeCollector.submitShapeOutline(matrices, Shapes.create(boxOf(target)),
                    EvoRenderTypes.lines(), withAlpha(outlineColor, OUTLINE_ALPHA * fade), LINE_WIDTH, false);
        }
        // Popping restores the caller's stack after the camera translation.
        matrices.popPose();
    }

    private static AABB boxOf(DrillTarget target) {
        AABB box = target.getBox();
        // The inflation grows as the fade drops; at fade 0.5 each face moves out by 0.09.
        return target.isHit() ? box.inflate(HIT_EXPAND * (1f - target.getFade())) : box;
    }

    /** Six quads, one per face, relative to the camera. */
    public static void addFilledBox(VertexConsumer consumer, PoseStack.Pose pose, AABB box, Vec3 cam, int color) {
        // The camera is subtracted in double before the cast to float, which keeps precision at
        // large world coordinates.
        float x0 = (float) (box.minX - cam.x);
        float y0 = (float) (box.minY - cam.y);
        float z0 = (float) (box.minZ - cam.z);
        float x1 = (float) (box.maxX - cam.x);
        float y1 = (float) (box.maxY - cam.y);
        float z1 = (float) (box.maxZ - cam.z);

        // The faces in order are min z, max z, min x, max x, top (max y) and bottom (min y).
        quad(consumer, pose, color, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        quad(consumer, pose, color, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(consumer, pose, color, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(consumer, pose, color, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(consumer, pose, color, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(consumer, pose, color, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, int color,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        consumer.addVertex(pose, x0, y0, z0).setColor(color);
        consumer.addVertex(pose, x1, y1, z1).setColor(color);
        consumer.addVertex(pose, x2, y2, z2).setColor(color);
        consumer.addVertex(pose, x3, y3, z3).setColor(color);
    }

    public static int withAlpha(int color, float alpha) {
        // Example: a fill of 0.5 at fade 0.5 gives round(0.25 * 255) = 64; the clamp keeps the
        // result within one byte.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        // & binds tighter than |, so the colour's low 24 bits are kept and its top byte is
        // replaced by the alpha.
        return a << 24 | color & 0xFFFFFF;
    }
}
