// Stand-in for the host's NBT byte, int and long arrays: only what the mod calls (see README).
package net.minecraft.nbt;

/** data is a byte[], int[] or long[] matching the id. */
public record ArrayTag(byte id, Object data) implements Tag {
    @Override
    public byte getId() {
        return id;
    }
}
