// Stand-in for the host's com.mojang.serialization.Codec: only what the mod calls (see README).
package com.mojang.serialization;

/** Turns values into a serialized format and back through a DynamicOps. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
