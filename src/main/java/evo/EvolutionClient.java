/*
 * Fabric runs onInitializeClient once at start-up. It first registers sounds, then the pat,
 * graffiti and photo network handlers, then auth, security, social and sync services, and only
 * then calls Evolution.INSTANCE.init, so Evolution's managers are built after all of those
 * services. It finishes with a per-tick cape update and a render-layer registration.
 */
package evo;

import evo.compat.viafabricplus.ViaFabricPlusCompat;
import evo.systems.auth.AuthService;
import evo.systems.base.discord.PresenceService;
import evo.systems.base.modules.impl.builders.ChunkCacheModule;
import evo.systems.base.modules.impl.crosshair.CrosshairSharing;
import evo.systems.base.sound.SoundType;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.cosmetic.cape.CapeSimulationManager;
import evo.systems.cosmetic.melee.MeleeSounds;
import evo.systems.cosmetic.render.CosmeticRenderLayer;
import evo.systems.cosmetic.watch.WatchSounds;
import evo.systems.graffiti.GraffitiNetwork;
import evo.systems.graffiti.SpraySounds;
import evo.systems.media.watch.WatchTogetherService;
import evo.systems.minigame.MiniGameService;
import evo.systems.pat.PatNetwork;
import evo.systems.pat.PatSounds;
import evo.systems.photo.CameraSounds;
import evo.systems.photo.PhotoNetwork;
import evo.systems.report.ticket.TicketService;
import evo.systems.security.KeyAssembler;
import evo.systems.security.SessionHeartbeat;
import evo.systems.social.GuiPresenceService;
import evo.systems.social.InventoryShareService;
import evo.systems.social.SharedPoolService;
import evo.systems.social.SocialService;
import evo.systems.spatial.SpatialGuiState;
import evo.systems.waypoint.WaypointSync;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

/**
 * Client entrypoint: initializes client-side services, ticks cape simulations and adds the cosmetic
 * layer to player renderers.
 */
public class EvolutionClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Sound registrations come before the network handlers and services that follow.
        SoundType.initialize();
        MeleeSounds.initialize();
        WatchSounds.initialize();
        SpraySounds.initialize();
        PatSounds.initialize();
        CameraSounds.initialize();
        PatNetwork.initialize();
        GraffitiNetwork.initialize();
        PhotoNetwork.initialize();
        SpatialGuiState.init();
        // Auth and the key assembler initialize before the session heartbeat.
        AuthService.initialize();
        KeyAssembler.initialize();
        SessionHeartbeat.initialize();
        CosmeticSyncService.initialize();
        SocialService.initialize();
        TicketService.initialize();
        SharedPoolService.initialize();
        InventoryShareService.initialize();
        MiniGameService.initialize();
        CrosshairSharing.initialize();
        GuiPresenceService.initialize();
        WatchTogetherService.initialize();
        WaypointSync.initialize();
        PresenceService.initialize();
        ViaFabricPlusCompat.initialize();
        ChunkCacheModule.initialize();
        // Last of the start-up calls; Evolution's fields are assigned only from this point on.
        Evolution.INSTANCE.init();

        // Runs at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level == null) {
                // no world loaded: drop all cape simulations.
                CapeSimulationManager.getInstance().clear();
            } else if (CosmeticManager.getInstance().isEnabled()) {
                // With a world loaded but cosmetics disabled, simulations are neither ticked nor
                // cleared and keep their state.
                CapeSimulationManager.getInstance().tickAll(client.level);
            }
        });
        // worn cosmetics are drawn by a layer on every player renderer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((renderer, helper) -> {
            // Only player renderers (AvatarRenderer) get the layer; other living-entity renderers
            // are left unchanged.
            if (renderer instanceof AvatarRenderer<?> avatar) helper.register(new CosmeticRenderLayer(avatar));
        });
    }
}
