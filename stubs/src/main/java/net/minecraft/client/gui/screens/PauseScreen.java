// Stand-in for the host's net.minecraft.client.gui.screens.PauseScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

/** The in-game menu opened with Escape. */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(net.minecraft.network.chat.Component.literal("Game Menu"));
    }
}
