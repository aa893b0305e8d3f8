// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket: used by the host's part (the example's server and user), not by the mod (see README).
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** The server's whole content of an open container, each slot's stack and the one on the cursor, as after a click it refused. */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerContent(this);
    }
}
