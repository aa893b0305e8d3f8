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
    public final ModelPart head = part(0.0f, 0.0f, box(-4, -8, -4, 8, 8, 8));
    public final ModelPart body = part(0.0f, 0.0f, box(-4, 0, -2, 8, 12, 4));
    public final ModelPart rightArm = part(-5.0f, 2.0f, box(-3, -2, -2, 4, 12, 4));
    public final ModelPart leftArm = part(5.0f, 2.0f, box(-1, -2, -2, 4, 12, 4));
    public final ModelPart rightLeg = part(-1.9f, 12.0f, box(-2, 0, -2, 4, 12, 4));
    public final ModelPart leftLeg = part(1.9f, 12.0f, box(-2, 0, -2, 4, 12, 4));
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

    private static ModelPart part(float x, float y, ModelPart.Cube box) {
        ModelPart part = new ModelPart(List.of(box), Map.of());
        part.x = x;
        part.y = y;
        return part;
    }

    /** A box from (x, y, z) with the given size in pixels, as six faces whose corners run around each face. */
    private static ModelPart.Cube box(float x, float y, float z, float w, float h, float d) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) c[i] = new float[] {x + (i & 1) * w, y + (i >> 1 & 1) * h, z + (i >> 2 & 1) * d};
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}};
        ModelPart.Polygon[] polygons = new ModelPart.Polygon[faces.length];
        for (int f = 0; f < faces.length; f++) {
            ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
            for (int v = 0; v < 4; v++) {
                float[] corner = c[faces[f][v]];
                vertices[v] = new ModelPart.Vertex(corner[0], corner[1], corner[2], v == 1 || v == 2 ? 1 : 0, v >= 2 ? 1 : 0);
            }
            polygons[f] = new ModelPart.Polygon(vertices);
        }
        return new ModelPart.Cube(polygons);
    }

    /** Poses the parts for the state: the stand-in plays no animation, so the head and arms go back to rest. */
    @Override
    public void setupAnim(AvatarRenderState state) {
        for (ModelPart part : List.of(head, rightArm, leftArm)) {
            part.xRot = part.yRot = part.zRot = 0.0f;
            part.z = 0.0f;
        }
    }

    public ModelPart root() {
        return root;
    }

    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root.translateAndRotate(poseStack);
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
    }
}
