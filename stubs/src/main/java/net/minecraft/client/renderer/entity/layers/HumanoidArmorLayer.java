// Stand-in for the host's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/** The worn armour: each armour slot's equipment layers on an armour model around the body. */
public class HumanoidArmorLayer<S extends HumanoidRenderState, M> extends RenderLayer<S, M> {
    /** The model the leggings are drawn on and the one of the other pieces. */
    private final Model<? super S> innerModel;
    private final Model<? super S> outerModel;
    private final EquipmentLayerRenderer equipmentRenderer;

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer, Model<? super S> innerModel, Model<? super S> outerModel,
                              EquipmentLayerRenderer equipmentRenderer) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.equipmentRenderer = equipmentRenderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, light, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, light, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, light, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, light, state);
    }

    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack item, EquipmentSlot slot, int light, S state) {
        Equippable equippable = item.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.assetId().isEmpty() || equippable.slot() != slot) return;
        boolean legs = slot == EquipmentSlot.LEGS;
        equipmentRenderer.renderLayers(legs ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS : EquipmentClientInfo.LayerType.HUMANOID,
                equippable.assetId().get(), legs ? innerModel : outerModel, state, item, poseStack, collector, light, 0);
    }
}
