/*
 * Draws a camera model in a player's main hand in third person whenever that hand is empty and the
 * player is tracked as holding camera gear. It hooks the start of the arm-with-item submit and
 * resolves the render state back to a live player by entity id. It then looks up the held gear by
 * scoreboard name in RemoteGearTracker and submits the model through CameraItemRenderer under a
 * pushed pose. The vanilla arm rendering still runs afterwards, because the hook never cancels.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.photo.CameraItemRenderer;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.RemoteGearTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerItemInHandLayer.class)
public abstract class CameraGearHandLayerMixin {

    /** Rotation of the camera's third-person grip in the hand. */
    @Unique private static final float HAND_PITCH_DEGREES = -90.0f;
    @Unique private static final float HAND_YAW_DEGREES = 180.0f;

    @Inject(
            method =
                    "submitArmWithItem(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At("HEAD"))
    private void evo$renderCameraGear(
            AvatarRenderState playerRenderState,
            ItemStackRenderState itemStackRenderState,
            ItemStack itemStack,
            HumanoidArm hand,
            PoseStack matrices,
            SubmitNodeCollector queue,
            int lightCoords,
            CallbackInfo ci) {
        // The whole feature is gated on the camera module; while it is disabled, nothing extra is
        // submitted.
        if (!CameraModule.INSTANCE.isEnabled()) return;
        // A held item always owns this hand, so no camera is drawn on top of it.
        if (!itemStack.isEmpty()) return;

        Minecraft client = Minecraft.getInstance();
        AbstractClientPlayer player = evo$resolve(client, playerRenderState);
        if (player == null) return;
        // The off hand never shows the camera; only the player's main arm gets it.
        if (hand != player.getMainArm()) return;

        // Only draw the camera for players known to be holding camera gear.
        RemoteGearTracker.Held held = RemoteGearTracker.heldBy(player.getScoreboardName());
        // Both a missing tracker entry and gear NONE mean there is nothing to draw.
        if (held == null || held.gear() == PhotoGear.NONE) return;

        // Position at the player's hand, then rotate into the camera's grip.
        AvatarRenderer<?> playerRenderer = client.getEntityRenderDispatcher().getPlayerRenderer(player);
        if (playerRenderer == null) return;
        // The pushed pose isolates the hand translation and rotations, and the matching pop
        // restores the stack before vanilla drawing continues.
        matrices.pushPose();
        playerRenderer.getModel().translateToHand(playerRenderState, hand, matrices);
        // Pitch is multiplied in before yaw; swapping the order gives a different grip
        // orientation.
        matrices.mulPose(Axis.XP.rotationDegrees(HAND_PITCH_DEGREES));
        matrices.mulPose(Axis.YP.rotationDegrees(HAND_YAW_DEGREES));
        CameraItemRenderer.getInstance()
                .submitThirdPerson(held.gear(), held.photoId(),
                        CameraModule.INSTANCE.aspect(), matrices, queue, lightCoords);
        matrices.popPose();
    }

    @Unique
    private static AbstractClientPlayer evo$resolve(Minecraft client, AvatarRenderState playerRenderState) {
        if (client.level == null) return null;
        // The render state carries only an entity id, so the player is looked up in the client
        // level; a missing level or a non-player entity yields null.
        Entity entity = client.level.getEntity(playerRenderState.id);
        return entity instanceof AbstractClientPlayer player ? player : null;
    }
}
