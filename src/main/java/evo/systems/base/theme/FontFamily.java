/*
 * Lists the fixed font slots a text style may use. msdf resolves each slot to a bundled font, and
 * byOrdinal turns a stored index back into a slot, falling back to MEDIUM.
 */
package evo.systems.base.theme;

import evo.systems.base.font.Fonts;
import evo.systems.base.font.MsdfFont;

/**
 * The fixed palette of font slots a text style can pick from.
 */
public enum FontFamily {

  /** Regular weight. */
  REGULAR,

  /** Medium weight, the fallback slot. */
  MEDIUM,

  /** Semibold weight. */
  SEMIBOLD,

  /** Bold weight. */
  BOLD,

  /** Rounded bold face. */
  ROUND_BOLD,

  /** Icon glyphs. */
  ICONS;

  /** Number of slots. */
  public static final int COUNT = values().length;

  /**
   * Cached because values() builds a new array on every call.
   */
  private static final FontFamily[] VALUES = values();

  /**
   * Resolves this slot to its bundled MSDF font.
   *
   * @return the font bound to this slot
   */
  public MsdfFont msdf() {
    // The switch expression must cover every constant, so adding a slot without a case will not
    // compile.
    return switch (this) {
      case REGULAR -> Fonts.REGULAR;
      case MEDIUM -> Fonts.MEDIUM;
      case SEMIBOLD -> Fonts.SEMIBOLD;
      case BOLD -> Fonts.BOLD;
      case ROUND_BOLD -> Fonts.ROUND_BOLD;
      case ICONS -> Fonts.ICONS;
    };
  }

  /**
   * Looks up a slot by ordinal.
   *
   * @param ordinal slot index
   * @return the matching slot, {@link #MEDIUM} for an out of range ordinal
   */
  public static FontFamily byOrdinal(int ordinal) {
    // Out of range input such as -1 or 6 gives MEDIUM; 3 gives BOLD.
    return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : MEDIUM;
  }
}
