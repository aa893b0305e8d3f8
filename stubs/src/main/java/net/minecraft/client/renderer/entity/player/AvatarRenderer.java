// Stand-in for the host's net.minecraft.client.renderer.entity.player.AvatarRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer {
}
