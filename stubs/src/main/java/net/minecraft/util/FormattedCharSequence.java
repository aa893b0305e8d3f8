// Stand-in for the host's net.minecraft.util.FormattedCharSequence: only what the mod calls (see README).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A run of characters, each with its style; the stand-in holds one string in one style. */
public class FormattedCharSequence {
    private final String text;
    private final Style style;

    private FormattedCharSequence(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }

    public String text() {
        return text;
    }

    public Style style() {
        return style;
    }
}
