/*
 * Measures and splits styled Components for mixed rendering: text the distance-field font can
 * draw, and text that must go through the vanilla font. Components are split into runs whose text
 * is either all supported or all fallback. Vanilla runs are scaled so the vanilla ascent matches
 * the custom font's cap height.
 */
package evo.systems.base.font;

import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class TextMeasurer implements MinecraftAccess {

  public static final float VANILLA_ASCENT = 7.0f;
  private static final float CAP_RATIO = 0.7f;
  private static final int OPAQUE = 0xFF000000;
  /**
   * Shared scratch list reused by width(SizedFont, Component). Each split clears it, so calls must
   * not overlap across threads.
   */
  private static final List<Run> MEASURE_RUNS = new ArrayList<>();

  private TextMeasurer() {}

  public record Run(String text, Style style, boolean vanilla, int color) {}

  /**
   * Works out to fontSize / 10. For example, size 20 gives scale 2, making the 7-unit vanilla
   * ascent 14, which equals 20 * 0.7.
   */
  public static float vanillaScale(float fontSize) {
    return fontSize * CAP_RATIO / VANILLA_ASCENT;
  }

  public static float baselineOffset(float fontSize) {
    return fontSize * CAP_RATIO;
  }

  public static boolean isCustomFont(Style style) {
    FontDescription font = style.getFont();
    return font != null && !font.equals(FontDescription.DEFAULT);
  }

  public static void split(Component text, MsdfFont font, int defaultColor, List<Run> out) {
    out.clear();
    text.visit(
        (style, content) -> {
          if (!content.isEmpty()) {
            appendRuns(content, style, font, resolveColor(style, defaultColor), out);
          }
          // Returning empty tells visit to keep going through every piece.
          return Optional.empty();
        },
        Style.EMPTY);
  }

  /**
   * Stops at the first custom-font style or unsupported character, because visit ends as soon as a
   * non-empty Optional is returned.
   */
  public static boolean needsFallback(Component text, MsdfFont font) {
    return text.visit(
            (style, content) -> {
              if (isCustomFont(style)) return Optional.of(Boolean.TRUE);
              for (int index = 0; index < content.length(); index++) {
                if (!font.supports(content.charAt(index))) return Optional.of(Boolean.TRUE);
              }
              return Optional.empty();
            },
            Style.EMPTY)
        .isPresent();
  }

  public static float width(SizedFont sized, Component text) {
    MsdfFont font = sized.getFont();
    float size = sized.getSize();
    // Fast path when every character can be drawn by the distance-field font. Splitting into runs
    // is done only when at least one needs fallback.
    if (!needsFallback(text, font)) return font.getTextWidth(text, size);
    split(text, font, OPAQUE, MEASURE_RUNS);
    return width(MEASURE_RUNS, font, size);
  }

  public static float width(List<Run> runs, MsdfFont font, float fontSize) {
    float scale = vanillaScale(fontSize);
    float width = 0.0f;
    for (Run run : runs) {
      width += run.vanilla() ? vanillaWidth(run) * scale : font.getWidth(run.text(), fontSize);
    }
    return width;
  }

  public static float vanillaWidth(Run run) {
    Style style = run.style();
    // Custom fonts and bold change vanilla glyph widths, so the style must be attached to the text
    // before measuring.
    if (isCustomFont(style) || style.isBold()) {
      return mc.font.width(Component.literal(run.text()).withStyle(style));
    }
    return mc.font.width(run.text());
  }

  private static void appendRuns(
      String content, Style style, MsdfFont font, int color, List<Run> out) {
    // custom-font runs never get msdf glyphs, so they route to vanilla whole.
    if (isCustomFont(style)) {
      out.add(new Run(content, style, true, color));
      return;
    }
    // Content is never empty here because split filters empty pieces, so charAt(0) is in range.
    // Example: if only 'x' is unsupported, "abxc" yields runs "ab", "x" (vanilla) and "c".
    int start = 0;
    boolean fallback = !font.supports(content.charAt(0));
    for (int index = 1; index < content.length(); index++) {
      boolean next = !font.supports(content.charAt(index));
      if (next != fallback) {
        out.add(new Run(content.substring(start, index), style, fallback, color));
        start = index;
        fallback = next;
      }
    }
    out.add(new Run(content.substring(start), style, fallback, color));
  }

  private static int resolveColor(Style style, int defaultColor) {
    TextColor color = style.getColor();
    if (color == null) return defaultColor;
    // Keeps RGB from the style and alpha from the default. Example: default 0x80FFFFFF with style
    // color 0x112233 gives 0x80112233.
    return (color.getValue() & 0x00FFFFFF) | (defaultColor & 0xFF000000);
  }
}
