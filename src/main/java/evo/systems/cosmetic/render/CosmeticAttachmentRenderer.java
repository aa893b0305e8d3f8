/*
 * Places attachment cosmetics on a player by moving a shared pose stack to the chosen body part,
 * then applying the cosmetic's own offset, rotation and scale before handing off to the model
 * renderer. Body cosmetics named with the "backpack_" prefix are first checked against the chest
 * slot and equipped wings, which can hide them or push them back. Each render pushes and then pops
 * the stack, so its transforms do not carry over into later rendering. A single lazily created
 * instance is shared through getInstance.
 */
package evo.systems.cosmetic.render;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.cosmetic.AttachmentPoint;
import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.WingCatalog;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Renders attachment cosmetics (hats, wings, etc.) relative to player body parts.
 */
public class CosmeticAttachmentRenderer {

    private static CosmeticAttachmentRenderer instance;

    /**
     * Converts radians to degrees, since model part angles are in radians and the stack helper
     * rotates in degrees, as rotateZ(180.0f) shows.
     */
    private static final float RAD_TO_DEG = 57.295776f;
    /** Sentinel returned by {@link #backpackBackOffset} meaning "do not render". */
    private static final float BACKPACK_HIDDEN = -1.0f;

    /** Local backpack Z offset pushing the pouch back behind a worn chestplate. */
    private static final float CHESTPLATE_BACK_OFFSET = 0.078125f;

    /** Local backpack Z offset while wings are equipped. */
    private static final float WINGS_BACK_OFFSET = 0.1375f;

    private final CosmeticModelRenderer modelRenderer = CosmeticModelRenderer.getInstance();
    /**
     * Rebound at the start of every render, so it always works on the caller's pose stack.
     */
    private final MatrixStackHelper stack = new MatrixStackHelper();

    public static CosmeticAttachmentRenderer getInstance() {
        if (instance == null) {
            instance = new CosmeticAttachmentRenderer();
        }
        return instance;
    }

    /**
     * Renders an attachment cosmetic relative to a body part.
     *
     * @param cosmetic the cosmetic to render
     * @param poseStack the vanilla pose stack
     * @param collector the submit node collector
     * @param packedLight the packed light value
     * @param playerModel the player's model for body part reference
     * @param player the player wearing the cosmetic
     */
    public void render(Cosmetic cosmetic, PoseStack poseStack, SubmitNodeCollector collector, int packedLight, PlayerModel playerModel, AbstractClientPlayer player) {
        float attachmentY = 0.0f;
        float backpackZ = 0.0f;
        if (cosmetic == null || cosmetic.getTexture() == null) {
            return;
        }

        // Worked out before any transform, so a hidden backpack returns without touching the
        // stack.
        backpackZ = backpackBackOffset(cosmetic, player);

        // The sentinel means the backpack must not render at all
        if (backpackZ == BACKPACK_HIDDEN) {
            return;
        }

        stack.bind(poseStack);
        stack.push();
        // Moves to the body part first; the returned lift is added to the cosmetic's own Y offset,
        // e.g. a HEAD cosmetic with offset Y 0.1 is translated by 0.6.
        attachmentY = applyAttachment(cosmetic, playerModel);
        // Half turn about Z, so the offsets and rotations that follow are given in the turned
        // frame.
        stack.rotateZ(180.0f);
        stack.translate(cosmetic.getOffsetX(), cosmetic.getOffsetY() + attachmentY, cosmetic.getOffsetZ() + backpackZ);
        // Rotations run in Y, X, Z order after the translation, followed by a uniform scale.
        stack.rotateY(cosmetic.getRotY());
        stack.rotateX(cosmetic.getRotX());
        stack.rotateZ(cosmetic.getRotZ());
        stack.scale(cosmetic.getScale(), cosmetic.getScale(), cosmetic.getScale());

        modelRenderer.render(cosmetic, poseStack, collector, packedLight, player);

        // Pops the push made above, so the next cosmetic starts again from the caller's pose.
        stack.pop();

    }

    /**
     * Backpack seating: a glider in the chest slot hides the backpack, a
     * chestplate pushes it back, and equipped wings push it back further.
     *
     * @param cosmetic the cosmetic about to render
     * @param player the wearer
     * @return the Z offset for the backpack, or
     *         {@link #BACKPACK_HIDDEN} when the pack must not render
     */
    private float backpackBackOffset(Cosmetic cosmetic, AbstractClientPlayer player) {
        // Only body cosmetics whose name starts with "backpack_" are adjusted; everything else
        // gets a zero offset.
        if (player == null || cosmetic.getAttachment() != AttachmentPoint.BODY) {
            return 0.0f;
        }

        String name = cosmetic.getName();
        if (name == null || !name.startsWith("backpack_")) {
            return 0.0f;
        }

        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // A chest item with the glider component hides the backpack, even when it is also
        // equippable.
        if (chest.has(DataComponents.GLIDER)) {
            return BACKPACK_HIDDEN;
        }

        float offset = 0.0f;
        Equippable equipped = chest.get(DataComponents.EQUIPPABLE);
        // Only an equippable item whose slot is the chest counts as a chestplate.
        if (equipped != null && equipped.slot() == EquipmentSlot.CHEST) {
            offset = CHESTPLATE_BACK_OFFSET;
        }

        // Wings take the larger offset: a chestplate with wings gives max(0.078125, 0.1375) =
        // 0.1375, and wings alone also give 0.1375.
        if (WingCatalog.equippedKey(player.getScoreboardName()) != null) {
            offset = Math.max(offset, WINGS_BACK_OFFSET);
        }
        return offset;
    }

    /**
     * Applies attachment point transformation based on model parts.
     *
     * @param cosmetic the cosmetic being rendered
     * @param playerModel the player model
     * @return the Y offset for the attachment point
     */
    private float applyAttachment(Cosmetic cosmetic, PlayerModel playerModel) {
        // Without a model, the stack is not moved to any part and the lift is zero.
        if (playerModel == null) return 0.0f;

        return switch (cosmetic.getAttachment()) {
            case HEAD -> {
                applyPart(playerModel.head);
                yield 0.5f;
            }
            // Lifts by 0.75 without applying the head part, so the cosmetic does not follow head
            // rotation.
            case ABOVE_HEAD -> 0.75f;
            case BODY -> {
                applyPart(playerModel.body);
                yield -0.3f;
            }
            case RIGHT_ARM -> {
                applyPart(playerModel.rightArm);
                yield -0.25f;
            }
            case LEFT_ARM -> {
                applyPart(playerModel.leftArm);
                yield -0.25f;
            }
            case RIGHT_LEG -> {
                applyPart(playerModel.rightLeg);
                yield -0.35f;
            }
            case LEFT_LEG -> {
                applyPart(playerModel.leftLeg);
                yield -0.35f;
            }
            // Other attachment points get no part transform and no lift.
            default -> 0.0f;
        };
    }

    /**
     * Applies a body part's position and rotation to the model stack.
     *
     * @param part the model part to apply
     */
    private void applyPart(ModelPart part) {
        // Model part positions are in pixels, and multiplying by 0.0625, one sixteenth, converts
        // them to block units.
        stack.translate(part.x * 0.0625f, part.y * 0.0625f, part.z * 0.0625f);
        stack.rotateXYZ(
                part.xRot * RAD_TO_DEG,
                part.yRot * RAD_TO_DEG,
                part.zRot * RAD_TO_DEG
        );
    }
}
