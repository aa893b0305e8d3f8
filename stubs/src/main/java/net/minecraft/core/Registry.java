// Stand-in for the host's net.minecraft.core.Registry: only what the mod calls (see README).
package net.minecraft.core;

public class Registry<T> implements Iterable<T> {
    @Override
    public java.util.Iterator<T> iterator() {
        return java.util.Collections.unmodifiableCollection(byKey.values()).iterator();
    }

    private final java.util.Map<net.minecraft.resources.Identifier, T> byKey = new java.util.LinkedHashMap<>();
    private final java.util.Map<T, net.minecraft.resources.Identifier> keys = new java.util.IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, net.minecraft.resources.Identifier id, T value) {
        registry.byKey.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    /** Key answered for values and ids it does not hold; null for a registry without a default. */
    private final net.minecraft.resources.Identifier defaultKey;

    public Registry() {
        this(null);
    }

    public Registry(net.minecraft.resources.Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /** The value under id, or the default value (null without one). */
    public T getValue(net.minecraft.resources.Identifier id) {
        T value = id == null ? null : byKey.get(id);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    public java.util.Optional<T> getOptional(net.minecraft.resources.Identifier id) {
        return java.util.Optional.ofNullable(id == null ? null : byKey.get(id));
    }

    /** The id the value was registered under, or the default key (null without one). */
    public net.minecraft.resources.Identifier getKey(T value) {
        net.minecraft.resources.Identifier id = keys.get(value);
        return id != null ? id : defaultKey;
    }
}
