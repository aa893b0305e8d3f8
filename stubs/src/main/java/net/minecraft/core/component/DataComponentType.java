// Stand-in for the host's net.minecraft.core.component.DataComponentType: only what the mod calls (see README).
package net.minecraft.core.component;

/** The key of one kind of data an item or stack carries. */
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
