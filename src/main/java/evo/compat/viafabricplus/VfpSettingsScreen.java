/*
 * Lists every ViaFabricPlus setting that has a boolean, versioned-boolean or enum control, grouped
 * under group headers, and edits those settings in place. buildRows snapshots the API's groups
 * into allRows on each init, and rebuildRows derives the visible rows list from that snapshot
 * whenever the search text changes. The base list screen reads rows through rowCount, rowHeight,
 * renderRow and clickRow by index, so those indices always point into rows, never allRows. Toggle
 * animation springs live in a map keyed by setting, so they outlast rebuilds, and clicks write
 * straight back to the setting objects.
 */
package evo.compat.viafabricplus;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.api.settings.base.VersionedBooleanSetting;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;

/**
 * Settings browser: a search field and a flat, value-right list of every registered setting,
 * grouped under header rows. Booleans and versioned booleans toggle in place; enums cycle.
 */
public final class VfpSettingsScreen extends VfpListScreen {

    // Window.
    private static final float WINDOW_WIDTH = 388f;
    private static final float WINDOW_MAX_HEIGHT = 360f;

    // Rows.
    private static final float HEADER_ROW_HEIGHT = 19f;
    private static final float CONTROL_ROW_HEIGHT = 18f;
    /**
     * Taller than a plain control row because versioned rows draw a second, smaller line with the
     * version range under the label.
     */
    private static final float VERSIONED_ROW_HEIGHT = 23f;
    private static final float ROW_INSET = 8f;
    private static final float ROW_EDGE = 7f;
    private static final float LABEL_GAP = 8f;
    /**
     * Upper bound on an enum chip's width so a long value name cannot crowd out the label; the
     * chip is drawn at the smaller of its natural width and this.
     */
    private static final float MODE_MAX_WIDTH = 126f;
    private static final float HOVER_TINT = 0.45f;
    private static final float HEADER_ALPHA = 0.8f;
    private static final float DETAIL_ALPHA = 0.75f;
    /**
     * Label brightness at rest; the label lifts to full white on hover.
     */
    private static final float LABEL_IDLE = 0.82f;
    private static final float LINE_GAP = 2f;
    private static final float DIVIDER_ALPHA = 0.35f;
    private static final float DIVIDER_THICKNESS = 1f;

    private static final String TITLE = "ViaFabricPlus";
    private static final String SEARCH_PLACEHOLDER = "Search settings";
    private static final String EMPTY_MESSAGE = "No settings match";
    private static final String STATUS_SUFFIX = " settings";

    /**
     * Visible rows for the current filter; every index the base screen passes in refers into this
     * list.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Full snapshot of headers and control rows in API order, refilled by buildRows and never
     * filtered.
     */
    private final List<Row> allRows = new ArrayList<>();
    /**
     * One spring per setting, kept across filter changes and rebuilds for the life of this screen
     * instance.
     */
    private final Map<Setting, Spring> toggleAnimations = new HashMap<>();
    /**
     * Counts only settings that got a control row, not headers or skipped setting types.
     */
    private String statusLabel;

    public VfpSettingsScreen(final Screen parent) {
        super(parent);
    }

    @Override
    protected void init() {
        // A screen can be initialised again (for example on resize), so both lists are rebuilt
        // each time; buildRows clears allRows first, so settings are never duplicated.
        super.init();
        buildRows();
        rebuildRows();
    }

    private void buildRows() {
        this.allRows.clear();
        int count = 0;
        for (final SettingGroup group : ViaFabricPlus.api().settings().groups()) {
            // Headers carry no setting and an empty search key; rebuildRows never tests them
            // against the filter.
            this.allRows.add(new Row(null, group.name().getString(), "", "", Kind.HEADER));
            for (final Setting setting : group.settings()) {
                final Kind kind = kindOf(setting);
                if (kind == null) {
                    continue; // setting types without a control here.
                }
                final String name = setting.name().getString();
                // Only versioned rows get a detail line: the version range's string form, drawn
                // beneath the label.
                final String detail = kind == Kind.VERSIONED ? ((VersionedBooleanSetting) setting).versionRange().toString() : "";
                // The search key is lowercased with Locale.ROOT so the default locale's casing
                // rules cannot alter it.
                this.allRows.add(new Row(setting, name, detail, name.toLowerCase(Locale.ROOT), kind));
                count++;
            }
        }
        this.statusLabel = count + STATUS_SUFFIX;
    }

    private static Kind kindOf(final Setting setting) {
        // Patterns are tried top to bottom, and the versioned case sits before the plain boolean
        // case so a versioned setting is classed as VERSIONED. Any other setting type yields null
        // and is skipped by buildRows.
        return switch (setting) {
            case VersionedBooleanSetting ignored -> Kind.VERSIONED;
            case BooleanSetting ignored -> Kind.BOOLEAN;
            case EnumSetting<?> ignored -> Kind.ENUM;
            default -> null;
        };
    }

