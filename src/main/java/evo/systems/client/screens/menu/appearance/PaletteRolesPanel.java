/*
 * Draws a reference grid of every colour role for the appearance menu, grouped into titled
 * sections of two-column rows, and registers a click region and a tooltip for each row. The
 * constructor builds one select hit and one pin hit per role, once, so the same objects reach
 * ClickRegions every frame. Each render stores the edited theme, which pin clicks later read to
 * toggle locks, so pins do nothing before the first render. The height method repeats render's
 * vertical advance, so the caller can reserve space before drawing. Tooltip text is cached per
 * role and keyed on the lock state.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Swatch reference for every {@link ColorRole}, grouped into sections. A
 * clicked swatch passes its role to the selection callback. While the
 * palette is generated, every role except the accent shows a small pin
 * at its right edge that locks that single colour against the palette
 * generator.
 *
 * <p>Click handlers and tooltip texts are kept per role so they are not
 * rebuilt every frame.
 */
public final class PaletteRolesPanel {

    /**
     * Index-aligned with SECTIONS: render reads both arrays by the same section index, so the two
     * must keep the same length and order.
     */
    private static final String[] SECTION_TITLES = {
            "Backgrounds", "Text and icons", "Accent gradient", "Lines and other"
    };

    /**
     * Order within each array sets grid placement: entry i goes to column i % 2 and row i / 2, so
     * the five backgrounds fill three rows, and the last row holds only SURFACE_MUTED.
     */
    private static final ColorRole[][] SECTIONS = {
            {ColorRole.BACKGROUND, ColorRole.SURFACE, ColorRole.SURFACE_RAISED, ColorRole.SURFACE_SUNKEN, ColorRole.SURFACE_MUTED},
            {ColorRole.ON_SURFACE, ColorRole.ON_SURFACE_MUTED, ColorRole.ON_SURFACE_FAINT, ColorRole.ICON_INACTIVE},
            {ColorRole.ACCENT, ColorRole.ACCENT_MIDDLE, ColorRole.ACCENT_END},
            {ColorRole.OUTLINE, ColorRole.OUTLINE_STRONG, ColorRole.FRIEND}
    };

    /**
     * Row labels. drawRole looks each role up here with no fallback, so every role placed in
     * SECTIONS needs an entry.
     */
    private static final Map<ColorRole, String> NAMES = new EnumMap<>(ColorRole.class);

    static {
        NAMES.put(ColorRole.BACKGROUND, "Window");
        NAMES.put(ColorRole.SURFACE, "Panels");
        NAMES.put(ColorRole.SURFACE_RAISED, "Raised cards");
        NAMES.put(ColorRole.SURFACE_SUNKEN, "Card bodies");
        NAMES.put(ColorRole.SURFACE_MUTED, "Inactive");
        NAMES.put(ColorRole.ON_SURFACE, "Main text");
        NAMES.put(ColorRole.ON_SURFACE_MUTED, "Secondary");
        NAMES.put(ColorRole.ON_SURFACE_FAINT, "Hints");
        NAMES.put(ColorRole.ICON_INACTIVE, "Icons off");
        NAMES.put(ColorRole.ACCENT, "Start");
        NAMES.put(ColorRole.ACCENT_MIDDLE, "Middle");
        NAMES.put(ColorRole.ACCENT_END, "End");
        NAMES.put(ColorRole.OUTLINE, "Borders");
        NAMES.put(ColorRole.OUTLINE_STRONG, "Strong borders");
        NAMES.put(ColorRole.FRIEND, "Friends");
    }

    /**
     * Tooltip pieces, joined per role in {@link #tooltipOf}.
     */
    private static final String TOOLTIP_SELECT = " - click to edit it on the wheel";
    /**
     * The auto and pinned pieces are used only for lockable roles, and the select piece always
     * comes last.
     */
    private static final String TOOLTIP_AUTO = ". Follows the accent automatically";
    private static final String TOOLTIP_PINNED = ". Pinned - the palette generator will not change it";

    /**
     * Picked by the current lock state, so each text describes what clicking the pin will do next.
     */
    private static final String PIN_TOOLTIP_OFF = "Pin this colour so the palette generator leaves it alone";
    private static final String PIN_TOOLTIP_ON = "Unpin - let the palette generator follow the accent again";

    private static final String HINT = "Pick a colour, then drag on the wheel above to change it";

