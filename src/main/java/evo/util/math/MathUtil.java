/*
 * Small math helpers for the GUI and world rendering: hit tests on rectangles, distances between
 * two coordinates and an entity's position at the current partial tick.
 */
package evo.util.math;

import evo.util.MinecraftAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class MathUtil implements MinecraftAccess {
    private MathUtil() {
    }

    /** Whether the mouse lies inside the rectangle at x, y of the given width and height, edges included. */
    public static boolean isHovered(double mouseX, double mouseY, double x, double y, double width, double height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /** The distance between two coordinates, whichever is larger. */
    public static float goodSubtract(float a, float b) {
        return Math.abs(a - b);
    }

    /** The entity's position between its last and current tick, at the frame's partial tick. */
    public static Vec3 interpolate(Entity entity) {
        return entity.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
    }
}
