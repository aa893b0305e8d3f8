// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** A player action at a block face, such as swapping the held items. */
public class ServerboundPlayerActionPacket implements Packet<Object> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        SWAP_ITEM_WITH_OFFHAND
    }
}