    /**
     * Shared by the layout in render and the row count in height, through the same ceiling
     * division, so changing it keeps both in step.
     */
    private static final int COLUMNS = 2;
    private static final float HINT_HEIGHT = 12F;
    private static final float TITLE_HEIGHT = 13F;
    private static final float TITLE_RULE_GAP = 5F;
    private static final float TITLE_RULE_HEIGHT = 1F;
    private static final float ROW_HEIGHT = 15F;
    private static final float ROW_GAP = 3F;
    private static final float SECTION_GAP = 5F;
    /**
     * With the 3-unit inset at the top, the 9-unit swatch ends 12 units into a 15-unit row,
     * leaving 3 below, so it sits centred.
     */
    private static final float SWATCH = 9F;
    private static final float SWATCH_INSET = 3F;
    private static final float LABEL_GAP = 5F;
    /**
     * Lock glyph's painted side.
     */
    private static final float PIN_SIZE = 5F;
    /**
     * Lock hit side - PIN_SIZE plus slack each way.
     */
    private static final float PIN_HIT = 11F;
    /**
     * The gap between the pin glyph and the cell's right edge, giving pinX = x + cellW - 3 - 5.
     */
    private static final float PIN_INSET = 3F;
    private static final float BORDER = 1F;
    /**
     * Multiplied by the select animation, so the accent plate reaches 0.22 alpha only when the row
     * is fully selected.
     */
    private static final float SELECTED_PLATE_ALPHA = 0.22F;
    /**
     * At rest an unlocked pin fades; hover or lock brings it to full.
     */
    private static final float PIN_IDLE_ALPHA = 0.35F;
    private static final float HALF = 0.5F;

    /**
     * Besides being click handlers, the pinHits entries also serve as the keys for the pin's own
     * select animation and tooltip.
     */
    private final Map<ColorRole, ClickRegions.Hit> selectHits = new EnumMap<>(ColorRole.class);
    private final Map<ColorRole, ClickRegions.Hit> pinHits = new EnumMap<>(ColorRole.class);

    /**
     * Current tooltip text per role, rebuilt only when a piece changes.
     */
    private final Map<ColorRole, String> tooltipCache = new EnumMap<>(ColorRole.class);

    /**
     * The lock state {@link #tooltipCache} was built for, per role.
     */
    private final Map<ColorRole, Boolean> tooltipPinned = new EnumMap<>(ColorRole.class);

    /**
     * Whether the role was pinnable when {@link #tooltipCache} was built, per role.
     */
    private final Map<ColorRole, Boolean> tooltipPinnable = new EnumMap<>(ColorRole.class);

    /**
     * The theme whose palette locks are toggled. It is replaced by every render and read at click
     * time, and it stays null until the first render.
     */
    private Theme edited;

    /**
     * Any row click passes that row's role to onSelect. The handlers ignore the pointer
     * coordinates.
     */
    public PaletteRolesPanel(Consumer<ColorRole> onSelect) {
        for (ColorRole role : ColorRole.values()) {
            selectHits.put(role, (mx, my) -> {
                onSelect.accept(role);
                return true;
            });
            pinHits.put(role, (mx, my) -> {
                // Uses the theme handed to the latest render.
                Theme theme = edited;
                // Before any render there is no theme to change, so the pin click reports false.
                if (theme == null) {
                    return false;
                }
                // Only this role's lock is flipped. The palette is replaced before
                // PaletteGenerator.apply runs, so the generator sees the new lock state.
                theme.setPalette(theme.getPalette().withLock(role, !theme.getPalette().locked(role)));
                PaletteGenerator.apply(theme);
                return true;
            });
        }
    }

    /**
     * Total panel height: the hint line, then each section's own title
     * above the two-column rows of its roles.
     */
    public float height(float innerW) {
        // Worked total for the current sections of 5, 4, 3 and 3 roles, which give 3, 2, 2 and 2
        // rows: 12 + (13+45+6+5) + 3 × (13+30+3+5) = 234, minus the trailing gap gives 229.
        float h = HINT_HEIGHT;
        for (ColorRole[] section : SECTIONS) {
            // Ceiling division: 5 roles give (5 + 1) / 2 = 3 rows.
            int rows = (section.length + COLUMNS - 1) / COLUMNS;
            h += TITLE_HEIGHT + rows * ROW_HEIGHT + (rows - 1) * ROW_GAP + SECTION_GAP;
        }
        // Every section adds a gap after itself, so the one after the last section is taken back
        // off.
        return h - SECTION_GAP;
    }

