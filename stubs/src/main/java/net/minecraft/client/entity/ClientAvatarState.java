// Stand-in for the host's net.minecraft.client.entity.ClientAvatarState: only what the mod calls (see README).
package net.minecraft.client.entity;

public class ClientAvatarState {
}
