// Stand-in for the host's net.minecraft.client.multiplayer.ProfileKeyPairManager: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ProfileKeyPairManager {
}
