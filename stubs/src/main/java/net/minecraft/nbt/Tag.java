// Stand-in for the host's net.minecraft.nbt.Tag: only what the mod calls (see README).
package net.minecraft.nbt;

/** One value of the NBT tree; the id is the type byte of the binary format. */
public interface Tag {
    byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7,
            STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    byte getId();
}
