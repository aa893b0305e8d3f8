// Stand-in for the host's net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents: fired by the stand-in host on join and leave.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(Join.class, handlers -> (handler, sender, client) -> {
        for (Join join : handlers) join.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = Event.create(Disconnect.class, handlers -> (handler, client) -> {
        for (Disconnect disconnect : handlers) disconnect.onPlayDisconnect(handler, client);
    });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
