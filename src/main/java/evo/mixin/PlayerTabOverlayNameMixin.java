/*
 * Gives a name in the player list its nametag cosmetic (NameTagCatalog.stylize) and, for an Evo
 * user, the Evo icon in front (CosmeticSyncService.withEvoIcon).
 */
package evo.mixin;

import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.cosmetic.NameTagCatalog;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayNameMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void evo$decorateName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        Component name = NameTagCatalog.stylize(info.getProfile().name(), cir.getReturnValue());
        cir.setReturnValue(CosmeticSyncService.isEvoUser(info.getProfile().id()) ? CosmeticSyncService.withEvoIcon(name) : name);
    }
}
