// Stand-in for the host's net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

/**
 * Submits the texture layers of an equipment asset on a model. The stand-in's assets have one undyed layer per
 * humanoid layer type, named after the asset; the elytra has only its wings layer, drawn by WingsLayer, in the
 * player's texture when it gives one. Enchanted equipment is submitted again in the armour glint.
 */
public class EquipmentLayerRenderer {
    /** Undyed layers are drawn in white, which leaves the texture as it is. */
    private static final int UNDYED = -1;

    public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> equipmentAsset, Model<? super S> model,
                                 S renderState, ItemStack item, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int outlineColor) {
        renderLayers(layerType, equipmentAsset, model, renderState, item, poseStack, collector, lightCoords, null, outlineColor, 1);
    }

    public <S> void renderLayers(EquipmentClientInfo.LayerType layerType, ResourceKey<EquipmentAsset> equipmentAsset, Model<? super S> model,
                                 S renderState, ItemStack item, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                                 Identifier playerTexture, int outlineColor, int order) {
        Identifier asset = equipmentAsset.identifier();
        if (layerType != EquipmentClientInfo.LayerType.WINGS && asset.getPath().equals("elytra")) return;
        Identifier texture = playerTexture != null ? playerTexture : Identifier.fromNamespaceAndPath(asset.getNamespace(),
                "textures/entity/equipment/" + layerType.getSerializedName() + "/" + asset.getPath() + ".png");
        collector.order(order).submitModel(model, renderState, poseStack, RenderTypes.armorCutoutNoCull(texture), lightCoords,
                OverlayTexture.NO_OVERLAY, UNDYED, null, outlineColor, null);
        if (item.hasFoil()) {
            collector.order(order).submitModel(model, renderState, poseStack, RenderTypes.armorEntityGlint(), lightCoords, OverlayTexture.NO_OVERLAY,
                    UNDYED, null, outlineColor, null);
        }
    }
}
