/*
 * Draws a menu card holding a tiny mock window built from one theme's colors, with a name row
 * under it. draw stacks shadows, card surface, hover plate, mock window, name and borders, so
 * later layers cover earlier ones. theme colors the window and select accents, while plateTheme
 * colors the plate, border and name. Every color is multiplied by alpha so the whole card fades
 * together.
 */
package evo.systems.client.screens.menu;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

/** The miniature window-and-name-strip preview inside the menu cards. */
public final class WindowChrome {

    public static final float HEIGHT = 88F;
    public static final float WINDOW_PAD = 7F;
    /**
     * Height kept free below the mock window for the name row.
     */
    public static final float NAME_STRIP = 13F;

    private static final float BACKDROP_ALPHA = 0.85F;
    private static final float DIM_ALPHA = 0.65F;

    private static final float SIDEBAR_MIN = 16F;
    private static final float SIDEBAR_RATIO = 0.16F;
    private static final float SIDEBAR_BAR_END_INSET = 4F;
    private static final float SIDEBAR_BAR_TOP = 7F;
    private static final float SIDEBAR_BAR_SPACING = 7F;
    private static final int SIDEBAR_BAR_COUNT = 3;

    private static final float BAR_THICKNESS = 3F;
    private static final float CONTENT_GAP = 6F;

    private static final float DOT_TOP = 5F;
    private static final float DOT_SPACING = 5F;
    private static final int DOT_COUNT = 3;

    private static final float FIRST_BAR_TOP = 12F;
    private static final float FIRST_BAR_DIM_WIDTH_RATIO = 0.55F;
    private static final float SECOND_BAR_TOP = 18F;
    private static final float SECOND_BAR_DIM_WIDTH_RATIO = 0.75F;
    private static final float BLOCKS_TOP = 27F;
    private static final float BLOCKS_MIN_HEIGHT = 8F;
    private static final float BLOCKS_BOTTOM_INSET = 6F;
    private static final float BLOCK_GAP = 5F;
    private static final float BLOCK_HEADER = 3F;

    private static final float NAME_CENTER_SLACK = 3.5F;
    private static final float ROW_DOT_SIZE = 3F;
    private static final float ROW_DOT_Y_SHIFT = 1.5F;
    private static final float ROW_DOT_SPACING = 6F;

    private static final float HALF = 0.5F;

    private WindowChrome() {}

