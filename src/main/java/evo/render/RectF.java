/*
 * Immutable rectangle whose contains counts points on any edge as inside.
 */
package evo.render;

/// A rectangle with float geometry and inclusive hit testing.
public record RectF(float x, float y, float width, float height) {
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + width
                && mouseY >= y && mouseY <= y + height;
    }
}
