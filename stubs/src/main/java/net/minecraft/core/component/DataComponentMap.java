// Stand-in for the host's net.minecraft.core.component.DataComponentMap: only what the mod calls (see README).
package net.minecraft.core.component;

import java.util.Map;

/** Read-only view of the components an item gives every stack of it. */
public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values;

    public DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }
}
