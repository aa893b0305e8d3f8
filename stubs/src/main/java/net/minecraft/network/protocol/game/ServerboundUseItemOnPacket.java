// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** Using the held item on a block face. */
public class ServerboundUseItemOnPacket implements Packet<Object> {
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult) {
        this.hand = hand;
        this.hitResult = hitResult;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
