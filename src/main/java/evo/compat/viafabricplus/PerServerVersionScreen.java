/*
 * Builds and draws a version picker that works in two modes, chosen by whether both callbacks were
 * supplied. In per-server mode a pick goes to the selection consumer. In global mode it sets
 * ViaFabricPlus's target version, but only while no connection exists. init builds a sorted master
 * list of entries, then derives the visible rows from it using the active category filter and the
 * search text, and scrolls to the current selection. Rendering caches the footer button bounds,
 * which clickChrome later reads. Filter chips are laid out by the same loop in both the render and
 * click paths, so the two must stay in step.
 */
package evo.compat.viafabricplus;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.protocoltranslator.ProtocolTranslationImpl;
import com.viaversion.viafabricplus.protocoltranslator.util.ProtocolVersionDetector;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.api.protocol.version.VersionType;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

/**
 * The protocol / server-version picker, with one menu for two modes:
 * <p>
 * <ul>
 *     <li><b>Per server</b> (selection and forced supplied) -- applies to one server with
 *     "use global version" as the first entry.</li>
 *     <li><b>Global</b> -- applies to ViaFabricPlus globally, with shortcuts to ViaFabricPlus
 *     settings and its server lists.</li>
 * </ul>
 * <p>
 * Both modes have a search, category headers and category filter chips. The global selection is
 * only editable while not connected to a server.
 */
public final class PerServerVersionScreen extends VfpListScreen {

    /**
     * Fixed window size handed to the base list screen; the list scrolls when the rows don't fit.
     */
    private static final float WINDOW_WIDTH = 322.0F;
    private static final float WINDOW_MAX_HEIGHT = 348.0F;

    /**
     * Y of the filter-chip row, inside the header.
     */
    private static final float FILTER_TOP = 44.0F;
    /**
     * Horizontal space between filter chips. renderHeaderExtras and clickChrome must both use it,
     * or the hit boxes drift from the drawn chips.
     */
    private static final float FILTER_GAP = 4.0F;

    /**
     * Category header rows are shorter than version rows. rowHeight, revealSelection and renderRow
     * all depend on these two values.
     */
    private static final float HEADER_ROW_HEIGHT = 15.0F;
    private static final float VERSION_ROW_HEIGHT = 17.0F;
    private static final float ROW_INSET = 9.0F;
    private static final float ROW_EDGE = 6.0F;
    private static final float ACCENT_BAR_WIDTH = 2.0F;
    private static final float ACCENT_BAR_INSET = 4.0F;
    private static final float TAG_PADDING = 4.0F;
    private static final float TAG_HEIGHT = 9.0F;
    private static final float TAG_GAP = 5.0F;
    /**
     * Multipliers on the theme alpha: a faint tint for the selected row, a hover wash scaled by
     * the fade amount, and dimming for header labels, detail text and locked rows.
     */
    private static final float SELECTED_TINT = 0.18F;
    private static final float HOVER_TINT = 0.5F;
    private static final float HEADER_LABEL_ALPHA = 0.75F;
    private static final float DETAIL_ALPHA = 0.9F;
    private static final float LOCKED_ALPHA = 0.45F;

    /**
     * Footer shortcut spacing, and extra width added to each measured chip.
     */
    private static final float BUTTON_GAP = 5.0F;
    private static final float BUTTON_PADDING = 9.0F;

    private static final String TITLE = "Protocol";
    private static final String TITLE_SERVER = "Server version";
    private static final String SEARCH_PLACEHOLDER = "Search versions";
    private static final String EMPTY_MESSAGE = "No versions match";
    private static final String GLOBAL_LABEL = "Global";
    private static final String RESET_LABEL = "Use global version";
    private static final String RESET_DETAIL = "clears the override";
    private static final String AUTO_LABEL = "Auto detect";
    private static final String AUTO_DETAIL = "1.7+ servers";
    private static final String NATIVE_TAG = "native";
    private static final String SETTINGS_LABEL = "Settings";
    private static final String CLASSIC_LABEL = "ClassiCube";
    private static final String BETA_LABEL = "BetaCraft";
    private static final String CONNECTED_NOTICE = "Disconnect to change the protocol";
    /**
     * Shown in the footer in per-server mode instead of the shortcut buttons.
     */
    private static final String SERVER_NOTICE = "Applies to this server only";
    /**
     * Name prefix that sends a version to the Bedrock category before its version type is checked.
     */
    private static final String BEDROCK_PREFIX = "Bedrock";

