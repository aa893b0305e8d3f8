// Stand-in for the host's net.minecraft.server.packs.PackResources: only what the mod calls (see README).
package net.minecraft.server.packs;

public interface PackResources {
}
