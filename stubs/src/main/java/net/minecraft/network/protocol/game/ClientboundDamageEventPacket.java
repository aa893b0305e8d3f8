// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundDamageEventPacket: used by the host's part (the example's server and user), not by the mod (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

/** The server's note that an entity was hurt; the stand-in sends no damage type or attacker. */
public record ClientboundDamageEventPacket(int entityId) implements Packet<ClientGamePacketListener> {
    public DamageSource getSource(Level level) {
        return new DamageSource();
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleDamageEvent(this);
    }
}
