// Stand-in for the host's net.minecraft.resources.ResourceKey: only what the mod calls (see README).
package net.minecraft.resources;

public class ResourceKey {
}
