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
