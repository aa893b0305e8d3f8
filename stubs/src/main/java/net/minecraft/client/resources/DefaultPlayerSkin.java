// Stand-in for the host's net.minecraft.client.resources.DefaultPlayerSkin: only what the mod calls (see README).
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
