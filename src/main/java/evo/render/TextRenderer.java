/*
 * Draws text for theme TextRole entries, placed from an anchor point. Each method resolves the
 * font through ResolvedTheme.current() on every call, so a theme change takes effect on the next
 * draw with nothing cached here. The methods then offset the position by the measured text width
 * and font height before handing the draw to EvoGraphics.
 */
package evo.render;

import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.TextRole;
import evo.util.color.Color;

/**
 * Draws {@link SizedFont}s from {@link TextRole} entries with the anchor-based variants the
 * toolkit needs (centered, right-aligned, scrolling). The constructor is private because this is
 * a static utility.
 */
public final class TextRenderer {

	private TextRenderer() {}

	/** The resolved font for a role. */
	public static SizedFont font(final TextRole role) {
		return ResolvedTheme.current().font(role);
	}

	public static float width(final TextRole role, final String text) {
		return TextRenderer.font(role).width(text);
	}

	public static float height(final TextRole role) {
		return TextRenderer.font(role).height();
	}

	public static void draw(final EvoGraphics graphics, final TextRole role, final String text, final float x, final float y, final ColorRole color) {
		// The ColorRole is resolved against the current theme, and drawing goes through the Color
		// overload.
		TextRenderer.draw(graphics, role, text, x, y, ResolvedTheme.current().color(color));
	}

	public static void draw(final EvoGraphics graphics, final TextRole role, final String text, final float x, final float y, final Color color) {
		graphics.drawText(TextRenderer.font(role), text, x, y, color);
	}

	public static void drawCentered(final EvoGraphics graphics, final TextRole role, final String text, final float centerX, final float y, final Color color) {
		final SizedFont font = TextRenderer.font(role);
		// Shifting left by half the width centres the text. Text 40 wide at centerX 100 starts at
		// x 80.
		graphics.drawText(font, text, centerX - font.width(text) * 0.5F, y, color);
	}

	public static void drawRight(final EvoGraphics graphics, final TextRole role, final String text, final float rightX, final float y, final Color color) {
		final SizedFont font = TextRenderer.font(role);
		// The text ends at rightX. Text 40 wide with rightX 100 starts at x 60.
		graphics.drawText(font, text, rightX - font.width(text), y, color);
	}

	public static void drawInBox(final EvoGraphics graphics, final TextRole role, final String text, final float x, final float y, final float width, final float height, final Color color) {
		final SizedFont font = TextRenderer.font(role);
		// The text is centred on both axes. In a box 100 wide, text 40 wide starts at x + 30.
		// Vertical centring uses the font height, not the glyph extent.
		graphics.drawText(font, text, x + (width - font.width(text)) * 0.5F, y + (height - font.height()) * 0.5F, color);
	}

	public static void drawVerticallyCentered(final EvoGraphics graphics, final TextRole role, final String text, final float x, final float y, final float height, final Color color) {
		final SizedFont font = TextRenderer.font(role);
		graphics.drawText(font, text, x, y + (height - font.height()) * 0.5F, color);
	}

	public static void drawScrolling(final EvoGraphics graphics, final TextRole role, final String text, final float x, final float y, final float maxWidth, final Color color) {
		// Fitting or scrolling within maxWidth is left entirely to EvoGraphics.
		graphics.drawScrollingText(TextRenderer.font(role), text, x, y, maxWidth, color);
	}

}
