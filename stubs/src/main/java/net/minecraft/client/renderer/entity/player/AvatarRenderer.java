// Stand-in for the host's net.minecraft.client.renderer.entity.player.AvatarRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/** Draws players with a player model; the stand-in host has no renderer, so only the layers submit. */
public class AvatarRenderer<T extends AbstractClientPlayer> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    private final PlayerModel model = new PlayerModel();

    public AvatarRenderer() {
        addLayer(new net.minecraft.client.renderer.entity.layers.CapeLayer(this));
    }

    @Override
    public PlayerModel getModel() {
        return model;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(T player, AvatarRenderState state, float partialTick) {
        state.skin = player.getSkin(); // set first: the base extraction reads the texture
        state.showCape = player.isModelPartShown(net.minecraft.world.entity.player.PlayerModelPart.CAPE);
        super.extractRenderState(player, state, partialTick);
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }
}