    /**
     * With an empty filter every header is copied straight through. With a filter, a header is
     * held as pending and emitted only just before its first matching setting, so groups with no
     * match vanish. Example: groups A{x, y} and B{z} with filter "z": A is held, x and y fail, B
     * replaces A as pending, z matches, giving [B, z].
     */
    private void rebuildRows() {
        this.rows.clear();
        // Row indices are about to shift, so per-row hover state is reset rather than left on a
        // different row.
        resetRowHovers();
        final String filter = searchText();
        Row pendingHeader = null;
        for (final Row row : this.allRows) {
            if (row.kind() == Kind.HEADER) {
                pendingHeader = row;
                if (filter.isEmpty()) {
                    this.rows.add(row);
                    pendingHeader = null;
                }
                continue;
            }
            // Matching is a plain substring test of the filter against the lowercased name.
            if (!filter.isEmpty() && !row.search().contains(filter)) {
                continue;
            }
            if (pendingHeader != null) {
                this.rows.add(pendingHeader);
                pendingHeader = null;
            }
            this.rows.add(row);
        }
        // never leave a dangling header at the end of an unfiltered list.
        while (!this.rows.isEmpty() && this.rows.get(this.rows.size() - 1).kind() == Kind.HEADER) {
            this.rows.remove(this.rows.size() - 1);
        }
    }

    @Override
    protected float windowWidth() {
        return WINDOW_WIDTH;
    }

    @Override
    protected float windowMaxHeight() {
        return WINDOW_MAX_HEIGHT;
    }

    @Override
    protected String windowTitle() {
        return TITLE;
    }

    @Override
    protected String searchPlaceholder() {
        return SEARCH_PLACEHOLDER;
    }

    @Override
    protected String headerStatus() {
        return this.statusLabel;
    }

    @Override
    protected String emptyMessage() {
        return EMPTY_MESSAGE;
    }

    @Override
    protected void onSearchChanged() {
        rebuildRows();
    }

    @Override
    protected int rowCount() {
        return this.rows.size();
    }

    @Override
    protected float rowHeight(final int index) {
        return switch (this.rows.get(index).kind()) {
            case HEADER -> HEADER_ROW_HEIGHT;
            case VERSIONED -> VERSIONED_ROW_HEIGHT;
            default -> CONTROL_ROW_HEIGHT;
        };
    }

    @Override
    protected void renderRow(
        final RenderContext ctx,
        final Theme theme,
        final int index,
        final float x,
        final float y,
        final float width,
        final float openness,
        final float mouseX,
        final float mouseY
    ) {
        final Row row = this.rows.get(index);
        final SizedFont label = Fonts.MEDIUM.getFont(7f);
        final SizedFont detail = Fonts.MEDIUM.getFont(5.5f);
        final float height = rowHeight(index);

        if (row.kind() == Kind.HEADER) {
            final SizedFont headerFont = Fonts.SEMIBOLD.getFont(5.5f);
            // Header text sits 4 units above the row's bottom edge, so the extra height over a
            // control row shows as space above the group.
            final float textY = y + height - headerFont.height() - 4f;
            ctx.drawText(headerFont, row.label(), x + ROW_INSET, textY, theme.getColor().mulAlpha(openness * HEADER_ALPHA));
            // The divider runs at the text's vertical middle, from LABEL_GAP past the label's end
            // to ROW_EDGE short of the right edge.
            final float lineY = textY + headerFont.height() / 2f;
            final float lineX = x + ROW_INSET + headerFont.width(row.label()) + LABEL_GAP;
            ctx.drawRect(lineX, lineY, x + width - ROW_EDGE - lineX, DIVIDER_THICKNESS,
                theme.getForegroundStroke().mulAlpha(openness * DIVIDER_ALPHA));
            return;
        }

        // Hover also requires the pointer to be inside the list's content band, so a row partly
        // scrolled out of view does not light up from its clipped part.
        final boolean listHovered = MathUtil.isHovered(mouseX, mouseY, x, y, width, height)
            && mouseY >= this.contentTop && mouseY <= this.contentBottom;
        final float hover = rowHover(index, listHovered);
        if (hover > 0f) {
            ctx.drawSurface(SurfaceKind.ROW, x, y, width, height, RadiusFactory.all(RadiusRole.ROW),
                theme.getForegroundColor().mulAlpha(openness * HOVER_TINT * hover).getRGB());
        }
        // The control is drawn first because its returned left edge bounds the label's width.
        // Example: x 0 and width 372 with a toggle: right edge 365, left edge 347, textRight 339,
        // so the label gets 331 units starting at x 8.
        final float controlRight = renderControl(ctx, theme, row, x + width - ROW_EDGE, y, height, openness, mouseX, mouseY, hover, index);
        // Brightness eases from LABEL_IDLE to 1 with hover; at hover 0.5 it is 0.82 + 0.18 * 0.5 =
        // 0.91.
        final Color labelColor = theme.getWhite().mulAlpha(openness * (LABEL_IDLE + (1f - LABEL_IDLE) * hover));
        final float textRight = controlRight - LABEL_GAP;
        if (row.detail().isEmpty()) {
            ctx.drawScrollingText(label, row.label(), x + ROW_INSET, y + (height - label.height()) / 2f + 0.5f,
                textRight - (x + ROW_INSET), labelColor, listHovered);
        } else {
            // Label and detail are centred as one block whose height is both font heights plus
            // LINE_GAP.
            final float labelY = y + (height - label.height() - detail.height() - LINE_GAP) / 2f;
            ctx.drawScrollingText(label, row.label(), x + ROW_INSET, labelY, textRight - (x + ROW_INSET), labelColor, listHovered);
            ctx.drawScrollingText(detail, row.detail(), x + ROW_INSET, labelY + label.height() + LINE_GAP,
                textRight - (x + ROW_INSET), theme.getGrayLight().mulAlpha(openness * DETAIL_ALPHA), false);
        }
    }

