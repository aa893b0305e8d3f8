// Stand-in for the host's net.minecraft.server.packs.PackType: only what the mod calls (see README).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
