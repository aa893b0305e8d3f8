// Stand-in for the host's net.minecraft.world.level.storage.WorldData: only what the mod calls (see README).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
