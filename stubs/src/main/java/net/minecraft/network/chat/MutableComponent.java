// Stand-in for the host's net.minecraft.network.chat.MutableComponent: only what the mod calls (see README).
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private Style style = Style.EMPTY;

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style added) {
        return withStyle(current -> {
            Style merged = current;
            if (added.getColor() != null) merged = merged.withColor(added.getColor());
            if (added.isBold()) merged = merged.withBold(true);
            if (added.isItalic()) merged = merged.withItalic(true);
            if (added.isUnderlined()) merged = merged.withUnderlined(true);
            if (added.getClickEvent() != null) merged = merged.withClickEvent(added.getClickEvent());
            if (added.getHoverEvent() != null) merged = merged.withHoverEvent(added.getHoverEvent());
            return added.getFont() == FontDescription.DEFAULT ? merged : merged.withFont(added.getFont());
        });
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(net.minecraft.ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    private final StringBuilder text;

    public MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    private ComponentContents contents = ComponentContents.EMPTY;

    public MutableComponent(String text, ComponentContents contents) {
        this(text);
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** The components appended after this one's own text, each drawn in its own style over this one's. */
    private final java.util.List<Component> siblings = new java.util.ArrayList<>();

    public MutableComponent append(String more) {
        return append(Component.literal(more));
    }

    public MutableComponent append(Component more) {
        siblings.add(more);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder all = new StringBuilder(text);
        for (Component sibling : siblings) all.append(sibling.getString());
        return all.toString();
    }

    /** Visits the own text, then each appended component, with their styles resolved against this one's. */
    @Override
    public <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style resolved = style.applyTo(parent);
        java.util.Optional<T> result = text.isEmpty() ? java.util.Optional.empty() : consumer.accept(resolved, text.toString());
        for (int i = 0; i < siblings.size() && result.isEmpty(); i++) result = siblings.get(i).visit(consumer, resolved);
        return result;
    }

    @Override
    public String toString() {
        return getString();
    }
}
