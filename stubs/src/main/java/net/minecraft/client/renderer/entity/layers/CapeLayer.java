// Stand-in for the host's net.minecraft.client.renderer.entity.layers.CapeLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** The cape on a player's back: its cloak model is submitted with the skin's cape texture. */
public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** The cloak; the stand-in's model has no parts of its own. */
    private final Model<AvatarRenderState> model = new Model<>();

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state, float limbSwing, float limbSwingAmount) {
        if (state.skin.cape() == null || !state.showCape) return;
        collector.submitModel(model, state, poseStack, RenderTypes.entityTranslucent(state.skin.cape().texturePath()),
                light, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
    }
}
