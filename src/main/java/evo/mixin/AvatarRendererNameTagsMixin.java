/*
 * Decorates the name tag text a player's render state is given: the name in its nametag cosmetic
 * (NameTagCatalog.stylize), then in NameTags' Vanilla style the tier badge in front of it and the
 * health and ping line under it, and for an Evo user the Evo icon in front of all.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.NameTagsModule;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.cosmetic.NameTagCatalog;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public class AvatarRendererNameTagsMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void evo$vanillaNameTag(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        if (state.nameTag == null) {
            return;
        }
        state.nameTag = NameTagsModule.withTier(avatar, NameTagCatalog.stylize(avatar.getScoreboardName(), state.nameTag));
        if (CosmeticSyncService.isEvoUser(avatar.getUUID())) state.nameTag = CosmeticSyncService.withEvoIcon(state.nameTag);
        state.scoreText = NameTagsModule.belowNameLine(avatar, state.scoreText);
    }
}
