/*
 * Lists the corner-radius roles, each pairing a base radius with the SurfaceKind it is drawn as;
 * values run from 9 for windows down to 1 for hairlines, and COUNT sizes arrays indexed by
 * ordinal.
 */
package evo.systems.base.theme;

import evo.render.SurfaceKind;

public enum RadiusRole {
    WINDOW(9f, SurfaceKind.WINDOW),
    PANEL(8f, SurfaceKind.CARD),
    CARD(6f, SurfaceKind.CARD),
    ROW(5f, SurfaceKind.ROW),
    CONTROL(4f, SurfaceKind.CONTROL),
    INNER(3f, SurfaceKind.CONTROL),
    CHIP(2f, SurfaceKind.CONTROL),
    HAIRLINE(1f, SurfaceKind.CONTROL);

    public static final int COUNT = values().length;

    private final float base;
    private final SurfaceKind surface;

    RadiusRole(float base, SurfaceKind surface) {
        this.base = base;
        this.surface = surface;
    }

    public float base() {
        return base;
    }

    public SurfaceKind surface() {
        return surface;
    }
}
