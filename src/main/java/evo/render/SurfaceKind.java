/*
 * Gives each kind of UI surface a fixed glass tier: large containers such as windows, popups and
 * tooltips are refractive, nested cards, rows and controls are inner, and accents get none.
 */
package evo.render;

public enum SurfaceKind {
    WINDOW(GlassTier.REFRACTIVE),
    POPUP(GlassTier.REFRACTIVE),
    TOOLTIP(GlassTier.REFRACTIVE),
    CARD(GlassTier.INNER),
    ROW(GlassTier.INNER),
    CONTROL(GlassTier.INNER),
    ACCENT(GlassTier.NONE); // no glass tier

    /**
     * Glass strength for each surface - the two visible glass states plus the
     * effect-free floor.
     */
    public enum GlassTier {
        /** Large containing surfaces. */
        REFRACTIVE,
        /** Cards, rows and controls. */
        INNER,
        /** Floor: no glass effect. */
        NONE
    }

    /**
     * Set once per constant when the enum is initialized and exposed only through tier().
     */
    private final GlassTier tier;

    SurfaceKind(GlassTier tier) {
        this.tier = tier;
    }

    /**
     * The glass strength tier this surface renders in.
     *
     * @return the surface's glass tier
     */
    public GlassTier tier() {
        return this.tier;
    }
}
