/*
 * Draws a fixed sample card that shows the theme's widget look: a header with an icon glyph,
 * title, accent dot and a bind pill, then four setting rows. The constructor seeds a toggle,
 * slider, dropdown and colour row into one list. Both height() and drawRows walk that list with
 * the same per-row height plus gap, so the measured and drawn heights always agree. The hover
 * spring keeps its state across frames, and each render copies the theme colour into the colour
 * setting before drawing.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.cards.CardBase;
import evo.systems.client.screens.menu.rows.ColorRow;
import evo.systems.client.screens.menu.rows.DropdownRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Compact card mirror of the theme's widget vocabulary: header, bind pill,
 * and the seeded slider/toggle/dropdown/colour rows.
 */
public final class WidgetPreviewPanel {
    private static final String TITLE = "Preview";
    private static final String ICON_GLYPH = "B";
    private static final String BIND_LABEL = "R";
    private static final String LABEL_TOGGLE = "Enabled";
    private static final String LABEL_SLIDER = "Strength";
    private static final String LABEL_MODE = "Mode";
    private static final String LABEL_COLOUR = "Colour";
    private static final String[] MODE_OPTIONS = {"Normal", "Smooth", "Instant"};
    /**
     * The slider starts at 0.62 within a 0 to 1 range that moves in steps of 0.01.
     */
    private static final float SLIDER_VALUE = 0.62f;
    private static final float SLIDER_MIN = 0f;
    private static final float SLIDER_MAX = 1f;
    private static final float SLIDER_STEP = 0.01f;
    private static final float INSET = 1f;
    /**
     * Used as the hover target, as the "active" amount for the active shadow and border, and as
     * every row's enabled state, so the preview always shows the fully enabled look.
     */
    private static final float ENABLED_STATE = 1f;
    private static final float HEADER_BASE_INSET = 8f;
    private static final float TITLE_ICON_GAP = 10f;
    private static final float ICON_FONT_SIZE = 5.5f;
    private static final float TITLE_BASELINE = 8f;
    private static final float MODIFIED_DOT_SIZE = 3.5f;
    private static final float MODIFIED_DOT_GAP = 4f;
    private static final float KEY_BASE_PAD = 5f;
    private static final float BIND_FONT_SIZE = 6.5f;
    private static final float BIND_TEXT_PAD = 12f;
    private static final float BIND_MIN_WIDTH = 20f;
    private static final float BIND_TOP_MIX = 0.55f;
    private static final float BIND_BOTTOM_MIX = 0.75f;
    private static final float BIND_OUTLINE_MIX = 0.2f;
    private static final float BIND_OUTLINE_ALPHA = 0.6f;
    private static final float BIND_LIFT = 1f;
    /**
     * Multiplier for centring: half of the free space on an axis becomes the offset.
     */
    private static final float HALF = 0.5f;

    /**
     * List order is the top-to-bottom drawing order.
     */
    private final List<SettingRow> settings = new ArrayList<>();
    /**
     * Kept as a field so the hover easing carries over from one render to the next instead of
     * restarting each frame.
     */
    private final Spring hoverSpring = HoverPlates.cardSpring();
    /**
     * The only setting held in a field, because render overwrites its colour every frame. The
     * other three settings are reachable only through their rows.
     */
    private final ColorSetting colour;

    public WidgetPreviewPanel() {
        final BooleanSetting enabled = new BooleanSetting(LABEL_TOGGLE, true);
        final NumberSetting slider = new NumberSetting(LABEL_SLIDER, SLIDER_VALUE, SLIDER_MIN, SLIDER_MAX, SLIDER_STEP);
        final ModeSetting mode = new ModeSetting(LABEL_MODE, MODE_OPTIONS);
        this.colour = new ColorSetting(LABEL_COLOUR, Color.WHITE);
        settings.add(new ToggleRow(enabled));
        settings.add(new SliderRow(slider));
        settings.add(new DropdownRow(mode));
        settings.add(new ColorRow(colour));
    }

