/*
 * Rewrites the skin returned for a client player so that an active custom cape and an equipped
 * custom body texture replace the matching vanilla parts. CapeResolver picks the cape, and
 * PlayerSkinLibrary picks the body by scoreboard name. A new PlayerSkin is built from these and
 * the untouched original fields.
 */
package evo.mixin;

import evo.systems.cosmetic.CapeResolver;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.PlayerSkinLibrary;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerEntityMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void evo$customCosmeticSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        PlayerSkin original = cir.getReturnValue();
        // With no vanilla skin there is nothing to copy the elytra, model or secure flag from, so
        // the result is left alone.
        if (original == null) return;

        Identifier cloakIcon = CapeResolver.shouldRender(player) ? CapeResolver.resolve(player) : null;
        Identifier modifiedBody = null;
        // Skin swaps apply only while the cosmetic manager is enabled; the cape has its own
        // shouldRender check.
        String equippedSkin = CosmeticManager.getInstance().isEnabled()
                ? PlayerSkinLibrary.equippedKey(player.getScoreboardName()) : null;
        if (equippedSkin != null) modifiedBody = PlayerSkinLibrary.texture(equippedSkin);
        // With neither override present, the vanilla skin is returned as is, without building a
        // new one.
        if (cloakIcon == null && modifiedBody == null) return;

        // Replace only the parts that have a custom texture; everything else keeps the original skin's values.
        cir.setReturnValue(new PlayerSkin(
            modifiedBody == null ? original.body() : new ClientAsset.ResourceTexture(modifiedBody, modifiedBody),
            cloakIcon == null ? original.cape() : new ClientAsset.ResourceTexture(cloakIcon, cloakIcon),
            original.elytra(),
            modifiedBody == null ? original.model() : PlayerSkinLibrary.modelOf(equippedSkin),
            original.secure()));
    }
}
