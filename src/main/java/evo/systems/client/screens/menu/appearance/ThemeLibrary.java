/*
 * Draws an overlay panel that lists the built-in themes and then the user's own themes as preview
 * cards in a scrolling grid, with a footer name field and a save button. The host calls render
 * every frame. Each frame advances the open fade, expires a stale two-click confirmation, prunes
 * per-theme state, rebuilds the entry list, lays out both sections and registers click regions
 * whose callbacks go to the Actions host. Shared state includes the armed confirmation (theme,
 * kind, time), one animated slot per theme, and scroll limits computed at the end of the previous
 * frame. The input methods act only while the panel is open, and key handling also needs the
 * lazily created name field to be selected.
 */
package evo.systems.client.screens.menu.appearance;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.TextField;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.WindowChrome;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import org.lwjgl.glfw.GLFW;

public final class ThemeLibrary {

    /**
     * Width the card preview is designed for: artScale is min(1, cardW / 150), so narrower cards
     * shrink the preview and wider ones never enlarge it. It is also the basis for
     * HoverPlates.cardAmount.
     */
    private static final float ART_WIDTH = 150f;
    private static final float CARD_TARGET_WIDTH = 96f;
    private static final float CARD_GAP = 6f;
    private static final int MIN_COLUMNS = 2;
    private static final float PANEL_PAD = 9f;
    private static final float HEADER_HEIGHT = 20f;
    private static final float FOOTER_HEIGHT = 24f;

    private static final float FIELD_HEIGHT = 16f;
    private static final float FIELD_TEXT_WIDTH = 140f;
    private static final float FIELD_WIDTH_MIN = 40f;
    private static final float TEXT_FIELD_FONT = 7f;
    private static final float BUTTON_PAD_X = 8f;
    private static final float BUTTON_GAP = 6f;
    private static final float ICON_SIZE = 5f;

    private static final float CORNER_BUTTON = 11f;
    private static final float CORNER_INSET = 4f;
    private static final float CORNER_GAP = 3f;
    private static final float CORNER_IDLE_ALPHA = 0.55f;

    private static final float SECTION_HEIGHT = 14f;
    private static final float SECTION_RULE_GAP = 5f;
    private static final float SECTION_RULE_HEIGHT = 1f;

    /**
     * Half a card gap, so a card shifted by its neighbour's growth may sit at most this far past
     * the grid edges.
     */
    private static final float GRID_BLEED = CARD_GAP * 0.5f;
    private static final float HALF = 0.5f;

    private static final float PANEL_ALPHA = 0.97f;
    /**
     * Below this opacity the panel counts as hidden: render returns early and isVisible reports
     * false once closed.
     */
    private static final float MIN_FADE = 0.01f;
    /**
     * Distance the panel slides up while fading in, and the offset handed to each card slot when
     * it first enters.
     */
    private static final float OPEN_TRAVEL = 6f;
    private static final float SCROLL_FADE = 8f;
    private static final float SCROLL_STEP = 24f;

    private static final float BORDER = 1f;

    /**
     * Checked only inside render, so an armed reset or delete expires on the first frame drawn 3.2
     * s or more after arming.
     */
    private static final long CONFIRM_TIMEOUT_MILLIS = 3200L;

    private static final String TITLE = "Themes";
    private static final String CLOSE_HINT = "Esc";
    private static final String SECTION_BUILTIN = "Built in";
    private static final String SECTION_USER = "Your themes";
    private static final String EMPTY_USER = "No themes of your own yet - name one below and save it";
    private static final String SAVE_LABEL = "Save as new";
    private static final String NAME_HINT = "New theme name";
    private static final String SAVE_TOOLTIP = "Save the theme you are editing as a new theme and switch to it";
    private static final String RESET_TOOLTIP = "Reset to default - click twice";
    private static final String RESET_ARMED_TOOLTIP = "Click again to reset this theme";
    private static final String DELETE_TOOLTIP = "Delete this theme - click twice";
    private static final String DELETE_ARMED_TOOLTIP = "Click again to delete it for good";
    private static final String SWITCH_TOOLTIP_PREFIX = "Edit ";
    /**
     * Shared key for the save button's hover animation and its tooltip.
     */
    private static final String KEY_SAVE = "gallery.save";

