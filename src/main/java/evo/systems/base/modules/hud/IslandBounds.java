package evo.systems.base.modules.hud;

/**
 * The rect a floating pill occupies.
 *
 * @param x         left edge
 * @param y         top edge
 * @param width     pill width
 * @param height    pill height
 * @param radius    corner radius
 * @param spanWidth the island slot's span in pixels
 */
public record IslandBounds(float x, float y, float width, float height, float radius, float spanWidth) {
}