    /**
     * availableWidth is taken off the name's clip width, so it is space kept free at the right of
     * the name row.
     */
    public static void draw(RenderContext context, float x, float y, float width, float height,
            Theme theme, Theme plateTheme, String name, float alpha, float hover, float select,
            boolean bordered, float availableWidth) {
        CardSurface.restShadow(context, x, y, width, height, alpha);
        CardSurface.activeShadow(context, x, y, width, height, alpha, select, theme.getColor());
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, CardSurface.radius(),
                theme.getForegroundDark().mulAlpha(alpha).getRGB());
        HoverPlates.plateRow(context, x, y, width, height, HoverPlates.plateColor(plateTheme), alpha, hover);
        // Inset by the pad on all sides, with the name strip taken off the height; a 120 by 88
        // card gives a 106 by 61 window.
        drawWindow(context, x + WINDOW_PAD, y + WINDOW_PAD,
                width - 2F * WINDOW_PAD, height - 2F * WINDOW_PAD - NAME_STRIP, theme, alpha);
        drawName(context, x, y, width, height, theme, plateTheme, name, alpha, bordered, availableWidth);
        CardSurface.border(context, x, y, width, height, plateTheme, alpha);
        // With an active backdrop, the select border uses the accent's corner colors instead of
        // the plain theme color.
        if (theme.getBackdrop().isActive()) {
            CardSurface.activeBorder(context, x, y, width, height, alpha, select, theme.getAccent().corners());
        } else {
            CardSurface.activeBorder(context, x, y, width, height, alpha, select, theme.getColor());
        }
    }

    private static void drawWindow(RenderContext context, float x, float y, float width, float height,
            Theme theme, float alpha) {
        // Cards too small to leave room for the window draw none.
        if (width <= 0F || height <= 0F) return;
        Color accent = theme.getColor().mulAlpha(alpha);
        Color windowBody = theme.getForegroundColor().mulAlpha(alpha);
        Color quiet = theme.getForegroundLight().mulAlpha(alpha);
        Color barColor = theme.getGrayLight().mulAlpha(alpha);
        Color barDim = theme.getWhiteGray().mulAlpha(alpha * DIM_ALPHA);
        context.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.ROW), windowBody);
        // Laid over the body at reduced alpha, beneath the sidebar and content marks.
        ShapeRenderer.drawThemeBackdrop(context.pose(), x, y, width, height,
                RadiusFactory.all(RadiusRole.ROW), theme.getBackdrop(), theme.getAccent(),
                alpha * BACKDROP_ALPHA);
        // At least 16 wide: width 106 gives 16.96, width 60 gives 16.
        float sidebarWidth = Math.max(SIDEBAR_MIN, width * SIDEBAR_RATIO);
        context.drawRoundedRect(x, y, sidebarWidth, height, RadiusFactory.left(RadiusRole.ROW), quiet);
        // Three bars, 7 apart and inset 4 on each side; the first takes the accent like a selected
        // item.
        for (int i = 0; i < SIDEBAR_BAR_COUNT; i++) {
            float barY = y + SIDEBAR_BAR_TOP + i * SIDEBAR_BAR_SPACING;
            float barW = sidebarWidth - 2F * SIDEBAR_BAR_END_INSET;
            context.drawRoundedRect(x + SIDEBAR_BAR_END_INSET, barY, barW, BAR_THICKNESS,
                    RadiusFactory.all(RadiusRole.CHIP), i == 0 ? accent : barDim);
        }
        float contentX = x + sidebarWidth + CONTENT_GAP;
        // The gap is taken on both sides, leaving the same margin at the right edge.
        float contentWidth = width - sidebarWidth - 2F * CONTENT_GAP;
        for (int i = 0; i < DOT_COUNT; i++) {
            context.drawRoundedRect(contentX + i * DOT_SPACING, y + DOT_TOP,
                    BAR_THICKNESS, BAR_THICKNESS, RadiusFactory.all(RadiusRole.CHIP), barDim);
        }
        context.drawRoundedRect(contentX, y + FIRST_BAR_TOP, contentWidth * FIRST_BAR_DIM_WIDTH_RATIO,
                BAR_THICKNESS, RadiusFactory.all(RadiusRole.CHIP), barColor);
        context.drawRoundedRect(contentX, y + SECOND_BAR_TOP, contentWidth * SECOND_BAR_DIM_WIDTH_RATIO,
                BAR_THICKNESS, RadiusFactory.all(RadiusRole.CHIP), barDim);
        float blocksY = y + BLOCKS_TOP;
        // Fills down to the bottom inset but stays at least 8 tall; height 61 gives 28, height 30
        // gives 8.
        float blocksHeight = Math.max(BLOCKS_MIN_HEIGHT, height - BLOCKS_TOP - BLOCKS_BOTTOM_INSET);
        // Two equal blocks share the content width less the gap; the first gets an accent header
        // with top-only radii.
        float blockWidth = (contentWidth - BLOCK_GAP) * HALF;
        context.drawRoundedRect(contentX, blocksY, blockWidth, blocksHeight,
                RadiusFactory.all(RadiusRole.INNER), quiet);
        context.drawRoundedRect(contentX, blocksY, blockWidth, BAR_THICKNESS,
                RadiusFactory.top(RadiusRole.INNER), accent);
        context.drawRoundedRect(contentX + blockWidth + BLOCK_GAP, blocksY, blockWidth, blocksHeight,
                RadiusFactory.all(RadiusRole.INNER), quiet);
    }

    private static void drawName(RenderContext context, float x, float y, float width, float height,
            Theme theme, Theme plateTheme, String name, float alpha, boolean bordered, float availableWidth) {
        SizedFont font = TextRenderer.font(TextRole.LABEL);
        // Name text and row dot are placed from the strip's top, the dot 1.5 lower.
        float nameCenterY = y + height - NAME_STRIP + NAME_CENTER_SLACK;
        float textX = x + WINDOW_PAD;
        // Bordered cards add a theme-colored dot, shift the text right by 6 and show the name in
        // white instead of light gray.
        if (bordered) {
            context.drawRoundedRect(textX, nameCenterY + ROW_DOT_Y_SHIFT,
                    ROW_DOT_SIZE, ROW_DOT_SIZE, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(alpha));
            textX += ROW_DOT_SPACING;
        }
        Color nameColor = (bordered ? plateTheme.getWhite() : plateTheme.getGrayLight()).mulAlpha(alpha);
        // Floored at zero; for example, x 0, width 120, availableWidth 20 and textX 13 give 80.
        float clipW = Math.max(0F, x + width - WINDOW_PAD - availableWidth - textX);
        context.drawScrollingText(font, name, textX, nameCenterY, clipW, nameColor, true);
    }
}
