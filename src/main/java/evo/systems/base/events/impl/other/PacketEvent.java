/*
 * Posted for each packet the client sends or receives; a listener that cancels it keeps the packet
 * from going out or from reaching the game.
 */
package evo.systems.base.events.impl.other;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;

@Getter
public class PacketEvent {
    private final Packet<?> packet;
    private final Type type;
    private boolean cancelled;

    public PacketEvent(Packet<?> packet, Type type) {
        this.packet = packet;
        this.type = type;
    }

    public boolean isSent() {
        return type == Type.SEND;
    }

    public boolean isReceive() {
        return type == Type.RECEIVE;
    }

    public void cancel() {
        cancelled = true;
    }

    public enum Type {
        SEND, RECEIVE
    }
}
