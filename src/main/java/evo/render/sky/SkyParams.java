/*
 * Holds everything the sky pass needs for one frame in a single reusable, mutable object. Callers
 * fill it through grouped setters (targets, dimensions, effect, colours, corner rays,
 * view-projection), and the drawing code reads it back through plain accessors. Packed 0xRRGGBB
 * colours are unpacked once, at set time, into six 0..1 floats. The four corner rays share one
 * flat float array. Until both targets and a positive size are set, fields keep their Java
 * defaults, so isValid reports false.
 */
package evo.render.sky;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;

/**
 * Everything the sky pass needs to draw a frame, gathered into one mutable value object.
 *
 * <p>All members are settable so a long-lived instance can be refilled each frame without
 * re-allocating, including the two GPU targets.
 *
 * <p>{@link #corner} takes raw ray components rather than a vector object.
 */
public final class SkyParams {
    /** Number of corner rays held, in order. */
    public static final int CORNER_COUNT = 4;

    /** Floats per corner: the x, y and z of a ray. */
    public static final int CORNER_COMPONENTS = 3;

    /** Gradient mode value for a single-colour gradient. */
    public static final float GRADIENT_SINGLE = 0.0F;

    /** Gradient mode value for a two-colour gradient. */
    public static final float GRADIENT_DUAL = 1.0F;

    /** {@link #fullDome} value: full dome off. */
    public static final float FULL_DOME_OFF = 0.0F;

    /** {@link #fullDome} value: full dome on. */
    public static final float FULL_DOME_ON = 1.0F;

    /** Divisor mapping an 0-255 channel to 0..1. */
    private static final int COLOR_CHANNEL_MAX = 255;

    // 0xRRGGBB packs red in bits 16-23 and green in bits 8-15.
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    /**
     * Keeps the low 8 bits after a shift; for example 0x336699 >> 8 is 0x3366, masked to 0x66,
     * which is 102, or 0.4 once divided by 255.
     */
    private static final int CHANNEL_MASK = 0xff;

    /**
     * Flat layout of 12 floats: corner i occupies indices 3i, 3i+1 and 3i+2 as x, y, z.
     */
    private final float[] cornerRays = new float[CORNER_COUNT * CORNER_COMPONENTS];
    /**
     * Allocated once and overwritten in place by viewProjection(...), so any reference handed out
     * by the getter sees later frames' values.
     */
    private final Matrix4f viewProjection = new Matrix4f();

    /**
     * Both targets stay null until targets(...) is called, and isValid returns false while either
     * is null.
     */
    private GpuTextureView colorTarget;
    private GpuTextureView depthTarget;

    private int width;
    private int height;

    private int type;
    private float time;
    private float brightness;
    private float alpha;

    /**
     * Both flags are plain floats matched against the FULL_DOME_* and GRADIENT_* constants;
     * nothing here checks that they hold one of those values.
     */
    private float fullDome;
    private float gradientMode;

    /**
     * Filled only by colors(...), in the range 0..1, and 0 until then.
     */
    private float primaryRed;
    private float primaryGreen;
    private float primaryBlue;
    private float secondaryRed;
    private float secondaryGreen;
    private float secondaryBlue;

    /** Set the frame's colour and depth targets. */
    public void targets(final GpuTextureView colorTarget, final GpuTextureView depthTarget) {
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    /** Set the frame's size in pixels. */
    public void dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /** Set the effect type, animation time, {@code brightness}, overall {@code alpha} and {@code fullDome}. */
    public void effect(final int type, final float time, final float brightness, final float alpha,
            final float fullDome) {
        this.type = type;
        this.time = time;
        this.brightness = brightness;
        this.alpha = alpha;
        this.fullDome = fullDome;
    }

    /** Set the gradient colours as packed RGB plus the {@code gradientMode} flag. */
    public void colors(final int primaryRgb, final int secondaryRgb, final float gradientMode) {
        // Example: 0xFF8000 gives red 255/255 = 1.0, green 128/255 ≈ 0.502 and blue 0.0.
        this.primaryRed = red(primaryRgb);
        this.primaryGreen = green(primaryRgb);
        this.primaryBlue = blue(primaryRgb);

        this.secondaryRed = red(secondaryRgb);
        this.secondaryGreen = green(secondaryRgb);
        this.secondaryBlue = blue(secondaryRgb);

        this.gradientMode = gradientMode;
    }

    /** Set one corner's ray from its raw components. */
    public void corner(final int corner, final float x, final float y, final float z) {
        // No bounds check is made: corner 4 gives base 12, past the 12-float array, so Java throws
        // ArrayIndexOutOfBoundsException; a negative corner does the same.
        final int base = corner * CORNER_COMPONENTS;

        cornerRays[base] = x;
        cornerRays[base + 1] = y;
        cornerRays[base + 2] = z;
    }

    /** Set the view-projection matrix to {@code projection * modelView}. */
    public void viewProjection(final Matrix4f projection, final Matrix4f modelView) {
        // JOML's mul multiplies on the right, so the copy of projection is made first and then
        // multiplied by modelView; the argument matrices are left untouched.
        viewProjection.set(projection).mul(modelView);
    }

    /** Whether both targets are set and the size is positive. */
    public boolean isValid() {
        // A zero or negative width or height also fails, so an unsized frame is never reported as
        // drawable.
        return colorTarget != null && depthTarget != null && width > 0 && height > 0;
    }

    public GpuTextureView colorTarget() {
        return colorTarget;
    }

    public GpuTextureView depthTarget() {
        return depthTarget;
    }

    /** The corner rays, live - the returned array is the stored one. */
    public float[] cornerRays() {
        // Writing into the returned array changes the stored rays directly.
        return cornerRays;
    }

    public Matrix4f viewProjection() {
        return viewProjection;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int type() {
        return type;
    }

    public float time() {
        return time;
    }

    public float brightness() {
        return brightness;
    }

    public float alpha() {
        return alpha;
    }

    /** {@link #FULL_DOME_OFF} or {@link #FULL_DOME_ON}. */
    public float fullDome() {
        return fullDome;
    }

    /** {@link #GRADIENT_SINGLE} or {@link #GRADIENT_DUAL}. */
    public float gradientMode() {
        return gradientMode;
    }

    public float primaryRed() {
        return primaryRed;
    }

    public float primaryGreen() {
        return primaryGreen;
    }

    public float primaryBlue() {
        return primaryBlue;
    }

    public float secondaryRed() {
        return secondaryRed;
    }

    public float secondaryGreen() {
        return secondaryGreen;
    }

    public float secondaryBlue() {
        return secondaryBlue;
    }

    /**
     * The mask drops whatever sits in bits 24-31 after the shift, so 0xFF336699 still yields red
     * 0x33 / 255 = 0.2.
     */
    private static float red(final int rgb) {
        return ((rgb >> RED_SHIFT) & CHANNEL_MASK) / (float) COLOR_CHANNEL_MAX;
    }

    private static float green(final int rgb) {
        return ((rgb >> GREEN_SHIFT) & CHANNEL_MASK) / (float) COLOR_CHANNEL_MAX;
    }

    private static float blue(final int rgb) {
        // Blue already sits in the low byte, so it needs no shift.
        return (rgb & CHANNEL_MASK) / (float) COLOR_CHANNEL_MAX;
    }
}
