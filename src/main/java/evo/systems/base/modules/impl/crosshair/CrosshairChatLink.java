/*
 * Scans incoming chat text for an embedded crosshair share code. When that code decodes, it
 * appends a clickable button whose custom click event carries the code as a string payload. handle
 * recognizes the click by its identifier and passes the payload to the crosshair module's
 * shared-code import with a null name argument.
 */
package evo.systems.base.modules.impl.crosshair;

import evo.systems.base.modules.impl.combat.CrosshairModule;

import java.util.Optional;

import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Adds an apply button to chat messages that embed a crosshair share code. The button runs the
 * normal share-code import path.
 */
public final class CrosshairChatLink {
    /**
     * Identifies the button's click event, and decorate and handle must agree on it.
     */
    public static final Identifier CLICK_ID = Identifier.fromNamespaceAndPath("evovisuals", "crosshair");

    private static final String BUTTON_TEXT = " [Apply crosshair]";
    private static final String HOVER_UNNAMED = "Apply this crosshair and save it to My Presets";
    private static final String HOVER_NAMED = "Apply \"%s\" and save it to My Presets";
    private static final int BUTTON_COLOR = 0x55FFFF;
    /**
     * The decode below is used only to confirm the code parses and to read its name, so the scale
     * is fixed at one.
     */
    private static final float DECODE_SCALE = 1.0F;

    private CrosshairChatLink() {
    }

    /** Appends an apply button when the message embeds a decodable share code. */
    public static Component decorate(Component message) {
        if (message == null) {
            return null;
        }
        // The search runs on the flattened plain text, so a code spread across differently styled
        // parts of the message is still found.
        Optional<String> code = CrosshairShareCodec.findEmbedded(message.getString());
        if (code.isEmpty()) {
            return message;
        }
        Optional<CrosshairShareCodec.SharedCrosshair> shared = CrosshairShareCodec.decodeShared(code.get(), DECODE_SCALE);
        if (shared.isEmpty()) {
            return message;
        }

        String name = shared.get().name();
        String hover = name == null ? HOVER_UNNAMED : String.format(HOVER_NAMED, name);
        MutableComponent hoverText = Component.literal(hover);
        MutableComponent button = Component.literal(BUTTON_TEXT).withStyle(style -> style
                .withColor(BUTTON_COLOR)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.Custom(CLICK_ID, Optional.of(StringTag.valueOf(code.get()))))
                .withHoverEvent(new HoverEvent.ShowText(hoverText)));
        // The message is copied before the button is appended, so the component that was passed in
        // is left unchanged.
        return message.copy().append(button);
    }

    /** Applies a pressed crosshair button; returns true when the event was one of ours. */
    public static boolean handle(ClickEvent event) {
        if (event instanceof ClickEvent.Custom custom && CLICK_ID.equals(custom.id())) {
            custom.payload()
                    .filter(StringTag.class::isInstance)
                    .map(tag -> ((StringTag) tag).value())
                    .ifPresent(code -> CrosshairModule.INSTANCE.applySharedCode(code, null));
            // Returns true for any click carrying this identifier, even when the payload is
            // missing or not a string tag and nothing is applied.
            return true;
        }
        return false;
    }
}
