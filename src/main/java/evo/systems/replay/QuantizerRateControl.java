/*
 * Supplies the H.264 encoder with quantizers. startPicture picks each picture's starting quantizer
 * and a per-macroblock bit budget and clears the drift, and accept then returns a delta of +1 or 0
 * per call. The drift counts the raises in the current picture so that base plus drift never
 * passes MAX_QUANTIZER. Mp4Exporter gives each chunk encoder its own instance.
 */
package evo.systems.replay;

import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.Size;

/**
 * Rate control built around a fixed base quantizer.
 *
 * <p>Each picture starts at the base quantizer, raised for P slices. Within a
 * picture, every macroblock that reaches its share of the picture's bit budget
 * raises the quantizer by one step, never past {@link #MAX_QUANTIZER}.</p>
 */
public final class QuantizerRateControl implements RateControl {

  /** Lowest quantizer accepted. */
  public static final int MIN_QUANTIZER = 12;
  /** Highest quantizer accepted. */
  public static final int MAX_QUANTIZER = 40;

  /** Added to the base quantizer for P slices. */
  private static final int PREDICTED_PENALTY = 4;
  /** Quantizer delta that leaves the quantizer unchanged. */
  private static final int NO_DELTA = 0;
  /** Quantizer delta that raises the quantizer by one step. */
  private static final int RAISE_QUANTIZER = 1;
  /** Pixel count of a 16x16 macroblock. */
  private static final int MACROBLOCK_PIXELS = 256;
  /** Shift that turns a byte count into bits. */
  private static final int BITS_PER_BYTE = 3;

  private final int quantizer;
  /**
   * Bits a macroblock may use before the quantizer is raised; recomputed per picture.
   */
  private int budgetBits;
  /**
   * Raises granted in the current picture; reset to zero in startPicture.
   */
  private int quantizerDrift;
  /**
   * Starting quantizer of the current picture, including any P-slice penalty.
   */
  private int pictureQuantizer;

  /**
   * @param requested the base quantizer, clamped to
   *     [{@link #MIN_QUANTIZER}, {@link #MAX_QUANTIZER}]
   */
  public QuantizerRateControl(int requested) {
    // For example, 8 becomes 12 and 50 becomes 40.
    this.quantizer = Math.clamp(requested, MIN_QUANTIZER, MAX_QUANTIZER);
  }

  @Override
  public int startPicture(Size size, int sz, SliceType sliceType) {
    // Each axis rounds up to whole 16-pixel macroblocks: 1920x1080 gives 120 x 68 = 8160.
    var macroblocks = ((size.getWidth() + 15) >> 4) * ((size.getHeight() + 15) >> 4);
    // sz is in bytes and the shift by 3 multiplies by 8, so 1000000 bytes over 8160 macroblocks
    // gives 980 bits each.
    budgetBits = (sz << BITS_PER_BYTE) / macroblocks;
    quantizerDrift = 0;
    // P slices start 4 higher, capped: a base of 38 gives 40, not 42.
    pictureQuantizer =
        Math.min(MAX_QUANTIZER, quantizer + (sliceType == SliceType.P ? PREDICTED_PENALTY : 0));
    return pictureQuantizer;
  }

  @Override
  public int initialQpDelta() {
    return NO_DELTA;
  }

  @Override
  public int accept(int bufferBits) {
    // A macroblock at or over its bit budget raises the quantizer by one step,
    // up to MAX_QUANTIZER.
    if (bufferBits >= budgetBits && pictureQuantizer + quantizerDrift < MAX_QUANTIZER) {
      quantizerDrift++;
      return RAISE_QUANTIZER;
    }
    return NO_DELTA;
  }
}
