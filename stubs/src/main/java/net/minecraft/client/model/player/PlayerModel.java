// Stand-in for the host's net.minecraft.client.model.player.PlayerModel: only what the mod calls (see README).
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** The player body: head, body, arms and legs under one root, at the host's rest offsets (pixels). */
public class PlayerModel extends net.minecraft.client.model.Model<AvatarRenderState> {
    public final ModelPart head = part(0.0f, 0.0f);
    public final ModelPart body = part(0.0f, 0.0f);
    public final ModelPart rightArm = part(-5.0f, 2.0f);
    public final ModelPart leftArm = part(5.0f, 2.0f);
    public final ModelPart rightLeg = part(-1.9f, 12.0f);
    public final ModelPart leftLeg = part(1.9f, 12.0f);
    private final ModelPart root;

    public PlayerModel() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("head", head);
        children.put("body", body);
        children.put("right_arm", rightArm);
        children.put("left_arm", leftArm);
        children.put("right_leg", rightLeg);
        children.put("left_leg", leftLeg);
        root = new ModelPart(List.of(), children);
    }

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        part.x = x;
        part.y = y;
        return part;
    }

    public ModelPart root() {
        return root;
    }

    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root.translateAndRotate(poseStack);
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
    }
}
