/*
 * Lists shadow stops in rising strength, each pairing a blur radius in pixels with a peak opacity.
 * The two static helpers flatten these into parallel arrays indexed by ordinal, so entry i of
 * either array belongs to the stop whose ordinal is i.
 */
package evo.systems.base.theme;

/**
 * Shadow amounts arranged as stops from resting elevation to overlays.
 *
 * <p>Each stop fixes a softness and an opacity together. The two scalar
 * arrays returned by {@link #defaultSoftness()} and {@link #defaultAlpha()}
 * are in ordinal order.
 */
public enum Elevation {

  /** No shadow, flush against the background. */
  FLAT(0.0f, 0.0f),

  /** Subtle lift. */
  LOW(4.0f, 0.10f),

  /** Raised surfaces. */
  RAISED(8.0f, 0.16f),

  /** Floating surfaces. */
  FLOATING(14.0f, 0.30f),

  /** Overlays. */
  OVERLAY(22.0f, 0.55f);

  /** Number of elevation stops, one per ordinal. */
  public static final int COUNT = values().length;

  private final float softness;
  private final float alpha;

  /**
   * Binds one elevation stop to its shadow softness and opacity.
   *
   * @param softness blur radius in pixels for the stop
   * @param alpha    peak shadow opacity from 0 to 1 for the stop
   */
  Elevation(float softness, float alpha) {
    this.softness = softness;
    this.alpha = alpha;
  }

  /**
   * Returns this stop's shadow softness in pixels.
   */
  public float softness() {
    return softness;
  }

  /**
   * Returns this stop's peak shadow opacity.
   */
  public float alpha() {
    return alpha;
  }

  /**
   * Per stop shadow softness in pixels, in ordinal order.
   */
  public static float[] defaultSoftness() {
    // values() yields constants in declaration order, so index i is the stop with ordinal i. A
    // fresh array is built on each call, so callers may change it without touching the enum.
    Elevation[] stops = values();
    float[] values = new float[stops.length];
    for (int i = 0; i < stops.length; i++) values[i] = stops[i].softness;
    return values;
  }

  /**
   * Per stop peak shadow opacity in the 0 to 1 range, in ordinal order.
   */
  public static float[] defaultAlpha() {
    // Same ordinal indexing as defaultSoftness, and a new array on every call.
    Elevation[] stops = values();
    float[] values = new float[stops.length];
    for (int i = 0; i < stops.length; i++) values[i] = stops[i].alpha;
    return values;
  }
}