    /**
     * Draws the reference and registers the swatch and pin click regions.
     */
    public void render(RenderContext ctx, ClickRegions clicks, float x, float y, float innerW,
                       float opacity, Theme theme, Theme edited, ColorRole selected,
                       float mx, float my, HoverTracker motion) {
        // Two themes are in play: theme supplies the drawing colours, while edited supplies the
        // palette whose locks are shown and toggled.
        this.edited = edited;
        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        // Centred vertically in the 12-unit hint line, then y moves past it.
        ctx.drawScrollingText(micro, HINT, x, y + (HINT_HEIGHT - micro.height()) * HALF,
                innerW, theme.getGray().mulAlpha(opacity), true);
        y += HINT_HEIGHT;

        // Each section is a titled block of two-column rows, filled in
        // row-major order.
        float cellW = (innerW - ROW_GAP) / COLUMNS;
        // Pins appear only while the edited palette is generated, and this flag is passed to every
        // row.
        boolean pinned = edited.getPalette().generated();
        for (int section = 0; section < SECTIONS.length; section++) {
            drawTitle(ctx, SECTION_TITLES[section], x, y, innerW, opacity, theme, micro);
            y += TITLE_HEIGHT;
            ColorRole[] roles = SECTIONS[section];
            for (int i = 0; i < roles.length; i++) {
                // Example: i = 3 lands in column 1, row 1, at x + cellW + 3 and y + 18.
                drawRole(ctx, clicks, roles[i], x + (i % COLUMNS) * (cellW + ROW_GAP),
                        y + (i / COLUMNS) * (ROW_HEIGHT + ROW_GAP), cellW, opacity, theme,
                        edited, selected, pinned, mx, my, motion, micro);
            }
            // The same advance as in height, which keeps the reserved space equal to the space
            // drawn.
            int rows = (roles.length + COLUMNS - 1) / COLUMNS;
            y += rows * ROW_HEIGHT + (rows - 1) * ROW_GAP + SECTION_GAP;
        }
    }

    private static void drawTitle(RenderContext ctx, String title, float x, float y, float innerW,
                                  float opacity, Theme theme, SizedFont font) {
        ctx.drawText(font, title, x, y + (TITLE_HEIGHT - font.height()) * HALF,
                theme.getGrayLight().mulAlpha(opacity));
        // The rule starts 5 units after the title text's measured width.
        float ruleX = x + font.width(title) + LABEL_GAP;
        // When the title is as wide as the panel or wider, the width clamps to 0 and the rule is
        // skipped.
        float ruleW = Math.max(x + innerW - ruleX, 0F);
        if (ruleW > 0F) {
            // A hairline rule after the title, to the panel's right edge.
            ctx.drawRect(ruleX, y + (TITLE_HEIGHT - TITLE_RULE_HEIGHT) * HALF, ruleW, TITLE_RULE_HEIGHT,
                    theme.getForegroundStroke().mulAlpha(opacity));
        }
    }

    /**
     * Draws one row in a fixed order: ButtonDrawer.begin, the ghost plate, the selected plate, the
     * swatch, the label, the pin, then ButtonDrawer.end. After that it posts the tooltip and adds
     * the click regions for this frame.
     */
    private void drawRole(RenderContext ctx, ClickRegions clicks, ColorRole role, float x, float y,
                          float cellW, float opacity, Theme theme, Theme edited, ColorRole selected,
                          boolean pinnable, float mx, float my, HoverTracker motion, SizedFont micro) {
        // Only a generated palette has pins, and the accent never gets one.
        boolean lockable = pinnable && role != ColorRole.ACCENT;
        // Because of the lockable test, the accent and every role of a non-generated palette read
        // as unlocked here, whatever the palette stores.
        boolean locked = lockable && edited.getPalette().locked(role);

        // While the pointer is over the pin, the row does not count as hovered.
        float pinX = x + cellW - PIN_INSET - PIN_SIZE;
        // An 11-unit square centred on the glyph: its centre is pinX + 2.5, so the box runs from
        // pinX - 3, and vertically from y + 2 to y + 13.
        boolean overPin = lockable && MathUtil.isHovered(mx, my, pinX + PIN_SIZE * HALF - PIN_HIT * HALF,
                y + (ROW_HEIGHT - PIN_HIT) * HALF, PIN_HIT, PIN_HIT);
        float hover = motion.hover(role, !overPin
                && ButtonDrawer.hits(mx, my, x, y, cellW, ROW_HEIGHT, motion.peekHover(role), SWATCH_INSET));
        // Animates toward 1 only for the role passed in as selected.
        float select = motion.select(role, MotionRole.FAST, role == selected);

        // The returned flag is handed back to ButtonDrawer.end, so everything drawn for the row
        // sits between these two calls.
        boolean interactive = ButtonDrawer.begin(ctx, x, y, cellW, ROW_HEIGHT, hover, SWATCH_INSET);
        // The ghost plate fades out as the row becomes selected.
        ButtonDrawer.ghost(ctx, x, y, cellW, ROW_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), theme,
                opacity * (1F - select), hover);
        // A selected row gets an accent plate and border.
        if (select > 0.001F) {
            // Skipped once select has nearly faded to zero, so no invisible plate is drawn.
            ctx.drawRoundedRect(x, y, cellW, ROW_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(opacity * SELECTED_PLATE_ALPHA * select));
            ctx.drawRoundedBorder(x, y, cellW, ROW_HEIGHT, BORDER, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(opacity * select));
        }

