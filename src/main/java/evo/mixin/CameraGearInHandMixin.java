/*
 * Draws camera gear in first person by hooking two vanilla hand-render methods at their start. The
 * per-frame hook runs first: it hides every hand while a capture is armed, or draws the held photo
 * in a map-style pose and cancels vanilla. Otherwise vanilla goes on, and its per-arm call reaches
 * the second hook, which draws the camera or tripod on an empty main hand and lets vanilla
 * continue. Both hooks read the held gear and photo id from the PhotoGearState singleton, and the
 * aspect from CameraModule.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.photo.CameraItemRenderer;
import evo.systems.photo.PhotoCapture;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the camera gear in the player's empty main hand while the Camera
 * module is enabled: the held photo in a map-like two-handed pose, or the
 * camera / tripod on the main arm. Hands are hidden entirely while a photo
 * capture is armed.
 */
@Mixin(value = ItemInHandRenderer.class, priority = 900)
public abstract class CameraGearInHandMixin {

    // Transform values of the vanilla held-map pose, reused for the held photo.
    @Unique private static final float MAP_BOB_VERTICAL = -0.2F;
    @Unique private static final float MAP_BOB_DEPTH = -0.4F;
    @Unique private static final float MAP_LIFT = 0.04F;
    @Unique private static final float MAP_TILT_DROP = -0.6F;
    @Unique private static final float MAP_DEPTH = -0.72F;
    @Unique private static final float MAP_TILT_DEGREES = -85.0F;
    @Unique private static final float MAP_SWING_DEGREES = 20.0F;
    @Unique private static final float MAP_HAND_YAW = 90.0F;
    @Unique private static final float HALF = 0.5F;

    /**
     * Mixin implements these abstract invokers at runtime, so they call the renderer's private
     * helpers directly.
     */
    @Invoker("applyItemArmTransform")
    abstract void evo$applyItemArmTransform(PoseStack matrices, HumanoidArm arm, float equipProgress);
    @Invoker("applyItemArmAttackTransform")
    abstract void evo$applyItemArmAttackTransform(PoseStack matrices, HumanoidArm arm, float swingProgress);
    @Invoker("calculateMapTilt")
    abstract float evo$calculateMapTilt(float pitch);
    @Invoker("renderMapHand")
    abstract void evo$renderMapHand(PoseStack matrices, SubmitNodeCollector queue, int light, HumanoidArm arm);

    /**
     * Cancels hand rendering while a capture is armed, and replaces it with
     * the held-photo pose when the module is enabled, the main hand is empty
     * and the held gear is a photo.
     */
    @Inject(method = "submitHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/player/LocalPlayer;I)V", at = @At("HEAD"), cancellable = true)
    private void evo$handleCameraGear(
            final float tickProgress, final PoseStack matrices,
            final SubmitNodeCollector queue,
            final LocalPlayer player, final int light,
            final CallbackInfo callback) {
        // This check comes before the module check, so hands stay hidden during an armed capture
        // even when the Camera module is disabled.
        if (PhotoCapture.getInstance().isArmed()) {
            callback.cancel();
            return;
        }
        // With an item in the main hand, vanilla draws it unchanged and no gear is shown.
        if (!CameraModule.INSTANCE.isEnabled() || !player.getMainHandItem().isEmpty()) {
            return;
        }

        final PhotoGearState slots = PhotoGearState.getInstance();
        // Camera and tripod fall through to vanilla here and are drawn later by
        // evo$renderCameraGear on the per-arm call.
        if (slots.heldGear() != PhotoGear.PHOTO) {
            return;
        }

        submitHeldPhoto(matrices, queue, player, light, tickProgress, slots.photoId());
        // Cancelling after the submit skips the rest of vanilla's hand rendering for this frame,
        // so nothing is drawn over the photo.
        callback.cancel();
    }