    /**
     * Set to the panel rectangle each visible frame and invalidated once the panel has faded out.
     */
    private final BoundsCache panelBounds = new BoundsCache();
    /**
     * A single instance reused for every card; the click callback refreshes it with the clicked
     * card's coordinates before handing it to switchTo.
     */
    private final BoundsCache cardBounds = new BoundsCache();
    private final Spring openFade = Spring.layout(MotionRole.MEDIUM, 0f);
    private final HoverTracker motion = new HoverTracker();
    /**
     * Animated position and hover per theme, created on demand by physicsOf and pruned when themes
     * disappear.
     */
    private final Map<Theme, AnimatedSlot> physics = new HashMap<>();
    /**
     * Rebuilt every frame, built-ins first and then user themes; render keeps the split index
     * between the two.
     */
    private final List<Theme> entries = new ArrayList<>();
    /**
     * Per-theme string caches, so tooltip text and corner hover keys are not rebuilt every frame.
     */
    private final Map<Theme, String> switchTooltips = new HashMap<>();
    private final Map<Theme, String> resetKeys = new HashMap<>();
    private final Map<Theme, String> deleteKeys = new HashMap<>();
    /**
     * Reports every point as handled; it is registered over the whole panel while open.
     */
    private final ClickRegions.Hit swallow = (mouseX, mouseY) -> true;

    /**
     * Scratch arrays for drawGrid. ensureScratch grows them but never shrinks them, so they can be
     * longer than the current grid.
     */
    private float[] columnGrowth = new float[0];
    private float[] columnOffsets = new float[0];
    private float[] rowGrowth = new float[0];

    private TextField nameField;
    private Actions actions;
    /**
     * Together with armed and armedAt this forms the pending two-click confirmation; disarm clears
     * the theme and kind but leaves armedAt untouched.
     */
    private Theme armedTheme;
    private Armed armed = Armed.NONE;
    private long armedAt;
    private boolean open;
    /**
     * True from open() until the end of the next drawn frame, so every slot gets enter() exactly
     * once per opening.
     */
    private boolean entering;
    private float scroll;
    /**
     * Computed at the end of render, so mouseScrolled always clamps against the previous frame's
     * content height.
     */
    private float scrollMax;
    /**
     * Starts at -1 so the first render compares against the manager's version and prunes unless it
     * reports -1.
     */
    private int knownVersion = -1;

    public boolean isOpen() {
        return open;
    }

    public boolean isVisible() {
        // Stays true while the panel fades out after close, so the host keeps rendering it until
        // the fade ends.
        return open || openFade.value() > MIN_FADE;
    }

    /** Overall opacity of the panel. */
    public float fade() {
        return openFade.value();
    }

    /** Opens the panel and seeds the name field with a suggested name. */
    public void open(Theme active) {
        open = true;
        entering = true;
        openFade.animateTo(1f);
        scroll = 0f;
        ensureField();
        // Suggests a name from the manager's current themes and the active theme; any earlier text
        // is replaced.
        nameField.setText(UserThemeStore.suggestName(themes(), active));
        disarm();
    }

    public void close() {
        open = false;
        openFade.animateTo(0f);
        disarm();
        // Guarded because close may be called before any open or render has created the field.
        if (nameField != null) {
            nameField.setSelected(false);
        }
    }

    public void toggle(Theme active) {
        if (open) {
            close();
        } else {
            open(active);
        }
    }