    /**
     * Header, one gap, then each row plus its own gap. For example, a header of 22, a gap of 4 and
     * four rows of 14 give 22 + 4 + 4 × (14 + 4) = 98.
     */
    public float height() {
        float height = CardBase.cardHeaderHeight() + CardBase.cardSettingGap();
        for (final SettingRow row : settings) {
            height += row.getHeight() + CardBase.cardSettingGap();
        }
        return height;
    }

    public void render(final RenderContext context, final float x, final float y, final float contentWidth,
                       final float alpha, final Theme theme, final float mouseX, final float mouseY) {
        // Runs every frame, so the colour row always shows the current theme colour, and any value
        // set through that row is replaced on the next render.
        colour.setColor(theme.getColor());
        final float headerH = CardBase.cardHeaderHeight();
        final float h = height();
        // The hit test uses the unlifted bounds with inclusive edges, so the hover area does not
        // move as the card rises.
        final boolean hovered = mouseX >= x && mouseX <= x + contentWidth && mouseY >= y && mouseY <= y + h;
        // The spring is stepped exactly once per render. Its eased value times the theme's hover
        // lift gives how far the card rises.
        final float hover = hoverSpring.update(hovered ? ENABLED_STATE : 0f);
        final float lift = hover * theme.getEffects().hoverLift();
        // Shrinks the card by 1 on every side and moves it up by the lift. For example, x = 10 and
        // contentWidth = 100 give px = 11 and pw = 98.
        final float px = x + INSET, py = y + INSET - lift, pw = contentWidth - INSET * 2f, ph = h - INSET * 2f;
        // The rest shadow stays at the unlifted position (py + lift) while the body rises. It uses
        // RAISED as soon as there is any lift at all.
        CardSurface.restShadow(context, px, py + lift, pw, ph, alpha,
                lift > 0f ? Elevation.RAISED : Elevation.LOW);
        // Drawing order matters: shadows first, then the body, plain border and active border,
        // then the header and rows on top.
        CardSurface.activeShadow(context, px, py, pw, ph, alpha, ENABLED_STATE, theme.getColor());
        CardSurface.body(context, px, py, pw, ph, headerH, true,
                theme.getForegroundColor().getRGBWithAlpha(alpha), theme.getForegroundDark().getRGBWithAlpha(alpha));
        CardSurface.border(context, px, py, pw, ph, theme, alpha);
        CardSurface.activeBorder(context, px, py, pw, ph, alpha, ENABLED_STATE, theme.getColor());
        drawHeader(context, px, py, pw, headerH, alpha, theme);
        // Rows start one gap below the header, matching the first gap counted in height().
        drawRows(context, px, py + headerH + CardBase.cardSettingGap(), pw, alpha, theme, mouseX, mouseY);
    }

    private void drawHeader(final RenderContext context, final float px, final float py, final float pw,
                            final float headerH, final float alpha, final Theme theme) {
        final SizedFont titleFont = TextRenderer.font(TextRole.HEADING);
        final int mainFont = theme.getColor().getRGBWithAlpha(alpha);
        final int whiteFont = theme.getWhite().getRGBWithAlpha(alpha);
        // The icon's left padding comes from the panel radius role with a base of 8, so a rounder
        // corner can push it inward.
        final float iconPad = RadiusFactory.contentInset(RadiusRole.PANEL, HEADER_BASE_INSET, pw, headerH);
        final float iconStartX = iconPad + TITLE_ICON_GAP;
        context.drawText(Fonts.ICONS.getFont(ICON_FONT_SIZE), ICON_GLYPH, px + iconPad, py + TITLE_BASELINE, mainFont);
        context.drawText(titleFont, TITLE, px + iconStartX, py + TITLE_BASELINE, whiteFont);
        // The accent dot sits 4 right of the title's measured width and is centred vertically: its
        // top is headerH × 0.5 − 1.75.
        final float dotX = px + iconStartX + titleFont.width(TITLE) + MODIFIED_DOT_GAP;
        context.drawSurface(SurfaceKind.ACCENT, dotX, py + headerH * HALF - MODIFIED_DOT_SIZE * HALF,
                MODIFIED_DOT_SIZE, MODIFIED_DOT_SIZE, RadiusFactory.pill(MODIFIED_DOT_SIZE), mainFont);
        drawBind(context, px, py, pw, headerH, alpha, theme);
    }

