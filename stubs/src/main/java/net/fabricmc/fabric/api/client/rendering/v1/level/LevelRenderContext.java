// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext: what a level stage hands its callbacks.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelRenderContext {
}
