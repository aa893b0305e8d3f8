/*
 * Common contract for pose steps that each transform a given pose stack in place.
 */
package evo.hand.pose;

import com.mojang.blaze3d.vertex.PoseStack;

public interface PoseApplier {
    void applyPose(PoseStack stack);
}
