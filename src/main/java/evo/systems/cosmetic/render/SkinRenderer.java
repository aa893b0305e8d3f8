/*
 * Draws a skin cosmetic's parsed geometry in place of the player's body. The first render of a
 * cosmetic id parses its model JSON and caches three things together: the model, a snapshot of
 * every bone's rest pose, and whether it has tail or ear bones. Each render copies the vanilla
 * player model's limb rotations, flips and anchors the pose stack, then hands the model to
 * CosmeticModelRenderer with a pose callback. That callback restores the rest pose, copies the
 * limb rotations onto the mapped bones, and layers SkinAnimator and, for tail/ear models,
 * TailEarAnimator on top.
 */
package evo.systems.cosmetic.render;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.SkinCatalog;
import evo.systems.cosmetic.animation.SkinAnimationData;
import evo.systems.cosmetic.animation.SkinAnimator;
import evo.systems.cosmetic.animation.TailEarAnimator;
import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;

/** Renders a skin cosmetic's geometry, posed after the player model and animated. */
public class SkinRenderer {

    private static SkinRenderer instance;

    /**
     * Lazily creates the shared renderer on first call.
     */
    public static SkinRenderer getInstance() {
        if (instance == null) {
            instance = new SkinRenderer();
        }
        return instance;
    }

    /**
     * Cosmetic names with this prefix carry their catalog key after it, so "skin_x" maps to key
     * "x".
     */
    private static final String SKIN_PREFIX = "skin_";

    private static final float FLIP_Z = 180f;
    private static final float FEET_Y = -1.375f;
    private static final float SKIN_SCALE = 1.0f;

    /**
     * Signs applied to vanilla limb angles: the 180° turn about Z reverses the sense of rotations
     * about X and Y but not about Z.
     */
    private static final float LIMB_SX = -1f;
    private static final float LIMB_SY = -1f;
    private static final float LIMB_SZ = 1f;

    private final CosmeticModelRenderer modelRenderer = CosmeticModelRenderer.getInstance();
    private final MatrixStackHelper stack = new MatrixStackHelper();

    /**
     * These three caches are keyed by cosmetic id and filled together in getDefinition; basePoses
     * holds nine floats per bone: rotation, offset and scale, each as X, Y, Z.
     */
    private final Map<Integer, GeoModel> definitions = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, float[]>> basePoses = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> squishyBones = new ConcurrentHashMap<>();

