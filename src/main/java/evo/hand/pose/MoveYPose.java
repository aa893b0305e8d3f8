/*
 * Shifts the pose stack along the Y axis by the fixed amount given at construction, leaving X and
 * Z untouched.
 */
package evo.hand.pose;

import com.mojang.blaze3d.vertex.PoseStack;

public class MoveYPose extends PoseOp implements PoseApplier {

    float amount;
    
    public MoveYPose(float amount) {
        this.amount = amount;
    }
    
    @Override
    public void applyPose(PoseStack matrices) {
        matrices.translate(0.0F, amount, 0.0F);
    }
}
