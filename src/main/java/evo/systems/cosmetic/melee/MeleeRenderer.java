/*
 * Draws an equipped melee weapon skin from per-bone mesh data, in first person and in third
 * person. renderFirstPerson and renderThirdPerson each push a view transform onto the PoseStack
 * and build one bone-to-model matrix per bone into a reusable BoneBuffer, either animated or in
 * the rest pose. They then submit the meshes through submitGeometry, drawing vanilla player arms
 * at the two hand bones in first person. The first first-person call after beginHands takes the
 * primary controller and buffer and records the model, skin and mirroring. deferHandItem stores a
 * stack, and flushHandItem then replays the primary view chain to place that item at the left hand
 * bone. All scratch matrices and hand state are fields of the single instance and are shared by
 * every call.
 */
package evo.systems.cosmetic.melee;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MeleeRenderer {

    /**
     * The single shared instance; the scratch buffers and hand state below persist in it from call
     * to call.
     */
    private static final MeleeRenderer INSTANCE = new MeleeRenderer();

    // Model units are pixels; 16 of them make one block.
    private static final float MODEL_SCALE = 16.0F;

    // Rotation about Z applied to the third-person model.
    private static final float MODEL_FLIP_DEGREES = 180.0F;
    /**
     * Pi over 180; buildWorld uses it to turn animation angles given in degrees into radians
     * before combining them with the rest rotations.
     */
    private static final float DEGREES_TO_RADIANS = 0.017453292F;

    // Offset from a hand bone to where the vanilla arm is drawn
    private static final float ARM_ALIGN_X = 1.0F / MODEL_SCALE;
    /**
     * Both values are already divided by 16, so they are in blocks: one pixel sideways and eight
     * pixels up from the hand bone.
     */
    private static final float ARM_ALIGN_Y = 8.0F / MODEL_SCALE;
    
    // Bone whose pivot is moved to the frame origin in third person.
    private static final String  THIRD_PERSON_ANCHOR = "thirdperson_hand";

    // x, y, z offset of third person model
    private static final float HAND_OFFSET_X = 1.0F;
    /**
     * These are in pixels and renderThirdPerson divides them by MODEL_SCALE, so the right hand
     * gets (0.0625, 0.125, -0.625) blocks and the left hand negates x.
     */
    private static final float HAND_OFFSET_Y = 2.0F;
    private static final float HAND_OFFSET_Z = -10.0F;

    // Vanilla simularity when swapping the weapons and equipping
    private static final float EQUIP_DROP = -0.6F;
    
    /**
     * Scaling x by -1 mirrors the frame, which also reverses triangle winding; submitPass
     * compensates by reversing vertex order.
     */
    private static final float MIRROR_SIGN = -1.0F;
    /**
     * Grip point in the left hand bone's frame after the arm alignment, in blocks: (0.375, 0.6875,
     * 0).
     */
    private static final float HAND_GRIP_X = 6.0F / MODEL_SCALE;
    private static final float HAND_GRIP_Y = 11.0F / MODEL_SCALE;
    
    // Minimum depth in front of the camera for the hand item to be drawn.
    private static final float MIN_HAND_ITEM_DEPTH = 0.05F;

    // Direction of the vanilla held item from the camera.
    private static final float VANILLA_ITEM_X = 0.56F;
    /**
     * Only the direction matters: flushHandItem rotates this vector onto the direction of the grip
     * and flips the x sign by hand.
     */
    private static final float VANILLA_ITEM_Y = -0.52F;
    private static final float VANILLA_ITEM_Z = -0.72F;

    // Four vertices of position, uv and normal => 32 floats per face
    private static final int FACE_STRIDE = 32;

    // Per-bone scratch matrices, grown on demand
    private static final class BoneBuffer {

        // Bone-to-model matrices, composed through the parents
        private Matrix4f[]   world    = new Matrix4f[0];
        // Final pose matrix
        private Matrix4f[]   combined = new Matrix4f[0];
        // Normal matrices per bone
        private Matrix3f[]   normals  = new Matrix3f[0];

        /**
         * Whether each bone's mesh is emitted; buildWorld or buildRest fills it before every
         * submit.
         */
        private boolean[]  visible = new boolean[0];

        /**
         * Only grows, judged by the length of world: a smaller model reuses the larger arrays and
         * reads just its first boneCount slots. On growth all four arrays are replaced, so earlier
         * matrices are lost and visible starts all false until a build pass fills it.
         */
        private void ensureCapacity(int boneCount) {
            if (world.length >= boneCount) {
                return;
            }
            world    = new Matrix4f[boneCount];
            combined = new Matrix4f[boneCount];
            normals  = new Matrix3f[boneCount];
            visible  = new boolean[boneCount];
            for (int i = 0; i < boneCount; i++) {
                world[i]    = new Matrix4f();
                combined[i] = new Matrix4f();
                normals[i]  = new Matrix3f();
            }
        }
    }

    // Bone matrices for the primary hand; the off hand and third person use the secondary buffer.
    private final BoneBuffer primaryBones   = new BoneBuffer();
    /**
     * Shared by the off hand and third person, so whichever builds last overwrites the other's
     * matrices.
     */
    private final BoneBuffer secondaryBones = new BoneBuffer();

    // Per-bone holy bone flag
    private boolean[] holy = new boolean[0];

    /**
     * Skin key the holy flags were computed for; prepareHolyBones recomputes them when this key or
     * the bone count changes.
     */
    private String holyKey;

    /**
     * Result of markBranches for the cached skin; when false, submitGeometry skips the second
     * pass.
     */
    private boolean holyPresent;

    // Set once the primary hand has been drawn
    private boolean  primaryClaimed;
    /**
     * Mirroring of the last primary first-person render; flushHandItem reuses it so the item
     * follows the same side. beginHands does not reset it.
     */
    private boolean  handMirrored;

    // Inputs for flushHandItem
    private MeleeModel handModel;
    /**
     * handModel and handSkin are set only by a primary first-person render and cleared by
     * beginHands.
     */
    private MeleeSkin  handSkin;
    private ItemStack  handItem;
    private float      handItemEquipProgress;

    /**
     * Bone-local transform, reset to identity for each bone and then composed into the buffer.
     */
    private final Matrix4f local  = new Matrix4f();

    // Scratch for placing the arm and the hand item
    private final Matrix4f armPose  = new Matrix4f();
    /**
     * Inverse of the frame flushHandItem receives, used to express the grip relative to that
     * frame.
     */
    private final Matrix4f itemBaseInverse  = new Matrix4f();
    private final Vector3f itemAnchor = new Vector3f();
    private final Quaternionf itemFacing  = new Quaternionf();

    // Scratch values reused across bones and vertices.
    private final Matrix3f boneNormal  = new Matrix3f();
    private final Quaternionf rotation     = new Quaternionf();
    private final Vector3f normal    = new Vector3f();


    /**
     * Private, so getInstance is the only way to reach the renderer.
     */
    private MeleeRenderer() {}

    public static MeleeRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Resets the per-frame hand state so the next renderFirstPerson becomes the primary draw
     * again; call before the hands are rendered.
     */
    public void beginHands() {
        handModel = null;
        handSkin  = null;
        handItem  = null;
        primaryClaimed = false;
    }

    /**
     * Stores the stack for flushHandItem only when an equipped skin has a loaded model. Returning
     * false tells the caller nothing was deferred. It does not check that a primary render has
     * happened.
     */
    public boolean deferHandItem(ItemStack stack, float equipProgress) {
        MeleeSkin skin = MeleeSkinCatalog.equipped();
        if (skin != null && MeleeModelLoader.get(skin) != null) {
            handItem = stack;
            handItemEquipProgress = equipProgress;
            return true;
        }
        return false;
    }

    /**
     * Draws the deferred item at the grip of the primary model's left hand bone. handItem is
     * cleared before the checks, so each deferral draws at most once and is dropped if any piece
     * is missing. It reads the primary buffer's matrices from the last renderFirstPerson, so it
     * must come after that call in the same frame.
     */
    public void flushHandItem(AbstractClientPlayer player, PoseStack pose, SubmitNodeCollector submit, int light) {
        ItemStack stack = handItem;
        MeleeModel model = handModel;
        MeleeSkin skin = handSkin;
        handItem = null;
        if (stack == null || model == null || skin == null) {
            return;
        }
        int handBone = model.getLeftHandBone();
        // The index must fit the primary buffer, whose size was set by the last build.
        if (handBone < 0 || handBone >= primaryBones.world.length) {
            return;
        }

        // Inverse of the incoming frame, so the grip can be expressed relative to it
        itemBaseInverse.set(pose.last().pose()).invertAffine();
        pose.pushPose();
        // Same equip drop, mirror and view chain as renderFirstPerson, so the computed grip
        // matches the drawn model.
        pose.translate(0.0F, handItemEquipProgress * EQUIP_DROP, 0.0F);
        if (handMirrored) {
            pose.scale(MIRROR_SIGN, 1.0F, 1.0F);
        }
        applyView(model, skin, MeleeAnimationController.getInstance(), pose);

        // Same arm chain as submitArm, so the grip lands on the drawn hand
        pose.mulPose(armPose.set(primaryBones.world[handBone]).translate(ARM_ALIGN_X, ARM_ALIGN_Y, 0.0F));

        // The grip position relative to the incoming frame
        itemBaseInverse.mul(pose.last().pose()).transformPosition(HAND_GRIP_X, HAND_GRIP_Y, 0.0F, itemAnchor);
        pose.popPose();

        // The frame looks down -z, so a grip behind the camera or closer than 0.05 is skipped.
        // Example: an anchor z of -0.4 gives depth 0.4, which is drawn.
        float depth = -itemAnchor.z;
        if (depth < MIN_HAND_ITEM_DEPTH) {
            return;
        }

        // Turn the vanilla item direction onto the grip: +x in the right hand, -x in the left hand
        float seatX = handMirrored ? VANILLA_ITEM_X : -VANILLA_ITEM_X;
        // rotationTo gives the shortest rotation taking the vanilla item direction onto the
        // direction from the origin to the grip. The item keeps its vanilla orientation relative
        // to the line of sight while it moves with the hand.
        itemFacing.rotationTo(seatX, VANILLA_ITEM_Y, VANILLA_ITEM_Z, itemAnchor.x, itemAnchor.y, itemAnchor.z);

        pose.pushPose();
        pose.translate(itemAnchor.x, itemAnchor.y, itemAnchor.z);
        pose.mulPose(itemFacing);
        // The item sits on the model's left hand bone, which appears on the right when the scene
        // is mirrored, hence the right-hand context.
        ItemDisplayContext context = handMirrored ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        Minecraft.getInstance().gameRenderer.itemInHandRenderer.renderItem(player, stack, context, pose, submit, light);
        pose.popPose();
    }


    /**
     * Returns false when no skin is equipped or the controller yields no model, so the caller
     * draws normally. The first call since beginHands is primary: it uses the main controller and
     * primary buffer, draws both vanilla arms and records state for flushHandItem. Later calls use
     * the off-hand controller and secondary buffer, with no arms.
     */
    public boolean renderFirstPerson(AbstractClientPlayer player, InteractionHand hand, PoseStack pose, SubmitNodeCollector submit, int light, float equipProgress) {

        MeleeSkin skin = MeleeSkinCatalog.equipped();
        if (skin == null) {
            return false;
        }

        // Mirror the scene for left handed players so the model is centered on the real hand
        HumanoidArm arm = (hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite());
        // Example: the main hand of a left-handed player maps to LEFT, so mirrored is true; that
        // player's off hand maps to RIGHT.
        boolean mirrored = (arm == HumanoidArm.LEFT);
        boolean primary = !primaryClaimed;
        MeleeAnimationController controller = primary ? MeleeAnimationController.getInstance() : MeleeAnimationController.offHand();
        MeleeModel model = controller.prepare(player, hand);
        if (model == null) {
            return false;
        }
        BoneBuffer bones = primary ? primaryBones : secondaryBones;

        // The equip drop is applied outermost, before the mirror and the view chain, so it lowers
        // the whole model regardless of the animated camera.
        pose.pushPose();
        pose.translate(0.0F, equipProgress * EQUIP_DROP, 0.0F);
        if (mirrored) {
            pose.scale(MIRROR_SIGN, 1.0F, 1.0F);
        }
        applyView(model, skin, controller, pose);

        buildWorld(bones, model, controller.pose(), controller.hidden());
        submitGeometry(bones, model, skin, pose, submit, light, mirrored);

        // Draw the vanilla arms at both hand bones.
        if (primary) {
            submitArm(bones, model, model.getRightHandBone(), true, mirrored, player, pose, submit, light);
            submitArm(bones, model, model.getLeftHandBone(), false, mirrored, player, pose, submit, light);
        }
        pose.popPose();

        // Only the primary draw records state, so an off-hand draw cannot redirect the deferred
        // item.
        if (primary) {
            primaryClaimed = true;
            handMirrored = mirrored;
            handModel = model;
            handSkin = skin;
        }
        return true;
    }


    /**
     * Draws the model in its rest pose at the given arm using the secondary buffer, with no
     * animation controller and no vanilla arms; returns false when there is no skin or model.
     */
    public boolean renderThirdPerson(AbstractClientPlayer player, HumanoidArm arm, PoseStack pose, SubmitNodeCollector submit, int light) {

        MeleeSkin skin = MeleeSkinCatalog.equipped();
        MeleeModel model = MeleeModelLoader.get(skin);
        if (skin == null || model == null) {
            return false;
        }

        // Translate to the side
        MeleeSkin.Transform placement = arm == HumanoidArm.RIGHT ? skin.getThirdPersonRightHand() : skin.getThirdPersonLeftHand();
        pose.pushPose();
        // The x offset is mirrored for the left arm. The skin's per-hand placement and a 180
        // degree flip about Z follow.
        pose.translate((arm == HumanoidArm.LEFT ? -1.0F : 1.0F) * HAND_OFFSET_X / MODEL_SCALE, HAND_OFFSET_Y / MODEL_SCALE, HAND_OFFSET_Z / MODEL_SCALE);
        applyTransform(placement, pose);
        pose.mulPose(Axis.ZP.rotationDegrees(MODEL_FLIP_DEGREES));

        // Bring the anchor bone's pivot to the frame origin.
        Integer anchor = model.getBoneIndex().get(THIRD_PERSON_ANCHOR);
        if (anchor != null) {
            // Without this bone the model is placed relative to its own origin.
            pose.translate(-model.pivotX(anchor) / MODEL_SCALE, -model.pivotY(anchor) / MODEL_SCALE, -model.pivotZ(anchor) / MODEL_SCALE);
        }

        buildRest(secondaryBones, model);
        submitGeometry(secondaryBones, model, skin, pose, submit, light, false);
        pose.popPose();
        return true;
    }

    // Camera bone, first-person tuning and view anchor.
    private void applyView(MeleeModel model, MeleeSkin skin, MeleeAnimationController controller, PoseStack pose) {
        // Camera bone motion is applied first, then the skin's first-person transform, then the
        // anchor offset, which therefore acts innermost in model space.
        applyCamera(model, controller, pose);
        applyTransform(skin.getFirstPerson(), pose);
        applyViewAnchor(model, pose);
    }

    /**
     * Translation in pixels converted to blocks, then rotations about X, Y and Z in degrees, then
     * scale; each array needs at least three entries.
     */
    private static void applyTransform(MeleeSkin.Transform transform, PoseStack pose) {
        float[] t = transform.translation();
        float[] r = transform.rotation();
        float[] s = transform.scale();
        pose.translate(t[0] / MODEL_SCALE, t[1] / MODEL_SCALE, t[2] / MODEL_SCALE);
        pose.mulPose(Axis.XP.rotationDegrees(r[0]));
        pose.mulPose(Axis.YP.rotationDegrees(r[1]));
        pose.mulPose(Axis.ZP.rotationDegrees(r[2]));
        pose.scale(s[0], s[1], s[2]);
    }

    // Applies the animated "camera" bone to the view.
    private void applyCamera(MeleeModel model, MeleeAnimationController controller, PoseStack pose) {
        // A negative index means the model has no camera bone.
        int camera = model.getCameraBone();
        if (camera < 0) {
            return;
        }

        float[] animationPose = controller.pose();
        // Each bone's pose takes nine floats: rotation x, y, z at 0 to 2, translation at 3 to 5
        // and scale at 6 to 8. Example: camera bone 2 reads from offset 18 and needs a length of
        // at least 27, or the camera step is skipped.
        int offset = camera * 9;
        if (offset + 9 > animationPose.length) {
            return;
        }

        // The camera bone negates the Y and Z translation and the Z rotation and applies rotations
        // Z, Y, X; buildWorld uses its own sign pattern for ordinary bones.
        pose.translate(animationPose[offset + 3] / MODEL_SCALE, -animationPose[offset + 3 + 1] / MODEL_SCALE,
                -animationPose[offset + 3 + 2] / MODEL_SCALE);
        pose.mulPose(Axis.ZP.rotationDegrees(-animationPose[offset + 2]));
        pose.mulPose(Axis.YP.rotationDegrees(animationPose[offset + 1]));
        pose.mulPose(Axis.XP.rotationDegrees(animationPose[offset]));
    }

    /**
     * Moves the pivot of the model's view anchor bone to the origin.
     */
    private void applyViewAnchor(MeleeModel model, PoseStack pose) {
        // A negative index means no view anchor, so no offset is applied.
        int anchor = model.getViewAnchorBone();
        if (anchor < 0) {
            return;
        }
        pose.translate(-model.pivotX(anchor) / MODEL_SCALE, -model.pivotY(anchor) / MODEL_SCALE,
                -model.pivotZ(anchor) / MODEL_SCALE);
    }

    // Bone matrices in the rest pose, with the hand bones hidden.
    private void buildRest(BoneBuffer bones, MeleeModel model) {
        int boneCount = model.boneCount();
        bones.ensureCapacity(boneCount);
        for (int bone = 0; bone < boneCount; bone++) {
            bones.visible[bone] = true;
            local.identity();
            // Unit scale and no translation, so each bone only turns about its pivot by its rest
            // rotation.
            applyPivotRotation(model, bone, model.restRotationX(bone), model.restRotationY(bone), model.restRotationZ(bone), 1.0F, 1.0F, 1.0F);
            compose(bones, model, bone);
        }
        hideHands(bones, model);
    }

    // Bone matrices posed by the animation: rotation, translation and scale per bone, nine floats each.
    private void buildWorld(BoneBuffer bones, MeleeModel model, float[] animation, boolean[] hidden) {
        int boneCount = model.boneCount();
        bones.ensureCapacity(boneCount);
        for (int bone = 0; bone < boneCount; bone++) {
            // A hidden array shorter than the model leaves the extra bones visible.
            bones.visible[bone] = bone >= hidden.length || !hidden[bone];
            int offset = bone * 9;

            local.identity();
            // The pixel translation is converted to blocks with x negated. Animation angles in
            // degrees are added to the rest radians, with x and y subtracted and z added. Example:
            // rest 0 with animation x of 90 gives a pitch of minus pi over two.
            local.translate(-animation[offset + 3] / MODEL_SCALE, animation[offset + 3 + 1] / MODEL_SCALE, animation[offset + 3 + 2] / MODEL_SCALE);
            applyPivotRotation(model, bone,
                    model.restRotationX(bone) - animation[offset] * DEGREES_TO_RADIANS,
                    model.restRotationY(bone) - animation[offset + 1] * DEGREES_TO_RADIANS,
                    model.restRotationZ(bone) + animation[offset + 2] * DEGREES_TO_RADIANS,
                    animation[offset + 6], animation[offset + 6 + 1], animation[offset + 6 + 2]);
            compose(bones, model, bone);
        }

        // The hand bones are where the vanilla arms are drawn, so their own cubes stay hidden.
        hideHands(bones, model);
    }

    /**
     * A negative index means the model lacks that hand bone.
     */
    private void hideHands(BoneBuffer bones, MeleeModel model) {
        if (model.getRightHandBone() >= 0) {
            bones.visible[model.getRightHandBone()] = false;
        }
        if (model.getLeftHandBone() >= 0) {
            bones.visible[model.getLeftHandBone()] = false;
        }
    }

    // Rotates and scales the local matrix about the bone's pivot.
    private void applyPivotRotation(MeleeModel model, int bone, float pitch, float yaw, float roll, float scaleX, float scaleY, float scaleZ) {
        // Moves to the pivot, rotates Z then Y then X, scales, then moves back, so the bone turns
        // and scales about its pivot rather than the model origin.
        float px = model.pivotX(bone) / MODEL_SCALE;
        float py = model.pivotY(bone) / MODEL_SCALE;
        float pz = model.pivotZ(bone) / MODEL_SCALE;
        local.translate(px, py, pz);
        rotation.rotationZ(roll).rotateY(yaw).rotateX(pitch);
        local.rotate(rotation);
        local.scale(scaleX, scaleY, scaleZ);
        local.translate(-px, -py, -pz);
    }

    private void compose(BoneBuffer bones, MeleeModel model, int bone) {
        // Reads world[parent] as already built, so this relies on every parent index being lower
        // than its child's.
        int parent = model.parentOf(bone);
        if (parent < 0) {
            bones.world[bone].set(local);
        } else {
            bones.world[bone].set(bones.world[parent]).mul(local);
        }
    }

    // Regular pass, then a holy pass for the holy bones if the skin has any.
    private void submitGeometry(BoneBuffer bones, MeleeModel model, MeleeSkin skin, PoseStack pose, SubmitNodeCollector submit, int light, boolean mirrored) {
        prepareHolyBones(model, skin);
        Identifier texture = skin.getTexture();
        // Both passes use the skin texture. The regular pass takes unflagged bones and the holy
        // pass only flagged ones, so no bone is drawn twice.
        submitPass(bones, model, RenderTypes.entityTranslucent(texture), pose, submit, light, false, mirrored);
        if (holyPresent) {
            submitPass(bones, model, HolyRenderTypes.holy(texture), pose, submit, light, true, mirrored);
        }
    }


    // Caches the per-bone holy flags for the current skin.
    private void prepareHolyBones(MeleeModel model, MeleeSkin skin) {
        int boneCount = model.boneCount();
        // The cache hits only when both the key and the bone count match, so the same skin on a
        // model with a different bone count rebuilds the flags.
        if (skin.getKey().equals(holyKey) && holy.length == boneCount) {
            return;
        }
        holyKey = skin.getKey();
        holy = new boolean[boneCount];
        holyPresent = model.markBranches(skin.getHolyBones(), holy);
    }

    private void submitPass(BoneBuffer bones, MeleeModel model, RenderType renderType, PoseStack pose, SubmitNodeCollector submit, int light, boolean holyBoneOnly, boolean mirrored) {
        int boneCount = model.boneCount();
        // The callback reads bones, holy and the mesh data whenever the collector runs it, and
        // writes combined and normals for each bone it draws.
        submit.submitCustomGeometry(pose, renderType, (pose2, vertices) -> {
            Matrix4f transform = null;
            Matrix3f normalTransform = null;
            float[] mesh = null;
            int cursor = 0;
            int end = 0;
            for (int bone = 0; bone < boneCount; bone++) {
                mesh = model.meshOf(bone);
                // Skips bones with no mesh, hidden bones and bones that belong to the other pass.
                if (mesh == null || !bones.visible[bone] || holy[bone] != holyBoneOnly) {
                    continue;
                }
                // Vertex matrix is the callback's pose times the bone-to-model matrix; the normal
                // matrix uses the 3x3 part of the bone matrix.
                transform = bones.combined[bone].set(pose2.pose()).mul(bones.world[bone]);
                normalTransform = bones.normals[bone].set(pose2.normal()).mul(boneNormal.set(bones.world[bone]));
                end = mesh.length;
                if (mirrored) {
                    // Mirroring flips the winding, so each face is emitted in reverse vertex order
                    for (cursor = 0; cursor < end; cursor += FACE_STRIDE) {
                        for (int vertex = 3; vertex >= 0; vertex--) {
                            submitVertex(vertices, transform, normalTransform, mesh, cursor + vertex * 8, light);
                        }
                    }
                } else {
                    // Each vertex is eight floats: position at 0 to 2, uv at 3 and 4, normal at 5
                    // to 7.
                    for (cursor = 0; cursor < end; cursor += 8) {
                        submitVertex(vertices, transform, normalTransform, mesh, cursor, light);
                    }
                }
            }
        });
    }

    private void submitVertex(VertexConsumer vertices, Matrix4f transform, Matrix3f normalTransform, float[] mesh, int offset, int light) {
        // The normal is renormalized after transforming because bone scale changes its length;
        // every vertex is opaque white with no overlay.
        normal.set(mesh[offset + 5], mesh[offset + 6], mesh[offset + 7]).mul(normalTransform).normalize();
        vertices.addVertex(transform, mesh[offset], mesh[offset + 1], mesh[offset + 2]).setColor(1.0F, 1.0F, 1.0F, 1.0F)
                .setUv(mesh[offset + 3], mesh[offset + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * Draws one vanilla arm at the pose of a hand bone.
     */
    private void submitArm(BoneBuffer bones, MeleeModel model, int handBone, boolean rightSide, boolean mirrored, AbstractClientPlayer player, PoseStack pose, SubmitNodeCollector submit, int light) {
        if (handBone < 0) {
            return;
        }
        // Gets the players player renderer to get access to their arm
        AvatarRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(player);
        if (renderer == null) {
            return;
        }
        Identifier skin = player.getSkin().body().texturePath();
        // The right side unmirrored, or the left side mirrored, draws the vanilla right arm; the
        // other two cases draw the left arm.
        boolean realArm = (rightSide != mirrored);

        // One pixel inward per side and eight pixels up; flushHandItem uses the same +ARM_ALIGN_X
        // for the left bone so the grip matches this arm.
        armPose.set(bones.world[handBone]).translate(rightSide ? -ARM_ALIGN_X : ARM_ALIGN_X, ARM_ALIGN_Y, 0.0F);

        pose.pushPose();
        pose.mulPose(armPose);
        // A second x flip inside the arm frame, paired with the outer mirror applied in
        // renderFirstPerson.
        if (mirrored) {
            pose.scale(MIRROR_SIGN, 1.0F, 1.0F);
        }
        if (realArm) {
            renderer.renderRightHand(pose, submit, light, skin, player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
        } else {
            renderer.renderLeftHand(pose, submit, light, skin, player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
        }
        pose.popPose();
    }

}
