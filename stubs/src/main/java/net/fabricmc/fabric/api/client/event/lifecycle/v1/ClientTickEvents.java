// Stand-in for the host's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents: fired by the stand-in host each tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(EndTick.class, handlers -> client -> {
        for (EndTick handler : handlers) handler.onEndTick(client);
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
