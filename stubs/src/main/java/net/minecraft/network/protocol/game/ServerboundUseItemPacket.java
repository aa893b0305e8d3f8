// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundUseItemPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** Using the held item in the air. */
public class ServerboundUseItemPacket implements Packet<Object> {
    private final InteractionHand hand;

    public ServerboundUseItemPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }
}
