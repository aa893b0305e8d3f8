// Stand-in for the host's net.minecraft.core.Holder: only what the mod calls (see README).
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    /** Whether this is the value registered under the key; a holder without a key is none. */
    default boolean is(net.minecraft.resources.ResourceKey<T> key) {
        return false;
    }

    /** A registered value together with its key. */
    record Reference<T>(net.minecraft.resources.ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public boolean is(net.minecraft.resources.ResourceKey<T> other) {
            return key.equals(other);
        }
    }

    T value();
}
