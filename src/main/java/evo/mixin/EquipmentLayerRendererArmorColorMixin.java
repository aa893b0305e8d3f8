/*
 * Tints each equipment layer that is submitted for a worn piece with ArmorColor's tint for that
 * stack and render state; the layer's own colour passes through unchanged while there is none.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import evo.systems.base.modules.impl.render.ArmorColorModule;

import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(EquipmentLayerRenderer.class)
public class EquipmentLayerRendererArmorColorMixin {
    @ModifyArg(method = "renderLayers(Lnet/minecraft/client/resources/model/EquipmentClientInfo$LayerType;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/resources/Identifier;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/OrderedSubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;ILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V"),
            index = 6)
    private int evo$armorColor(int color, @Local(argsOnly = true) ItemStack stack, @Local(argsOnly = true) Object renderState) {
        return ArmorColorModule.applyTint(color, ArmorColorModule.INSTANCE.tintFor(stack, renderState));
    }
}
