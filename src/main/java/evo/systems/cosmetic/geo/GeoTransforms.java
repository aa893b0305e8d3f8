/*
 * Applies a bone's or a cube's transform to a PoseStack, one step per method, so the renderer can
 * compose them in order: offset (X negated), move to the pivot, rotate Z then Y then X, scale, and
 * move back. Model values are in pixels and become blocks by dividing by sixteen; zero angles are
 * skipped. The same order is used by the flat bakers in the melee and menu code.
 */
package evo.systems.cosmetic.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public final class GeoTransforms {
    private static final float MODEL_UNIT = 16f;

    private GeoTransforms() {
    }

    public static void translatePartOffset(GeoBone part, PoseStack matrices) {
        matrices.translate(-part.getOffsetX() / MODEL_UNIT, part.getOffsetY() / MODEL_UNIT, part.getOffsetZ() / MODEL_UNIT);
    }

    public static void translatePartPivot(GeoBone part, PoseStack matrices) {
        matrices.translate(part.getPivotX() / MODEL_UNIT, part.getPivotY() / MODEL_UNIT, part.getPivotZ() / MODEL_UNIT);
    }

    public static void rotatePart(GeoBone part, PoseStack matrices) {
        rotate(matrices, part.getRotX(), part.getRotY(), part.getRotZ());
    }

    public static void scalePart(GeoBone part, PoseStack matrices) {
        matrices.scale(part.getScaleX(), part.getScaleY(), part.getScaleZ());
    }

    public static void translatePartPivotBack(GeoBone part, PoseStack matrices) {
        matrices.translate(-part.getPivotX() / MODEL_UNIT, -part.getPivotY() / MODEL_UNIT, -part.getPivotZ() / MODEL_UNIT);
    }

    public static void translateCubePivot(GeoCube cube, PoseStack matrices) {
        matrices.translate(cube.pivot.x / MODEL_UNIT, cube.pivot.y / MODEL_UNIT, cube.pivot.z / MODEL_UNIT);
    }

    public static void rotateCube(GeoCube cube, PoseStack matrices) {
        rotate(matrices, cube.rotation.x, cube.rotation.y, cube.rotation.z);
    }

    public static void translateCubePivotBack(GeoCube cube, PoseStack matrices) {
        matrices.translate(-cube.pivot.x / MODEL_UNIT, -cube.pivot.y / MODEL_UNIT, -cube.pivot.z / MODEL_UNIT);
    }

    private static void rotate(PoseStack matrices, float x, float y, float z) {
        if (z != 0f) {
            matrices.mulPose(new Quaternionf().rotationZ(z));
        }
        if (y != 0f) {
            matrices.mulPose(new Quaternionf().rotationY(y));
        }
        if (x != 0f) {
            matrices.mulPose(new Quaternionf().rotationX(x));
        }
    }
}
