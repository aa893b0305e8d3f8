/*
 * Chunk Cache: while the module holds its radius, a chunk the server forgets stays loaded when it
 * lies within the module's storage range of the player.
 */
package evo.mixin;

import evo.systems.base.modules.impl.builders.ChunkCacheModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class ChunkCacheForgetMixin {
    @Inject(method = "handleForgetLevelChunk", at = @At("HEAD"), cancellable = true)
    private void evo$keepCachedChunk(ClientboundForgetLevelChunkPacket packet, CallbackInfo ci) {
        ChunkCacheModule cache = ChunkCacheModule.INSTANCE;
        LocalPlayer player = Minecraft.getInstance().player;
        if (cache.isHolding() && player != null
                && packet.pos().getChessboardDistance(player.chunkPosition()) <= cache.storageRange()) ci.cancel();
    }
}
