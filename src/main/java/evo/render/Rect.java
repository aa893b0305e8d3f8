/*
 * Mutable rectangle whose four float fields get generated getters, setters, an all-fields
 * constructor and value-based equality. Hit testing is delegated to MathUtil.isHovered.
 */
package evo.render;

import evo.util.math.MathUtil;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@EqualsAndHashCode
public class Rect {
    float x, y;
    float width, height;

    public boolean contains(double mouseX, double mouseY) {
        return MathUtil.isHovered(mouseX, mouseY, x, y, width, height);
    }

    @Override
    public String toString() {
        return "ChangeRect(x=" + getX() + ", y=" + getY() + ", width=" + getWidth() + ", height=" + getHeight() + ")";
    }
}
