// Stand-in for the host's net.minecraft.core.RegistryAccess: only what the mod calls (see README).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    interface Frozen extends RegistryAccess {
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
        };
    }
}