    private void drawBind(final RenderContext context, final float px, final float py, final float pw,
                          final float headerH, final float alpha, final Theme theme) {
        final SizedFont font = Fonts.ROUND_BOLD.getFont(BIND_FONT_SIZE);
        final float pad = RadiusFactory.contentInset(RadiusRole.PANEL, KEY_BASE_PAD, pw, headerH);
        // The pill loses 5 above and 5 below the header. For example, a header height of 22 gives
        // a pill 12 high.
        final float bindHeight = headerH - KEY_BASE_PAD * 2f;
        // The pill is the label width plus 12, but never narrower than 20. For example, a label 6
        // wide gives 18, which is raised to 20.
        final float bindWidth = Math.max(BIND_MIN_WIDTH, font.width(BIND_LABEL) + BIND_TEXT_PAD);
        // Right-aligned: its right edge sits the panel content inset away from the card's right
        // edge.
        final float bindX = px + pw - bindWidth - pad;
        final float bindY = py + KEY_BASE_PAD;
        // Both faces mix the theme colour with black at different weights, and the ring mixes it
        // toward white. The ring's alpha is also scaled by 0.6 so it stays faint.
        final int topColour = Color.mixRGB(theme.getColor().getRGB(), Color.BLACK.getRGB(), BIND_TOP_MIX, alpha);
        final int bottomColour = Color.mixRGB(theme.getColor().getRGB(), Color.BLACK.getRGB(), BIND_BOTTOM_MIX, alpha);
        final int ring = Color.mixRGB(theme.getColor().getRGB(), Color.WHITE.getRGB(),
                BIND_OUTLINE_MIX, alpha * BIND_OUTLINE_ALPHA);
        final CornerRadii bindRadii = RadiusFactory.all(RadiusRole.CONTROL);
        // The bottom face is drawn 1 lower and the top face 1 shorter, so a strip of the bottom
        // colour shows under the top face like a keycap edge.
        context.drawSurface(SurfaceKind.CONTROL, bindX, bindY + BIND_LIFT, bindWidth, bindHeight, bindRadii, bottomColour);
        context.drawSurface(SurfaceKind.CONTROL, bindX, bindY, bindWidth, bindHeight - BIND_LIFT, bindRadii, topColour);
        ShapeRenderer.drawRoundedBorder(context.pose(), bindX, bindY, bindWidth, bindHeight,
                HudMetrics.borderHairline(), bindRadii, ring);
        // Centres the label on both axes inside the pill.
        context.drawText(font, BIND_LABEL, bindX + (bindWidth - font.width(BIND_LABEL)) * HALF,
                bindY + (bindHeight - font.height()) * HALF, theme.getWhite().getRGBWithAlpha(alpha));
    }

    private void drawRows(final RenderContext context, final float px, final float py, final float pw,
                          final float alpha, final Theme theme, final float mouseX, final float mouseY) {
        // The three text colours are resolved once and passed to every row.
        final int mainFont = theme.getColor().getRGBWithAlpha(alpha);
        final int whiteFont = theme.getWhite().getRGBWithAlpha(alpha);
        final int grayFont = theme.getGrayLight().getRGBWithAlpha(alpha);
        float offsetY = py;
        for (final SettingRow row : settings) {
            row.render(context, mouseX, mouseY, px, offsetY, pw, alpha, ENABLED_STATE,
                    mainFont, whiteFont, grayFont, theme);
            // Advances by the same row height plus gap that height() adds.
            offsetY += row.getHeight() + CardBase.cardSettingGap();
        }
    }
}
