/*
 * Holds one tracked container's items, its type string and its last-seen time. Lombok generates
 * getters for all three and setters for type and lastSeen.
 */
package evo.systems.base.storage;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.item.ItemStack;

@Getter
public final class StorageContainer {
    /**
     * The list is stored as passed, not copied, so later changes to the caller's list show up
     * here.
     */
    private final List<ItemStack> items;
    @Setter
    private String type;
    @Setter
    private long lastSeen;

    public StorageContainer(List<ItemStack> items, String type, long lastSeen) {
        this.items = items;
        this.type = type;
        this.lastSeen = lastSeen;
    }

    /**
     * Only looks at list size, so a list that holds only empty stacks still counts as non-empty.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
