// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
