// Stand-in for the host's net.minecraft.client.renderer.entity.player.AvatarRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;

/** Draws players with a player model, their armour, held items, cape and elytra, and their name with the line under it. */
public class AvatarRenderer<T extends Avatar & ClientAvatarEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    /** How far the name is lifted above the line under it: one line of text at name tag scale. */
    private static final float NAME_LINE_LIFT = 9.0f * 1.15f * 0.025f;
    private final PlayerModel model = new PlayerModel();
    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();

    public AvatarRenderer() {
        net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer equipment = new net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer();
        addLayer(new net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer<>(this, new PlayerModel(), new PlayerModel(), equipment));
        addLayer(new net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer<>(this));
        addLayer(new net.minecraft.client.renderer.entity.layers.CapeLayer(this));
        addLayer(new net.minecraft.client.renderer.entity.layers.WingsLayer<>(this, equipment));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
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
        state.headEquipment = player.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = player.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = player.getItemBySlot(EquipmentSlot.FEET).copy();
        state.scoreText = player.belowNameDisplay();
        net.minecraft.client.renderer.entity.state.ArmedEntityRenderState.extractArmedEntityRenderState(player, state, itemModelResolver, partialTick);
    }

    /** The line under the name is submitted first, at the tag's place, and the name one line above it. */
    @Override
    protected void submitNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        if (state.scoreText != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.scoreText, !state.isDiscrete, state.lightCoords, camera);
            poseStack.translate(0.0f, NAME_LINE_LIFT, 0.0f);
        }
        super.submitNameTag(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
    }
}
