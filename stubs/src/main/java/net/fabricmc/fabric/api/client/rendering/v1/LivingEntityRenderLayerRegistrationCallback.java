// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback: fired by the stand-in host when it builds an entity renderer.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = Event.create(LivingEntityRenderLayerRegistrationCallback.class, handlers -> (renderer, helper) -> {
        for (LivingEntityRenderLayerRegistrationCallback handler : handlers) handler.registerRenderLayers(renderer, helper);
    });

    /** renderer is the one being built; each layer handed to helper is added to it. */
    void registerRenderLayers(RenderLayerParent<?, ?> renderer, RegistrationHelper helper);

    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
