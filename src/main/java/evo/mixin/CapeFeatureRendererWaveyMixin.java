/*
 * Takes over the vanilla cape layer so player capes come from the mod's own resolver and
 * renderers. At the start of every cape submit it finds the player entity behind the render state.
 * It falls back to vanilla drawing when that lookup fails, when the resolver says no cape should
 * show, or when the chest item can glide. Otherwise it picks a renderer by texture kind and
 * cancels the vanilla call, so the cape is drawn exactly once.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.cosmetic.CapeResolver;
import evo.systems.cosmetic.cape.CapeLayerRenderer;
import evo.systems.cosmetic.cape.CapeRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CapeLayer.class)
public abstract class CapeFeatureRendererWaveyMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void evo$waveyCape(PoseStack matrices, SubmitNodeCollector queue, int light, AvatarRenderState state, float limbAngle, float limbDistance, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Without a level no entity can be looked up, and returning without cancelling leaves
        // vanilla rendering in place.
        if (client.level == null) return;
        Entity entity = client.level.getEntity(state.id);

        // Each early return lets vanilla draw; a chest item carrying the glider component bypasses
        // the custom cape entirely.
        if (!(entity instanceof AbstractClientPlayer player) ||
                !CapeResolver.shouldRender(player) ||
                player.getItemBySlot(EquipmentSlot.CHEST).has(DataComponents.GLIDER)) {
            return;
        }
        // The cast goes through Object because the mixin class is not statically a RenderLayer,
        // though at runtime it is merged into CapeLayer, which is one.
        var self = (Object) this;
        RenderLayer<AvatarRenderState, PlayerModel> layer = (RenderLayer<AvatarRenderState, PlayerModel>) self;

        Identifier capeTexture = CapeResolver.resolve(player);
        // Shader capes are queued with only the pose and parent model, while ordinary textures go
        // through CapeLayerRenderer with the collector, light and render state.
        if (CapeResolver.isShaderCape(capeTexture)) {
            CapeRenderer.getInstance().enqueue(matrices, player, layer.getParentModel());
        } else {
            CapeLayerRenderer.getInstance().render(matrices, queue, light, state, player, layer.getParentModel());
        }
        // Cancelling after either branch stops vanilla from drawing a second cape on top.
        ci.cancel();
    }
}
