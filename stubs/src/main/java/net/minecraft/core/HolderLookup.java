// Stand-in for the host's net.minecraft.core.HolderLookup: only what the mod calls (see README).
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries a codec may look values up in; the stand-in's registries are global. */
    interface Provider {
    }
}
