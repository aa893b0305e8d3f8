/*
 * Shifts the pose stack along the Z axis by the fixed amount given at construction, leaving X and
 * Y untouched.
 */
package evo.hand.pose;

import com.mojang.blaze3d.vertex.PoseStack;

public class MoveZPose extends PoseOp implements PoseApplier {

    float amount;
    
    public MoveZPose(float amount) {
        this.amount = amount;
    }
    
    @Override
    public void applyPose(PoseStack matrices) {
        matrices.translate(0.0F, 0.0F, amount);
    }
}
