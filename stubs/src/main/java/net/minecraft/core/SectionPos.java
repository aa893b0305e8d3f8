// Stand-in for the host's net.minecraft.core.SectionPos: only what the mod calls (see README).
package net.minecraft.core;

public class SectionPos {
}
