// Stand-in for the host's net.minecraft.client.renderer.entity.layers.WingsLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.Equippable;

/** The elytra on a humanoid's back: the wings layer of the chest's elytra, in the texture a player's skin brings. */
public class WingsLayer<S extends HumanoidRenderState, M> extends RenderLayer<S, M> {
    /** The wings; the stand-in's model has no parts of its own. */
    private final Model<S> elytraModel = new Model<>();
    private final EquipmentLayerRenderer equipmentRenderer;

    public WingsLayer(RenderLayerParent<S, M> renderer, EquipmentLayerRenderer equipmentRenderer) {
        super(renderer);
        this.equipmentRenderer = equipmentRenderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        Equippable equippable = state.chestEquipment.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.assetId().isEmpty() || !equippable.assetId().get().identifier().getPath().equals("elytra")) return;
        equipmentRenderer.renderLayers(EquipmentClientInfo.LayerType.WINGS, equippable.assetId().get(), elytraModel, state, state.chestEquipment,
                poseStack, collector, light, getPlayerElytraTexture(state), 0, 1);
    }

    /** The elytra texture a player's skin brings, else its cape's while shown, or null to use the elytra item's own. */
    private static Identifier getPlayerElytraTexture(HumanoidRenderState state) {
        if (!(state instanceof AvatarRenderState avatar) || avatar.skin == null) return null;
        if (avatar.skin.elytra() != null) return avatar.skin.elytra().texturePath();
        return avatar.skin.cape() != null && avatar.showCape ? avatar.skin.cape().texturePath() : null;
    }
}
