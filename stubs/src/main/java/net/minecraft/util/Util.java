// Stand-in for the host's net.minecraft.util.Util: only what the mod calls (see README).
package net.minecraft.util;

public class Util {
}
