/*
 * Simulates colour vision deficiencies on single colours. simulate decodes each sRGB byte to
 * linear light, multiplies the three channels by the mode's row major 3 by 3 matrix, then
 * re-encodes and clamps each result to a byte, copying alpha unchanged. NORMAL carries no matrix
 * and hands back its input as is.
 */
package evo.systems.base.theme;

import evo.util.color.Color;

/**
 * Colour vision deficiency simulation.
 *
 * <p>Each mode carries a 3 by 3 transform matrix applied to linear light
 * values.
 */
public enum ColorVision {

  /** No simulation, normal colour vision. */
  NORMAL("Normal", null),

  /** Protanopia, missing long wavelength cones. */
  PROTANOPIA("Protanopia", new float[] {
      0.152286f, 1.052583f, -0.204868f,
      0.114503f, 0.786281f, 0.099216f,
      -0.003882f, -0.048116f, 1.051998f
  }),

  /** Deuteranopia, missing medium wavelength cones. */
  DEUTERANOPIA("Deuteranopia", new float[] {
      0.367322f, 0.860646f, -0.227968f,
      0.280085f, 0.672501f, 0.047413f,
      -0.011820f, 0.042940f, 0.968881f
  }),

  /** Tritanopia, missing short wavelength cones. */
  TRITANOPIA("Tritanopia", new float[] {
      1.255528f, -0.076749f, -0.178779f,
      -0.078411f, 0.930809f, 0.147602f,
      0.004733f, 0.691367f, 0.303900f
  }),

  /** Achromatopsia, total colour blindness (BT.709 luminance in every row). */
  ACHROMATOPSIA("Achromatopsia", new float[] {
      0.2126f, 0.7152f, 0.0722f,
      0.2126f, 0.7152f, 0.0722f,
      0.2126f, 0.7152f, 0.0722f
  });

  private static final float CHANNEL_MAX = 255.0f;
  private static final float SRGB_LINEAR_THRESHOLD = 0.04045f;
  private static final float SRGB_LINEAR_DIVISOR = 12.92f;
  private static final float SRGB_OFFSET = 0.055f;
  private static final float SRGB_SCALE = 1.055f;
  private static final float SRGB_EXPONENT = 2.4f;
  /**
   * 1 / 2.4, the exponent of the sRGB encoding curve.
   */
  private static final float SRGB_INVERSE_EXPONENT = 0.41666666f;
  private static final float SRGB_ENCODE_THRESHOLD = 0.0031308f;

  /**
   * Start offsets of each output row in the flat nine entry matrix; row r begins at index 3r.
   */
  private static final int ROW_RED = 0;
  private static final int ROW_GREEN = 3;
  private static final int ROW_BLUE = 6;

  private final String label;
  /**
   * Row major, nine entries; null only for NORMAL.
   */
  private final float[] matrix;

  /**
   * Builds one simulation mode, null matrix meaning no simulation.
   */
  ColorVision(String label, float[] matrix) {
    this.label = label;
    this.matrix = matrix;
  }

  /**
   * Display name of the mode.
   */
  public String label() {
    return label;
  }

  /**
   * @return true when the mode leaves colours untouched
   */
  public boolean isIdentity() {
    return matrix == null;
  }

  /**
   * Simulates how the colour looks under this deficiency, alpha preserved.
   *
   * <p>The colour is decoded to linear light, transformed, then re-encoded to
   * sRGB so the matrix operates in physical light rather than on gamma values.
   */
  public Color simulate(Color color) {
    // A null colour comes back as null, and NORMAL returns the very same instance.
    if (matrix == null || color == null) return color;
    float red = decode(color.getRed());
    float green = decode(color.getGreen());
    float blue = decode(color.getBlue());
    // Each output is the dot product of one matrix row with the linear input. Every ACHROMATOPSIA
    // row sums to 1.0, so linear white (1, 1, 1) stays 1 and all three channels come out equal.
    float outRed = (matrix[ROW_RED] * red) + (matrix[ROW_RED + 1] * green) + (matrix[ROW_RED + 2] * blue);
    float outGreen = (matrix[ROW_GREEN] * red) + (matrix[ROW_GREEN + 1] * green) + (matrix[ROW_GREEN + 2] * blue);
    float outBlue = (matrix[ROW_BLUE] * red) + (matrix[ROW_BLUE + 1] * green) + (matrix[ROW_BLUE + 2] * blue);
    return new Color(channel(outRed), channel(outGreen), channel(outBlue), color.getAlpha());
  }

  /**
   * Re-encodes a linear light channel to a clamped gamma sRGB byte.
   */
  private static int channel(float linear) {
    // Negative results take the linear branch and are clamped to 0 below. Linear 1.0 gives 1.055 *
    // 1 - 0.055 = 1.0, which becomes 255.
    float gamma = linear <= SRGB_ENCODE_THRESHOLD ? linear * SRGB_LINEAR_DIVISOR
        : SRGB_SCALE * (float) Math.pow(Math.max(linear, 0.0f), SRGB_INVERSE_EXPONENT) - SRGB_OFFSET;
    return Math.round(Math.max(0.0f, Math.min(1.0f, gamma)) * CHANNEL_MAX);
  }

  /**
   * Decodes one gamma sRGB byte to a linear light factor.
   */
  private static float decode(int channel) {
    // A byte of 10 gives 0.0392, under the threshold, so it decodes to 0.0392 / 12.92 ≈ 0.00304;
    // 255 decodes to exactly 1.0.
    float normalized = channel / CHANNEL_MAX;
    return normalized <= SRGB_LINEAR_THRESHOLD
        ? normalized / SRGB_LINEAR_DIVISOR
        : (float) Math.pow((normalized + SRGB_OFFSET) / SRGB_SCALE, SRGB_EXPONENT);
  }
}
