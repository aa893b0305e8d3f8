/*
 * Plays SwingAnimationModule's preset in place of vanilla's first-person attack swing. The arm's
 * attack transform is replaced by the preset's steps for the swing progress and the arm's side
 * sign, at the presets' base strength (lower 1, the value their own examples are worked for) and
 * unflipped direction; STANDARD, the default, keeps vanilla's swing.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.hand.SwingAnimation;
import evo.systems.base.modules.impl.render.SwingAnimationModule;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class SwingAnimationPresetMixin {
    @Unique private static final Quaternionf SCRATCH = new Quaternionf();
    @Unique private static final float BASE_STRENGTH = 1.0F;
    @Unique private static final int BASE_DIRECTION = 1;

    @Inject(method = "applyItemArmAttackTransform", at = @At("HEAD"), cancellable = true)
    private void evo$presetSwing(PoseStack poseStack, HumanoidArm arm, float swingProgress, CallbackInfo ci) {
        SwingAnimation preset = SwingAnimationModule.INSTANCE.animation();
        if (!SwingAnimationModule.INSTANCE.isActive() || preset == SwingAnimation.STANDARD) return;
        // The side sign is vanilla's: +1 for the right arm, -1 for the left.
        preset.apply(poseStack, SCRATCH, arm == HumanoidArm.RIGHT ? 1 : -1, swingProgress, BASE_STRENGTH, BASE_DIRECTION);
        ci.cancel();
    }
}
