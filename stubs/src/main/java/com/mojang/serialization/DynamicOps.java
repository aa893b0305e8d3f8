// Stand-in for the host's com.mojang.serialization.DynamicOps: only what the mod calls (see README).
package com.mojang.serialization;

import java.util.Map;
import java.util.Optional;

/** Builds and reads one serialized format (the stand-in knows JSON) through maps, strings and ints. */
public interface DynamicOps<T> {
    T createMap(Map<String, T> entries);

    T createString(String value);

    T createInt(int value);

    Optional<Map<String, T>> getMap(T input);

    Optional<String> getString(T input);

    Optional<Integer> getInt(T input);
}