    // Named slot indices for the hover fades (chromeHover). Filter chips follow these base slots.
    private static final int SLOT_SETTINGS = 0;
    /**
     * Each hover fade needs its own slot. Filter chip i uses slot SLOT_FILTER_BASE + i, so the
     * "All" chip is slot 3 and the first category chip is slot 4.
     */
    private static final int SLOT_CLASSIC = 1;
    private static final int SLOT_BETA = 2;
    private static final int SLOT_FILTER_BASE = 3;

    /**
     * Receives the picked version (per-server mode); {@code null} is passed for the global entry.
     */
    private final Consumer<ProtocolVersion> selection;

    /**
     * The currently forced version (per-server mode), or {@code null} in global mode.
     */
    private final Supplier<ProtocolVersion> forced;

    /**
     * entries is the full sorted list built once per init. rows is the filtered view, with headers
     * inserted, that the base screen indexes into. filters holds the categories that earn a chip.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final List<Entry> rows = new ArrayList<>();
    private final List<Category> filters = new ArrayList<>();

    /**
     * The active category filter, or {@code null} for "All".
     */
    private Category filter;

    // Footer button geometry, cached on render for clicks.
    private float settingsX;
    /**
     * Written only by renderFooter in global mode and read by clickChrome. Clicks therefore test
     * against the layout of the last rendered frame.
     */
    private float classicX;
    private float betaX;
    private float settingsWidth;
    private float classicWidth;
    private float betaWidth;
    private float buttonY;

    /**
     * Constructs the global version picker.
     *
     * @param parent The screen to return to.
     */
    public PerServerVersionScreen(final Screen parent) {
        // Null callbacks make perServer() false, which selects global mode.
        this(parent, null, null);
    }

    /**
     * Constructs the version picker.
     *
     * @param parent    The screen to return to.
     * @param selection Picks the per-server override, or {@code null} for global mode.
     * @param forced    The current override, or {@code null} for global mode.
     */
    public PerServerVersionScreen(
            final Screen parent,
            final Consumer<ProtocolVersion> selection,
            final Supplier<ProtocolVersion> forced
    ) {
        super(parent);
        this.selection = selection;
        this.forced = forced;
    }

    /**
     * Both callbacks must be present. Supplying only one of them still gives global mode.
     */
    private boolean perServer() {
        return this.selection != null && this.forced != null;
    }

    @Override
    protected void init() {
        // The lists are built after the base init and before the scroll request, because
        // revealSelection walks the finished rows.
        super.init();
        buildEntries();
        rebuildRows();
        revealSelection();
    }

    /**
     * Scrolls the active selection into view once the list has been built.
     */
    private void revealSelection() {
        // Sums row heights down to the selected row, then centres that row in the viewport.
        // Example: a header (15) and one version row (17) before it give top = 32, and the scroll
        // becomes 32 - visible/2 + 8.5. If nothing in the current rows is selected, no scroll is
        // requested.
        float top = 0.0F;
        for (final Entry entry : this.rows) {
            if (isSelected(entry)) {
                this.requestScroll(top - visibleContentHeight() / 2.0F + VERSION_ROW_HEIGHT / 2.0F);
                return;
            }
            top += entry.header() ? HEADER_ROW_HEIGHT : VERSION_ROW_HEIGHT;
        }
    }

