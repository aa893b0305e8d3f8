// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/** The server's note that several blocks of one section changed. */
public class ClientboundSectionBlocksUpdatePacket implements Packet<Object> {
    private final Map<BlockPos, BlockState> changes;

    public ClientboundSectionBlocksUpdatePacket(Map<BlockPos, BlockState> changes) {
        this.changes = Map.copyOf(changes);
    }

    /** Hands each changed position and its new state to the consumer. */
    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        changes.forEach(consumer);
    }
}
