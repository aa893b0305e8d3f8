// Stand-in for the host's net.minecraft.client.multiplayer.ClientSuggestionProvider: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ClientSuggestionProvider implements net.minecraft.commands.SharedSuggestionProvider {
    public ClientSuggestionProvider(ClientPacketListener connection, net.minecraft.client.Minecraft minecraft,
            net.minecraft.server.permissions.PermissionSet permissions) {
    }
}