    private void buildEntries() {
        // Both lists are cleared, so calling this again rebuilds them instead of adding
        // duplicates.
        this.entries.clear();
        this.filters.clear();

        // The reset row carries a null version. Passing it to the selection consumer clears the
        // override, and isSelected matches it when forced returns null.
        if (perServer()) {
            this.entries.add(new Entry(
                    null,
                    RESET_LABEL,
                    RESET_DETAIL,
                    RESET_LABEL.toLowerCase(Locale.ROOT),
                    Category.OVERRIDE,
                    false
            ));
        }

        // Versions come in reversed protocol order. The stable sort below keeps that order within
        // each category.
        for (final ProtocolVersion version : ProtocolVersion.getReversedProtocols()) {
            // Compared by identity against the detector's placeholder. That entry gets its own
            // label, detail and the AUTO category.
            final boolean auto = version == ProtocolVersionDetector.AUTO_DETECT_VERSION;
            final String label = auto ? AUTO_LABEL : version.getName();
            final String detail = auto ? AUTO_DETAIL
                    : version.isKnown() ? String.valueOf(version.getOriginalVersion()) : "";
            final Category category = auto ? Category.AUTO : categoryOf(version);
            // The lowercase search key joins the label with the category name, so a query such as
            // "beta" matches every Beta version.
            final String search = (label + " " + category.label()).toLowerCase(Locale.ROOT);
            this.entries.add(new Entry(version, label, detail, search, category, false));
        }

        // group every row under its category so the filter chips can split them
        this.entries.sort(Comparator.comparingInt(a -> a.category().ordinal()));

        // a category gets a chip only if at least one version falls under it
        for (final Category category : Category.values()) {
            // The reset row never gets a chip. It is shown under every filter instead.
            if (category == Category.OVERRIDE) {
                continue;
            }
            // One chip per category that holds at least one entry, in enum order. An empty
            // category gets no chip.
            for (final Entry entry : this.entries) {
                if (entry.category() == category) {
                    this.filters.add(category);
                    break;
                }
            }
        }
    }

    private static Category categoryOf(final ProtocolVersion version) {
        final String name = version.getName();
        // The name check runs first, so any version whose name starts with the prefix counts as
        // Bedrock whatever its version type.
        if (name.startsWith(BEDROCK_PREFIX)) {
            return Category.BEDROCK;
        }

        final VersionType type = version.getVersionType();
        if (type == VersionType.CLASSIC) {
            return Category.CLASSIC;
        }
        if (type == VersionType.ALPHA_INITIAL || type == VersionType.ALPHA_LATER) {
            return Category.ALPHA;
        }
        if (type == VersionType.BETA_INITIAL || type == VersionType.BETA_LATER) {
            return Category.BETA;
        }
        if (type == VersionType.RELEASE_INITIAL || type == VersionType.RELEASE) {
            return Category.RELEASE;
        }
        // Types not matched above, such as a special or unknown type, fall into OTHER.
        return Category.OTHER;
    }

