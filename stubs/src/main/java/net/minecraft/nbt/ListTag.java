// Stand-in for the host's net.minecraft.nbt.ListTag: only what the mod calls (see README).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** Tags of one type in order; index getters fall back when the index is out of range or the type differs. */
public class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() {
        return LIST;
    }

    public void add(Tag tag) {
        tags.add(tag);
    }

    public int size() {
        return tags.size();
    }

    public Tag get(int index) {
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getListOrEmpty(int index) {
        return get(index) instanceof ListTag tag ? tag : new ListTag();
    }

    public int getIntOr(int index, int fallback) {
        return get(index) instanceof NumericTag tag ? tag.value().intValue() : fallback;
    }
}
