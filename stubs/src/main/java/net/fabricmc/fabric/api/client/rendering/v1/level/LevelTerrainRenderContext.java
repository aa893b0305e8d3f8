// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext: the context of the terrain stages.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelTerrainRenderContext extends LevelRenderContext {
}