    private void rebuildRows() {
        // Row hover fades are reset along with the list, because a row index may now point at a
        // different entry.
        this.rows.clear();
        resetRowHovers();

        final String query = searchText();
        Category previous = null;

        for (final Entry entry : this.entries) {
            // an active filter keeps only its own category, plus the reset row
            if (this.filter != null && entry.category() != this.filter && entry.category() != Category.OVERRIDE) {
                // A row is dropped if it falls outside the active filter. The OVERRIDE reset row
                // stays under every filter, though the search below can still hide it.
                continue;
            }
            // An empty query keeps everything. Otherwise the row must match either the lowercase
            // search key or the detail text, so typing a protocol number finds its version.
            if (!query.isEmpty() && !entry.search().contains(query) && !entry.detail().contains(query)) {
                continue;
            }

            // a header per category once the full list is showing; never on the reset row
            if (this.filter == null && entry.category() != Category.OVERRIDE
                    && entry.category() != previous) {
                // previous changes only when a header is added. Because entries are sorted by
                // category, each category gets at most one header, placed just before its first
                // surviving row. A category whose rows were all filtered out by search gets none.
                previous = entry.category();
                // Header rows are synthetic entries with a null version and the header flag set.
                // Click and selection checks skip them.
                this.rows.add(new Entry(null, previous.label(), "", "", previous, true));
            }

            this.rows.add(entry);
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
        // The per-server title names what the override applies to. Global mode uses the plain
        // title.
        return perServer() ? TITLE_SERVER : TITLE;
    }

    @Override
    protected String searchPlaceholder() {
        return SEARCH_PLACEHOLDER;
    }

    @Override
    protected String headerStatus() {
        // Per-server mode shows the override's name, or "Global" while no override is set.
        if (perServer()) {
            final ProtocolVersion version = this.forced.get();
            return version == null ? GLOBAL_LABEL : version.getName();
        }
        final ProtocolVersion target = ViaFabricPlus.api().targetVersion();
        // The auto-detect placeholder is shown as its friendly label rather than its raw name.
        return target == ProtocolVersionDetector.AUTO_DETECT_VERSION ? AUTO_LABEL : target.getName();
    }

    @Override
    protected String emptyMessage() {
        return EMPTY_MESSAGE;
    }

    @Override
    protected float headerHeight() {
        // Leaves room for the chip row. Chips start at 44 and are 12 high, ending at 56, which
        // leaves 7 below them.
        return 63.0F;
    }

    @Override
    protected void onSearchChanged() {
        // A new query rebuilds the rows. The filter stays as it is.
        rebuildRows();
    }

    @Override
    protected int rowCount() {
        return this.rows.size();
    }

    @Override
    protected float rowHeight(final int index) {
        // Must agree with the height revealSelection adds per row, or the reveal scroll lands on
        // the wrong spot.
        return this.rows.get(index).header() ? HEADER_ROW_HEIGHT : VERSION_ROW_HEIGHT;
    }

    @Override
    protected void renderHeaderExtras(
            final RenderContext context,
            final Theme theme,
            final float alpha,
            final float mouseX,
            final float mouseY
    ) {
        // a chip to clear the filter, then one per non-empty category
        float fx = boxX + 10.0F;
        final float fy = boxY + FILTER_TOP;
        // Runs one step past the filter list. Index 0 is the "All" chip, which maps to a null
        // filter, and index i > 0 maps to filters[i - 1].
        for (int i = 0; i <= this.filters.size(); i++) {
            // A chip is drawn as active when its category is the current filter, with null meaning
            // "All".
            final Category cat = i == 0 ? null : this.filters.get(i - 1);
            final String label = cat == null ? "All" : cat.label();
            final float chipWidth = VfpWidgets.chipWidth(label);
            final boolean chipHovered = MathUtil.isHovered(mouseX, mouseY, fx, fy, chipWidth, 12.0);
            VfpWidgets.chip(
                    context,
                    theme,
                    fx,
                    fy,
                    chipWidth,
                    12.0F,
                    label,
                    this.filter == cat,
                    chromeHover(SLOT_FILTER_BASE + i, chipHovered),
                    alpha
            );
            // Chips are laid out left to right with no wrapping. Every category chip is drawn,
            // however wide the row gets.
            fx += chipWidth + FILTER_GAP;
        }
    }

    @Override
    protected void renderRow(
            final RenderContext context,
            final Theme theme,
            final int index,
            final float rowX,
            final float rowTop,
            final float rowWidth,
            final float alpha,
            final float mouseX,
            final float mouseY
    ) {
        final Entry entry = this.rows.get(index);
        final SizedFont version = Fonts.MEDIUM.getFont(7.0F);
        final SizedFont eyebrow = Fonts.MEDIUM.getFont(5.5F);

        // header rows only draw their category label
        if (entry.header()) {
            // The header label sits 3 pixels above the bottom of its 15-pixel row, which pulls it
            // toward the versions it introduces.
            context.drawText(
                    eyebrow,
                    entry.label(),
                    rowX + ROW_EDGE,
                    rowTop + (HEADER_ROW_HEIGHT - eyebrow.height()) - 3.0F,
                    theme.getGrayLight().mulAlpha(alpha * HEADER_LABEL_ALPHA)
            );
            return;
        }

        // In global mode while connected, every row is dimmed to 45% and cannot be hovered.
        final boolean locked = isLocked();
        final boolean selected = isSelected(entry);
        // the pointer must also be inside the visible content area
        final boolean hovered = !locked
                && MathUtil.isHovered(mouseX, mouseY, rowX, rowTop, rowWidth, VERSION_ROW_HEIGHT)
                && mouseY >= contentTop
                && mouseY <= contentBottom;
        // The hover fade, indexed by row, eases in and out. It sets the hover wash strength and
        // how bright the name is.
        final float hover = rowHover(index, hovered);
        final float rowAlpha = alpha * (locked ? LOCKED_ALPHA : 1.0F);

        // The selected row gets an accent tint and a bar 2 wide inset 4, drawn 17 - 8 = 9 tall.
        // The hover wash is not drawn on a selected row.
        if (selected) {
            context.drawSurface(
                    SurfaceKind.ROW,
                    rowX, rowTop, rowWidth, VERSION_ROW_HEIGHT,
                    RadiusFactory.all(RadiusRole.ROW),
                    theme.getColor().mulAlpha(alpha * SELECTED_TINT).getRGB()
            );
            context.drawRoundedRect(
                    rowX + ACCENT_BAR_INSET, rowTop + ACCENT_BAR_INSET,
                    ACCENT_BAR_WIDTH, VERSION_ROW_HEIGHT - 2.0F * ACCENT_BAR_INSET,
                    RadiusFactory.all(RadiusRole.HAIRLINE), theme.getColor().mulAlpha(alpha)
            );
        } else if (hover > 0.0F) {
            context.drawSurface(
                    SurfaceKind.ROW,
                    rowX, rowTop, rowWidth, VERSION_ROW_HEIGHT,
                    RadiusFactory.all(RadiusRole.ROW),
                    theme.getForegroundColor().mulAlpha(alpha * HOVER_TINT * hover).getRGB()
            );
        }

        // trailing meta, laid out right to left: the "native" tag, then the detail text; the name
        // is clipped before them
        float metaRight = rowX + rowWidth - ROW_EDGE;
        // Compared by identity against the client's own protocol version. Only that row shows the
        // "native" tag.
        if (entry.version() == ProtocolTranslationImpl.NATIVE_VERSION) {
            final float tagWidth = eyebrow.width(NATIVE_TAG) + TAG_PADDING * 2.0F;
            final float tagX = metaRight - tagWidth;
            final float tagY = rowTop + ACCENT_BAR_INSET;
            context.drawSurface(
                    SurfaceKind.CONTROL,
                    tagX, tagY, tagWidth, TAG_HEIGHT,
                    RadiusFactory.all(RadiusRole.HAIRLINE),
                    theme.getForegroundStroke().mulAlpha(rowAlpha).getRGB()
            );
            context.drawText(
                    eyebrow,
                    NATIVE_TAG,
                    tagX + TAG_PADDING,
                    tagY + (TAG_HEIGHT - eyebrow.height()) / 2.0F + 0.5F,
                    theme.getGrayLight().mulAlpha(rowAlpha)
            );
            metaRight = tagX - TAG_GAP;
        }
        if (!entry.detail().isEmpty()) {
            final float detailX = metaRight - eyebrow.width(entry.detail());
            context.drawText(
                    eyebrow,
                    entry.detail(),
                    detailX,
                    rowTop + (VERSION_ROW_HEIGHT - eyebrow.height()) / 2.0F + 0.5F,
                    theme.getGrayLight().mulAlpha(rowAlpha * DETAIL_ALPHA)
            );
            metaRight = detailX - TAG_GAP;
        }

        // The selected name takes the accent colour. Other names go from 75% brightness to full as
        // the hover fade rises.
        final Color nameColor = selected
                ? theme.getColor().mulAlpha(rowAlpha)
                : theme.getWhite().mulAlpha(rowAlpha * (0.75F + 0.25F * hover));
        // The name gets the space from its 9 inset up to metaRight. Text that does not fit
        // scrolls, but only while the row is hovered.
        context.drawScrollingText(
                version,
                entry.label(),
                rowX + ROW_INSET,
                rowTop + (VERSION_ROW_HEIGHT - version.height()) / 2.0F + 0.5F,
                metaRight - rowX - ROW_INSET,
                nameColor,
                hovered
        );
    }

    @Override
    protected void clickRow(final int index, final float rowX, final double mouseX, final double mouseY, final MouseButton button) {
        // Only left clicks pick a version.
        if (button != MouseButton.LEFT) {
            return;
        }

        final Entry entry = this.rows.get(index);
        // Header rows, locked rows and the row already selected are ignored, so no change is
        // applied and no toggle sound plays.
        if (entry.header() || isLocked() || isSelected(entry)) {
            return;
        }

        if (perServer()) {
            // The reset row's null version reaches the consumer here and clears the override. In
            // global mode no reset row exists, so the target is always a real version.
            this.selection.accept(entry.version());
        } else {
            ViaFabricPlus.api().setTargetVersion(entry.version());
        }
        playToggle(true);
    }

    @Override
    protected void renderFooter(
            final RenderContext context,
            final Theme theme,
            final float alpha,
            final float mouseX,
            final float mouseY
    ) {
        // Buttons start 4.5 below the divider line drawn at boxHeight - 24, and are 15 high.
        this.buttonY = boxY + boxHeight - 24.0F + 4.5F;

        // Per-server mode returns before any button geometry is written. clickChrome also returns
        // before reading that geometry in this mode.
        if (perServer()) {
            // no shortcuts or lock, so the footer only names what the edit here applies to
            final SizedFont info = Fonts.MEDIUM.getFont(5.5F);
            context.drawText(
                    info,
                    SERVER_NOTICE,
                    boxX + 10.0F,
                    this.buttonY + (15.0F - info.height()) / 2.0F,
                    theme.getGrayLight().mulAlpha(alpha)
            );
            return;
        }

        // Each width is the measured chip, including its icon glyph, plus padding. Buttons are
        // then placed in a row with 5-pixel gaps.
        this.settingsWidth = VfpWidgets.chipWidth(SETTINGS_LABEL, "F") + BUTTON_PADDING;
        this.classicWidth = VfpWidgets.chipWidth(CLASSIC_LABEL, "p") + BUTTON_PADDING;
        this.betaWidth = VfpWidgets.chipWidth(BETA_LABEL, "p") + BUTTON_PADDING;

        this.settingsX = boxX + 10.0F;
        this.classicX = this.settingsX + this.settingsWidth + BUTTON_GAP;
        this.betaX = this.classicX + this.classicWidth + BUTTON_GAP;

        final boolean settingsHovered = MathUtil.isHovered(mouseX, mouseY, this.settingsX, this.buttonY, this.settingsWidth, 15.0);
        final boolean classicHovered = MathUtil.isHovered(mouseX, mouseY, this.classicX, this.buttonY, this.classicWidth, 15.0);
        final boolean betaHovered = MathUtil.isHovered(mouseX, mouseY, this.betaX, this.buttonY, this.betaWidth, 15.0);

        VfpWidgets.chip(
                context,
                theme,
                this.settingsX,
                this.buttonY,
                this.settingsWidth,
                15.0F,
                SETTINGS_LABEL,
                "F",
                false,
                chromeHover(SLOT_SETTINGS, settingsHovered),
                alpha
        );
        VfpWidgets.chip(
                context,
                theme,
                this.classicX,
                this.buttonY,
                this.classicWidth,
                15.0F,
                CLASSIC_LABEL,
                "p",
                false,
                chromeHover(SLOT_CLASSIC, classicHovered),
                alpha
        );
        VfpWidgets.chip(
                context,
                theme,
                this.betaX,
                this.buttonY,
                this.betaWidth,
                15.0F,
                BETA_LABEL,
                "p",
                false,
                chromeHover(SLOT_BETA, betaHovered),
                alpha
        );

        // The lock notice follows the last button, 10 to its right, and explains why rows are
        // dimmed.
        if (isLocked()) {
            final SizedFont lockFont = Fonts.MEDIUM.getFont(5.5F);
            context.drawText(
                    lockFont,
                    CONNECTED_NOTICE,
                    this.betaX + this.betaWidth + TAG_GAP * 2.0F,
                    this.buttonY + (15.0F - lockFont.height()) / 2.0F,
                    theme.getColor().mulAlpha(alpha * DETAIL_ALPHA)
            );
        }

        // A divider at the footer's top edge, inset 10 on each side.
        ShapeRenderer.drawRect(
                context.pose(),
                boxX + 10.0F,
                boxY + boxHeight - 24.0F,
                boxWidth - 2.0F * 10.0F,
                HudMetrics.borderHairline(),
                theme.getForegroundStroke().mulAlpha(alpha * HudMetrics.dividerAlpha())
        );
    }

    @Override
    protected void clickChrome(final double mouseX, final double mouseY, final MouseButton button) {
        if (button != MouseButton.LEFT) {
            return;
        }

        // The chip layout is recomputed here exactly as in renderHeaderExtras, so a click hits the
        // chip the user saw.
        float fx = boxX + 10.0F;
        final float fy = boxY + FILTER_TOP;
        for (int i = 0; i <= this.filters.size(); i++) {
            final Category cat = i == 0 ? null : this.filters.get(i - 1);
            final String label = cat == null ? "All" : cat.label();
            final float chipWidth = VfpWidgets.chipWidth(label);
            if (MathUtil.isHovered(mouseX, mouseY, fx, fy, chipWidth, 12.0)) {
                // Clicking the chip that is already active changes nothing, but the return still
                // stops the click from reaching the footer checks.
                if (this.filter != cat) {
                    this.filter = cat;
                    rebuildRows();
                    playClick();
                }
                return;
            }
            fx += chipWidth + FILTER_GAP;
        }

        // the footer shortcuts belong to the global mode only
        if (perServer()) {
            // Per-server mode has no footer buttons, and its cached geometry was never set by
            // renderFooter.
            return;
        }

        // The hit tests use geometry cached by the last renderFooter call. Only one shortcut fires
        // per click, checked in left-to-right order.
        if (MathUtil.isHovered(mouseX, mouseY, this.settingsX, this.buttonY, this.settingsWidth, 15.0)) {
            open(new VfpSettingsScreen(this));
        } else if (MathUtil.isHovered(mouseX, mouseY, this.classicX, this.buttonY, this.classicWidth, 15.0)) {
            playClick();
            ViaFabricPlus.api().screens().openClassiCubeServerListScreen(this);
        } else if (MathUtil.isHovered(mouseX, mouseY, this.betaX, this.buttonY, this.betaWidth, 15.0)) {
            playClick();
            ViaFabricPlus.api().screens().openBetaCraftServerListScreen(this);
        }
    }

    /**
     * Only global mode can lock, and only while a connection exists. A per-server override stays
     * editable while connected.
     */
    private boolean isLocked() {
        return !perServer() && minecraft.getConnection() != null;
    }

    /**
     * Per-server mode compares the override with Objects.equals, so a null override marks the
     * reset row as selected. Global mode needs a non-null entry version, so it never matches a row
     * without one.
     */
    private boolean isSelected(final Entry entry) {
        if (entry.header()) {
            return false;
        }
        if (perServer()) {
            return Objects.equals(this.forced.get(), entry.version());
        }
        return entry.version() != null && entry.version().equals(ViaFabricPlus.api().targetVersion());
    }

    /**
     * Version categories, in list order. {@link #OVERRIDE} holds the reset row, which shows under
     * every filter.
     */
    private enum Category {
        /**
         * Declaration order is the sort key for entries, so it sets the order of category groups
         * and chips. OVERRIDE comes first so the reset row heads the list.
         */
        OVERRIDE("Override"),
        AUTO("Automatic"),
        RELEASE("Release"),
        BETA("Beta"),
        ALPHA("Alpha"),
        CLASSIC("Classic"),
        BEDROCK("Bedrock"),
        OTHER("Other");

        private static final String ALL_LABEL = "All";

        private final String label;

        Category(final String label) {
            this.label = label;
        }

        /**
         * The chip and group-header caption for this category.
         *
         * @return The display label.
         */
        String label() {
            return this.label;
        }

    }

    /**
     * The version is null for the reset row and for header rows. search holds the lowercase match
     * key, and header marks the synthetic category labels that rebuildRows inserts.
     */
    private record Entry(ProtocolVersion version, String label, String detail, String search, Category category, boolean header) {

    }

}