    /** Draws the panel and registers its click regions. */
    public void render(RenderContext context, ClickRegions regions, float x, float y,
                       float w, float h, float alpha, Theme current, float mouseX, float mouseY,
                       Actions controller) {
        // Stored every frame, so click callbacks registered earlier reach whatever controller was
        // passed most recently.
        actions = controller;
        ensureField();

        // The spring advances once per render call; at or below the threshold nothing is drawn and
        // no regions are added.
        float f = openFade.update();
        if (f <= MIN_FADE) {
            panelBounds.invalidate();
            return;
        }

        if (armed != Armed.NONE && System.currentTimeMillis() - armedAt >= CONFIRM_TIMEOUT_MILLIS) {
            disarm();
        }
        // Pruning runs before layout, so removed themes never get slots or regions this frame.
        pruneState();

        float a = alpha * f;
        float originX = x;
        // Slides in from below as the fade rises; for example f = 0.5 places the panel 3 px below
        // y.
        float originY = y + (1f - f) * OPEN_TRAVEL;

        panelBounds.set(originX, originY, w, h);
        // Only while open, so a panel fading out after close is drawn but this blanket region is
        // not added.
        if (open) {
            regions.add(originX, originY, w, h, swallow);
        }

        ShapeRenderer.drawShadow(context.pose(), originX, originY, w, h,
                HudMetrics.shadowSoftness(Elevation.OVERLAY), CardSurface.radius(),
                Color.BLACK.withAlpha(a * HudMetrics.shadowAlpha(Elevation.OVERLAY)));
        CardSurface.surface(context, originX, originY, w, h, CardSurface.radius(),
                current.getForegroundColor().getRGBWithAlpha(a * PANEL_ALPHA));
        CardSurface.border(context, originX, originY, w, h, current, a);

        drawHeader(context, originX, originY, w, a, current);

        float listY = originY + HEADER_HEIGHT;
        float listBottom = originY + h - FOOTER_HEIGHT;
        float innerX = originX + PANEL_PAD;
        float innerW = w - PANEL_PAD * 2f;

        // Example: innerW = 300 gives 3 columns and cardW = (300 - 12) / 3 = 96. That makes
        // artScale 96 / 150 = 0.64 and cardH 88 * 0.64 = 56.32.
        int columns = columnsFor(innerW);
        float cardW = (innerW - CARD_GAP * (columns - 1)) / columns;
        float artScale = Math.min(1f, cardW / ART_WIDTH);
        float cardH = 88f * artScale;

        ThemeManager manager = themes();
        entries.clear();
        for (Theme theme : manager.getBuiltinThemes()) {
            entries.add(theme);
        }
        int split = entries.size();
        for (Theme theme : manager.getUserThemes()) {
            entries.add(theme);
        }

        // The top edge fades only once scrolled down, and the bottom edge only while more content
        // lies below.
        context.clipScroll(originX, listY, originX + w, listBottom,
                scroll > 0f ? SCROLL_FADE : 0f,
                scrollMax - scroll > 0f ? SCROLL_FADE : 0f);
        // Content starts scroll pixels above the list top, which is what moves it up as the user
        // scrolls.
        float contentEnd = listY - scroll;
        // Cards react to hover only while the pointer is inside the visible list band, not over
        // the header or footer.
        boolean cardsActive = open && mouseY >= listY && mouseY <= listBottom;
        // Limits the regions added below to the same band as the drawing clip; it is reset before
        // the footer is drawn.
        regions.clip(originX, listY, originX + w, listBottom);

        contentEnd = drawSection(context, SECTION_BUILTIN, innerX, contentEnd, innerW, a, current);
        contentEnd = drawGrid(context, regions, 0, split, innerX, contentEnd, innerW,
                columns, cardW, cardH, artScale, a, current, mouseX, mouseY, cardsActive) + CARD_GAP;

        // No user themes: a placeholder line takes one section height instead of a grid.
        if (entries.size() == split) {
            contentEnd = drawSection(context, SECTION_USER, innerX, contentEnd, innerW, a, current);
            context.drawScrollingText(TextRenderer.font(TextRole.MICRO), EMPTY_USER, innerX, contentEnd,
                    innerW, current.getGray().mulAlpha(a), true);
            contentEnd += SECTION_HEIGHT;
        } else {
            contentEnd = drawSection(context, SECTION_USER, innerX, contentEnd, innerW, a, current);
            contentEnd = drawGrid(context, regions, split, entries.size(), innerX, contentEnd, innerW,
                    columns, cardW, cardH, artScale, a, current, mouseX, mouseY, cardsActive);
        }

        regions.clipReset();
        context.popClip();
        // Cleared after the first drawn frame so slots animate their entry only once.
        entering = false;

        // contentEnd + scroll is where content would end unscrolled. Example: if it ends at 500
        // and listBottom is 400, scrollMax is 100. Clamping scroll keeps the view valid when
        // content shrinks, for instance after a delete.
        scrollMax = Math.max(contentEnd + scroll - listBottom, 0f);
        scroll = Math.min(scroll, scrollMax);

        // Drawn after the clip is popped, so the footer neither scrolls nor gets clipped.
        drawFooter(context, regions, originX, listBottom, w, a, current, mouseX, mouseY);

        // Closes the hover tracker's frame after every hover and select call of this frame.
        motion.endFrame();
    }

