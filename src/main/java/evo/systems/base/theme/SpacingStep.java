/*
 * Names the spacing steps from XXS to XXL with their base sizes; COUNT and defaults give arrays
 * indexed by ordinal, and defaults returns a new array on every call.
 */
package evo.systems.base.theme;

public enum SpacingStep {
    XXS(2f),
    XS(3f),
    SM(4f),
    MD(5f),
    LG(6f),
    XL(8f),
    XXL(12f);

    public static final int COUNT = values().length;

    private final float base;

    SpacingStep(float base) {
        this.base = base;
    }

    public float base() {
        return base;
    }

    public static float[] defaults() {
        SpacingStep[] steps = values();
        float[] copy = new float[steps.length];
        for (int i = 0; i < steps.length; i++) {
            copy[i] = steps[i].base;
        }
        return copy;
    }
}
