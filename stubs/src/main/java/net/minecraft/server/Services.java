// Stand-in for the host's net.minecraft.server.Services: only what the mod calls (see README).
package net.minecraft.server;

public class Services {
}
