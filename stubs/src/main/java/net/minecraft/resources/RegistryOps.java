// Stand-in for the host's net.minecraft.resources.RegistryOps: only what the mod calls (see README).
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;

/** A format's ops together with the registries values are looked up in. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public Optional<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }

    @Override
    public Optional<String> getString(T input) {
        return delegate.getString(input);
    }

    @Override
    public Optional<Integer> getInt(T input) {
        return delegate.getInt(input);
    }
}
