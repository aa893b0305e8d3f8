/*
 * Draws a titled grid of chips, one per palette harmony rule, and turns a click on a chip into a
 * palette change for the theme passed as the render target. Each render lays the chips out three
 * to a row and animates their hover and selected state through the shared HoverTracker. It also
 * registers one click region per chip. The click handlers are built once in the constructor and
 * read the theme recorded by the latest render. So a click only changes anything after render has
 * run at least once.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemePalette;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;

import java.util.EnumMap;
import java.util.Map;

/**
 * A grid of chips for picking the palette's harmony rule; picking one
 * regenerates the palette of the bound theme.
 */
public final class HarmonyPanel {

    /**
     * The enum's declaration order fixes chip order, and the array index also indexes the hits
     * array.
     */
    private static final ThemePalette.Harmony[] HARMONIES = ThemePalette.Harmony.values();
    private static final Map<ThemePalette.Harmony, String> LABELS = new EnumMap<>(ThemePalette.Harmony.class);
    private static final Map<ThemePalette.Harmony, String> TOOLTIPS = new EnumMap<>(ThemePalette.Harmony.class);
    private static final String TITLE = "Harmony";
    private static final int COLUMNS = 3;
    private static final float TITLE_HEIGHT = 12f;
    private static final float CHIP_HEIGHT = 14f;
    private static final float CHIP_GAP = 3f;
    private static final float HALF = 0.5f;

    static {
        LABELS.put(ThemePalette.Harmony.MONOCHROME, "Mono");
        LABELS.put(ThemePalette.Harmony.ANALOGOUS, "Analog");
        LABELS.put(ThemePalette.Harmony.COMPLEMENT, "Opposite");
        LABELS.put(ThemePalette.Harmony.TRIAD, "Triad");
        LABELS.put(ThemePalette.Harmony.SPLIT, "Split");
        LABELS.put(ThemePalette.Harmony.CUSTOM, "Free");
        TOOLTIPS.put(ThemePalette.Harmony.MONOCHROME, "One hue - the gradient only changes brightness");
        TOOLTIPS.put(ThemePalette.Harmony.ANALOGOUS, "Neighbouring hues for a calm, subtle gradient");
        TOOLTIPS.put(ThemePalette.Harmony.COMPLEMENT, "The accent and the hue opposite it - strong contrast");
        TOOLTIPS.put(ThemePalette.Harmony.TRIAD, "Three hues spaced evenly around the wheel");
        TOOLTIPS.put(ThemePalette.Harmony.SPLIT, "The accent plus the two hues beside its opposite");
        TOOLTIPS.put(ThemePalette.Harmony.CUSTOM, "No rule - drag every stop on the wheel on its own");
    }

    /**
     * One reusable handler per harmony, index-aligned with HARMONIES, so render can register the
     * same Hit objects every frame.
     */
    private final ClickRegions.Hit[] hits = new ClickRegions.Hit[HARMONIES.length];
    private Theme bound;

    public HarmonyPanel() {
        for (int index = 0; index < HARMONIES.length; index++) {
            final ThemePalette.Harmony harmony = HARMONIES[index];
            hits[index] = (mouseX, mouseY) -> {
                final Theme active = bound;
                // The handler reads bound when it fires, not when it was built, so it acts on the
                // most recent render target and does nothing if render has never run.
                if (active == null) return false;
                active.setPalette(active.getPalette().withActiveHarmony(harmony));
                // The palette gets the new harmony first, and only then is the generator applied
                // to the theme, so the generator sees the updated rule.
                PaletteGenerator.apply(active);
                return true;
            };
        }
    }

    public float height() {
        // Ceiling division by COLUMNS; with six harmonies, rows = (6 + 2) / 3 = 2, giving 12 + 2 *
        // 14 + 1 * 3 = 43.
        final int rows = (HARMONIES.length + COLUMNS - 1) / COLUMNS;
        return TITLE_HEIGHT + rows * CHIP_HEIGHT + (rows - 1) * CHIP_GAP;
    }

    public void render(RenderContext ctx, ClickRegions regions, float x, float y, float width, float a,
                Theme theme, Theme target, float mouseX, float mouseY, HoverTracker hovers) {
        // Recorded before drawing so the click handlers registered below act on this frame's
        // target. The theme argument only supplies colours.
        this.bound = target;
        final SizedFont micro = TextRenderer.font(TextRole.MICRO);
        ctx.drawText(micro, TITLE, x, y + (TITLE_HEIGHT - micro.height()) * HALF, theme.getGrayLight().mulAlpha(a));

        // Splits the width into three equal columns after removing the two gaps; a width of 96
        // gives (96 - 6) / 3 = 30 per chip.
        final float column = (width - CHIP_GAP * (COLUMNS - 1)) / COLUMNS;
        final float rowsTop = y + TITLE_HEIGHT;
        final ThemePalette.Harmony active = target.getPalette().harmony();

        for (int index = 0; index < HARMONIES.length; index++) {
            final ThemePalette.Harmony harmony = HARMONIES[index];
            // The index walks rows left to right; index 4 sits in column 1 of row 1, at x + 33 and
            // rowsTop + 17 when columns are 30 wide.
            final float chip_x = x + (index % COLUMNS) * (column + CHIP_GAP);
            final float chip_y = rowsTop + (index / COLUMNS) * (CHIP_HEIGHT + CHIP_GAP);
            // Passes the hover value from an earlier frame, read without advancing the spring,
            // into the hit test. The key's hover spring is then advanced exactly once this frame.
            final float hover = hovers.hover(harmony, ButtonDrawer.hits(mouseX, mouseY, chip_x, chip_y, column, CHIP_HEIGHT, hovers.peekHover(harmony), 3f));
            // Eases toward 1 for the harmony the target palette currently uses and toward 0 for
            // all the others.
            final float select = hovers.select(harmony, MotionRole.FAST, harmony == active);
            // Must be paired with the end call below, which receives the flag this returns.
            final boolean scissored = ButtonDrawer.begin(ctx, chip_x, chip_y, column, CHIP_HEIGHT, hover, 3f);
            ButtonDrawer.ghost(ctx, chip_x, chip_y, column, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), theme, a * (1f - select), hover);
            // The filled accent plate and highlight are skipped once the selection has faded to
            // almost nothing.
            if (select > 0.001f) {
                ctx.drawRoundedRect(chip_x, chip_y, column, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), theme.getColor().mulAlpha(a * select));
                ButtonDrawer.primaryHighlight(ctx, chip_x, chip_y, column, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP), theme.getWhite(), a * select, hover);
            }
            // Text blends from the hover-lifted gray toward the dark foreground as the chip
            // becomes selected.
            final Color text = Color.lerp(ButtonDrawer.lift(theme.getGrayLight(), theme, hover), theme.getForegroundDark(), select).mulAlpha(a);
            ButtonDrawer.content(ctx, micro, micro, null, LABELS.get(harmony), chip_x, chip_y, column, CHIP_HEIGHT, text, text, hover);
            ButtonDrawer.end(ctx, scissored);
            if (hover > HALF) Tooltips.tooltip(harmony, TOOLTIPS.get(harmony), chip_x, chip_y, column, CHIP_HEIGHT, Tooltips.Anchor.BELOW);
            // Regions are added after drawing and must be re-added every frame for the chips to
            // stay clickable.
            regions.add(chip_x, chip_y, column, CHIP_HEIGHT, hits[index]);
        }
    }
}