    /**
     * Draws the row's value control ending at {@code rightEdge}; returns its left edge.
     */
    private float renderControl(
        final RenderContext ctx,
        final Theme theme,
        final Row row,
        final float rightEdge,
        final float y,
        final float height,
        final float openness,
        final float mouseX,
        final float mouseY,
        final float hover,
        final int index
    ) {
        return switch (row.kind()) {
            case BOOLEAN, VERSIONED -> {
                // Both boolean kinds share one toggle drawing; only the way the on state is read
                // differs.
                final boolean on = toggleState(row);
                final float width = VfpWidgets.TOGGLE_WIDTH;
                VfpWidgets.toggle(ctx, theme, rightEdge - width, y + (height - VfpWidgets.TOGGLE_HEIGHT) / 2f,
                    width, VfpWidgets.TOGGLE_HEIGHT, animate(row.setting(), on), openness);
                // Yields the control's left edge so renderRow can fit the label to its left.
                yield rightEdge - width;
            }
            case ENUM -> {
                // Shows the current value's display text; the chip is always drawn inactive here,
                // and clicks are handled in clickRow.
                final String value = ((EnumSetting<?>) row.setting()).value().component().getString();
                final float cap = Math.min(VfpWidgets.chipWidth(value), MODE_MAX_WIDTH);
                VfpWidgets.chip(ctx, theme, rightEdge - cap, y + (height - VfpWidgets.CHIP_HEIGHT) / 2f, cap,
                    VfpWidgets.CHIP_HEIGHT, value, false, hover, openness);
                yield rightEdge - cap;
            }
            default -> rightEdge;
        };
    }

    private static boolean toggleState(final Row row) {
        return row.kind() == Kind.VERSIONED
            ? ((VersionedBooleanSetting) row.setting()).value()
            : ((BooleanSetting) row.setting()).isActive();
    }

    /**
     * Eases the toggle drawing toward its target. The spring is keyed to the setting so the animation
     * survives the row rebuilds during search.
     */
    private float animate(final Setting setting, final boolean on) {
        // A new spring starts at 0, so a setting that is already on slides on the first time it is
        // drawn; update() runs on each render of the row and advances the animation toward the
        // target set just before.
        final var spring = this.toggleAnimations.computeIfAbsent(setting, k -> Spring.layout(MotionRole.SETTLED, 0f));
        spring.animateTo(on ? 1f : 0f);
        return spring.update();
    }

    @Override
    protected void clickRow(final int index, final float contentY, final double mouseX, final double mouseY, final MouseButton button) {
        final Row row = this.rows.get(index);
        if (row.kind() == Kind.HEADER) {
            return;
        }
        // Only left and right buttons act: left toggles a boolean or steps an enum forward, right
        // steps an enum back and does nothing on boolean rows.
        final boolean primary = button == MouseButton.LEFT;
        final boolean secondary = button == MouseButton.RIGHT;
        if (!primary && !secondary) {
            return;
        }
        switch (row.kind()) {
            case BOOLEAN, VERSIONED -> {
                if (!primary) {
                    return;
                }
                // Versioned rows take the same cast and setActive path; the new state is the
                // inverse of what toggleState reads, so both kinds flip from the value they
                // display.
                final BooleanSetting setting = (BooleanSetting) row.setting();
                final boolean newState = !toggleState(row);
                setting.setActive(newState);
                playToggle(newState);
            }
            case ENUM -> {
                cycle((EnumSetting<?>) row.setting(), primary ? 1 : -1);
                playClick();
            }
            default -> { }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends EnumSetting.EnumValue> void cycle(final EnumSetting<T> setting, final int step) {
        final T[] options = setting.values();
        // floorMod with a zero length would throw, so an empty option array leaves the setting
        // unchanged.
        if (options.length == 0) {
            return;
        }
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == setting.value()) {
                index = i;
                break;
            }
        }
        setting.setValue(options[Math.floorMod(index + step, options.length)]);
    }

    private enum Kind {
        HEADER,
        BOOLEAN,
        VERSIONED,
        ENUM
    }

    /**
     * search holds the lowercased name and is empty for headers; setting is null only on header
     * rows.
     */
    private record Row(Setting setting, String label, String detail, String search, Kind kind) { }
}
