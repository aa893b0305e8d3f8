/*
 * The settings that describe how a crosshair is drawn, exposed as accessors so any source can be
 * compared and copied field by field.
 */
package evo.systems.base.modules.impl.crosshair;

public interface CrosshairProfile {
    CrosshairStyle style();

    int color();

    int size();

    int thickness();

    int gap();

    boolean outline();

    float outlineOpacity();

    int outlineThickness();

    float opacity();

    boolean centerDot();

    boolean outerLines();

    int outerLength();

    int outerGap();
}
