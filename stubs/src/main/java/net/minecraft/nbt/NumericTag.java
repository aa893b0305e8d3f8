// Stand-in for the host's NBT numbers (byte, short, int, long, float, double tags): only what the mod calls (see README).
package net.minecraft.nbt;

public record NumericTag(byte id, Number value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }
}
