// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

/** The local player's game mode and the container clicks it sends; a click applies to the open menu at once and goes to the server. */
public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;

    /** The player attacks the target: the attack's charge starts over. The stand-in sends nothing. */
    public void attack(Player player, net.minecraft.world.entity.Entity target) {
        player.resetOnlyAttackStrengthTicker();
    }

    /** Uses the item in the hand in the air: the use goes to the server through the client's connection; a spyglass is held up. */
    public net.minecraft.world.InteractionResult useItem(Player player, net.minecraft.world.InteractionHand hand) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemPacket(hand));
        if (player.getItemInHand(hand).is(net.minecraft.world.item.Items.SPYGLASS)) player.startUsingItem(hand, 1200);
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Lets go of the item the player uses. */
    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }

    /**
     * Uses the held item on the clicked block: the use goes to the server through the client's connection. A block item
     * places its block where the click points: on the clicked block if that can be replaced, else on its neighbour at
     * the clicked face, when that spot is free; a chest gets its block entity.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemOnPacket(hand, hit));
        if (!(player.getItemInHand(hand).getItem() instanceof net.minecraft.world.item.BlockItem item)) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.level.Level level = player.level();
        net.minecraft.core.BlockPos pos = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return net.minecraft.world.InteractionResult.FAIL;
        level.setBlock(pos, item.getBlock().defaultBlockState(), 11);
        if (item.getBlock() instanceof net.minecraft.world.level.block.ChestBlock && level instanceof ClientLevel client) {
            client.blockEntities.put(pos.asLong(), new net.minecraft.world.level.block.entity.ChestBlockEntity(pos));
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public GameType getPlayerMode() {
        return playerMode;
    }

    public boolean canHurtPlayer() {
        return playerMode == GameType.SURVIVAL || playerMode == GameType.ADVENTURE;
    }

    /** Clicks a slot of the open menu, then sends the click to the server through the client's connection. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slot, button, input, player);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(containerId, (short) slot));
    }
}
