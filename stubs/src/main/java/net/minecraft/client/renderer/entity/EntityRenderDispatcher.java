// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

/** Draws entities; holds the camera of the frame being drawn, or null before the first frame. */
public class EntityRenderDispatcher {
    private net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> playerRenderer;

    /** Built when first asked for, after the mods have started: the layers registered for it are added then. */
    @SuppressWarnings("unchecked")
    public synchronized net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> getPlayerRenderer(
            net.minecraft.client.player.AbstractClientPlayer player) {
        if (playerRenderer == null) {
            var renderer = new net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer>();
            net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(renderer,
                    layer -> renderer.addLayer((net.minecraft.client.renderer.entity.layers.RenderLayer<net.minecraft.client.renderer.entity.state.AvatarRenderState,
                            net.minecraft.client.model.player.PlayerModel>) layer));
            playerRenderer = renderer;
        }
        return playerRenderer;
    }

    public Camera camera;
    private final ItemEntityRenderer itemRenderer = new ItemEntityRenderer();

    /** The renderer of an entity: players and dropped items have one on the stand-in host, other entities none. */
    @SuppressWarnings("unchecked")
    public <E extends net.minecraft.world.entity.Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) return (EntityRenderer<? super E, ?>) (Object) getPlayerRenderer(player);
        return entity instanceof net.minecraft.world.entity.item.ItemEntity ? (EntityRenderer<? super E, ?>) (Object) itemRenderer : null;
    }

    /** The renderer that draws a state: the one its kind of entity has. */
    @SuppressWarnings("unchecked")
    private <S extends net.minecraft.client.renderer.entity.state.EntityRenderState> EntityRenderer<?, S> getRenderer(S state) {
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState) return (EntityRenderer<?, S>) (Object) playerRenderer;
        return (EntityRenderer<?, S>) (Object) itemRenderer;
    }

    /** Whether the frame draws the entity: one with a renderer; the stand-in culls none by the frustum. */
    public <E extends net.minecraft.world.entity.Entity> boolean shouldRender(E entity, net.minecraft.client.renderer.culling.Frustum frustum,
            double camX, double camY, double camZ) {
        return getRenderer(entity) != null;
    }

    /** The entity's state for this frame, or null for an entity without a renderer. */
    public <E extends net.minecraft.world.entity.Entity> net.minecraft.client.renderer.entity.state.EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        return renderer == null ? null : renderer.createRenderState(entity, partialTick);
    }

    /** Submits a state at (x, y, z) from the camera. */
    public <S extends net.minecraft.client.renderer.entity.state.EntityRenderState> void submit(S state,
            net.minecraft.client.renderer.state.level.CameraRenderState camera, double x, double y, double z,
            com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        getRenderer(state).submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** Squared distance from the frame's camera to the entity; 0 before the first frame. */
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) {
        return camera == null ? 0.0 : camera.position().distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }
}
