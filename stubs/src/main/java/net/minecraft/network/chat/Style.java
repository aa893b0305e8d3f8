// Stand-in for the host's net.minecraft.network.chat.Style: only what the mod calls (see README).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How a piece of text looks and acts; immutable, each with* returns a changed copy. Unset parts are null. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    /** RGB of the sixteen colour formats, in ChatFormatting's order. */
    private static final int[] FORMAT_COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final FontDescription font;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, FontDescription font,
                  ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.font = font;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    /** The stand-in keeps no strikethrough setting, so no style is struck through. */
    public boolean isStrikethrough() {
        return false;
    }

    /** This style with every part it leaves unset taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                font != null ? font : parent.font, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, font, clickEvent, hoverEvent);
    }

    /** A colour format sets the colour; ITALIC turns italics on. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.ITALIC) return withItalic(true);
        return withColor(FORMAT_COLORS[format.ordinal()]);
    }
}
