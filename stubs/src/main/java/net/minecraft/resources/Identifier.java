// Stand-in for the host's net.minecraft.resources.Identifier: only what the mod calls (see README).
package net.minecraft.resources;

public class Identifier {
}