    private int columnsFor(float width) {
        // Fits n cards and n - 1 gaps into the width, but never fewer than 2 columns, so narrow
        // panels shrink the cards below the target width.
        return Math.max(MIN_COLUMNS, (int) Math.floor((width + CARD_GAP) / (CARD_TARGET_WIDTH + CARD_GAP)));
    }

    private void drawHeader(RenderContext context, float x, float y, float w, float alpha, Theme theme) {
        SizedFont title = TextRenderer.font(TextRole.HEADING);
        SizedFont icon = Fonts.ICONS.getFont(ICON_SIZE + 1f);
        String glyph = "d";
        context.drawText(icon, glyph, icon.glyphCenterX(glyph, x + PANEL_PAD, icon.width(glyph)),
                icon.glyphCenterY(glyph, y, HEADER_HEIGHT), theme.getColor().mulAlpha(alpha));
        // The title starts after the icon width plus one card gap; the Esc hint is right-aligned
        // against the padding.
        context.drawText(title, TITLE, x + PANEL_PAD + icon.width(glyph) + CARD_GAP,
                y + (HEADER_HEIGHT - title.height()) * HALF, theme.getWhite().mulAlpha(alpha));

        SizedFont hint = TextRenderer.font(TextRole.MICRO);
        context.drawText(hint, CLOSE_HINT, x + w - PANEL_PAD - hint.width(CLOSE_HINT),
                y + (HEADER_HEIGHT - hint.height()) * HALF, theme.getGray().mulAlpha(alpha));
    }

    /** Draws a section label with a hairline, returning the y right under it. */
    private float drawSection(RenderContext context, String label, float x, float y, float w,
                              float alpha, Theme theme) {
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        context.drawText(micro, label, x, y + (SECTION_HEIGHT - micro.height()) * HALF,
                theme.getGrayLight().mulAlpha(alpha));
        float ruleX = x + micro.width(label) + SECTION_RULE_GAP;
        // The hairline fills the rest of the width after the label and is skipped when the label
        // leaves no room.
        float ruleW = Math.max((x + w) - ruleX, 0f);
        if (ruleW > 0f) {
            context.drawRect(ruleX, y + (SECTION_HEIGHT - SECTION_RULE_HEIGHT) * HALF, ruleW, SECTION_RULE_HEIGHT,
                    theme.getForegroundStroke().mulAlpha(alpha));
        }
        return y + SECTION_HEIGHT;
    }

    /** Lays one section out into rows, expanding each row around its hovered card. Returns the y under it. */
    private float drawGrid(RenderContext context, ClickRegions regions, int from, int to, float x, float y,
                           float w, int columns, float cardW, float cardH, float artScale, float alpha,
                           Theme current, float mouseX, float mouseY, boolean active) {
        int count = to - from;
        if (count <= 0) {
            return y;
        }
        // Ceiling division: for example, 5 themes in 3 columns give 2 rows.
        int rows = (count + columns - 1) / columns;
        ensureScratch(columns, rows);

        float expansion = HoverPlates.cardAmount(ART_WIDTH);
        for (int column = 0; column < columns; column++) {
            columnGrowth[column] = 0f;
        }
        for (int row = 0; row < rows; row++) {
            rowGrowth[row] = 0f;
        }
        // Each column and row grows by the largest hover growth among its cards, so only the most
        // hovered card in a line sets its size.
        for (int i = 0; i < count; i++) {
            float amount = HoverPlates.settle(physicsOf(entries.get(from + i)).hoverValue());
            int column = i % columns;
            int row = i / columns;
            columnGrowth[column] = Math.max(columnGrowth[column], cardW * expansion * amount);
            rowGrowth[row] = Math.max(rowGrowth[row], cardH * expansion * amount);
        }
        // Columns to the left push a column right by half their growth, and columns to the right
        // push it left. Example with 3 columns and the middle one grown by 10: offsets are -5, 0
        // and +5, spreading the neighbours around the enlarged card.
        for (int column = 0; column < columns; column++) {
            float offset = 0f;
            for (int other = 0; other < columns; other++) {
                if (other < column) {
                    offset += columnGrowth[other] * HALF;
                } else if (other > column) {
                    offset -= columnGrowth[other] * HALF;
                }
            }
            columnOffsets[column] = offset;
        }

        float minX = x - GRID_BLEED;
        float maxX = x + w + GRID_BLEED - cardW;
        float rowBase = y;
        for (int row = 0; row < rows; row++) {
            // The row moves down by half its growth, and rowBase later adds the full growth, so
            // following rows make room below it.
            float rowOffset = rowGrowth[row] * HALF;
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                if (index >= count) {
                    break;
                }
                AnimatedSlot slot = physicsOf(entries.get(from + index));
                // The clamp keeps shifted cards within half a gap of the grid's edges.
                float targetX = Math.max(minX, Math.min(maxX, x + column * (cardW + CARD_GAP) + columnOffsets[column]));
                if (entering) {
                    slot.enter(OPEN_TRAVEL);
                }
                // Hover is tested against the slot's current animated position, using its current
                // hover value, not the target layout.
                slot.update(targetX, rowBase + rowOffset);
                slot.hover(active && HoverPlates.hits(mouseX, mouseY, slot.x(), slot.y(),
                        cardW, cardH, slot.hoverValue(), expansion));
            }
            rowBase += cardH + rowGrowth[row] + CARD_GAP;
        }

