// Stand-in for the host's net.minecraft.world.level.storage.LevelData: only what the mod calls (see README).
package net.minecraft.world.level.storage;

/** Settings of a world that its clients see. */
public class LevelData {
    public boolean hardcore;

    public boolean isHardcore() {
        return hardcore;
    }
}
