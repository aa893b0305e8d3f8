// Stand-in for the host's net.minecraft.client.gui.screens.ConnectScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** The stand-in host opens no connection; it only records the server as the current one. */
public class ConnectScreen {
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transferState) {
        minecraft.currentServer = data;
    }
}
