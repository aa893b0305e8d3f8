/*
 * Pairs a font with a fixed size and places text inside boxes at that size. Horizontal and
 * vertical centering are based on the ink bounds of the first character when the font has a glyph
 * for it. Otherwise they fall back to the full advance width and the nominal height.
 */
package evo.systems.base.font;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.network.chat.Component;

@AllArgsConstructor
@Getter
public class SizedFont {

  private static final float BASELINE_RATIO = 0.7f;
  // added to the centered x of a single glyph
  private static final float PEN_OFFSET = 0.75f;
  private static final float HALF = 0.5f;

  private MsdfFont font;
  private float size;

  /**
   * Nominal text height taken as 0.7 of the size. For example, size 10 gives 7.
   */
  public float height() {
    return size * BASELINE_RATIO;
  }

  public float glyphCenterX(String text, float startX, float totalWidth) {
    Glyph glyph = text != null && !text.isEmpty() ? font.glyph(text.charAt(0)) : null;
    if (glyph == null) return startX + (totalWidth - width(text == null ? "" : text)) * 0.5f;
    // Centers only the first glyph's ink, so this is meant for single-character labels such as
    // icons.
    return startX + (totalWidth - glyph.inkWidth(size)) * 0.5f + PEN_OFFSET;
  }

  public float glyphCenterY(String text, float startY, float totalHeight) {
    Glyph glyph = text != null && !text.isEmpty() ? font.glyph(text.charAt(0)) : null;
    if (glyph == null) return startY + (totalHeight - height()) * 0.5f;
    float inkTop = glyph.inkTop(size);
    float inkHeight = glyph.inkHeight(size);
    // Centers the ink box, then shifts by the gap between nominal height and inkTop. Example: size
    // 10 gives height 7; with totalHeight 20, inkHeight 6 and inkTop 5, the result is startY + 7 -
    // 2 = startY + 5.
    return startY + (totalHeight - inkHeight) * 0.5f - (height() - inkTop);
  }

  public float width(String text) {
    return font.getWidth(text, size);
  }

  public float width(Component text) {
    return TextMeasurer.width(this, text);
  }
}
