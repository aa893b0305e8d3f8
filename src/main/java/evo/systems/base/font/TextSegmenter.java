/*
 * Flattens a Component into an ordered list of text pieces. Each piece carries its resolved color
 * and its bold, italic, underline and strikethrough flags, one entry per non-empty styled part.
 */
package evo.systems.base.font;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public class TextSegmenter {

  public record TextSegment(
      String text,
      int color,
      boolean bold,
      boolean italic,
      boolean underlined,
      boolean strikethrough) {}

  public static List<TextSegment> processText(Component text, int defaultColor) {
    List<TextSegment> segments = new ArrayList<>();
    text.visit(
        (style, content) -> {
          if (!content.isEmpty()) {
            int color = extractColor(style, defaultColor);
            boolean bold = style.isBold();
            boolean italic = style.isItalic();
            boolean underlined = style.isUnderlined();
            boolean strikethrough = style.isStrikethrough();
            segments.add(
                new TextSegment(content, color, bold, italic, underlined, strikethrough));
          }
          return Optional.empty();
        },
        Style.EMPTY);
    return segments;
  }

  /**
   * A style color is always made fully opaque, while defaultColor is returned unchanged with its
   * own alpha. For example, style color 0x112233 gives 0xFF112233.
   */
  private static int extractColor(Style style, int defaultColor) {
    TextColor color = style.getColor();
    if (color != null) return color.getValue() | 0xFF000000;
    return defaultColor;
  }
}
