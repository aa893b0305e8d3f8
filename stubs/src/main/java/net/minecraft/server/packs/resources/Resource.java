// Stand-in for the host's net.minecraft.server.packs.resources.Resource: only what the mod calls (see README).
package net.minecraft.server.packs.resources;

public class Resource {
}
