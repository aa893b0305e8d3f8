// Stand-in for the host's net.minecraft.nbt.StringTag: only what the mod calls (see README).
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return STRING;
    }
}
