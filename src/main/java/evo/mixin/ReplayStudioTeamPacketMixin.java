/*
 * Hooks ReplayStudio's team packet parsing, when that library is present, so that
 * ReplayModPacketCompat can skip a team's parameters itself. When skipParameters reports that it
 * handled them, the original skipTeamInfo is cancelled; otherwise the original runs.
 */
package evo.mixin;

import evo.compat.ReplayModPacketCompat;

import java.io.IOException;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.replaymod.replaystudio.protocol.packets.PacketTeam", remap = false)
public class ReplayStudioTeamPacketMixin {
    @Inject(method = "skipTeamInfo", at = @At("HEAD"), cancellable = true, require = 0)
    private static void evo$skipModernParameters(@Coerce Object packet, @Coerce Object reader, CallbackInfo callback) throws IOException {
        if (ReplayModPacketCompat.skipParameters(packet, reader)) callback.cancel();
    }
}
