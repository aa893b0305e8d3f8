/*
 * Shifts the pose stack along the X axis by the fixed amount given at construction, whenever
 * applyPose runs.
 */
package evo.hand.pose;

import com.mojang.blaze3d.vertex.PoseStack;

public class MoveXPose extends PoseOp implements PoseApplier {

    float amount;
    
    public MoveXPose(float amount) {
        this.amount = amount;
    }
    
    @Override
    public void applyPose(PoseStack matrices) {
        matrices.translate(amount, 0.0F, 0.0F);
    }
}
