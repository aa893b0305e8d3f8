/*
 * A thin wrapper over a bound PoseStack whose rotation methods take degrees. bind must be called
 * before any other method, because each one uses the stored stack directly.
 */
package evo.systems.cosmetic.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

public class MatrixStackHelper {

    private PoseStack matrices;

    public void bind(PoseStack matrices) {
        this.matrices = matrices;
    }

    public void push() {
        matrices.pushPose();
    }

    public void pop() {
        matrices.popPose();
    }

    public PoseStack get() {
        return matrices;
    }

    public void translate(float x, float y, float z) {
        matrices.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        matrices.scale(x, y, z);
    }

    public void rotateX(float degrees) {
        matrices.mulPose(Axis.XP.rotationDegrees(degrees));
    }

    public void rotateY(float degrees) {
        matrices.mulPose(Axis.YP.rotationDegrees(degrees));
    }

    public void rotateZ(float degrees) {
        matrices.mulPose(Axis.ZP.rotationDegrees(degrees));
    }

    /**
     * Multiplies Z, then Y, then X onto the pose, so vertices are rotated about X first, then Y,
     * then Z. Zero angles are skipped.
     */
    public void rotateXYZ(float x, float y, float z) {

        if (z != 0.0F) {
            rotateZ(z);
        }

        if (y != 0.0F) {
            rotateY(y);
        }

        if (x != 0.0F) {
            rotateX(x);
        }
    }
}
