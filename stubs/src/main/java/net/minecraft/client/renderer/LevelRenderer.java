// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;

/** Draws the level; the stand-in only counts how often its chunk geometry was thrown away. */
public class LevelRenderer {
    public int geometryInvalidations;

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        geometryInvalidations++;
    }
}
