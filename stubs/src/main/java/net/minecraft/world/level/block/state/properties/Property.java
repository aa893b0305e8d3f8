// Stand-in for the host's net.minecraft.world.level.block.state.properties.Property: only what the mod calls (see README).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with its allowed values, each known by its lower-case name. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public Optional<T> getValue(String value) {
        for (T candidate : values) {
            if (String.valueOf(candidate).toLowerCase(java.util.Locale.ROOT).equals(value)) return Optional.of(candidate);
        }
        return Optional.empty();
    }
}