        // Settled cards first, hovered ones last, so they float over their neighbours.
        for (int pass = 0; pass < 2; pass++) {
            boolean onTop = pass == 1;
            for (int i = 0; i < count; i++) {
                Theme theme = entries.get(from + i);
                AnimatedSlot slot = physicsOf(theme);
                if (slot.hoverValue() > 0.001f == onTop) {
                    drawCard(context, regions, theme, slot, cardW, cardH, artScale, expansion, alpha, current, mouseX, mouseY);
                }
            }
        }
        // Includes the CARD_GAP added after the last row.
        return rowBase;
    }

    /** One theme card: the chrome preview, the corner actions around its frame, and the click to switch. */
    private void drawCard(RenderContext context, ClickRegions regions, Theme theme, AnimatedSlot slot,
                          float cardW, float cardH, float artScale, float expansion,
                          float alpha, Theme current, float mouseX, float mouseY) {
        float cardX = slot.x();
        float cardY = slot.y();
        float hover = slot.hoverValue();
        // Selection is compared by identity with the manager's selected theme; only user themes
        // get a delete button.
        boolean selected = themes().getSelectedTheme() == theme;
        float selectFactor = motion.select(theme, MotionRole.MEDIUM, selected);
        boolean deletable = themes().isUser(theme);

        // The push result must go to HoverPlates.pop below, so the transform stays balanced.
        boolean pushed = HoverPlates.push(context, cardX, cardY, cardW, cardH, hover, expansion);

        context.pushMatrix();
        context.pose().translate(cardX, cardY);
        context.pose().scale(artScale, artScale);
        // Drawn at design width cardW / artScale and height 88 in unscaled space, so after scaling
        // it fills exactly cardW by cardH.
        WindowChrome.draw(context, 0f, 0f, cardW / artScale, 88f, theme,
                current, theme.getName(), alpha, hover, selectFactor, selected, 0f);
        context.popMatrix();

        float artScaleNow = HoverPlates.scale(hover, expansion);
        float centerX = cardX + cardW * HALF;
        float centerY = cardY + cardH * HALF;
        float cornerY = cardY + CORNER_INSET;
        float resetX = cardX + cardW - CORNER_BUTTON - CORNER_INSET;
        float deleteX = resetX - CORNER_BUTTON - CORNER_GAP;
        // Corners stay visible at full strength while this theme has a pending confirmation, even
        // after the pointer leaves.
        float visible = Math.max(hover, isArmed(theme) ? 1f : 0f);

        cardBounds.set(cardX, cardY, cardW, cardH);
        // The switch region is scaled about the card centre by the current hover scale, matching
        // the enlarged card.
        if (open) {
            regions.add(centerX - cardW * artScaleNow * HALF, centerY - cardH * artScaleNow * HALF,
                    cardW * artScaleNow, cardH * artScaleNow, (mouseX2, mouseY2) -> {
                        // A click on the card cancels any pending confirmation, then refreshes the
                        // shared bounds with this card's captured coordinates before calling switchTo.
                        disarm();
                        cardBounds.set(cardX, cardY, cardW, cardH);
                        if (actions != null) {
                            actions.switchTo(theme, cardBounds);
                        }
                        return true;
                    });
        }

        if (visible > 0.001f) {
            // Reset appears on every card; delete sits one button plus a gap to its left and only
            // on user themes.
            drawCorner(context, regions, theme, Armed.RESET, "G", resetX, cornerY, centerX, centerY, artScaleNow, visible, alpha, current, mouseX, mouseY);
            if (deletable) {
                drawCorner(context, regions, theme, Armed.DELETE, "M", deleteX, cornerY, centerX, centerY, artScaleNow, visible, alpha, current, mouseX, mouseY);
            }
        }

        HoverPlates.pop(context, pushed);

        // Hidden while armed, so it does not compete with the confirmation tooltip.
        if (hover > HALF && !isArmed(theme)) {
            Tooltips.tooltip(theme, switchTooltip(theme), cardX, cardY, cardW, cardH, Tooltips.Anchor.BELOW);
        }
    }

    /** A little corner button; switches into a confirmation when the action must not be one stray click. */
    private void drawCorner(RenderContext context, ClickRegions regions, Theme theme, Armed kind, String icon,
                            float x, float y, float centerX, float centerY, float artScaleNow,
                            float visible, float alpha, Theme current, float mouseX, float mouseY) {
        // Hit area follows the card's hover scale around its centre.
        float hitX = centerX + (x - centerX) * artScaleNow;
        float hitY = centerY + (y - centerY) * artScaleNow;
        float size = CORNER_BUTTON * artScaleNow;
        boolean confirming = armedTheme == theme && armed == kind;
        boolean hovered = open && MathUtil.isHovered(mouseX, mouseY, hitX, hitY, size, size);
        // Held highlighted while confirming, so the armed button stays visibly lit.
        float hover = motion.hover(kind == Armed.RESET ? cornerKeyReset(theme) : cornerKeyDelete(theme), hovered || confirming);

        Color plate = Color.lerp(current.getForegroundDark(), current.getColor(), hover);
        // Plate opacity runs from 0.55 when idle up to full with hover, multiplied by the card's
        // visibility.
        context.drawRoundedRect(x, y, CORNER_BUTTON, CORNER_BUTTON, RadiusFactory.pill(CORNER_BUTTON),
                plate.mulAlpha(alpha * visible * (CORNER_IDLE_ALPHA + (1f - CORNER_IDLE_ALPHA) * hover)));

        SizedFont icons = Fonts.ICONS.getFont(ICON_SIZE);
        // The glyph colour moves opposite to the plate, so it stays readable on both ends of the
        // lerp.
        Color glyph = Color.lerp(current.getWhite(), current.getForegroundDark(), hover);
        context.drawText(icons, icon, icons.glyphCenterX(icon, x, CORNER_BUTTON), icons.glyphCenterY(icon, y, CORNER_BUTTON),
                glyph.mulAlpha(alpha * visible));

        if (hovered) {
            String tooltip = kind == Armed.RESET
                    ? (confirming ? RESET_ARMED_TOOLTIP : RESET_TOOLTIP)
                    : (confirming ? DELETE_ARMED_TOOLTIP : DELETE_TOOLTIP);
            Tooltips.tooltip(kind == Armed.RESET ? cornerKeyReset(theme) : cornerKeyDelete(theme),
                    tooltip, hitX, hitY, size, size, Tooltips.Anchor.ABOVE);
        }

        if (open) {
            regions.add(hitX, hitY, size, size, (mouseX2, mouseY2) -> {
                // A second click on the same button and kind runs the action after disarming.
                // Otherwise the click arms this button, replacing any other theme or kind that was
                // armed and restarting the timeout.
                if (armedTheme == theme && armed == kind) {
                    disarm();
                    if (actions != null) {
                        if (kind == Armed.RESET) {
                            actions.reset(theme);
                        } else {
                            actions.delete(theme);
                        }
                    }
                } else {
                    armedTheme = theme;
                    armed = kind;
                    armedAt = System.currentTimeMillis();
                }
                return true;
            });
        }
    }

    private void drawFooter(RenderContext context, ClickRegions regions, float x, float y, float w,
                            float alpha, Theme current, float mouseX, float mouseY) {
        SizedFont font = TextRenderer.font(TextRole.CAPTION);
        SizedFont icons = Fonts.ICONS.getFont(ICON_SIZE);

        // The button is sized to its icon and label; the field takes the remaining width but never
        // less than 40 px, even if that overlaps the button.
        float buttonW = BUTTON_PAD_X * 2f + ButtonDrawer.contentWidth(font, icons, "S", SAVE_LABEL);
        float buttonX = x + w - PANEL_PAD - buttonW;
        float fieldX = x + PANEL_PAD;
        float fieldW = Math.max(buttonX - BUTTON_GAP - fieldX, FIELD_WIDTH_MIN);
        float contentY = y + (FOOTER_HEIGHT - FIELD_HEIGHT) * HALF;

        context.drawRoundedRect(fieldX, contentY, fieldW, FIELD_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                current.getForegroundDark().mulAlpha(alpha));
        context.drawRoundedBorder(fieldX, contentY, fieldW, FIELD_HEIGHT, BORDER,
                RadiusFactory.all(RadiusRole.CONTROL),
                (nameField.isSelected() ? current.getColor() : current.getForegroundStroke()).mulAlpha(alpha));
        // The right clip edge is 6 px inside the field, mirroring the 6 px left text inset.
        context.pushClipBounds(fieldX, contentY, fieldX + fieldW - 6f, contentY + FIELD_HEIGHT);
        nameField.render(context, fieldX + 6f, contentY + (FIELD_HEIGHT - font.height()) * HALF,
                current.getWhite().mulAlpha(alpha), current.getGray().mulAlpha(alpha));
        context.popClip();
        if (open) {
            regions.add(fieldX, contentY, fieldW, FIELD_HEIGHT, (mouseX2, mouseY2) -> {
                // Clicking the field selects it; it is deselected only by submit, close or
                // stopTyping.
                nameField.setSelected(true);
                return true;
            });
        }

        // The hit test gets the previous hover value without advancing it; hover() then advances
        // it.
        boolean hovered = open && ButtonDrawer.hits(mouseX, mouseY, buttonX, contentY, buttonW, FIELD_HEIGHT, motion.peekHover(KEY_SAVE), BUTTON_GAP);
        float hover = motion.hover(KEY_SAVE, hovered);
        // begin and end must pair, with end receiving this result.
        boolean pushed = ButtonDrawer.begin(context, buttonX, contentY, buttonW, FIELD_HEIGHT, hover, BUTTON_GAP);
        context.drawSurface(SurfaceKind.CONTROL, buttonX, contentY, buttonW, FIELD_HEIGHT,
                RadiusFactory.all(RadiusRole.CONTROL), current.getColor().mulAlpha(alpha));
        ButtonDrawer.primaryHighlight(context, buttonX, contentY, buttonW, FIELD_HEIGHT,
                RadiusFactory.all(RadiusRole.CONTROL), current.getWhite(), alpha, hover);
        Color text = current.getForegroundDark().mulAlpha(alpha);
        ButtonDrawer.content(context, font, icons, "S", SAVE_LABEL, buttonX, contentY, buttonW, FIELD_HEIGHT, text, text, hover);
        ButtonDrawer.end(context, pushed);

        if (hover > HALF) {
            Tooltips.tooltip(KEY_SAVE, SAVE_TOOLTIP, buttonX, contentY, buttonW, FIELD_HEIGHT,
                    Tooltips.Anchor.ABOVE);
        }
        if (open) {
            regions.add(buttonX, contentY, buttonW, FIELD_HEIGHT, (mouseX2, mouseY2) -> {
                submit();
                return true;
            });
        }
    }

    private void submit() {
        // Does nothing before a host has rendered the panel or before the field exists.
        if (actions == null || nameField == null) {
            return;
        }
        nameField.setSelected(false);
        // The text is passed exactly as typed, including an empty string; any checks are left to
        // the host.
        actions.saveAsNew(nameField.getText());
    }

    public boolean mouseScrolled(double scrollAmount) {
        // An open panel still consumes scroll events when there is nothing to scroll.
        if (!open || scrollMax <= 0f) {
            return open;
        }
        // One scroll unit moves 24 px; a positive amount scrolls toward the top, clamped to
        // 0..scrollMax.
        scroll = Math.max(0f, Math.min(scroll - (float) scrollAmount * SCROLL_STEP, scrollMax));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the field only while it is selected, leaving other keys for the host.
        if (!open || nameField == null || !nameField.isSelected()) {
            return false;
        }
        // Both Enter keys submit instead of being forwarded to the field.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        return nameField.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        // Characters are forwarded whenever the panel is open; selection is not checked here.
        return open && nameField != null && nameField.charTyped(codePoint, modifiers);
    }

    /** Whether the name field is capturing the keyboard. */
    public boolean isTyping() {
        return open && nameField != null && nameField.isSelected();
    }

    /** Releases the name field. */
    public void stopTyping() {
        if (nameField != null) {
            nameField.setSelected(false);
        }
    }

    private boolean isArmed(Theme theme) {
        // True for either kind of pending confirmation on this theme.
        return armed != Armed.NONE && armedTheme == theme;
    }

    private void disarm() {
        armed = Armed.NONE;
        armedTheme = null;
    }

    private AnimatedSlot physicsOf(Theme theme) {
        // Created on first use, so a new theme gets a fresh slot the first time it is laid out.
        AnimatedSlot slot = physics.get(theme);
        if (slot == null) {
            slot = new AnimatedSlot();
            physics.put(theme, slot);
        }
        return slot;
    }

    private String switchTooltip(Theme theme) {
        String text = switchTooltips.get(theme);
        if (text == null) {
            text = SWITCH_TOOLTIP_PREFIX + theme.getName();
            switchTooltips.put(theme, text);
        }
        return text;
    }

    private Object cornerKeyReset(Theme theme) {
        // Cached per theme; the key combines the action name and the theme name.
        return resetKeys.computeIfAbsent(theme, t -> Armed.RESET.name() + t.getName());
    }

    private Object cornerKeyDelete(Theme theme) {
        return deleteKeys.computeIfAbsent(theme, t -> Armed.DELETE.name() + t.getName());
    }

    /** Drops per-theme state once a theme stops existing. */
    private void pruneState() {
        ThemeManager manager = themes();
        // Maps are scanned only when the manager reports a new version, not every frame.
        if (manager.version() == knownVersion) {
            return;
        }
        knownVersion = manager.version();
        List<Theme> live = manager.getThemes();
        // Removing keys from the key set also removes their map entries.
        physics.keySet().removeIf(theme -> !live.contains(theme));
        switchTooltips.keySet().removeIf(theme -> !live.contains(theme));
        resetKeys.keySet().removeIf(theme -> !live.contains(theme));
        deleteKeys.keySet().removeIf(theme -> !live.contains(theme));
        // A confirmation aimed at a theme that no longer exists is dropped.
        if (armedTheme != null && !live.contains(armedTheme)) {
            disarm();
        }
    }

    private void ensureScratch(int columns, int rows) {
        // Both column arrays are replaced together, so they always have the same length.
        if (columnGrowth.length < columns) {
            columnGrowth = new float[columns];
            columnOffsets = new float[columns];
        }
        if (rowGrowth.length < rows) {
            rowGrowth = new float[rows];
        }
    }

    private void ensureField() {
        if (nameField == null) {
            // Created once and reused across openings; its text is replaced on each open.
            nameField = new TextField(new UVPair(0f, 0f), Fonts.MEDIUM.getFont(TEXT_FIELD_FONT), NAME_HINT, FIELD_TEXT_WIDTH);
        }
    }

    private static ThemeManager themes() {
        // Looked up through the singleton on every call rather than kept in a field.
        return Evolution.getInstance().getThemeManager();
    }

    /**
     * Which corner action, if any, waits for its second click.
     */
    private enum Armed {
        NONE,
        RESET,
        DELETE
    }

    /** What the host should do about a theme gesture. */
    public interface Actions {

        /** Activates the theme; the card's bounds are passed along. */
        void switchTo(Theme theme, BoundsCache cardBounds);

        /** Saves the theme being edited under the chosen name. */
        void saveAsNew(String name);

        /** Resets the theme to its default. */
        void reset(Theme theme);

        /** Removes the theme for good. */
        void delete(Theme theme);
    }
}
