/*
 * An immutable three stop colour gradient with a direction. sample splits the clamped position
 * into two halves and blends each pair of stops with Color.mix at twice the rate. corners dots
 * each rectangle corner with the direction's unit vector and samples the ramp there. The
 * factories, the with methods and lerp all build new instances through the null checking
 * constructor.
 */
package evo.systems.base.theme;

import evo.render.CornerColors;
import evo.util.color.Color;

/**
 * A three stop accent ramp drawn along a direction.
 *
 * <p>It samples two segments, {@code start -> middle -> end}, with the middle
 * stop held at the midpoint. {@link #sample(float)} gives the colour at a
 * position along the axis, and {@link #corners()} projects that axis onto the
 * corners of a rectangle.
 *
 * @param start  stop sampled at {@code t = 0}
 * @param middle stop sampled at {@code t = 0.5}
 * @param end    stop sampled at {@code t = 1}
 * @param angle  direction of the axis in degrees, 0 points right, 90 points up
 */
public record AccentRamp(Color start, Color middle, Color end, float angle) {

  private static final float MID_STOP = 0.5f;
  private static final float HALF_SPAN = 0.5f;
  /**
   * Doubles a position inside one half, 0 to 0.5, into the full 0 to 1 mix factor for that
   * segment.
   */
  private static final float STOP_SCALE = 2.0f;
  private static final float DEG_TO_RAD = 0.017453292f;
  /**
   * Lower bound on the divisor used in cornerStop.
   */
  private static final float MIN_AXIS_EXTENT = 1.0e-4f;
  private static final float CORNER_UNIT = 1.0f;

  /** Default axis, pointing up. */
  public static final float DEFAULT_ANGLE = 90.0f;

  /**
   * Validates the stops, the ramp never carries a null colour.
   */
  public AccentRamp {
    // Every factory, with method and lerp goes through this check, so no instance holds a null
    // stop; the angle is neither checked nor normalised.
    if (start == null || middle == null || end == null)
      throw new IllegalArgumentException("AccentRamp stops must not be null");
  }

  /**
   * Builds a two colour ramp whose middle stop is mixed exactly halfway,
   * reproducing the linear {@code start -> end} gradient.
   */
  public static AccentRamp of(Color start, Color end) {
    // A null start fails on this mix call before the constructor's check can run.
    return new AccentRamp(start, start.mix(end, MID_STOP), end, DEFAULT_ANGLE);
  }

  /**
   * Builds a ramp from three explicit stops on the default axis.
   */
  public static AccentRamp of(Color start, Color middle, Color end) {
    return new AccentRamp(start, middle, end, DEFAULT_ANGLE);
  }

  /**
   * Samples the ramp at a position along its axis.
   *
   * @param t position, clamped to {@code [0, 1]}
   * @return the blended colour
   */
  public Color sample(float t) {
    float clamped = t < 0.0f ? 0.0f : (t > 1.0f ? 1.0f : t);
    // At t 0.5 this branch mixes with factor 1.0 and returns middle; t 0.75 takes the other branch
    // with factor (0.75 - 0.5) * 2 = 0.5, halfway from middle to end.
    if (clamped <= MID_STOP) {
      return start.mix(middle, clamped * STOP_SCALE);
    }
    return middle.mix(end, (clamped - MID_STOP) * STOP_SCALE);
  }

  /**
   * Projects the axis onto a view rectangle.
   *
   * <p>The vertical component is negated so that a 90 degree axis points up
   * in screen space, where pixel rows grow downward.
   *
   * @return the four corner stops for an exact axis aligned linear gradient
   */
  public CornerColors corners() {
    float radians = angle * DEG_TO_RAD;
    float ux = (float) Math.cos(radians);
    float uy = -(float) Math.sin(radians);
    float span = Math.abs(ux) + Math.abs(uy);
    // |ux| + |uy| is the largest dot product any (±1, ±1) corner can have with the axis, so
    // dividing by it maps the corners exactly onto progress 0 and 1.
    float extent = Math.max(span, MIN_AXIS_EXTENT);
    return CornerColors.of(
        cornerStop(-CORNER_UNIT, -CORNER_UNIT, ux, uy, extent),
        cornerStop(-CORNER_UNIT, CORNER_UNIT, ux, uy, extent),
        cornerStop(CORNER_UNIT, -CORNER_UNIT, ux, uy, extent),
        cornerStop(CORNER_UNIT, CORNER_UNIT, ux, uy, extent));
  }

  /**
   * Returns the ramp stop at one corner of the rectangle.
   */
  private Color cornerStop(float xSign, float ySign, float ux, float uy, float extent) {
    // The corner whose signs match the axis gets progress 0 (start) and the opposite corner gets 1
    // (end); at angle 0, ux is 1, uy is -0 and extent is 1, so xSign 1 gives 0.5 - 0.5 * 1 = 0 and
    // xSign -1 gives 1.
    float progress = HALF_SPAN - HALF_SPAN * ((xSign * ux + ySign * uy) / extent);
    return sample(progress);
  }

  /**
   * Returns a copy with the start stop replaced.
   */
  public AccentRamp withStart(Color color) {
    // Each with method changes one component and keeps the rest, so a null colour is rejected with
    // IllegalArgumentException.
    return new AccentRamp(color, middle, end, angle);
  }

  /**
   * Returns a copy with the middle stop replaced.
   */
  public AccentRamp withMiddle(Color color) {
    return new AccentRamp(start, color, end, angle);
  }

  /**
   * Returns a copy with the end stop replaced.
   */
  public AccentRamp withEnd(Color color) {
    return new AccentRamp(start, middle, color, angle);
  }

  /**
   * Returns a copy with the axis angle replaced.
   */
  public AccentRamp withAngle(float angle) {
    return new AccentRamp(start, middle, end, angle);
  }

  /**
   * Blends two ramps stop by stop.
   *
   * @param other ramp to reach
   * @param t     0 keeps this ramp, 1 reaches {@code other}
   * @return the intermediate ramp
   */
  public AccentRamp lerp(AccentRamp other, float t) {
    // t is passed on unclamped, and the angle blends as a plain number with no wrap at 360, so 0
    // to 90 at t 0.5 gives 45.
    return new AccentRamp(
        start.mix(other.start, t),
        middle.mix(other.middle, t),
        end.mix(other.end, t),
        angle + (other.angle - angle) * t);
  }
}
