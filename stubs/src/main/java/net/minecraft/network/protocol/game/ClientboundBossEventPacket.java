// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBossEventPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The server's report of a boss bar: the stand-in carries only its adding, with the boss's name and health share. */
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final UUID id;
    private final Component name;
    private final float progress;

    public ClientboundBossEventPacket(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBossUpdate(this);
    }
}
