/*
 * Draws the waypoints menu page and turns clicks and key presses on it into changes to the
 * WaypointStore and to the quick-key binding. Each render pass lays the page out from top to
 * bottom: the add card, the bind card, the share status line, then the rows for own waypoints and
 * for friends' waypoints. While drawing, it records every clickable rectangle, with an action code
 * and a waypoint id, into parallel region arrays. handleMouseClicked hit-tests the click against
 * the regions from the most recent render, runs the matching action, and then settles any pending
 * rename or delete confirmation. Key and character input go first to a pending binding, then to an
 * open rename field, then to the add card's name field.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.IconPlate;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.render.WaypointsModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointIcon;
import evo.systems.waypoint.WaypointStore;
import evo.systems.waypoint.WaypointSync;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.world.phys.Vec3;

public class WaypointsPage implements MinecraftAccess {

    /**
     * REGION_CAPACITY is only the starting size of the region arrays; addRegion doubles them
     * whenever they fill up.
     */
    private static final int REGION_STRIDE = 4;
    private static final int REGION_CAPACITY = 64;
    /**
     * Action codes are stored in regionActions and dispatched by the switch in runRegion, so each
     * value must stay distinct.
     */
    private static final int REGION_ADD = 0;
    private static final int REGION_NEW_COLOR = 1;
    private static final int REGION_NEW_ICON = 2;
    private static final int REGION_BIND = 3;
    private static final int REGION_TRACK = 4;
    private static final int REGION_VISIBLE = 5;
    private static final int REGION_SHARE = 6;
    private static final int REGION_MOVE = 7;
    private static final int REGION_DELETE = 8;
    private static final int REGION_RENAME = 9;
    private static final int REGION_ROW_COLOR = 10;
    private static final int REGION_ROW_ICON = 11;

    /**
     * These are indexes into each waypoint's Spring array in rowHoverSprings: slot 0 animates the
     * whole row, and each other slot animates one action icon.
     */
    private static final int HOVER_ROW = 0;
    private static final int HOVER_TRACK = 1;
    private static final int HOVER_VISIBLE = 2;
    private static final int HOVER_SHARE = 3;
    private static final int HOVER_MOVE = 4;
    private static final int HOVER_DELETE = 5;
    /**
     * Sets the length of each per-waypoint spring array; it is tied to HOVER_DELETE, so a new slot
     * placed after it needs this expression changed, or rowHover would index past the array.
     */
    private static final int HOVER_SLOTS = HOVER_DELETE + 1;

    /**
     * These glyphs are drawn with the ICONS font as action icons, never as readable text.
     */
    private static final String GLYPH_TRACK = "a";
    private static final String GLYPH_VISIBLE = "r";
    private static final String GLYPH_SHARE = "u";
    private static final String GLYPH_MOVE = "x";
    private static final String GLYPH_DELETE = "M";

    private static final String ADD_LABEL = "Add here";
    private static final String BIND_LABEL = "Quick waypoint";
    private static final String BIND_HINT = "Click, then press a key or mouse button";
    private static final String BIND_LISTENING = "Press any key";
    private static final String BIND_UNBOUND = "Unbound";
    private static final String OWN_SECTION = "MY WAYPOINTS";
    private static final String FRIEND_SECTION = "SHARED BY FRIENDS";
    private static final String NAME_PLACEHOLDER_PREFIX = "Name, e.g. ";
    private static final String EMPTY_GLYPH = "x";
    private static final String EMPTY_TITLE = "No waypoints yet";
    private static final String EMPTY_HINT_PREFIX = "Press ";
    private static final String EMPTY_HINT_SUFFIX = " in game to drop one where you stand";
    private static final String EMPTY_HINT_UNBOUND = "Bind a quick key above, then drop one where you stand";
    private static final String NO_WORLD_HINT = "Join a world to add a waypoint";
    private static final String FULL_HINT = "Waypoint limit reached";
    /**
     * renderStatus fills this with the sync status label, the store's shared count and a fixed 32
     * as the denominator.
     */
    private static final String SHARE_COUNT_FORMAT = "%s · %d/%d shared";
    private static final String COORDINATE_FORMAT = "%d, %d, %d";
    private static final String DISTANCE_FORMAT = "%d m";
    private static final String DELETE_ARMED = "Click again to delete";
    private static final String SEPARATOR = " · ";

    /**
     * Spacing values used to advance the y cursor; the whole layout is rebuilt from these
     * constants on every frame.
     */
    private static final float TOP_PAD = 6.0f;
    private static final float SECTION_GAP = 9.0f;
    private static final float SECTION_LABEL_GAP = 5.0f;
    private static final float ROW_GAP = 4.0f;
    private static final float ROW_HEIGHT = 30.0f;
    private static final float CARD_HEIGHT = 26.0f;
    private static final float BIND_HEIGHT = 24.0f;
    private static final float LABEL_INSET = 2.0f;
    private static final float ROW_EDGE_PAD = 8.0f;
    private static final float FIELD_INSET = 9.0f;
    private static final float SWATCH_SIZE = 12.0f;
    private static final float SWATCH_GAP = 5.0f;
    private static final float BUTTON_WIDTH = 48.0f;
    private static final float BUTTON_INSET = 4.0f;
    private static final float ICON_SIZE = 11.0f;
    private static final float ICON_GAP = 4.0f;
    /**
     * Horizontal pitch of one action icon (11 + 4 = 15); the icons are placed right to left at
     * this step.
     */
    private static final float ICON_STEP = ICON_SIZE + ICON_GAP;
    private static final float DOT_RADIUS = 3.0f;
    /**
     * The dot centre sits 8 + 3 = 11 units in from the row's left edge, so the dot's left side
     * lines up with ROW_EDGE_PAD.
     */
    private static final float DOT_INSET = ROW_EDGE_PAD + DOT_RADIUS;
    private static final float GLYPH_INSET = 21.0f;
    private static final float TEXT_INSET = 33.0f;
    private static final float TEXT_TOP = 7.0f;
    private static final float SUB_GAP = 2.0f;
    private static final float CAPTION_GAP = 5.0f;
    /**
     * Clicks up to this far above or below the scroll view still count; only handleMouseClicked
     * uses it, while hover tests use the exact band.
     */
    private static final float VIEW_SLOP = 2.0f;

    /**
     * Opacity factors; most are multiplied by the page alpha so the whole page fades together.
     */
    private static final float ROW_STROKE_HOVER_ALPHA = 0.5f;
    private static final float CARD_ALPHA = 0.6f;
    private static final float SUB_ALPHA = 0.75f;
    private static final float ICON_IDLE_ALPHA = 0.5f;
    private static final float ICON_ACTIVE_ALPHA = 0.95f;
    private static final float ICON_OFF_ALPHA = 0.25f;
    private static final float PRIMARY_IDLE_ALPHA = 0.85f;
    private static final float DISABLED_ALPHA = 0.35f;
    /**
     * Friends' rows (not isLocal) are drawn at 72% of the page alpha.
     */
    private static final float FOREIGN_ROW_ALPHA = 0.72f;
    private static final float TRACK_WASH_ALPHA = 0.16f;
    private static final float HALO_ALPHA = 0.25f;
    private static final float HALO_GROW = 1.6f;

    private static final int ICON_FONT_SIZE = 6;
    /**
     * While a binding is armed, a mouse click that arrives sooner than this after arming is
     * consumed without being bound.
     */
    private static final int BIND_GUARD_MILLIS = 220;
    /**
     * Starting width of both text fields; each render replaces it through setWidth before the
     * field is drawn.
     */
    private static final int FIELD_WIDTH_FALLBACK = 120;

    /**
     * Used for the delete icon and the detail line while a delete is armed.
     */
    private static final Color DANGER = new Color(0xE2, 0x60, 0x60, 0xFF);
    /**
     * Used for the share icon while a waypoint is shared.
     */
    private static final Color POSITIVE = new Color(0x58, 0xC2, 0x7D, 0xFF);

    /**
     * Panel radii are used for the add card, card radii for rows and the bind card, and row radii
     * for buttons.
     */
    private static CornerRadii panelRadius() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    private static CornerRadii rowRadius() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    private static CornerRadii buttonRadius() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    private TextField nameField;

    /**
     * The field is created on first use; its placeholder is built from the store's next quick name
     * at that moment, and typed names are capped at 24 characters.
     */
    private TextField nameField()
    {
        if (this.nameField == null)
        {
            this.nameField = new TextField(new UVPair(0.0f,0.0f),
                    TextRenderer.font(TextRole.CAPTION),
                    NAME_PLACEHOLDER_PREFIX + WaypointStore.getInstance().nextQuickName(),
                    FIELD_WIDTH_FALLBACK);
            this.nameField.setMaxLength(24);
        }
        return this.nameField;
    }

    private TextField renameField;

    /**
     * Created on first use with empty text; beginRename fills it with the waypoint's current name.
     */
    private TextField renameField()
    {
        if (this.renameField == null)
        {
            this.renameField = new TextField(new UVPair(0.0f,0.0f),
                    TextRenderer.font(TextRole.BODY),
                    "",
                    FIELD_WIDTH_FALLBACK);
            this.renameField.setMaxLength(24);
        }
        return this.renameField;
    }

    // Clickable regions collected during render: bounds are stored as x, y, width, height per region.
    private float[] regionBounds = new float[REGION_CAPACITY * REGION_STRIDE];
    /**
     * These arrays run parallel to regionBounds and hold each region's action code and waypoint
     * id; the id is null for add-card and bind regions. Only the first regionCount entries are
     * live.
     */
    private int[] regionActions = new int[REGION_CAPACITY];
    private String[] regionPayloads = new String[REGION_CAPACITY];
    private int regionCount;

    /**
     * Hover springs keyed by waypoint id and created on the first query, so a waypoint keeps its
     * animation state even when its row moves to another position.
     */
    private final Map<String, Spring[]> rowHoverSprings = new HashMap<>();
    /**
     * The Add and bind buttons each have their own spring, since they have no waypoint id to key
     * on.
     */
    private final Spring addButtonHover = HoverPlates.spring();
    private final Spring bindHover = HoverPlates.spring();

    /**
     * Id of the own waypoint whose name is currently drawn as the rename field, or null when no
     * rename is open.
     */
    private String renamingId;
    /**
     * Id whose delete icon was clicked once; a second delete click on that same id removes the
     * waypoint.
     */
    private String armedDeleteId;

    /**
     * While this is true, the next key or mouse button is taken as the quick key. bindArmedAt
     * records when listening started, for the click guard.
     */
    private boolean bindListening;
    private long bindArmedAt;

    /**
     * Palette index and icon for the next waypoint to be added; the add card's swatches cycle
     * them.
     */
    private int newColorIndex;
    private WaypointIcon newIcon = WaypointIcon.DEFAULT;

    /**
     * Set by onCategoryOpened and cleared by consumeScrollReset, so the caller resets the scroll
     * once per opening.
     */
    private boolean scrollReset;
    /**
     * Screen-space top and bottom of the scroll view from the last render. Hover tests ignore the
     * pointer outside this band, and click tests allow VIEW_SLOP beyond it.
     */
    private float viewTop;
    private float viewBottom;

    /**
     * Add-card bounds from the last render, which decide whether a left click selects the name
     * field. They span the whole card, so a click on a swatch or on the Add button also selects
     * the field.
     */
    private float fieldX;
    private float fieldY;
    private float fieldWidth;
    private float fieldHeight;
    private boolean fieldBoundsValid;

    /**
     * Resets the edit state: an open rename is dropped without saving, an armed delete is disarmed
     * and bind listening stops.
     */
    public void onCategoryOpened(float alignment)
    {
        this.scrollReset = true;
        cancelRename();
        this.armedDeleteId = null;
        this.bindListening = false;
    }

    /**
     * Returns true exactly once after each onCategoryOpened, then false until the page is opened
     * again.
     */
    public boolean consumeScrollReset()
    {
        if (!this.scrollReset)
        {
            return false;
        }
        this.scrollReset = false;
        return true;
    }

    /**
     * Does the same reset as on opening, and also deselects the name field so typed characters
     * stop going to it.
     */
    public void onClosed()
    {
        cancelRename();
        this.armedDeleteId = null;
        this.bindListening = false;
        nameField().setSelected(false);
    }

    /**
     * Draws the page and rebuilds the click regions, returning the content height that the caller
     * scrolls. Everything is placed relative to contentY minus scrollOffset, so the regions are in
     * the same screen space as the mouse coordinates.
     */
    public float render(RenderContext context, float contentX, float contentY,
                        float contentWidth, float scrollViewHeight, float scrollOffset,
                        float alpha, Theme theme, float mouseX, float mouseY)
    {
        // Last frame's regions are dropped first, so clicks always hit-test the latest layout.
        clearRegions();

        // The band is saved for the hover tests during this pass and for the click tests that come
        // after it.
        this.viewTop = contentY;
        this.viewBottom = contentY + scrollViewHeight;

        SizedFont fontStrong = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont font = TextRenderer.font(TextRole.BODY);
        SizedFont fontMicro = TextRenderer.font(TextRole.MICRO);
        SizedFont fontIcon = Fonts.ICONS.getFont(ICON_FONT_SIZE);
        // These colours are already scaled by alpha; renderRow relies on that when it divides
        // rowAlpha by alpha for the name text.
        Color textColor = theme.getWhite().mulAlpha(alpha);
        Color mutedColor = theme.getGrayLight().mulAlpha(alpha);
        Color accentColor = theme.getColor().mulAlpha(alpha);
        Color cardColor = theme.getForegroundColor().mulAlpha(CARD_ALPHA * alpha);
        Color strokeColor = theme.getForegroundStroke().mulAlpha(alpha);

        WaypointStore store = WaypointStore.getInstance();
        List<Waypoint> own = store.own();
        List<Waypoint> shared = store.shared();

        // Top of the scrolled content in screen space.
        float contentTop = contentY - scrollOffset;

        // Each block helper takes the current y and returns the y where the next block starts.
        float y = contentTop + TOP_PAD;
        y = renderAddCard(context, contentX, y, contentWidth, alpha, theme, mouseX, mouseY,
                fontMicro, textColor, mutedColor, accentColor, cardColor, strokeColor, store);
        y = renderBindCard(context, contentX, y, contentWidth, alpha, theme, mouseX, mouseY,
                font, fontMicro, textColor, mutedColor, accentColor, cardColor, strokeColor);
        y = renderStatus(context, contentX, y, contentWidth, fontMicro, mutedColor, store);

        // With no waypoints at all, an empty-state plate is drawn below the headers in place of
        // both sections.
        if (own.isEmpty() && shared.isEmpty())
        {
            // The plate gets the part of the view left below the headers, clamped at zero once the
            // headers already reach past the bottom.
            IconPlate.draw(context, theme, EMPTY_GLYPH, EMPTY_TITLE, emptyHint(),
                    contentX, y, contentWidth, Math.max(0.0f, scrollViewHeight - (y - contentTop)),
                    alpha);
            // The reported height is the header height plus a full view height, for example 100 +
            // 200 = 300.
            return (y - contentTop) + scrollViewHeight;
        }

        // A section label is drawn only for a non-empty list, so an empty list leaves no heading.
        if (!own.isEmpty())
        {
            context.drawText(fontStrong, OWN_SECTION, contentX + LABEL_INSET, y, mutedColor);
            y += fontStrong.height() + SECTION_LABEL_GAP;

            for (int index = 0; index < own.size(); index++)
            {
                y = renderRow(context, contentX, y, contentWidth, alpha, theme, mouseX, mouseY,
                        own.get(index), font, fontMicro,
                        fontIcon, textColor, mutedColor, accentColor, cardColor,
                        strokeColor, store);
            }
            y += SECTION_GAP;
        }

        if (!shared.isEmpty())
        {
            context.drawText(fontStrong, FRIEND_SECTION, contentX + LABEL_INSET, y, mutedColor);
            y += fontStrong.height() + SECTION_LABEL_GAP;

            for (int index = 0; index < shared.size(); index++)
            {
                y = renderRow(context, contentX, y, contentWidth, alpha, theme, mouseX, mouseY,
                        shared.get(index), font, fontMicro,
                        fontIcon, textColor, mutedColor, accentColor, cardColor,
                        strokeColor, store);
            }
            y += SECTION_GAP;
        }

        // The total height runs from the scrolled content top and includes TOP_PAD and the last
        // SECTION_GAP.
        return (y - contentTop);
    }

    /**
     * The hint names the quick key when one is bound; an empty key name means nothing is bound,
     * and the hint then points to the bind card.
     */
    private String emptyHint()
    {
        String key = WaypointsModule.INSTANCE.quickKeyName();

        String hint;
        if (key.isEmpty())
        {
            hint = EMPTY_HINT_UNBOUND;
        }
        else
        {
            hint = EMPTY_HINT_PREFIX + key + EMPTY_HINT_SUFFIX;
        }
        return hint;
    }

    /**
     * Draws the name field, the colour and icon swatches and the Add button, and records their
     * regions. Returns the y below the card and below its optional caption, plus SECTION_GAP.
     */
    private float renderAddCard(RenderContext context, float contentX, float sectionY, float contentWidth,
                                float alpha, Theme theme, float mouseX, float mouseY, SizedFont font,
                                Color textColor, Color mutedColor, Color accentColor,
                                Color cardColor, Color strokeColor, WaypointStore store)
    {
        boolean selected = nameField().isSelected();
        // Adding needs a player, a level and fewer than 64 stored waypoints. submit checks the
        // player and level again, and store.add can still refuse by returning null.
        boolean canAdd =
                mc.player != null && mc.level != null && store.count() < WaypointStore.MAX_OWN;

        // These bounds are rewritten on every render, so handleMouseClicked always tests the
        // card's current position.
        this.fieldBoundsValid = true;
        this.fieldX = contentX;
        this.fieldY = sectionY;
        this.fieldWidth = contentWidth;
        this.fieldHeight = CARD_HEIGHT;

        context.drawSurface(SurfaceKind.CARD, contentX, sectionY, contentWidth, CARD_HEIGHT, panelRadius(), cardColor);
        ShapeRenderer.drawRoundedBorder(context.pose(), contentX, sectionY, contentWidth,
                CARD_HEIGHT, HudMetrics.borderHairline(), panelRadius(), selected ? accentColor : strokeColor);

        // Layout runs from the right edge. With x 0 and width 300: buttonX is 248, iconX is 231,
        // colorX is 214, textX is 9, and the field width is 214 - 5 - 9 = 200.
        float buttonHeight = CARD_HEIGHT - BUTTON_INSET * 2.0f;
        float buttonX = contentX + contentWidth - BUTTON_WIDTH - BUTTON_INSET;
        float buttonY = sectionY + BUTTON_INSET;
        float iconX = buttonX - SWATCH_GAP - SWATCH_SIZE;
        float colorX = iconX - SWATCH_GAP - SWATCH_SIZE;
        float swatchY = sectionY + (CARD_HEIGHT - SWATCH_SIZE) / 2.0f;
        float textX = contentX + FIELD_INSET;

        nameField().setWidth(Math.max(0.0f, colorX - SWATCH_GAP - textX));
        SizedFont fieldFont = nameField().getFont();
        // The second colour is scaled to zero alpha while the field is selected and to SUB_ALPHA
        // otherwise.
        nameField().render(context, textX, sectionY + (CARD_HEIGHT - fieldFont.height()) / 2.0f,
                textColor, mutedColor.mulAlpha(selected ? 0.0f : SUB_ALPHA));

        // The swatch shows the palette entry the next waypoint will get; clicking it advances
        // newColorIndex.
        Color colorSwatch = new Color(WaypointStore.paletteColor(newColorIndex)).mulAlpha(alpha);
        context.drawRoundedRect(colorX, swatchY, SWATCH_SIZE, SWATCH_SIZE, RadiusFactory.pill(SWATCH_SIZE), colorSwatch);
        addRegion(colorX, swatchY, SWATCH_SIZE, SWATCH_SIZE, REGION_NEW_COLOR, null);

        context.drawRoundedRect(iconX, swatchY, SWATCH_SIZE, SWATCH_SIZE,
                RadiusFactory.all(RadiusRole.INNER), theme.getForegroundLight().mulAlpha(alpha));
        SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT_SIZE);
        String glyph = newIcon.getGlyph();
        context.drawText(iconFont, glyph, iconX + (SWATCH_SIZE - iconFont.width(glyph)) / 2.0f,
                swatchY + (SWATCH_SIZE - iconFont.height()) / 2.0f, textColor);
        addRegion(iconX, swatchY, SWATCH_SIZE, SWATCH_SIZE, REGION_NEW_ICON, null);

        drawPrimaryButton(context, theme, addButtonHover, buttonX, buttonY, BUTTON_WIDTH, buttonHeight,
                ADD_LABEL,
                canAdd ? accentColor : accentColor.mulAlpha(DISABLED_ALPHA),
                canAdd ? textColor : textColor.mulAlpha(DISABLED_ALPHA), alpha, mouseX, mouseY);
        // When adding is not possible, the button is drawn dimmed and gets no region, so a click
        // on it matches nothing.
        if (canAdd)
        {
            addRegion(buttonX, buttonY, BUTTON_WIDTH, buttonHeight, REGION_ADD, null);
        }

        float bottom = sectionY + CARD_HEIGHT;
        if (!canAdd)
        {
            // A missing world takes precedence over the limit message, because canAdd fails for
            // either reason.
            String reason = mc.player == null || mc.level == null ? NO_WORLD_HINT : FULL_HINT;
            context.drawText(font, reason, contentX + LABEL_INSET, bottom + CAPTION_GAP, mutedColor);
            bottom += font.height() + CAPTION_GAP;
        }
        return bottom + SECTION_GAP;
    }

    /**
     * Draws the quick-key row with its key button and the hint below it, and returns the y for the
     * next block.
     */
    private float renderBindCard(RenderContext context, float contentX, float lastY, float contentWidth,
                                 float alpha, Theme theme, float mouseX, float mouseY, SizedFont bodyFont,
                                 SizedFont microFont, Color textColor, Color mutedColor,
                                 Color accentColor, Color cardColor, Color strokeColor)
    {
        context.drawSurface(SurfaceKind.ROW, contentX, lastY, contentWidth, BIND_HEIGHT, rowRadius(), cardColor);
        ShapeRenderer.drawRoundedBorder(context.pose(), contentX, lastY, contentWidth, BIND_HEIGHT,
                HudMetrics.borderHairline(), rowRadius(), bindListening ? accentColor : strokeColor.mulAlpha(GlassBackdrop.classicFade()));

        context.drawText(bodyFont, BIND_LABEL, contentX + FIELD_INSET,
                lastY + (BIND_HEIGHT - bodyFont.height()) / 2.0f, textColor);

        String keyName = WaypointsModule.INSTANCE.quickKeyName();
        // While listening the button reads BIND_LISTENING; otherwise it shows the key name, or
        // BIND_UNBOUND when that name is empty.
        String label = bindListening ? BIND_LISTENING : keyName.isEmpty() ? BIND_UNBOUND : keyName;

        SizedFont labelFont = TextRenderer.font(TextRole.LABEL_STRONG);
        // The button grows with its label: a label 60 wide gives max(48, 60 + 18) = 78.
        float buttonWidth = Math.max(BUTTON_WIDTH, labelFont.width(label) + FIELD_INSET * 2.0f);
        float buttonHeight = BIND_HEIGHT - BUTTON_INSET * 2.0f;
        float buttonX = contentX + contentWidth - buttonWidth - BUTTON_INSET;
        float buttonY = lastY + BUTTON_INSET;

        // The spring eases toward 1 while the pointer is over the button inside the view band, and
        // toward 0 otherwise.
        float hover = bindHover.update(iconHovered(mouseX, mouseY, buttonX, buttonY, buttonWidth, buttonHeight) ? 1.0f : 0.0f);
        HoverPlates.plateControl(context, buttonX, buttonY, buttonWidth, buttonHeight, HoverPlates.plateColor(theme), alpha, hover);
        context.drawRoundedRect(buttonX, buttonY, buttonWidth, buttonHeight, buttonRadius(),
                bindListening ? accentColor : theme.getForegroundLight().mulAlpha(alpha));
        Color labelColor = !bindListening && keyName.isEmpty() ? mutedColor : textColor;
        context.drawText(labelFont, label, buttonX + (buttonWidth - labelFont.width(label)) / 2.0f,
                buttonY + (buttonHeight - labelFont.height()) / 2.0f, labelColor);
        // The whole button is one region; clicking it arms listening through armBind.
        addRegion(buttonX, buttonY, buttonWidth, buttonHeight, REGION_BIND, null);

        float bottom = lastY + BIND_HEIGHT;
        context.drawText(microFont, BIND_HINT, contentX + LABEL_INSET, bottom + CAPTION_GAP, mutedColor);
        // The returned y skips the card, the hint line, the caption gap and the section gap.
        return bottom + microFont.height() + CAPTION_GAP + SECTION_GAP;
    }

    /**
     * Prints the sync label and how many waypoints are shared as a single muted line.
     */
    private float renderStatus(RenderContext context, float contentX, float sectionY, float contentWidth,
                               SizedFont font, Color textColour, WaypointStore store)
    {
        // Locale.US keeps the number formatting the same in every locale.
        String status = String.format(Locale.US, SHARE_COUNT_FORMAT, WaypointSync.statusLabel(),
                store.sharedCount(), 32);
        context.drawText(font, status, contentX + LABEL_INSET, sectionY, textColour);
        return sectionY + font.height() + SECTION_GAP;
    }

    /**
     * Draws one waypoint row and records its regions. Own rows (isLocal) get colour, icon, rename
     * and five action regions; friends' rows get only the track region. Returns the y of the next
     * row.
     */
    private float renderRow(RenderContext context, float contentX, float contentY,
                            float rowWidth, float alpha, Theme theme, float mouseX, float mouseY,
                            Waypoint waypoint, SizedFont font, SizedFont microFont,
                            SizedFont iconFont, Color textColor, Color mutedColor, Color accentColor,
                            Color cardColor, Color strokeColor, WaypointStore store)
    {
        String id = waypoint.id();
        boolean local = waypoint.isLocal();
        boolean tracked = store.isTracked(id);
        boolean sameDimension = waypoint.dimension().equals(store.currentDimension());
        // Friends' rows fade to FOREIGN_ROW_ALPHA of the page alpha, and every colour in the row
        // derives from this value.
        float rowAlpha = local ? alpha : alpha * FOREIGN_ROW_ALPHA;
        // Row hover also needs the pointer inside the view band, so a row scrolled out of view
        // under the pointer does not light up.
        float rowHover = rowHover(id, HOVER_ROW, MathUtil.isHovered(mouseX, mouseY, contentX, contentY, rowWidth, ROW_HEIGHT) && mouseY >= viewTop && mouseY <= viewBottom);

        context.drawSurface(SurfaceKind.ROW, contentX, contentY, rowWidth, ROW_HEIGHT, rowRadius(), cardColor);
        HoverPlates.plateRow(context, contentX, contentY, rowWidth, ROW_HEIGHT, HoverPlates.plateColor(theme), rowAlpha, rowHover);

        Color waypointColor = new Color(waypoint.color()).mulAlpha(rowAlpha);
        // A tracked row gets a faint wash of its own colour over the whole card.
        if (tracked)
        {
            context.drawRoundedRect(contentX, contentY, rowWidth, ROW_HEIGHT, rowRadius(),
                    waypointColor.mulAlpha(TRACK_WASH_ALPHA));
        }

        // A tracked row's border is the waypoint colour. Otherwise the normal stroke fades out as
        // rowHover rises and mixes toward the accent colour, reaching the full accent mix at
        // rowHover 1.
        ShapeRenderer.drawRoundedBorder(context.pose(), contentX, contentY, rowWidth, ROW_HEIGHT,
                HudMetrics.borderHairline(), rowRadius(),
                tracked ? waypointColor
                        : strokeColor.mulAlpha(GlassBackdrop.classicFade() * (1.0f - rowHover))
                        .mix(theme.getColor().mulAlpha(ROW_STROKE_HOVER_ALPHA * rowAlpha), rowHover));

        float centerY = contentY + ROW_HEIGHT / 2.0f;
        float dotX = contentX + DOT_INSET;
        if (tracked)
        {
            // The halo radius is 3 + 1.6 = 4.6, drawn behind the dot as a wider, translucent
            // circle.
            float haloRadius = DOT_RADIUS + HALO_GROW;
            context.drawRoundedRect(dotX - haloRadius, centerY - haloRadius, haloRadius * 2.0f, haloRadius * 2.0f,
                    RadiusFactory.uniform(haloRadius), waypointColor.mulAlpha(HALO_ALPHA));
        }
        context.drawRoundedRect(dotX - DOT_RADIUS, centerY - DOT_RADIUS, DOT_RADIUS * 2.0f, DOT_RADIUS * 2.0f,
                RadiusFactory.uniform(DOT_RADIUS), waypointColor);
        // Only own waypoints can be recoloured, so the dot becomes a click target only for them.
        if (local)
        {
            addRegion(dotX - DOT_RADIUS, centerY - DOT_RADIUS, DOT_RADIUS * 2.0f,
                    DOT_RADIUS * 2.0f, REGION_ROW_COLOR, id);
        }

        String glyph = waypoint.icon().getGlyph();
        float glyphX = contentX + GLYPH_INSET;
        context.drawText(iconFont, glyph, glyphX - iconFont.width(glyph) / 2.0f,
                centerY - iconFont.height() / 2.0f, waypointColor);
        if (local)
        {
            addRegion(glyphX - ICON_SIZE / 2.0f, centerY - ICON_SIZE / 2.0f,
                    ICON_SIZE, ICON_SIZE, REGION_ROW_ICON, id);
        }

        // Own waypoints show all five action icons, friends' waypoints only the track toggle.
        int actionCount = local ? 5 : 1;
        // Example at x 0 and width 300: actionsRight is 292. Own rows get actionsLeft 292 - 75 + 4
        // = 221 and a text width of 221 - 4 - 33 = 184; friends' rows get actionsLeft 281 and a
        // text width of 244.
        float actionsRight = contentX + rowWidth - ROW_EDGE_PAD;
        float actionsLeft = actionsRight - actionCount * ICON_STEP + ICON_GAP;
        float textX = contentX + TEXT_INSET;
        float textWidth = Math.max(0.0f, actionsLeft - ICON_GAP - textX);
        float textY = contentY + TEXT_TOP;
        // While this row is being renamed, the field replaces the name, and no rename region is
        // added, so clicks land in the field.
        if (local && id.equals(this.renamingId))
        {
            renameField().setWidth(textWidth);
            renameField().render(context, textX, textY, textColor, mutedColor);
        }
        else
        {
            // textColor already carries alpha, so the ratio rowAlpha / alpha reapplies only the
            // row factor: 1 for own rows and 0.72 for friends' rows. Float.MIN_NORMAL prevents a
            // division by zero when alpha is 0.
            context.drawScrollingText(font, waypoint.name(), textX, textY,
                    textWidth, textColor.mulAlpha(rowAlpha / Math.max(alpha, Float.MIN_NORMAL)));
            if (local)
            {
                // The rename region covers only the name line, not the detail line below it.
                addRegion(textX, textY, textWidth, font.height(), REGION_RENAME, id);
            }
        }

        // The detail line turns red together with DELETE_ARMED text while this row's delete is
        // armed.
        context.drawScrollingText(microFont, rowDetail(waypoint, local, sameDimension, id), textX,
                textY + font.height() + SUB_GAP, textWidth, id.equals(this.armedDeleteId) ? DANGER.mulAlpha(rowAlpha) : mutedColor);

        float actionY = centerY - ICON_SIZE / 2.0f;
        // The first icon sits at actionsRight - ICON_SIZE, 281 in the example above, and each
        // drawAction returns an x that is 15 further left.
        float actionX = actionsRight - ICON_SIZE;
        if (local)
        {
            // The call order sets the icons from the right: delete at 281, move at 266, share at
            // 251, visible at 236 and track at 221, which equals actionsLeft.
            actionX = drawAction(context, theme, id, HOVER_DELETE, REGION_DELETE, GLYPH_DELETE,
                    iconFont, actionX, actionY, rowAlpha, mouseX,
                    mouseY, id.equals(this.armedDeleteId), DANGER, textColor);
            actionX = drawAction(context, theme, id, HOVER_MOVE, REGION_MOVE, GLYPH_MOVE,
                    iconFont, actionX, actionY, rowAlpha, mouseX,
                    mouseY, false, accentColor, textColor);
            actionX = drawAction(context, theme, id, HOVER_SHARE, REGION_SHARE, GLYPH_SHARE,
                    iconFont, actionX, actionY, rowAlpha, mouseX,
                    mouseY, waypoint.shared(), POSITIVE, textColor);
            actionX = drawAction(context, theme, id, HOVER_VISIBLE, REGION_VISIBLE, GLYPH_VISIBLE,
                    iconFont, actionX, actionY, rowAlpha, mouseX,
                    mouseY, waypoint.visible(), accentColor, textColor);
        }
        // Every row draws track last. For friends' rows it is the only icon, at 281, which again
        // equals actionsLeft.
        drawAction(context, theme, id, HOVER_TRACK, REGION_TRACK, GLYPH_TRACK,
                iconFont, actionX, actionY, rowAlpha, mouseX,
                mouseY, tracked, waypointColor, textColor);

        // ROW_GAP separates rows, so each row advances y by 34.
        return contentY + ROW_HEIGHT + ROW_GAP;
    }

    /**
     * Builds the muted second line, for example "12, 64, -30 · 57 m", with the owner inserted
     * before the distance on friends' rows.
     */
    private String rowDetail(Waypoint waypoint, boolean local, boolean sameDimension, String id)
    {
        // An armed delete replaces the whole line with the confirmation prompt.
        if (id.equals(this.armedDeleteId))
        {
            return DELETE_ARMED;
        }

        String coordinates = String.format(Locale.US, COORDINATE_FORMAT, waypoint.x(), waypoint.y(), waypoint.z());
        StringBuilder detail = new StringBuilder(coordinates);
        if (!local)
        {
            detail.append(SEPARATOR).append(waypoint.owner());
        }
        // A waypoint in another dimension shows the dimension label and returns before the
        // distance is added.
        if (!sameDimension)
        {
            detail.append(SEPARATOR).append(dimensionLabel(waypoint.dimension()));
            return detail.toString();
        }

        // The distance is rounded to whole units, so 56.6 becomes 57; with no player the line ends
        // after the coordinates or the owner.
        if (mc.player != null)
        {
            Vec3 position = mc.player.position();
            detail.append(SEPARATOR).append(String.format(Locale.US, DISTANCE_FORMAT,
                    Math.round(waypoint.distanceTo(position))));
        }
        return detail.toString();
    }

    // Strips the namespace from a dimension id such as "minecraft:the_nether".
    private static String dimensionLabel(String dimension)
    {
        // Without a colon the id is returned unchanged; otherwise everything after the first colon
        // is kept, so "minecraft:the_nether" gives "the_nether".
        int colonIndex = dimension.indexOf(':');
        String label;
        if (colonIndex < 0)
        {
            label = dimension;
        }
        else
        {
            label = dimension.substring(colonIndex + 1);
        }
        return label;
    }

    /**
     * Draws one square action icon with its hover plate, records its region, and returns the x of
     * the next icon to the left.
     */
    private float drawAction(RenderContext context, Theme theme, String id, int hoverSlot,
                             int regionAction, String glyph, SizedFont iconFont, float x,
                             float y, float alpha, float mouseX, float mouseY, boolean active,
                             Color activeColor, Color idleColor)
    {
        // Each icon has its own spring slot under the row's id, so neighbouring icons animate
        // independently.
        float hover = rowHover(id, hoverSlot, iconHovered(mouseX, mouseY, x, y, ICON_SIZE, ICON_SIZE));

        HoverPlates.plateControl(context, x, y, ICON_SIZE, ICON_SIZE, HoverPlates.plateColor(theme), alpha, hover);

        // pop receives push's result, so the press effect from push is undone before the next icon
        // is drawn.
        boolean pushed = HoverPlates.push(context, x, y, ICON_SIZE, ICON_SIZE, hover, 0.05f);

        Color glyphColor;
        if (active)
        {
            glyphColor = activeColor.mulAlpha(ICON_ACTIVE_ALPHA * alpha);
        }
        else
        {
            // An idle glyph brightens with hover from 0.5 to 0.5 + 0.45 = 0.95, which matches the
            // active alpha at full hover.
            glyphColor = idleColor.mulAlpha((ICON_IDLE_ALPHA + 0.45f * hover) * alpha);
        }
        context.drawText(iconFont, glyph, x + (ICON_SIZE - iconFont.width(glyph)) / 2.0f,
                y + (ICON_SIZE - iconFont.height()) / 2.0f, glyphColor);
        HoverPlates.pop(context, pushed);

        addRegion(x, y, ICON_SIZE, ICON_SIZE, regionAction, id);
        // The step is subtracted, so callers lay icons out leftward from the row's right edge.
        return x - ICON_STEP;
    }

    /**
     * Draws a filled, labelled button whose fill and press effect follow its hover spring; it adds
     * no region, which the caller must do.
     */
    private void drawPrimaryButton(RenderContext context, Theme theme, Spring hover, float x, float y,
                                   float width, float height, String label, Color fill, Color text,
                                   float alpha, float mouseX, float mouseY)
    {
        float progress = hover.update(iconHovered(mouseX, mouseY, x, y, width, height) ? 1.0f : 0.0f);
        HoverPlates.plateControl(context, x, y, width, height, HoverPlates.plateColor(theme), alpha, progress);
        boolean pushed = HoverPlates.push(context, x, y, width, height, progress, 0.05f);

        // The fill alpha runs from 0.85 when idle to 0.85 + 0.15 = 1.0 at full hover, on top of
        // the fill's own alpha.
        context.drawRoundedRect(x, y, width, height, buttonRadius(), fill.mulAlpha(PRIMARY_IDLE_ALPHA + (1.0f - PRIMARY_IDLE_ALPHA) * progress));

        SizedFont fontStrong = TextRenderer.font(TextRole.LABEL_STRONG);
        context.drawText(fontStrong, label, x + (width - fontStrong.width(label)) / 2.0f, y + (height - fontStrong.height()) / 2.0f, text);
        HoverPlates.pop(context, pushed);
    }

    /**
     * Looks up or creates the id's spring array and feeds one slot its hover target; the spring
     * update returns the eased progress that callers use as the hover amount.
     */
    private float rowHover(String id, int slot, boolean hovered)
    {
        return this.rowHoverSprings.computeIfAbsent(id, key -> newHoverSprings())[slot].update(hovered ? 1.0f : 0.0f);
    }

    /**
     * Creates HOVER_SLOTS fresh springs, one per hover slot.
     */
    private static Spring[] newHoverSprings()
    {
        Spring[] springs = new Spring[HOVER_SLOTS];
        for (int index = 0; index < springs.length; ++index)
        {
            springs[index] = HoverPlates.spring();
        }
        return springs;
    }

    /**
     * Unlike click tests, hover uses the exact view band with no slop, so controls just outside
     * the view never animate.
     */
    private boolean iconHovered(float mouseX, float mouseY, float x, float y, float width, float height)
    {
        if (mouseY < this.viewTop || mouseY > this.viewBottom)
        {
            return false;
        }
        return MathUtil.isHovered(mouseX, mouseY, x, y, width, height);
    }

    /**
     * Appends one region at the next free index; regions are hit-tested later in the order they
     * are added here.
     */
    private void addRegion(float x, float y, float width, float height, int action, String payload)
    {
        // When the arrays are full, all three double together. For example, 3 card regions plus 8
        // own rows of 8 regions each make 67, which grows the arrays from 64 to 128.
        if (this.regionCount * REGION_STRIDE >= this.regionBounds.length)
        {
            int capacity = this.regionActions.length * 2;
            this.regionBounds = Arrays.copyOf(this.regionBounds, capacity * REGION_STRIDE);
            this.regionActions = Arrays.copyOf(this.regionActions, capacity);
            this.regionPayloads = Arrays.copyOf(this.regionPayloads, capacity);
        }
        int offset = this.regionCount * REGION_STRIDE;
        this.regionBounds[offset] = x;
        this.regionBounds[offset + 1] = y;
        this.regionBounds[offset + 2] = width;
        this.regionBounds[offset + 3] = height;
        this.regionActions[this.regionCount] = action;
        this.regionPayloads[this.regionCount] = payload;
        this.regionCount++;
    }

    /**
     * Payloads are nulled so the arrays drop their references to old ids. Bounds and actions are
     * left in place, because regionCount keeps them from being read before they are overwritten.
     */
    private void clearRegions()
    {
        // Only the live prefix needs clearing, since entries past regionCount were nulled already
        // or never written.
        Arrays.fill(this.regionPayloads, 0, this.regionCount, null);
        this.regionCount = 0;
    }

    /**
     * Runs the first recorded region that contains the point, in render order, and returns whether
     * any region matched.
     */
    private boolean dispatchRegion(double mouseX, double mouseY)
    {
        for (int index = 0; index < this.regionCount; ++index)
        {
            int offset = index * REGION_STRIDE;
            if (!MathUtil.isHovered(mouseX, mouseY, this.regionBounds[offset], this.regionBounds[offset + 1],
                    this.regionBounds[offset + 2], this.regionBounds[offset + 3]))
            {
                continue;
            }

            runRegion(this.regionActions[index], this.regionPayloads[index]);
            // The click sound plays only after a region has matched, and only when a sound manager
            // exists.
            if (Evolution.getInstance().getSoundManager() != null)
            {
                Evolution.getInstance().getSoundManager().playClick();
            }
            return true;
        }
        return false;
    }

    /**
     * Maps an action code to its handler; id is the row's waypoint id, or null for the add-card
     * and bind regions, which never read it.
     */
    private void runRegion(int action, String id)
    {
        WaypointStore store = WaypointStore.getInstance();
        switch (action)
        {
            case REGION_ADD:
                submit();
                break;
            case REGION_NEW_COLOR:
                // The index wraps around the palette: with a palette of 8 entries, index 7 goes
                // back to 0.
                this.newColorIndex = (this.newColorIndex + 1) % WaypointStore.paletteSize();
                break;
            case REGION_NEW_ICON:
                this.newIcon = this.newIcon.next();
                break;
            case REGION_BIND:
                armBind();
                break;
            case REGION_TRACK:
                store.toggleTracked(id);
                break;
            case REGION_VISIBLE:
                toggleVisible(store, id);
                break;
            case REGION_SHARE:
                toggleShared(store, id);
                break;
            case REGION_MOVE:
                moveHere(store, id);
                break;
            case REGION_DELETE:
                confirmDelete(store, id);
                break;
            case REGION_RENAME:
                beginRename(store, id);
                break;
            case REGION_ROW_COLOR:
                cycleColor(store, id);
                break;
            case REGION_ROW_ICON:
                cycleIcon(store, id);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a waypoint at the player's block position in the current dimension, using the chosen
     * colour and icon and the module's share setting.
     */
    private void submit()
    {
        WaypointStore store = WaypointStore.getInstance();
        if (mc.player == null || mc.level == null)
        {
            return;
        }
        String typed = nameField().getText().trim();
        // A blank or all-space entry falls back to the store's next quick name.
        String name = typed.isEmpty() ? store.nextQuickName() : typed;
        // A null result means the store refused the waypoint; the typed text, colour and icon are
        // then kept so the user can retry.
        if (store.add(name, mc.player.blockPosition(), store.currentDimension(),
                WaypointStore.paletteColor(this.newColorIndex), this.newIcon.getGlyph(),
                WaypointsModule.INSTANCE.sharesWithFriends()) == null)
        {
            return;
        }

        WaypointSync.markDirty();
        nameField().setText("");
        nameField().setCursor(0);
        // After a successful add the colour advances, so consecutive waypoints get different
        // palette entries.
        this.newColorIndex = (this.newColorIndex + 1) % WaypointStore.paletteSize();
    }

    /**
     * The timestamp lets handleMouseClicked ignore the click that armed listening.
     */
    private void armBind()
    {
        this.bindListening = true;
        this.bindArmedAt = System.currentTimeMillis();
    }

    /**
     * Mouse button indexes and key codes are both stored through setQuickKeyCode.
     */
    private void applyBind(int keyCode)
    {
        WaypointsModule.INSTANCE.setQuickKeyCode(keyCode);
        this.bindListening = false;
    }

    private void toggleVisible(WaypointStore store, String id)
    {
        Waypoint waypoint = store.byId(id);
        if (waypoint == null)
        {
            return;
        }
        store.setVisible(id, !waypoint.visible());
    }

    /**
     * Sync is marked dirty only when setShared reports a change.
     */
    private void toggleShared(WaypointStore store, String id)
    {
        Waypoint waypoint = store.byId(id);
        if (waypoint == null)
        {
            return;
        }

        // Inverts the current shared flag; the store decides whether the change is applied.
        if (store.setShared(id, !waypoint.shared()))
        {
            WaypointSync.markDirty();
        }
    }

    /**
     * Moves the waypoint to the player's position as the store defines it, and marks sync dirty
     * only on success.
     */
    private void moveHere(WaypointStore store, String id)
    {
        if (store.moveHere(id))
        {
            WaypointSync.markDirty();
        }
    }

    // The first click arms deletion, a second click on the same waypoint removes it.
    private void confirmDelete(WaypointStore store, String id)
    {
        // A delete click on a different id re-arms the delete for that id instead of removing
        // anything.
        if (!id.equals(this.armedDeleteId))
        {
            this.armedDeleteId = id;
            return;
        }

        // Disarming comes before removal, so the deleted id does not stay armed.
        this.armedDeleteId = null;
        // An open rename of the same waypoint is closed first, so renamingId never points at a
        // removed id.
        if (id.equals(this.renamingId))
        {
            cancelRename();
        }
        if (store.remove(id))
        {
            WaypointSync.markDirty();
        }
    }

    /**
     * Opens the rename field on an own waypoint, filled with its current name, the cursor at the
     * end and all text selected.
     */
    private void beginRename(WaypointStore store, String id)
    {
        Waypoint waypoint = store.byId(id);
        if (waypoint == null)
        {
            return;
        }
        commitRename();
        this.renamingId = id;
        renameField().setText(waypoint.name());
        renameField().setCursor(waypoint.name().length());
        renameField().setSelected(true);
        renameField().setSelectAll(true);
        // The name field is deselected so that keys and characters go only to the rename field.
        nameField().setSelected(false);
    }

    /**
     * Saves the rename field's text as the new name, trimmed; an empty result closes the field
     * without renaming.
     */
    private void commitRename()
    {
        if (this.renamingId == null)
        {
            return;
        }
        // The id and text are read before cancelRename clears renamingId.
        String id = this.renamingId;
        String name = renameField().getText().trim();
        cancelRename();
        if (name.isEmpty())
        {
            return;
        }
        if (WaypointStore.getInstance().rename(id, name))
        {
            WaypointSync.markDirty();
        }
    }

    /**
     * Closes the field without saving.
     */
    private void cancelRename()
    {
        this.renamingId = null;
        renameField().setSelected(false);
    }

    /**
     * Advances the waypoint to the next palette colour after its current one.
     */
    private void cycleColor(WaypointStore store, String id)
    {
        Waypoint waypoint = store.byId(id);
        if (waypoint == null)
        {
            return;
        }
        // A colour that is not in the palette falls back to index 0, the first palette entry.
        int nextIndex = 0;
        for (int index = 0; index < WaypointStore.paletteSize(); ++index)
        {
            if (WaypointStore.paletteColor(index) == waypoint.color())
            {
                nextIndex = (index + 1) % WaypointStore.paletteSize();
                break;
            }
        }
        if (store.recolor(id, WaypointStore.paletteColor(nextIndex)))
        {
            WaypointSync.markDirty();
        }
    }

    /**
     * Steps the waypoint's icon to the next one from WaypointIcon.next and saves its glyph.
     */
    private void cycleIcon(WaypointStore store, String id)
    {
        Waypoint waypoint = store.byId(id);
        if (waypoint == null)
        {
            return;
        }
        if (store.setGlyph(id, waypoint.icon().next().getGlyph()))
        {
            WaypointSync.markDirty();
        }
    }

    /**
     * Click flow: a pending binding takes the click; otherwise a left click updates the name
     * field's selection, clicks outside the view band with slop are not dispatched, and a click
     * inside is sent to the regions before rename and delete state are settled.
     */
    public boolean handleMouseClicked(double mouseX, double mouseY, MouseButton button)
    {
        if (this.bindListening)
        {
            // Ignore the click that armed the binding.
            if (System.currentTimeMillis() - this.bindArmedAt >= BIND_GUARD_MILLIS)
            {
                // The button index is stored as the quick key, and listening ends in applyBind.
                applyBind(button.getButtonIndex());
            }
            return true;
        }

        // Only the left button changes the name field's selection, so other buttons leave it as it
        // is.
        if (button.getButtonIndex() == MouseButton.LEFT.getButtonIndex())
        {
            // The click must be inside the card's bounds and inside the view band with slop.
            boolean inField = this.fieldBoundsValid && MathUtil.isHovered(mouseX, mouseY,
                    this.fieldX, this.fieldY, this.fieldWidth, this.fieldHeight) && mouseY >= this.viewTop - VIEW_SLOP
                    && mouseY <= this.viewBottom + VIEW_SLOP;
            nameField().setSelected(inField);
            if (inField)
            {
                nameField().setSelectAll(false);
                // Clicking into the name field saves any open rename before typing moves there.
                commitRename();
            }
        }

        // Outside the band no region is tested; the return value tells the caller whether the name
        // field now holds focus.
        if (mouseY < this.viewTop - VIEW_SLOP || mouseY > this.viewBottom + VIEW_SLOP)
        {
            return nameField().isSelected();
        }

        // Snapshots taken before dispatch show whether the clicked action itself changed the
        // rename or the armed delete.
        String previousRenamingId = this.renamingId;
        String previousArmedDeleteId = this.armedDeleteId;
        if (dispatchRegion(mouseX, mouseY))
        {
            // If the same rename is still open after another control was clicked, it is saved.
            if (previousRenamingId != null && previousRenamingId.equals(this.renamingId))
            {
                commitRename();
            }
            // An armed delete survives only clicks on its own row's regions. Clicking another
            // row's track icon disarms it; clicking the same row's track icon does not.
            if (previousArmedDeleteId != null && previousArmedDeleteId.equals(this.armedDeleteId)
                    && !previousArmedDeleteId.equals(regionPayloadUnderCursor(mouseX, mouseY)))
            {
                this.armedDeleteId = null;
            }
            return true;
        }

        // A left click on the open rename field moves its caret there and keeps the rename open.
        if (this.renamingId != null && button.getButtonIndex() == MouseButton.LEFT.getButtonIndex())
        {
            renameField().onMouseClicked(mouseX, mouseY, button);
            if (renameField().isSelected())
            {
                return true;
            }
        }
        // Any other click inside the view that hits no region saves any rename and disarms any
        // delete.
        commitRename();
        this.armedDeleteId = null;
        return nameField().isSelected();
    }

    /**
     * Uses the same first-match order as dispatchRegion, so it finds the region that was just
     * dispatched.
     */
    private String regionPayloadUnderCursor(double mouseX, double mouseY)
    {
        for (int index = 0; index < this.regionCount; index++)
        {
            int offset = index * REGION_STRIDE;
            if (MathUtil.isHovered(mouseX, mouseY, this.regionBounds[offset], this.regionBounds[offset + 1],
                    this.regionBounds[offset + 2], this.regionBounds[offset + 3]))
            {
                return this.regionPayloads[index];
            }
        }
        return null;
    }

    /**
     * These handlers never consume input; returning false leaves the event to the caller.
     */
    public boolean handleMouseReleased(double mouseX, double mouseY, MouseButton button)
    {
        return false;
    }

    public boolean handleMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX,
                                      double deltaY)
    {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        return false;
    }

    // Key codes: 256 escape, 257 enter, 335 keypad enter, 259 backspace, 261 delete.
    public boolean keyPressed(int keyCode, int scanCode, int modifiers)
    {
        // Bind listening takes every key before the rename and name fields see it.
        if (this.bindListening)
        {
            // Escape ends listening and keeps the current binding.
            if (keyCode == 256)
            {
                this.bindListening = false;
                return true;
            }
            // Delete or backspace stores -1 instead of the key's own code.
            if (keyCode == 261 || keyCode == 259)
            {
                applyBind(-1);
                return true;
            }
            // Any other key, enter included, becomes the quick key.
            applyBind(keyCode);
            return true;
        }

        // An open rename takes precedence over the add card's name field.
        if (this.renamingId != null)
        {
            if (keyCode == 257 || keyCode == 335)
            {
                commitRename();
                return true;
            }
            if (keyCode == 256)
            {
                cancelRename();
                return true;
            }
            // Other keys go to the rename field, and its result decides whether the key is
            // consumed.
            return renameField().keyPressed(keyCode, scanCode, modifiers);
        }

        // With no field focused, the key is left to the caller.
        if (!nameField().isSelected())
        {
            return false;
        }
        // Enter in the name field adds a waypoint, just like the Add button.
        if (keyCode == 257 || keyCode == 335)
        {
            submit();
            return true;
        }
        if (keyCode == 256)
        {
            nameField().setSelected(false);
            return true;
        }
        return nameField().keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Routes typed characters in the same priority order as keyPressed.
     */
    public boolean charTyped(char character, int modifiers)
    {
        // Characters are swallowed while listening, so the key pressed to bind does not also type
        // into a field.
        if (this.bindListening)
        {
            return true;
        }
        // While a rename is open, characters go only to the rename field.
        if (this.renamingId != null)
        {
            return renameField().charTyped(character, modifiers);
        }
        // With no field focused, the character is left unconsumed.
        if (!nameField().isSelected())
        {
            return false;
        }
        return nameField().charTyped(character, modifiers);
    }
}