    /**
     * Two-handed held-map pose (bob, lift, tilt and swing), with both hands
     * turned by {@code MAP_HAND_YAW}, and the photo card drawn on top.
     */
    @Unique
    private void submitHeldPhoto(final PoseStack matrices,
                                  final SubmitNodeCollector queue,
                                  final LocalPlayer player,
                                  final int light,
                                  final float tickProgress,
                                  final String photoId) {
        // Swing eases through its square root. For example, swing 0.25 gives sqrtSwing 0.5,
        // bobFreq sin(π/4) ≈ 0.707 and bobDepth sin(π/2) = 1.
        final float swing = player.getAttackAnim(tickProgress);
        final float pitch = player.getViewXRot(tickProgress);
        final float sqrtSwing = Mth.sqrt(swing);
        final float bobFreq = Mth.sin(swing * Mth.PI);
        final float bobDepth = Mth.sin(sqrtSwing * Mth.PI);

        matrices.pushPose();
        // With the example above, y = 0.2 × 0.707 × 0.5 ≈ 0.071 and z = -0.4 × 1 = -0.4, which
        // lifts the pose and pushes it away at mid-swing.
        matrices.translate(0.0F,
                -MAP_BOB_VERTICAL * bobFreq * HALF,
                MAP_BOB_DEPTH * bobDepth);

        // Vanilla derives the tilt from the view pitch. The same tilt both lowers the pose by 0.6
        // per unit and turns it by -85 degrees per unit.
        final float tilt = evo$calculateMapTilt(pitch);
        matrices.translate(0.0F,
                MAP_LIFT + tilt * MAP_TILT_DROP,
                MAP_DEPTH);
        matrices.mulPose(Axis.XP.rotationDegrees(tilt * MAP_TILT_DEGREES));

        if (!player.isInvisible()) {
            // The nested push limits the 90-degree yaw to the two hands, so the photo card keeps
            // the un-yawed pose.
            matrices.pushPose();
            matrices.mulPose(Axis.YP.rotationDegrees(MAP_HAND_YAW));
            evo$renderMapHand(matrices, queue, light, HumanoidArm.RIGHT);
            evo$renderMapHand(matrices, queue, light, HumanoidArm.LEFT);
            matrices.popPose();
        }

        // This has the same value as bobDepth, so at swing 0.25 the card tips a full 20 degrees
        // and returns to flat at swing 0 and 1.
        final float swingTilt = Mth.sin(sqrtSwing * Mth.PI);
        matrices.mulPose(Axis.XP.rotationDegrees(swingTilt * MAP_SWING_DEGREES));

        CameraItemRenderer.getInstance().submitHeldCard(matrices, queue,
                light, photoId, CameraModule.INSTANCE.aspect());

        // Each push must be matched by a pop. Otherwise the transform leaks into whatever renders
        // after this method.
        matrices.popPose();
    }

    /**
     * Renders the held camera or tripod on the empty main arm, using
     * vanilla's arm and attack transforms.
     */
    @Inject(method = "submitArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V", at = @At("HEAD"))
    private void evo$renderCameraGear(
            final AbstractClientPlayer player, final float tickProgress, final float pitch,
            final InteractionHand hand, final float swingProgress, final ItemStack item,
            final float equipProgress, final PoseStack matrices,
            final SubmitNodeCollector queue, final int light, final CallbackInfo callback) {
        // This injector is not cancellable, so vanilla's own code for this arm still runs after
        // the gear has been submitted.
        if (!CameraModule.INSTANCE.isEnabled() || hand != InteractionHand.MAIN_HAND || !item.isEmpty()) {
            return;
        }

        final PhotoGearState slots = PhotoGearState.getInstance();
        final PhotoGear gear = slots.heldGear();
        // Photo is left to evo$handleCameraGear, which cancels the whole frame before any per-arm
        // call.
        if (gear != PhotoGear.CAMERA && gear != PhotoGear.TRIPOD) {
            return;
        }

        // The gear follows the player's main-arm setting, so a left-handed player holds it on the
        // left.
        final HumanoidArm arm = player.getMainArm();

        matrices.pushPose();

        // The equip transform comes before the attack transform, the same order vanilla uses, so
        // the gear rises and swings like a held item.
        evo$applyItemArmTransform(matrices, arm, equipProgress);
        evo$applyItemArmAttackTransform(matrices, arm, swingProgress);

        CameraItemRenderer.getInstance().submit(gear, slots.photoId(),
                CameraModule.INSTANCE.aspect(),
                matrices, queue, light);

        matrices.popPose();
    }
}
