/*
 * Makes the elytra of a player who has a cosmetic cape use the plain vanilla elytra texture rather
 * than a cape-based one. It steps in only when the skin has a cape but no elytra texture and
 * CapeResolver finds a cosmetic cape for that player; in every other case the original method
 * chooses the texture.
 */
package evo.mixin;

import evo.systems.cosmetic.CapeResolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WingsLayer.class)
public abstract class WingsLayerElytraTextureMixin {
    /**
     * Default-namespace path of the vanilla elytra texture, returned as the override.
     */
    @Unique
    private static final Identifier evo$ELYTRA_TEXTURE =
            Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png");

    @Inject(method = "getPlayerElytraTexture", at = @At("HEAD"), cancellable = true)
    private static void evo$skipCosmeticCapeTexture(
            HumanoidRenderState state,
            CallbackInfoReturnable<Identifier> cir
    ) {
        // Non-avatar render states are left to the original method.
        if (!(state instanceof AvatarRenderState avatar)) return;

        PlayerSkin skin = avatar.skin;
        // Only a skin with a cape and no elytra texture is overridden; a null skin also defers to
        // the original.
        if (skin == null || skin.elytra() != null || skin.cape() == null) return;

        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        // The render state holds only an entity id, so the player is looked up in the client
        // level; a missing or non-player entity leaves the result alone.
        Entity entity = client.level.getEntity(avatar.id);
        if (entity instanceof AbstractClientPlayer player && CapeResolver.resolve(player) != null) {
            cir.setReturnValue(evo$ELYTRA_TEXTURE);
        }
    }
}
