// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

/** The local player's game mode and the container clicks it sends; the stand-in host applies a click to the open menu at once. */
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

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.clicked(slot, button, input, player);
    }
}
