/*
 * Fires a PacketEvent for every packet the client sends and every packet it receives, before the
 * packet goes out or reaches its listener. A listener that cancels the event drops the packet.
 */
package evo.mixin;

import com.evo.eventapi.EventManager;

import evo.systems.base.events.impl.other.PacketEvent;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class ConnectionMixin {
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void evo$onSend(Packet<?> packet, CallbackInfo ci) {
        PacketEvent event = new PacketEvent(packet, PacketEvent.Type.SEND);
        EventManager.call(event);
        if (event.isCancelled()) ci.cancel();
    }

    @Inject(method = "genericsFtw", at = @At("HEAD"), cancellable = true)
    private static void evo$onReceive(Packet<?> packet, PacketListener listener, CallbackInfo ci) {
        PacketEvent event = new PacketEvent(packet, PacketEvent.Type.RECEIVE);
        EventManager.call(event);
        if (event.isCancelled()) ci.cancel();
    }
}