        // The swatch paints the role's raw colour, with its own outline.
        float swatchX = x + SWATCH_INSET;
        float swatchY = y + SWATCH_INSET;
        ctx.drawRoundedRect(swatchX, swatchY, SWATCH, SWATCH, RadiusFactory.all(RadiusRole.CHIP),
                role.raw(theme).mulAlpha(opacity));
        ctx.drawRoundedBorder(swatchX, swatchY, SWATCH, SWATCH, BORDER, RadiusFactory.all(RadiusRole.CHIP),
                theme.getForegroundLightStroke().mulAlpha(opacity));

        // The name ends before the pin when there is one, else at the cell's edge.
        float labelX = swatchX + SWATCH + LABEL_GAP;
        // Example with x = 0 and cellW = 100: pinX = 92 and labelX = 17. A lockable row's label
        // gets 87 - 17 = 70 units, otherwise 97 - 17 = 80.
        float labelW = Math.max((lockable ? pinX - LABEL_GAP : x + cellW - SWATCH_INSET) - labelX, 0F);
        // The label blends from the hover-lifted grey toward white as select runs from 0 to 1.
        Color labelColor = Color.lerp(ButtonDrawer.lift(theme.getGrayLight(), theme, hover),
                theme.getWhite(), select);
        ctx.drawScrollingText(micro, NAMES.get(role), labelX, y + (ROW_HEIGHT - micro.height()) * HALF,
                labelW, labelColor.mulAlpha(opacity), true);

        // A locked or hovered pin shows at full strength; otherwise it fades.
        if (lockable) {
            // Keyed by the pin's hit object, so the pin animates apart from the row's own hover
            // and select.
            float pinSelect = motion.select(pinHits.get(role), MotionRole.FAST,
                    locked || overPin);
            SizedFont icons = Fonts.ICONS.getFont(PIN_SIZE);
            Color pinColor = Color.lerp(theme.getGray(), theme.getColor(), pinSelect);
            // Example: at rest with pinSelect and settled hover both 0, the alpha is 0.35 ×
            // opacity. When either reaches 1, it is full opacity, so hovering the row also
            // brightens its pin.
            float pinAlpha = opacity * (PIN_IDLE_ALPHA
                    + (1F - PIN_IDLE_ALPHA) * Math.max(pinSelect, ButtonDrawer.settled(hover)));
            ctx.drawText(icons, "x", icons.glyphCenterX("x", pinX, PIN_SIZE),
                    icons.glyphCenterY("x", y, ROW_HEIGHT), pinColor.mulAlpha(pinAlpha));
        }
        ButtonDrawer.end(ctx, interactive);

        // The pin's tooltip takes precedence over the row's.
        if (overPin) {
            // Anchored to the glyph's column rather than the whole row.
            Tooltips.tooltip(pinHits.get(role), locked ? PIN_TOOLTIP_ON : PIN_TOOLTIP_OFF,
                    pinX, y, PIN_SIZE, ROW_HEIGHT, Tooltips.Anchor.LEFT);
        } else if (hover > HALF) {
            Tooltips.tooltip(role, tooltipOf(role, lockable, locked), x, y, cellW, ROW_HEIGHT, Tooltips.Anchor.LEFT);
        }

        // The row region spans the whole cell, and the pin region added next overlaps its right
        // end.
        clicks.add(x, y, cellW, ROW_HEIGHT, selectHits.get(role));
        if (lockable) {
            // A hit box larger than the glyph.
            clicks.add(pinX + PIN_SIZE * HALF - PIN_HIT * HALF, y + (ROW_HEIGHT - PIN_HIT) * HALF,
                    PIN_HIT, PIN_HIT, pinHits.get(role));
        }
    }

    /**
     * The role's tooltip text, rebuilt only when its lock state or pinnability changed.
     */
    private String tooltipOf(ColorRole role, boolean pinnable, boolean locked) {
        // Cached per role. The stored key is pinnable && locked, so unpinnable roles always cache
        // false.
        Boolean cachedLock = tooltipPinned.get(role);
        String cached = tooltipCache.get(role);
        boolean pinned = pinnable && locked;
        if (cached == null || cachedLock == null || cachedLock != pinned
                || !Boolean.valueOf(pinnable).equals(tooltipPinnable.get(role))) {
            String state = !pinnable ? ""
                    : locked ? TOOLTIP_PINNED : TOOLTIP_AUTO;
            // Example for a lockable, unlocked role: its description, then ". Follows the accent
            // automatically", then " - click to edit it on the wheel".
            cached = role.description() + state + TOOLTIP_SELECT;
            tooltipCache.put(role, cached);
            tooltipPinned.put(role, pinned);
            tooltipPinnable.put(role, pinnable);
        }
        return cached;
    }

}