    /**
     * True only when a level exists, cosmetics are enabled, and the entity is a visible player
     * whose scoreboard name has an equipped skin key; whether the skin's model has loaded is not
     * checked.
     */
    public static boolean shouldHideVanilla(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !CosmeticManager.getInstance().isEnabled()) {
            return false;
        }
        Entity entity = mc.level.getEntity(entityId);
        if (!(entity instanceof AbstractClientPlayer) || ((AbstractClientPlayer) entity).isInvisible()) {
            return false;
        }
        return SkinCatalog.equippedKey(((AbstractClientPlayer) entity).getScoreboardName()) != null;
    }

    public void render(Cosmetic cosmetic, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int light, PlayerModel playerModel, AbstractClientPlayer player) {
        // With no texture or player model there is nothing to pose or draw, so the push/pop pair
        // is never entered.
        if (cosmetic == null || cosmetic.getTexture() == null || playerModel == null) {
            return;
        }

        GeoModel definition = getDefinition(cosmetic);
        if (definition == null) {
            return;
        }

        // A null base pose is tolerated downstream: resetPose skips, and applyLimb treats the base
        // as zero.
        Map<String, float[]> basePose = this.basePoses.get(cosmetic.getId());
        boolean squishyModel = this.squishyBones.getOrDefault(cosmetic.getId(), Boolean.FALSE);
        // Limb angles are copied into fresh arrays now, so the pose callback applies this frame's
        // values.
        LimbPose limbPose = capture(playerModel);
        // The push here is balanced by the pop after submission, so the flip, offset and scale do
        // not leak into later draws.
        this.stack.bind(poseStack);
        this.stack.push();

        this.stack.rotateZ(FLIP_Z);

        this.stack.translate(0, FEET_Y, 0);

        this.stack.scale(SKIN_SCALE, SKIN_SCALE, SKIN_SCALE);

        String[] bones = bonesFor(cosmetic);
        SkinAnimationData animation = SkinCatalog.animation(skinKeyOf(cosmetic));
        // Resetting first matters: animators write bone values in place, and without the reset one
        // frame's changes would carry into the next.
        this.modelRenderer.submitRoots(definition, poseStack, submitNodeCollector, cosmetic.getTexture(), light, () -> {
            resetPose(definition, basePose);
            // The bone array must hold at least six names, ordered head, body, left arm, right
            // arm, left leg, right leg.
            applyLimb(definition, basePose, bones[0], limbPose.head);
            applyLimb(definition, basePose, bones[1], limbPose.body);
            applyLimb(definition, basePose, bones[2], limbPose.leftArm);
            applyLimb(definition, basePose, bones[3], limbPose.rightArm);
            applyLimb(definition, basePose, bones[4], limbPose.leftLeg);
            applyLimb(definition, basePose, bones[5], limbPose.rightLeg);
            // The skin animation runs after the limb copy, so it builds on the vanilla pose; the
            // tail/ear pass runs last.
            SkinAnimator.getInstance().apply(definition, basePose, animation, player);
            if (squishyModel) {
                TailEarAnimator.getInstance().apply(definition, basePose, player);
            }
        });
        this.stack.pop();
    }

    private String[] bonesFor(Cosmetic cosmetic) {
        // A null or unknown key falls back to DEFAULT_BONES.
        SkinCatalog.Skin skin = SkinCatalog.byKey(skinKeyOf(cosmetic));
        return skin == null ? SkinCatalog.DEFAULT_BONES : skin.getBones();
    }

    private static String skinKeyOf(Cosmetic cosmetic) {
        String name = cosmetic.getName();
        // Names without the prefix yield null, which is then passed on to SkinCatalog lookups.
        return (name != null && name.startsWith(SKIN_PREFIX)) ? name.substring(SKIN_PREFIX.length()) : null;
    }

    private LimbPose capture(PlayerModel playerModel) {
        LimbPose pose = new LimbPose();
        pose.head = read(playerModel.head);
        pose.body = read(playerModel.body);
        pose.leftArm = read(playerModel.leftArm);
        pose.rightArm = read(playerModel.rightArm);
        pose.leftLeg = read(playerModel.leftLeg);
        pose.rightLeg = read(playerModel.rightLeg);
        return pose;
    }

    private float[] read(ModelPart part) {
        return new float[] { part.xRot, part.yRot, part.zRot };
    }

    /**
     * Sets an absolute rotation rather than adding to the current one. Example: base X 0.1 and
     * vanilla xRot 0.5 give 0.1 + (-1 × 0.5) = -0.4. A bone name the model lacks is skipped.
     */
    private void applyLimb(GeoModel model, Map<String, float[]> basePose,
                           String boneName, float[] rotation) {
        GeoBone bone = model.findPart(boneName).orElse(null);
        if (bone == null) {
            return;
        }

        float[] base = basePose == null ? null : basePose.get(boneName);
        float baseX = base == null ? 0f : base[0];
        float baseY = base == null ? 0f : base[1];
        float baseZ = base == null ? 0f : base[2];

        bone.setRotX(baseX + LIMB_SX * rotation[0]);
        bone.setRotY(baseY + LIMB_SY * rotation[1]);
        bone.setRotZ(baseZ + LIMB_SZ * rotation[2]);
    }

    private void resetPose(GeoModel model, Map<String, float[]> basePose) {
        if (basePose == null) {
            return;
        }
        // Walks every root and, recursively, every child.
        for (GeoBone root : model.roots) {
            resetPart(root, basePose);
        }
    }

    private void resetPart(GeoBone bone, Map<String, float[]> basePose) {
        float[] base = basePose.get(bone.name);
        // Bones absent from the snapshot keep their current values, but their children are still
        // visited.
        if (base != null) {
            bone.setRotX(base[0]);
            bone.setRotY(base[1]);
            bone.setRotZ(base[2]);
            bone.setOffsetX(base[3]);
            bone.setOffsetY(base[4]);
            bone.setOffsetZ(base[5]);
            bone.setScaleX(base[6]);
            bone.setScaleY(base[7]);
            bone.setScaleZ(base[8]);
        }
        for (GeoBone child : bone.children) {
            resetPart(child, basePose);
        }
    }

    /**
     * A null JSON or a failed parse is not cached, so both are retried on every render.
     */
    private GeoModel getDefinition(Cosmetic cosmetic) {
        int id = cosmetic.getId();
        GeoModel cached = this.definitions.get(id);
        if (cached != null) {
            return cached;
        }
        if (cosmetic.getModelJson() == null) {
            return null;
        }
        GeoModel parsed = GeometryParser.parse(cosmetic.getModelJson());
        if (parsed != null) {
            this.definitions.put(id, parsed);
            this.basePoses.put(id, snapshot(parsed));
            // Marks the model for the tail/ear pass if it has a "Tail" or "LeftEar" bone.
            this.squishyBones.put(id, parsed.findPart("Tail").isPresent() || parsed.findPart("LeftEar").isPresent());
        }
        return parsed;
    }

    /**
     * Taken right after parsing, before any animation touches the bones, so it records the
     * authored rest pose. If two bones share a name, the later one visited wins.
     */
    private Map<String, float[]> snapshot(GeoModel model) {
        Map<String, float[]> pose = new HashMap<>();
        for (GeoBone root : model.roots) {
            snapshotPart(root, pose);
        }
        return pose;
    }

    private void snapshotPart(GeoBone bone, Map<String, float[]> pose) {
        pose.put(bone.name, new float[] {
                bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                bone.getOffsetX(), bone.getOffsetY(), bone.getOffsetZ(),
                bone.getScaleX(), bone.getScaleY(), bone.getScaleZ() });
        for (GeoBone child : bone.children) {
            snapshotPart(child, pose);
        }
    }

    /**
     * Holds one render's vanilla limb angles as {xRot, yRot, zRot}.
     */
    private static final class LimbPose {
        float[] head;
        float[] body;
        float[] leftArm;
        float[] rightArm;
        float[] leftLeg;
        float[] rightLeg;
    }
}
