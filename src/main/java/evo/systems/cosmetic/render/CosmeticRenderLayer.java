/*
 * A player render layer that draws every cosmetic assigned to the player being rendered. Full-body
 * cosmetics go to the skin renderer and all others go to the attachment renderer. It finds the
 * player by looking up the render state's entity id in the client's current level. It draws
 * nothing when cosmetics are off, no level is loaded, the id is not a client player, or the player
 * is invisible.
 */
package evo.systems.cosmetic.render;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.cosmetic.AttachmentPoint;
import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;

public class CosmeticRenderLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Shared renderer instances, fetched once when the layer is built.
     */
    private final CosmeticAttachmentRenderer controller =
            CosmeticAttachmentRenderer.getInstance();
    private final SkinRenderer skinController =
            SkinRenderer.getInstance();

    public CosmeticRenderLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> renderer
    ) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack matrices,
            SubmitNodeCollector collector,
            int light,
            AvatarRenderState state,
            float limbSwing,
            float limbSwingAmount
    ) {

        if (!CosmeticManager.getInstance().isEnabled()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }

        // The render state carries only the id. A null lookup result fails the instanceof check
        // below.
        Entity entity = client.level.getEntity(state.id);
        if (!(entity instanceof AbstractClientPlayer player)
                || player.isInvisible()) {
            return;
        }

        List<Cosmetic> cosmetics =
                CosmeticManager
                        .getInstance()
                        .getCosmetics(player);

        if (cosmetics.isEmpty()) {
            return;
        }

        PlayerModel body = getParentModel();

        // Cosmetics are submitted in list order, each with the parent player model.
        for (Cosmetic cosmetic : cosmetics) {
            if (cosmetic.getAttachment()
                    == AttachmentPoint.FULL_BODY) {

                skinController.render(
                        cosmetic,
                        matrices,
                        collector,
                        light,
                        body,
                        player
                );

            } else {
                controller.render(
                        cosmetic,
                        matrices,
                        collector,
                        light,
                        body,
                        player
                );
            }
        }
    }
}
