// Stand-in for the host's net.minecraft.nbt.NbtAccounter: only what the mod calls (see README).
package net.minecraft.nbt;

/** Size budget for reading NBT; the only budget the mod asks for is unlimited. */
public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
