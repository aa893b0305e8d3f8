/*
 * Poses a player holding a GuiPresence window (a menu view or a shared video): once the player
 * model has set up its animation, GuiPresenceModule.applyPose turns the arms and head toward it.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.GuiPresenceModule;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class GuiPresenceModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void evo$holdPose(AvatarRenderState state, CallbackInfo ci) {
        GuiPresenceModule.applyPose((PlayerModel) (Object) this, state);
    }
}
