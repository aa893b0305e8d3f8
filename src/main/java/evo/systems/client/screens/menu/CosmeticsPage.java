/*
 * Draws the cosmetics menu page and handles its input: a row of slot tabs across the top, a try-on
 * stage on the left that shows the chosen item on a small mannequin with an equip or take-off
 * button, and a scrolling grid of item cards on the right. Each render pass rebuilds the visible
 * slots and filters the current slot's entries by the search text. It then resolves which entry
 * the stage shows and records the bounds of the tabs, cards, button and bind chip.
 * handleMouseClicked and keyPressed hit-test only those recorded bounds, so input always reflects
 * the last frame drawn. The mannequin is built as a list of flat float faces that are depth-sorted
 * and batched per texture, while hat, backpack, skin and wing models are flattened once from their
 * bone trees and kept in static caches.
 */
package evo.systems.client.screens.menu;

import com.mojang.blaze3d.vertex.BufferBuilder;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.MatrixScratch;
import evo.render.RadiusFactory;
import evo.render.RectList;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.cosmetic.BackpackCatalog;
import evo.systems.cosmetic.CapeResolver;
import evo.systems.cosmetic.CosmeticLibrary;
import evo.systems.cosmetic.CosmeticLibrary.Slot;
import evo.systems.cosmetic.CosmeticOwnership;
import evo.systems.cosmetic.HatCatalog;
import evo.systems.cosmetic.NameTagCatalog;
import evo.systems.cosmetic.SkinCatalog;
import evo.systems.cosmetic.WingCatalog;
import evo.systems.cosmetic.animation.AnimationRegistry;
import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoCube;
import evo.systems.cosmetic.geo.GeoFace;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeoVertex;
import evo.systems.cosmetic.melee.MeleeCardBuilder;
import evo.systems.cosmetic.melee.MeleeSkin;
import evo.util.color.Color;
import evo.util.input.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Holds per-page state that must survive between frames: the selected slot, the entry chosen in
 * each slot, animation springs, and the bounds recorded during rendering. render is expected to
 * run before the click and key handlers so that those bounds describe what is on screen.
 */
public class CosmeticsPage {

    /**
     * The stage width is the content width times this ratio, clamped between the next two limits.
     * For example, 400 wide content gives 144, and 700 wide content gives 252, which clamps to
     * 200.
     */
    private static final float STAGE_WIDTH_RATIO = 0.36f;
    private static final float STAGE_MIN_WIDTH = 120f;
    private static final float STAGE_MAX_WIDTH = 200f;
    private static final float ZONE_GAP = 8f;
    /**
     * Inner padding of the stage zone, used on all four sides when the stage lays out its title,
     * view, info block and button from the bottom up.
     */
    private static final float ZONE_PAD = 6f;

    private static final float SECTION_TITLE_HEIGHT = 14f;
    private static final float TITLE_PAD_X = 7f;

    /**
     * Height of the tab row. render also adds it, plus TABS_BOTTOM_GAP, to the grid height it
     * returns, so the caller's scroll range includes the tabs.
     */
    private static final float TAB_ROW_HEIGHT = 20f;
    private static final float TAB_GAP = 4f;
    private static final float TAB_PAD_X = 8f;

    private static final float TAB_COUNT_GAP = 4f;

    private static final float TAB_UNDERLINE_HEIGHT = 2f;

    /**
     * The active underline spans this fraction of the tab width, scaled further by the tab's
     * active spring. An 80 px tab at full activation gets a centred 40 px line.
     */
    private static final float TAB_UNDERLINE_RATIO = 0.5f;

    private static final float TAB_UNDERLINE_INSET = 3f;

    private static final float TAB_SELECTED_FILL_ALPHA = 0.09f;

    private static final float TABS_BOTTOM_GAP = 8f;

    private static final float STAGE_INFO_HEIGHT = 30f;
    private static final float STAGE_BUTTON_HEIGHT = 19f;
    private static final float STAGE_BUTTON_GAP = 6f;
    /**
     * Fraction of the stage view's height and width passed to renderMannequin as the model's
     * fitting box.
     */
    private static final float STAGE_MODEL_FIT = 0.86f;
    private static final float STAGE_GLOW_WIDTH = 0.82f;

    private static final float STAGE_GLOW_HEIGHT = 0.46f;
    private static final float STAGE_GLOW_ALPHA = 0.11f;
    private static final float STAGE_HI_MIX = 0.16f;
    private static final float STAGE_LO_MIX = 0.03f;

    private static final float BUTTON_IDLE_ALPHA = 0.82f;

    private static final float BUTTON_REMOVE_FILL_ALPHA = 0.06f;

    private static final float CARD_GAP = 6f;
    private static final float CARD_MIN_WIDTH = 62f;
    /**
     * Card height is card width times this aspect. A 100 px wide card is 122 px tall.
     */
    private static final float CARD_ASPECT = 1.22f;
    private static final float CARD_NAME_HEIGHT = 15f;

    private static final float CARD_INNER_PAD = 4f;
    private static final float CARD_MODEL_FIT = 0.92f;

    private static final float CARD_SELECTED_BORDER_ALPHA = 0.85f;

    private static final float CARD_CHECK_SIZE = 6.5f;
    private static final float CARD_CHECK_DOT = 11f;
    private static final float CARD_CHECK_INSET = 4f;

    /**
     * Maximum height of the scroll fade at each grid edge. GRID_FADE_RAMP is the scroll distance
     * over which each fade grows from zero to this value.
     */
    private static final float GRID_FADE = 18f;
    private static final float GRID_INSET = 5f;
    private static final float CARD_HOVER_AMOUNT = 0.05f;
    private static final float GRID_FADE_RAMP = 40f;
    /**
     * Reveal timing: each card waits index times REVEAL_STAGGER times REVEAL_SPAN of the reveal
     * spring's progress and then takes REVEAL_SPAN of it to finish. Cards past
     * REVEAL_STAGGER_LIMIT share the last delay, so long lists do not keep cards hidden.
     */
    private static final float REVEAL_STAGGER = 0.06f;
    private static final float REVEAL_SPAN = 0.5f;
    private static final float REVEAL_LIFT = 8f;
    private static final int REVEAL_STAGGER_LIMIT = 16;
    /**
     * refreshSummary reads the library at most once in this many milliseconds. Writing 0 to
     * summaryRefreshedAt forces the next call to run.
     */
    private static final long SUMMARY_REFRESH_MILLIS = 500L;

    private static final float HALF = 0.5f;

    private static final float VISIBLE_EPSILON = 0.001f;
    private static final float CARD_CHECK_OFFSET = 0.18f;
    /**
     * Yaw of pi, so sin is about 0 and cos is -1. The mannequin is then seen from behind: only
     * faces with a negative z normal pass the facing test, and x is mirrored on screen.
     */
    private static final float FACING_BACK = (float) Math.PI;

    private static final String STAGE_TITLE = "Try-on";
    private static final String STAGE_EMPTY = "Pick an item";
    private static final String BUTTON_EQUIP = "Equip";
    private static final String BUTTON_REMOVE = "Take off";
    private static final String STATUS_EQUIPPED = "Equipped";
    private static final String STATUS_IDLE = "Not equipped";
    private static final String STATUS_SEPARATOR = "  ·  ";

    /**
     * Wing faces are multiplied by 16 times pixel times this scale and placed WING_CARD_Y pixels
     * above centre. getCachedWing uses the same two numbers to measure the wing's extents.
     */
    private static final float WING_CARD_SCALE = 0.5f;
    private static final float WING_CARD_Y = -9f;
    private static final int WING_MODEL_STACK_DEPTH = 64;
    private static final float WING_PREVIEW_FIT = 0.94f;

    private static final float HAT_CARD_SCALE = 1.0f;
    private static final float HAT_CARD_Y = -16f;

    private static final float BACKPACK_CARD_SCALE = 0.85f;
    private static final float BACKPACK_CARD_Y = -2f;

    /**
     * Player-skin entries use this yaw instead of FACING_BACK, which shows the front (+z faces) so
     * the uploaded skin is seen face-on.
     */
    private static final float PLAYERSKIN_SPIN = 0f;

    private static final float SKIN_CARD_SCALE = 1.05f;
    private static final float SKIN_CARD_Y = 0f;

    private static final float GRAFFITI_ICON_FIT = 0.86f;
    private static final float GRAFFITI_CARD_Y = 0f;

    private static final float MELEE_ICON_FIT = 0.92f;
    private static final float MELEE_ICON_Y = 0f;
    private static final float MELEE_MODEL_FIT = 0.86f;
    private static final float SWORD_ICON_FIT = 0.9f;
    private static final float ITEM_PREVIEW_FIT = 0.82f;
    private static final float ITEM_PREVIEW_MIN_ALPHA = 0.5f;
    private static final float GUI_ITEM_SIZE = 16f;

    /**
     * The radius helpers are plain methods rather than constants, so each call asks RadiusFactory
     * for the theme role's radii.
     */
    private static CornerRadii CARD_RADIUS() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    private static CornerRadii TAB_RADIUS() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    private static CornerRadii CHIP_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    private static final Color CHECK_COLOR = new Color(95, 212, 105);

    /**
     * The nametag preview font size is the larger of NAMETAG_PREVIEW_MIN_SIZE and the model height
     * times this ratio. A height of 80 gives 17.6, and a height of 20 gives 4.4, which is raised
     * to 7.
     */
    private static final float NAMETAG_PREVIEW_SIZE_RATIO = 0.22f;
    private static final float NAMETAG_PREVIEW_MIN_SIZE = 7f;
    private static final float NAMETAG_PREVIEW_PAD_X = 6f;
    private static final float NAMETAG_PREVIEW_PAD_Y = 4f;
    private static final float NAMETAG_PREVIEW_FIT = 0.92f;
    /**
     * Alpha (0 to 255) of the black plate behind the nametag preview. It is multiplied again by
     * the page alpha.
     */
    private static final int NAMETAG_PREVIEW_PLATE_ALPHA = 110;
    private static final String NAMETAG_PREVIEW_FALLBACK = "Player";

    private static final String EMPTY_SEARCH_TITLE = "Nothing found";
    private static final String EMPTY_SEARCH_HINT = "Try another cosmetic name";

    private static final String EMPTY_SLOT_TITLE = "Coming soon";
    private static final String EMPTY_SLOT_HINT = "New cosmetics land here";

    private static final String EMPTY_PLAYERSKIN_TITLE = "No skins uploaded";
    private static final String EMPTY_PLAYERSKIN_HINT = "Upload a skin on skins.example to wear it here";

    private static final String EMPTY_SYNC_OFF_TITLE = "Online sync is off";
    private static final String EMPTY_SYNC_OFF_HINT =
            "Turn on Cosmetics - Online sync to load your uploaded skins";

    private static final float BIND_ROW_HEIGHT = 20f;
    private static final float BIND_ROW_GAP = 8f;
    private static final float BIND_ROW_PADDING_X = 8f;
    private static final float BIND_ROW_FILL_ALPHA = 0.05f;
    private static final float BIND_CHIP_HEIGHT = 12f;
    private static final float BIND_CHIP_PADDING_X = 6f;
    private static final float BIND_CHIP_MIN_WIDTH = 26f;
    private static final float BIND_CHIP_FILL_ALPHA = 0.55f;
    private static final float BIND_CHIP_HOVER_ALPHA = 0.25f;
    /**
     * The listening pulse is 0.45 + 0.55 * (0.5 + 0.5 * sin(ms / 260)). It swings between 0.45 and
     * 1.0, one cycle about every 1.6 seconds.
     */
    private static final double BIND_PULSE_PERIOD = 260.0;
    private static final float BIND_PULSE_FLOOR = 0.45f;
    private static final float BIND_FILL_ALPHA = 0.35f;
    private static final String BIND_ROW_LABEL = "Inspect key";
    private static final String BIND_LISTENING_LABEL = "press key";
    private static final String BIND_UNBOUND_LABEL = "n/a";

    /**
     * Starts on CAPES. render also falls back to CAPES whenever CosmeticOwnership hides the
     * current slot.
     */
    private Slot selectedSlot = Slot.CAPES;

    /**
     * The entry shown on the stage for each slot, remembered when switching tabs. resolveSelection
     * replaces it when it is missing or filtered out, and the stage button toggles whatever is
     * stored here.
     */
    private final Map<Slot, CosmeticLibrary.Entry> selectedEntries = new EnumMap<>(Slot.class);
    private final Map<Slot, Spring> tabAnimations = new EnumMap<>(Slot.class);
    private final Map<Slot, Spring> tabHoverAnimations = new EnumMap<>(Slot.class);
    /**
     * Per-entry hover and equipped springs, created lazily by renderCard. releaseCardState clears
     * both maps on every tab change, so they only hold entries of the slot last shown.
     */
    private final Map<CosmeticLibrary.Entry, Spring> hoverAnimations = new HashMap<>();
    private final Map<CosmeticLibrary.Entry, Spring> equippedAnimations = new HashMap<>();
    /**
     * Drives the staggered card entrance. It starts at 1 so cards are fully shown until
     * restartReveal drops it to 0.
     */
    private final Spring revealAnimation = Spring.layout(MotionRole.DELIBERATE, 1f);
    private final Spring buttonHoverAnimation = HoverPlates.spring();
    private final Spring stageEquipAnimation = Spring.layout(MotionRole.MEDIUM, 0f);

    private final Spring bindHoverAnimation = HoverPlates.spring();

    private final BoundsCache bindBounds = new BoundsCache();

    /**
     * True while the inspect-key chip waits for a key. Only keyPressed, a click elsewhere on the
     * page, or leaving the MELEE slot ends it.
     */
    private boolean binding;

    /**
     * Tab rectangles in the same order as visibleSlots, so an index from tabBounds.indexAt picks
     * the slot directly.
     */
    private final RectList tabBounds = new RectList();

    private final List<Slot> visibleSlots = new ArrayList<>();

    /**
     * cardBounds and cardEntries are parallel lists filled by renderGrid for every visible item,
     * including cards scrolled out of view. A card index therefore maps straight to its entry.
     */
    private final RectList cardBounds = new RectList();
    private final List<CosmeticLibrary.Entry> cardEntries = new ArrayList<>();
    private final List<CosmeticLibrary.Entry> visibleItems = new ArrayList<>();

    private final BoundsCache buttonBounds = new BoundsCache();
    private final BoundsCache gridBounds = new BoundsCache();
    /**
     * Screen rectangle of the mannequin area currently being drawn. It is set just before each
     * renderMannequin call so drawItemPreview can scissor item rendering to the same area.
     */
    private final BoundsCache previewClip = new BoundsCache();

    /**
     * Per-slot item counts and their string labels, indexed by Slot ordinal. A null label means no
     * refresh has run yet, and tabs then skip the count.
     */
    private final int[] slotCounts = new int[Slot.values().length];

    private final String[] slotCountLabels = new String[Slot.values().length];
    private long summaryRefreshedAt;
    private boolean scrollResetRequested;
    private float boxCx;
    private float boxCz;
    /**
     * The skin texture of the mannequin being built. addQuadLean compares each face's texture
     * against it, so it must be set before any faces are added.
     */
    private Identifier bodySkin;

    /**
     * Resets the page for a fresh visit: cancels any key capture, forces the tab counts to reload
     * on the next frame, and replays the card reveal.
     */
    public void onCategoryOpened(float menuPhase) {
        binding = false;
        summaryRefreshedAt = 0L;
        restartReveal();
    }

    /**
     * Drops all per-card springs so cards of a newly chosen slot start from rest instead of
     * inheriting hover or equip state.
     */
    private void releaseCardState() {
        hoverAnimations.clear();
        equippedAnimations.clear();
    }

    /**
     * Jumping to 0 before animating to 1 replays the reveal from the start even if the spring was
     * already settled at 1.
     */
    private void restartReveal() {
        revealAnimation.jumpTo(0f);
        revealAnimation.animateTo(1f);
    }

    /**
     * The throttle compares against the last run time, so a summaryRefreshedAt of 0 always passes.
     * A label string is rebuilt only when its count changed or it is still null, which avoids a
     * new string every half second.
     */
    private void refreshSummary() {
        long now = System.currentTimeMillis();
        if (now - summaryRefreshedAt < SUMMARY_REFRESH_MILLIS) return;
        summaryRefreshedAt = now;

        CosmeticLibrary library = CosmeticLibrary.getInstance();
        for (Slot slot : Slot.values()) {
            List<CosmeticLibrary.Entry> items = library.bySlot(slot);
            int index = slot.ordinal();
            if (slotCounts[index] != items.size() || slotCountLabels[index] == null) {
                slotCounts[index] = items.size();
                slotCountLabels[index] = Integer.toString(items.size());
            }
        }
    }

    /**
     * Case-insensitive substring match using Locale.ROOT. A null or blank query keeps every item
     * of the slot. For example, the query " Red " becomes "red" and matches "Dark Red Cape".
     */
    private void collectVisibleItems(String query) {
        visibleItems.clear();
        List<CosmeticLibrary.Entry> slotItems = CosmeticLibrary.getInstance().bySlot(selectedSlot);
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (CosmeticLibrary.Entry item : slotItems) {
            if (needle.isEmpty() || item.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                visibleItems.add(item);
            }
        }
    }

    /**
     * Picks the stage entry: the remembered choice if it is still in the filtered list, otherwise
     * the first equipped visible item, otherwise the first visible item. The pick is stored back
     * for the slot, so a search that hides the old choice replaces it. Returns null only when
     * nothing is visible.
     */
    private CosmeticLibrary.Entry resolveSelection() {
        CosmeticLibrary.Entry chosen = selectedEntries.get(selectedSlot);
        if (chosen != null && visibleItems.contains(chosen)) return chosen;

        CosmeticLibrary.Entry fallback = null;
        for (CosmeticLibrary.Entry item : visibleItems) {
            if (CosmeticLibrary.getInstance().isEquipped(item)) {
                fallback = item;
                break;
            }
        }
        if (fallback == null && !visibleItems.isEmpty()) {
            fallback = visibleItems.get(0);
        }
        if (fallback != null) {
            selectedEntries.put(selectedSlot, fallback);
        }
        return fallback;
    }

    /**
     * Draws tabs, stage and grid in that order. It returns the total scrollable height: the grid
     * content height plus the tab row and its gap, which is 28 with an empty grid. Selection and
     * item lists are recomputed before any drawing so the stage and grid agree.
     */
    public float render(final RenderContext context, final float contentX, final float contentY,
                        final float contentWidth, final float contentHeight,
                        final float scrollY, final float alpha, final Theme theme,
                        final float mouseX, final float mouseY,
                        final boolean altDown, final int gridColumns,
                        final String searchQuery) {
        // With Alt held nothing is drawn and 0 is returned. The bounds from the last drawn frame
        // stay recorded.
        if (altDown) return 0f;
        if (!CosmeticOwnership.isSlotVisible(selectedSlot)) {
            selectedSlot = Slot.CAPES;
        }
        refreshSummary();
        collectVisibleItems(searchQuery);
        // Must run after collectVisibleItems, since it checks the remembered entry against the
        // freshly filtered list.
        CosmeticLibrary.Entry selected = resolveSelection();

        revealAnimation.update();

        // Example: contentX 0 and contentWidth 500 give a stage 180 wide, a grid starting at 188
        // and 312 wide. The body starts 28 below contentY.
        float stageWidth = Mth.clamp(contentWidth * STAGE_WIDTH_RATIO, STAGE_MIN_WIDTH, STAGE_MAX_WIDTH);
        float gridX = contentX + stageWidth + ZONE_GAP;
        float gridWidth = Math.max(CARD_MIN_WIDTH, contentX + contentWidth - gridX);
        float bodyY = contentY + TAB_ROW_HEIGHT + TABS_BOTTOM_GAP;
        float bodyHeight = contentY + contentHeight - bodyY;

        renderTabs(context, contentX, contentY, contentWidth, alpha, theme, mouseX, mouseY);

        // The stage clip stops 4 px short of the grid, in the middle of the 8 px gap, so the
        // mannequin cannot spill into the cards.
        context.clipHard(contentX, bodyY, gridX - 4f, contentY + contentHeight);
        renderStage(context, selected, contentX, bodyY, stageWidth, bodyHeight, alpha, theme, mouseX, mouseY);
        context.popClip();

        return renderGrid(context, selected, gridX, bodyY, gridWidth, bodyHeight,
                scrollY, alpha, theme, mouseX, mouseY, gridColumns, searchQuery) + TAB_ROW_HEIGHT + TABS_BOTTOM_GAP;
    }

    /**
     * Centres the caption font inside the fixed SECTION_TITLE_HEIGHT band.
     */
    private void renderSectionTitle(RenderContext context, String title, float x, float y, float alpha) {
        SizedFont titleFont = TextRenderer.font(TextRole.CAPTION);
        context.drawText(titleFont, title,
                x, y + (SECTION_TITLE_HEIGHT - titleFont.height()) * HALF,
                ResolvedTheme.current().color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha));
    }

    private void renderZone(RenderContext context, float x, float y, float width, float height, float alpha, Theme theme) {
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, CARD_RADIUS(),
                theme.getForegroundColor().getRGBWithAlpha(alpha));
        CardSurface.border(context, x, y, width, height, theme, alpha);
    }

    /**
     * Only the MELEE slot shows the inspect-key row.
     */
    private boolean hasInspectBind() {
        return selectedSlot == Slot.MELEE;
    }

    private float bindRowOffset() {
        return hasInspectBind() ? BIND_ROW_HEIGHT + BIND_ROW_GAP : 0f;
    }

    /**
     * Shows the capture prompt while binding. A key code of -1 (the value keyPressed stores when
     * clearing) or a blank key name shows the unbound label. Other names are lower-cased.
     */
    private String bindLabel() {
        if (binding) return BIND_LISTENING_LABEL;
        int key = MeleeSkinsModule.INSTANCE.inspectSetting.getKeyCode();
        if (key == -1) return BIND_UNBOUND_LABEL;
        String name = Key.getKeyName(key);
        return name == null || name.isBlank() ? BIND_UNBOUND_LABEL : name.toLowerCase(Locale.ROOT);
    }

    /**
     * Draws the labelled row with a right-aligned key chip and records the chip in bindBounds for
     * handleMouseClicked. The chip is at least 26 wide, otherwise the label width plus 12.
     */
    private void renderInspectBind(RenderContext context, float x, float y, float width,
                                   float alpha, Theme theme, float mouseX, float mouseY) {
        SizedFont nameFont = TextRenderer.font(TextRole.BODY);
        SizedFont keyFont = TextRenderer.font(TextRole.LABEL);
        context.drawSurface(SurfaceKind.ROW, x, y, width, BIND_ROW_HEIGHT, TAB_RADIUS(),
                theme.getWhite().mulAlpha(BIND_ROW_FILL_ALPHA * alpha));
        ShapeRenderer.drawRoundedBorder(context.pose(), x, y, width, BIND_ROW_HEIGHT,
                HudMetrics.borderHairline(), TAB_RADIUS(), theme.getForegroundLightStroke().mulAlpha(alpha));

        String label = bindLabel();
        float chipWidth = Math.max(BIND_CHIP_MIN_WIDTH, keyFont.width(label) + BIND_CHIP_PADDING_X * 2f);
        float chipX = x + width - chipWidth - BIND_ROW_PADDING_X;
        float chipY = y + (BIND_ROW_HEIGHT - BIND_CHIP_HEIGHT) * HALF;
        bindBounds.set(chipX, chipY, chipWidth, BIND_CHIP_HEIGHT);

        // The spring chases 1 while the chip is hit and 0 otherwise. The test receives the spring
        // itself, so the hit test can take the current hover amount into account.
        bindHoverAnimation.animateTo(
                HoverPlates.hits(mouseX, mouseY, bindBounds, bindHoverAnimation, CARD_HOVER_AMOUNT) ? 1f : 0f);
        float bindHover = bindHoverAnimation.update();

        context.drawText(nameFont, BIND_ROW_LABEL,
                x + BIND_ROW_PADDING_X, y + (BIND_ROW_HEIGHT - nameFont.height()) / 2f,
                HoverPlates.liftText(theme.getGrayLight(), theme, bindHover).mulAlpha(alpha));

        HoverPlates.plateControl(context, chipX, chipY, chipWidth, BIND_CHIP_HEIGHT,
                HoverPlates.plateColor(theme), alpha, bindHover);
        // push reports whether it changed the transform. The same flag must reach HoverPlates.pop
        // at the end of the method to keep the pose stack balanced.
        boolean bindLifted = HoverPlates.push(context, chipX, chipY, chipWidth, BIND_CHIP_HEIGHT, bindHover, CARD_HOVER_AMOUNT);
        context.drawSurface(SurfaceKind.CONTROL, chipX, chipY, chipWidth, BIND_CHIP_HEIGHT, CHIP_RADIUS(),
                theme.getForegroundLight().mulAlpha(alpha * (BIND_CHIP_FILL_ALPHA + BIND_CHIP_HOVER_ALPHA * bindHover)));
        Color bindText = HoverPlates.liftText(theme.getGrayLight(), theme, bindHover);
        if (binding) {
            // While listening, both the accent fill and the border pulse between 45% and 100% of
            // their alpha, and the text switches to white.
            float pulse = BIND_PULSE_FLOOR + 0.55f
                    * (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / BIND_PULSE_PERIOD));
            context.drawSurface(SurfaceKind.ACCENT, chipX, chipY, chipWidth, BIND_CHIP_HEIGHT, CHIP_RADIUS(),
                    theme.getColor().mulAlpha(alpha * BIND_FILL_ALPHA * pulse));
            context.drawRoundedBorder(chipX, chipY, chipWidth, BIND_CHIP_HEIGHT, HudMetrics.borderThickness(),
                    CHIP_RADIUS(), theme.getColor().mulAlpha(alpha * pulse));
            bindText = theme.getWhite();
        } else {
            context.drawRoundedBorder(chipX, chipY, chipWidth, BIND_CHIP_HEIGHT, HudMetrics.borderHairline(),
                    CHIP_RADIUS(), theme.getForegroundLightStroke().mulAlpha(alpha));
        }
        context.drawText(keyFont, label,
                chipX + (chipWidth - keyFont.width(label)) / 2f,
                chipY + (BIND_CHIP_HEIGHT - keyFont.height()) / 2f,
                bindText.mulAlpha(alpha));
        HoverPlates.pop(context, bindLifted);
    }

    /**
     * Consumes the key only during a capture, and any key ends the capture. Escape, Backspace or
     * Delete clear the bind to -1. Every other key, including modifiers, becomes the new inspect
     * key.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!binding) return false;
        binding = false;
        boolean clear = keyCode == GLFW.GLFW_KEY_ESCAPE
                || keyCode == GLFW.GLFW_KEY_BACKSPACE
                || keyCode == GLFW.GLFW_KEY_DELETE;
        MeleeSkinsModule.INSTANCE.inspectSetting.setKeyCode(clear ? -1 : keyCode);
        return true;
    }

    /**
     * Lays the visible slots out in one row. If labels plus count badges fit, every tab is
     * stretched by the same factor to fill the width. Otherwise it tries labels alone. If even
     * those do not fit, it switches to the caption font and gives each tab an equal share.
     * Example: width 300, four tabs, 12 px of gaps, label and count widths summing to 250; counts
     * fit and the scale is 288 / 250 = 1.152.
     */
    private void renderTabs(RenderContext context, float x, float y, float width, float alpha,
                            Theme theme, float mouseX, float mouseY) {
        visibleSlots.clear();
        for (Slot slot : Slot.values()) {
            if (CosmeticOwnership.isSlotVisible(slot)) visibleSlots.add(slot);
        }

        List<Slot> slots = visibleSlots;
        SizedFont textFont = TextRenderer.font(TextRole.BODY);
        SizedFont countFont = TextRenderer.font(TextRole.CAPTION);

        float gapsTotal = TAB_GAP * (slots.size() - 1);
        float needWithCount = 0f;
        float needNoCount = 0f;
        for (Slot slot : slots) {
            float labelWidth = textFont.width(slot.getDisplayName()) + TAB_PAD_X * 2f;
            needNoCount += labelWidth;
            needWithCount += labelWidth + countWidth(countFont, slot);
        }
        // countsFit implies fits, so the scaled branch always measures the same widths it tested.
        boolean countsFit = needWithCount + gapsTotal <= width;
        boolean fits = (countsFit ? needWithCount : needNoCount) + gapsTotal <= width;
        if (!fits) textFont = TextRenderer.font(TextRole.CAPTION);

        float scale = fits ? (width - gapsTotal) / (countsFit ? needWithCount : needNoCount) : 1f;
        float fallbackWidth = (width - gapsTotal) / slots.size();

        tabBounds.clear();
        float tabX = x;
        for (Slot slot : slots) {
            String label = slot.getDisplayName();
            float tabWidth = fits
                    ? (textFont.width(label) + TAB_PAD_X * 2f
                    + (countsFit ? countWidth(countFont, slot) : 0f)) * scale
                    : fallbackWidth;
            tabBounds.add(tabX, y, tabWidth, TAB_ROW_HEIGHT);

            boolean active = slot == selectedSlot;
            // A new spring starts at the tab's current state, so tabs seen for the first time do
            // not animate in.
            float activeAmount = tabAnimations
                    .computeIfAbsent(slot, key -> Spring.layout(MotionRole.MEDIUM, active ? 1f : 0f))
                    .update(active ? 1f : 0f);
            Spring tabHover = tabHoverAnimations.computeIfAbsent(slot, key -> HoverPlates.spring());
            float hoverAmount = tabHover.update(
                    HoverPlates.hits(mouseX, mouseY, tabX, y, tabWidth, TAB_ROW_HEIGHT,
                            tabHover.value(), CARD_HOVER_AMOUNT) ? 1f : 0f);
            HoverPlates.plateRow(context, tabX, y, tabWidth, TAB_ROW_HEIGHT,
                    HoverPlates.plateColor(theme), alpha, hoverAmount);

            // The fill, border and underline are skipped once the active spring has nearly settled
            // at 0.
            if (activeAmount > VISIBLE_EPSILON) {
                context.drawSurface(SurfaceKind.ROW, tabX, y, tabWidth, TAB_ROW_HEIGHT, TAB_RADIUS(),
                        theme.getWhite().mulAlpha(TAB_SELECTED_FILL_ALPHA * activeAmount * alpha));
                context.drawRoundedBorder(tabX, y, tabWidth, TAB_ROW_HEIGHT, HudMetrics.borderHairline(), TAB_RADIUS(),
                        theme.getForegroundLightStroke().mulAlpha(activeAmount * alpha));
                float lineWidth = tabWidth * TAB_UNDERLINE_RATIO * activeAmount;
                context.drawSurface(SurfaceKind.ACCENT,
                        tabX + (tabWidth - lineWidth) * HALF,
                        y + TAB_ROW_HEIGHT - TAB_UNDERLINE_INSET, lineWidth, TAB_UNDERLINE_HEIGHT,
                        RadiusFactory.pill(TAB_UNDERLINE_HEIGHT), theme.getColor().mulAlpha(activeAmount * alpha));
            }

            // The label colour blends from gray to white with the active amount, and is then
            // lifted further by hover.
            Color textColor = HoverPlates.liftText(theme.getGrayLight().mix(theme.getWhite(), activeAmount), theme, hoverAmount).mulAlpha(alpha);
            String count = slotCountLabels[slot.ordinal()];
            // The count badge is drawn only in the counts-fit layout and once a label exists. In
            // the other two layouts countGap is 0.
            float countGap = countsFit && count != null ? TAB_COUNT_GAP + countFont.width(count) : 0f;
            float contentWidth = textFont.width(label) + countGap;
            float textY = y + (TAB_ROW_HEIGHT - textFont.height()) * HALF - 0.5f;

            // Centred text is used only when the label and badge leave at least TAB_PAD_X of room.
            // Otherwise the label scrolls inside the tab with half the padding on each side, and
            // the count is dropped.
            if (contentWidth <= tabWidth - TAB_PAD_X) {
                float textX = tabX + (tabWidth - contentWidth) * HALF;
                context.drawText(textFont, label, textX, textY, textColor);
                if (countGap > 0f) {
                    Color countColor = ResolvedTheme.current().color(ColorRole.ON_SURFACE_FAINT)
                            .mix(theme.getColor(), activeAmount);
                    context.drawText(countFont, count,
                            textX + textFont.width(label) + TAB_COUNT_GAP,
                            y + (TAB_ROW_HEIGHT - countFont.height()) * HALF - 0.5f,
                            countColor.mulAlpha(alpha));
                }
            } else {
                context.drawScrollingTextCentered(textFont, label,
                        tabX + TAB_PAD_X * 0.5f, textY, tabWidth - TAB_PAD_X, textColor.getRGB());
            }
            tabX += tabWidth + TAB_GAP;
        }
    }

    /**
     * Returns 0 while the slot's label is still null, so the first frame measures tabs as if they
     * had no badge.
     */
    private float countWidth(SizedFont font, Slot slot) {
        String count = slotCountLabels[slot.ordinal()];
        return count == null ? 0f : TAB_COUNT_GAP + font.width(count);
    }

    /**
     * Lays the stage out from the bottom up: button, optional bind row, info block, then the view
     * takes what is left. Example: y 0 and height 200 with no bind row give buttonY 175, infoY
     * 139, view top 20 and view height 113.
     */
    private void renderStage(RenderContext context, CosmeticLibrary.Entry selected,
                             float x, float y, float width, float height, float alpha,
                             Theme theme, float mouseX, float mouseY) {
        renderZone(context, x, y, width, height, alpha, theme);
        renderSectionTitle(context, STAGE_TITLE, x + TITLE_PAD_X, y + ZONE_PAD, alpha);

        float stripPad = ZONE_PAD;
        float stripX = x + stripPad;
        float stripWidth = width - stripPad * 2f;
        float buttonY = y + height - stripPad - STAGE_BUTTON_HEIGHT;
        float bindExtra = 0f;
        if (hasInspectBind()) {
            bindExtra = BIND_ROW_HEIGHT + STAGE_BUTTON_GAP;
            renderInspectBind(context, stripX, buttonY - STAGE_BUTTON_GAP - BIND_ROW_HEIGHT,
                    stripWidth, alpha, theme, mouseX, mouseY);
        } else {
            // Outside MELEE the chip disappears, so its bounds are invalidated and a pending
            // capture is cancelled. A stale chip can then not be clicked.
            bindBounds.invalidate();
            binding = false;
        }
        float infoY = buttonY - STAGE_BUTTON_GAP - bindExtra - STAGE_INFO_HEIGHT;
        float viewTop = y + ZONE_PAD + SECTION_TITLE_HEIGHT;
        float viewHeight = Math.max(0f, infoY - STAGE_BUTTON_GAP - viewTop);

        // Vertical gradient for the view backdrop: lighter at the top corners and closer to the
        // base colour at the bottom.
        Color nearColor = theme.getForegroundColor().mix(theme.getWhite(), STAGE_HI_MIX).mulAlpha(alpha);
        Color farColor = theme.getForegroundColor().mix(theme.getWhite(), STAGE_LO_MIX).mulAlpha(alpha);
        context.drawRoundedRect(stripX, viewTop, stripWidth, viewHeight, TAB_RADIUS(),
                CornerColors.of(nearColor, nearColor, farColor, farColor));

        // With nothing selected, a centred hint replaces the model, and the button bounds are
        // invalidated so a click there does nothing.
        if (selected == null) {
            SizedFont emptyFont = TextRenderer.font(TextRole.BODY);
            context.drawText(emptyFont, STAGE_EMPTY,
                    stripX + (stripWidth - emptyFont.width(STAGE_EMPTY)) * HALF,
                    viewTop + (viewHeight - emptyFont.height()) * HALF,
                    ResolvedTheme.current().color(ColorRole.ON_SURFACE_MUTED).mulAlpha(alpha));
            buttonBounds.invalidate();
            return;
        }

        boolean equipped = CosmeticLibrary.getInstance().isEquipped(selected);
        // Drives the glow colour and the status colour. The equip state is read fresh each frame,
        // so toggles from elsewhere show up too.
        float equipAmount = stageEquipAnimation.update(equipped ? 1f : 0f);
        float centerX = stripX + stripWidth * HALF;
        float centerY = viewTop + viewHeight * HALF;
        if (viewHeight > 0f) {
            context.clipHard(stripX, viewTop, stripX + stripWidth, viewTop + viewHeight);
            // Recorded before renderMannequin so an item-stack preview is scissored to this view
            // rather than to a card's.
            previewClip.set(stripX, viewTop, stripWidth, viewHeight);
            float glowWidth = stripWidth * STAGE_GLOW_WIDTH;
            float glowHeight = viewHeight * STAGE_GLOW_HEIGHT;
            context.drawRoundedRect(
                    centerX - glowWidth * HALF, centerY - glowHeight * HALF,
                    glowWidth, glowHeight, RadiusFactory.pill(glowHeight),
                    theme.getColor().mix(theme.getWhite(), 1f - equipAmount)
                            .mulAlpha(alpha * STAGE_GLOW_ALPHA));
            renderMannequin(context, selected, centerX, centerY,
                    viewHeight * STAGE_MODEL_FIT, stripWidth * STAGE_MODEL_FIT, alpha,
                    FACING_BACK, theme);
            context.popClip();
        }

        SizedFont infoTitle = TextRenderer.font(TextRole.HEADING);
        SizedFont infoSub = TextRenderer.font(TextRole.CAPTION);
        float infoBlockHeight = infoTitle.height() + 4f + infoSub.height();
        float titleY = infoY + (STAGE_INFO_HEIGHT - infoBlockHeight) * HALF;
        context.drawScrollingTextCentered(infoTitle, selected.getName(),
                stripX, titleY, stripWidth, theme.getWhite().getRGBWithAlpha(alpha));
        // The subtitle names the item skin's pack when it has a non-empty one, and falls back to
        // the slot name. For example: "Slot name  ·  Not equipped".
        String pack = selected.getItemSkin() != null && !selected.getItemSkin().getPack().isEmpty()
                ? selected.getItemSkin().getPack()
                : selected.getSlot().getDisplayName();
        String status = pack + STATUS_SEPARATOR + (equipped ? STATUS_EQUIPPED : STATUS_IDLE);
        Color subColor = ResolvedTheme.current().color(ColorRole.ON_SURFACE_MUTED).mix(theme.getColor(), equipAmount);
        context.drawScrollingTextCentered(infoSub, status,
                stripX, titleY + infoTitle.height() + 4f, stripWidth, subColor.getRGBWithAlpha(alpha));

        renderStageButton(context, stripX, buttonY, stripWidth, equipped, alpha, theme, mouseX, mouseY);
    }

    /**
     * Records the button bounds first, then draws one of two styles. An equipped item gets a faint
     * white fill (0.06, up to 0.12 on hover) labelled Take off. Otherwise an accent fill (0.82, up
     * to 1.0 on hover) reads Equip.
     */
    private void renderStageButton(RenderContext context, float x, float y, float width,
                                   boolean equipped, float alpha, Theme theme,
                                   float mouseX, float mouseY) {
        buttonBounds.set(x, y, width, STAGE_BUTTON_HEIGHT);
        float buttonHover = buttonHoverAnimation.update(
                HoverPlates.hitsControl(mouseX, mouseY, buttonBounds, buttonHoverAnimation) ? 1f : 0f);
        boolean lifted = HoverPlates.push(context, x, y, width, STAGE_BUTTON_HEIGHT, buttonHover, CARD_HOVER_AMOUNT);
        CornerRadii radius = TAB_RADIUS();
        int textColor;
        String label;

        if (equipped) {
            context.drawSurface(SurfaceKind.CONTROL, x, y, width, STAGE_BUTTON_HEIGHT, radius,
                    theme.getWhite().mulAlpha(alpha * (BUTTON_REMOVE_FILL_ALPHA + BUTTON_REMOVE_FILL_ALPHA * buttonHover)));
            context.drawRoundedBorder(x, y, width, STAGE_BUTTON_HEIGHT,
                    HudMetrics.borderHairline(), radius, theme.getForegroundLightStroke().mulAlpha(alpha));
            label = BUTTON_REMOVE;
            textColor = HoverPlates.liftText(theme.getGrayLight(), theme, buttonHover).getRGBWithAlpha(alpha);
        } else {
            context.drawSurface(SurfaceKind.ACCENT, x, y, width, STAGE_BUTTON_HEIGHT, radius,
                    theme.getColor().mulAlpha(alpha * (BUTTON_IDLE_ALPHA + 0.18f * buttonHover)));
            label = BUTTON_EQUIP;
            textColor = theme.getWhite().getRGBWithAlpha(alpha);
        }

        SizedFont buttonFont = TextRenderer.font(TextRole.LABEL_STRONG);
        context.drawScrollingTextCentered(buttonFont, label,
                x, y + (STAGE_BUTTON_HEIGHT - buttonFont.height()) * HALF,
                width, textColor);
        HoverPlates.pop(context, lifted);
    }

    /**
     * Uses the requested column count, capped by how many cards of at least CARD_MIN_WIDTH fit and
     * never below 1. Example: width 312 fits (318 / 68) = 4, so a request of 3 gives cards 100
     * wide and 122 tall. Ten items then need 4 rows and 506 px of content.
     */
    private float renderGrid(RenderContext context, CosmeticLibrary.Entry selected,
                             float x, float y, float width, float height,
                             float scrollY, float alpha, Theme theme,
                             float mouseX, float mouseY, int gridColumns, String searchQuery) {
        float bottom = y + height;
        gridBounds.set(x, y, width, height);
        cardBounds.clear();
        cardEntries.clear();

        // Bounds are already cleared, so an empty grid leaves no clickable cards behind. It
        // returns 0, and render adds only the tab height.
        if (visibleItems.isEmpty()) {
            renderEmpty(context, x, y, width, bottom, alpha, theme,
                    searchQuery != null && !searchQuery.trim().isEmpty());
            return 0f;
        }

        int columns = Math.max(1, Math.min(Math.max(1, gridColumns),
                (int) ((width + CARD_GAP) / (CARD_MIN_WIDTH + CARD_GAP))));
        float cardWidth = (width - CARD_GAP * (columns - 1)) / columns;
        float cardHeight = cardWidth * CARD_ASPECT;
        int rows = (visibleItems.size() + columns - 1) / columns;
        float contentHeight = rows * cardHeight + CARD_GAP * (rows - 1) + GRID_INSET * 2f;

        // The top fade grows with scroll until GRID_FADE_RAMP and is 0 at the top. The bottom fade
        // follows the scroll left below. Example: contentHeight 500, viewport 300 and scrollY 180
        // leave 20 px, so the bottom fade is 18 * 20 / 40 = 9.
        float topFade = GRID_FADE * Math.min(1f, scrollY / GRID_FADE_RAMP);
        float bottomFade = GRID_FADE * Math.max(0f,
                Math.min(1f, (contentHeight - height - scrollY) / GRID_FADE_RAMP));
        context.clipScroll(x - GRID_INSET, y, x + width + GRID_INSET, bottom, topFade, bottomFade);

        float reveal = revealAnimation.value();
        int deferredIndex = -1;
        for (int index = 0; index < visibleItems.size(); index++) {
            CosmeticLibrary.Entry entry = visibleItems.get(index);
            int column = index % columns;
            int row = index / columns;
            float cardX = x + column * (cardWidth + CARD_GAP);
            float cardY = y + GRID_INSET + row * (cardHeight + CARD_GAP) - scrollY;

            // Example: card 3 waits 0.09 of reveal progress, so at reveal 0.34 its local progress
            // is 0.5. Smoothstep eases it to 0.5, which lifts it 4 px and halves its alpha.
            float delay = Math.min(index, REVEAL_STAGGER_LIMIT) * REVEAL_STAGGER * REVEAL_SPAN;
            float local = Mth.clamp((reveal - delay) / REVEAL_SPAN, 0f, 1f);
            float eased = local * local * (3f - 2f * local);
            float revealY = cardY + (1f - eased) * REVEAL_LIFT;
            // Bounds use the lifted position and are recorded even for culled cards, keeping them
            // index-aligned with cardEntries.
            cardBounds.add(cardX, revealY, cardWidth, cardHeight);
            cardEntries.add(entry);

            // Cards entirely above or below the viewport are not drawn, but their bounds stay
            // recorded.
            if (revealY + cardHeight < y || revealY > bottom) continue;

            Spring hoverAnimation = hoverAnimations.get(entry);
            // The first visible card whose hover spring is still active is held back and drawn
            // after the loop, so its lifted plate lands on top of its neighbours. Only one card is
            // deferred per frame.
            if (hoverAnimation != null && hoverAnimation.value() > VISIBLE_EPSILON && deferredIndex < 0) {
                deferredIndex = index;
                continue;
            }
            renderCard(context, entry, entry == selected, cardX, revealY, cardWidth, cardHeight,
                    alpha * eased, theme, mouseX, mouseY, y, bottom);
        }

        // The deferred card is drawn at its recorded position with the page alpha, not the
        // reveal-eased alpha.
        if (deferredIndex >= 0) {
            CosmeticLibrary.Entry entry = cardEntries.get(deferredIndex);
            renderCard(context, entry, entry == selected,
                    cardBounds.x(deferredIndex), cardBounds.y(deferredIndex),
                    cardWidth, cardHeight, alpha, theme, mouseX, mouseY, y, bottom);
        }

        context.popClip();
        return contentHeight;
    }

    /**
     * Draws one card: shadows, surface, hover plate, gradient stage, model, equipped check, name,
     * then borders. Hover only counts while the pointer is inside the grid viewport vertically, so
     * cards under the fade or clip do not react.
     */
    private void renderCard(RenderContext context, CosmeticLibrary.Entry entry, boolean selected,
                            float x, float y, float width, float height,
                            float alpha, Theme theme, float mouseX, float mouseY,
                            float viewportTop, float viewportBottom) {
        Spring hoverAnimation = hoverAnimations.computeIfAbsent(entry, key -> HoverPlates.cardSpring());
        boolean hovered = mouseY >= viewportTop && mouseY <= viewportBottom
                && HoverPlates.hits(mouseX, mouseY, x, y, width, height, hoverAnimation.value(), CARD_HOVER_AMOUNT);
        float hoverAmount = hoverAnimation.update(hovered ? 1f : 0f);
        boolean equipped = CosmeticLibrary.getInstance().isEquipped(entry);
        // The equipped spring starts at the current state the first time a card is seen, so
        // existing equips do not animate in.
        float activeAmount = equippedAnimations
                .computeIfAbsent(entry, key -> Spring.layout(MotionRole.SETTLED, equipped ? 1f : 0f))
                .update(equipped ? 1f : 0f);
        boolean cardLifted = HoverPlates.push(context, x, y, width, height, hoverAmount, CARD_HOVER_AMOUNT);

        CardSurface.restShadow(context, x, y, width, height, alpha);
        CardSurface.activeShadow(context, x, y, width, height, alpha, activeAmount, theme.getColor());
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, CARD_RADIUS(),
                theme.getForegroundColor().getRGBWithAlpha(alpha));
        HoverPlates.plateRow(context, x, y, width, height, HoverPlates.plateColor(theme), alpha, hoverAmount);

        float padding = RadiusFactory.contentInset(RadiusRole.PANEL, CARD_INNER_PAD, width, height);
        float innerX = x + padding;
        float innerY = y + padding;
        float innerWidth = width - padding * 2f;
        // The inner stage leaves CARD_NAME_HEIGHT at the bottom for the name strip instead of a
        // second padding.
        float innerHeight = height - padding - CARD_NAME_HEIGHT;

        Color nearColor = theme.getForegroundColor().mix(theme.getWhite(), STAGE_HI_MIX).mulAlpha(alpha);
        Color farColor = theme.getForegroundColor().mix(theme.getWhite(), STAGE_LO_MIX).mulAlpha(alpha);
        context.drawRoundedRect(innerX, innerY, innerWidth, innerHeight, TAB_RADIUS(),
                CornerColors.of(nearColor, nearColor, farColor, farColor));

        // The model is clipped to the part of the inner stage inside the viewport and skipped when
        // none of it is visible. The recorded previewClip matches that visible part.
        float stageTop = Math.max(innerY, viewportTop);
        float stageBottom = Math.min(innerY + innerHeight, viewportBottom);
        if (stageTop < stageBottom) {
            context.clipHard(innerX, stageTop, innerX + innerWidth, stageBottom);
            previewClip.set(innerX, stageTop, innerWidth, stageBottom - stageTop);
            renderMannequin(context, entry, x + width * HALF, innerY + innerHeight * HALF,
                    innerHeight * CARD_MODEL_FIT, innerWidth * CARD_MODEL_FIT, alpha, FACING_BACK, theme);
            context.popClip();
        }

        if (activeAmount > VISIBLE_EPSILON) {
            // Places the check dot in the inner stage's top-right corner. The tick is nudged down
            // by 18% of its size because of how drawCheck shapes it.
            float checkX = x + width - padding - CARD_CHECK_INSET - CARD_CHECK_DOT;
            float checkY = innerY + CARD_CHECK_INSET;
            context.drawSurface(SurfaceKind.ACCENT, checkX, checkY, CARD_CHECK_DOT, CARD_CHECK_DOT,
                    RadiusFactory.dot(CARD_CHECK_DOT), theme.getColor().mulAlpha(alpha * activeAmount));
            drawCheck(context, checkX + CARD_CHECK_DOT * HALF,
                    checkY + CARD_CHECK_DOT * HALF + CARD_CHECK_SIZE * CARD_CHECK_OFFSET,
                    CARD_CHECK_SIZE, theme.getWhite().mulAlpha(alpha * activeAmount));
        }

        SizedFont nameFont = TextRenderer.font(TextRole.CAPTION);
        float labelY = y + height - CARD_NAME_HEIGHT + (CARD_NAME_HEIGHT - nameFont.height()) * HALF - 0.5f;
        // A selected card shows a fully white name. Otherwise the name whitens with the equipped
        // amount, and hover lifts it further.
        Color nameColor = HoverPlates.liftText(theme.getGrayLight().mix(theme.getWhite(),
                selected ? 1f : activeAmount), theme, hoverAmount);
        context.drawScrollingTextCentered(nameFont, entry.getName(),
                x + padding, labelY, width - padding * 2f, nameColor.getRGBWithAlpha(alpha));

        CardSurface.border(context, x, y, width, height, theme, alpha);
        CardSurface.activeBorder(context, x, y, width, height, alpha, activeAmount, theme.getColor());
        if (selected) {
            context.drawRoundedBorder(x, y, width, height, HudMetrics.borderThickness(), CARD_RADIUS(),
                    theme.getWhite().mulAlpha(alpha * CARD_SELECTED_BORDER_ALPHA));
        }
        HoverPlates.pop(context, cardLifted);
    }

    /**
     * Dispatches by content: nametags, melee skins, item skins (flat icon or item stack) and
     * graffiti get flat previews and return. Every other entry builds the 3D mannequin from the
     * player skin, with cape and insectoid wing planes sorted among the body faces, and other
     * wings, hats and backpacks drawn on top afterwards.
     */
    private void renderMannequin(RenderContext context, CosmeticLibrary.Entry entry,
                                 float centerX, float centerY, float height, float width,
                                 float alpha, float yaw, Theme theme) {
        if (entry.getSlot() == Slot.NAMETAGS && entry.getNameTag() != null) {
            drawNameTagPreview(context, entry.getNameTag(), centerX, centerY, height, width, alpha, theme);
            return;
        }
        if (entry.getSlot() == Slot.MELEE && entry.getMelee() != null) {
            drawMeleeIcon(context, entry.getMelee(), centerX, centerY, height, width, alpha);
            return;
        }
        if (entry.getItemSkin() != null) {
            if (entry.getItemSkin().getCatalog().hasFlatIcons()) {
                drawFlatIcon(context, entry.getItemSkin().getIcon(), centerX, centerY,
                        height, width, SWORD_ICON_FIT, alpha);
            } else {
                drawItemPreview(context, entry.getItemSkin().getPreview(), centerX, centerY, height, width, alpha);
            }
            return;
        }
        if (entry.getSlot() == Slot.GRAFFITI && entry.getGraffiti() != null) {
            drawFlatIcon(context, entry.getGraffiti().getTexture(), centerX, centerY + GRAFFITI_CARD_Y,
                    height, width, GRAFFITI_ICON_FIT, alpha);
            return;
        }

        Identifier capeTexture = entry.getSlot() == Slot.CAPES ? entry.getTexture() : null;
        boolean hasWing = entry.getSlot() == Slot.WINGS && entry.getWing() != null;
        // 32 model units span 72% of the fitting height. A height of 100 gives 2.25 screen px per
        // unit.
        float pixel = height * 0.72f / 32f;
        float depth = height * 2.6f;
        // Player-skin entries ignore the requested yaw and face forward.
        float spin = entry.getSlot() == Slot.PLAYERSKINS ? PLAYERSKIN_SPIN : yaw;
        float sin = (float) Math.sin(spin);
        float cos = (float) Math.cos(spin);
        // Math.sin(pi) is about 1e-16, not 0. Without snapping, side faces would get a tiny
        // positive facing value and pass the culling test.
        if (Math.abs(sin) < 0.0001f) sin = 0f;
        if (Math.abs(cos) < 0.0001f) cos = 0f;

        Identifier skin = resolveSkin(entry);
        List<float[]> faces = new ArrayList<>();
        List<Identifier> textures = new ArrayList<>();
        boolean slim = isSlimSkin(entry);
        // Set before any face is added, so addQuadLean treats faces with this texture as body and
        // leaves them unbiased.
        bodySkin = skin;

        // Base layer: head, body, arms, legs.
        addSkinBox(faces, textures, skin, 0f, -12f, 0f, 8f, 8f, 8f, 0f, 0f);
        addSkinBox(faces, textures, skin, 0f, -2f, 0f, 8f, 12f, 4f, 16f, 16f);
        // On slim skins the arms are 3 wide and sit half a unit closer to the body, keeping them
        // flush with its sides.
        addSkinBox(faces, textures, skin, slim ? -5.5f : -6f, -2f, 0f, slim ? 3f : 4f, 12f, 4f, 40f, 16f);
        addSkinBox(faces, textures, skin, slim ? 5.5f : 6f, -2f, 0f, slim ? 3f : 4f, 12f, 4f, 32f, 48f);
        addSkinBox(faces, textures, skin, -2f, 10f, 0f, 4f, 12f, 4f, 0f, 16f);
        addSkinBox(faces, textures, skin, 2f, 10f, 0f, 4f, 12f, 4f, 16f, 48f);

        // Outer layer, slightly inflated.
        float inflate = 0.3f;
        // The outer layer repeats the base boxes, inflated by 0.3 on every side, with their own UV
        // origins.
        addSkinBox(faces, textures, skin, 0f, -12f, 0f, 8f, 8f, 8f, 32f, 0f, inflate);
        addSkinBox(faces, textures, skin, 0f, -2f, 0f, 8f, 12f, 4f, 16f, 32f, inflate);
        addSkinBox(faces, textures, skin, slim ? -5.5f : -6f, -2f, 0f, slim ? 3f : 4f, 12f, 4f,
                40f, 32f, inflate);
        addSkinBox(faces, textures, skin, slim ? 5.5f : 6f, -2f, 0f, slim ? 3f : 4f, 12f, 4f,
                48f, 48f, inflate);
        addSkinBox(faces, textures, skin, -2f, 10f, 0f, 4f, 12f, 4f, 0f, 32f, inflate);
        addSkinBox(faces, textures, skin, 2f, 10f, 0f, 4f, 12f, 4f, 0f, 48f, inflate);

        // Capes are the only case that ticks AnimationRegistry here, right before the cape faces
        // are added.
        if (capeTexture != null) {
            AnimationRegistry.tick();
            addCapeBox(faces, textures, capeTexture);
        }
        // Insectoid wings become flat planes inside the sorted face list. Every other wing type is
        // drawn later by drawWingModel as a separate model.
        if (hasWing && entry.getWing().getType() == WingCatalog.Type.INSECTOID) {
            addWingPlanes(faces, textures, entry.getWing().getTexture());
        }

        // Painter's order: sort faces back to front by their rotated depth.
        int count = faces.size();
        Integer[] order = new Integer[count];
        float[] depthKeys = new float[count];
        float[] facing = new float[count];
        for (int index = 0; index < count; index++) {
            float[] face = faces.get(index);
            // The key is the depth of the face's sort centre after rotating by the yaw. At
            // FACING_BACK it is -sortZ * pixel, so faces further forward on the body get smaller
            // keys and are drawn first, behind those nearer the viewer.
            depthKeys[index] = -(face[14] * pixel) * sin + face[15] * pixel * cos;
            // The z of the rotated normal. Faces at or below 0 point away from the viewer and are
            // skipped when drawing.
            facing[index] = -face[6] * sin + face[7] * cos;
            order[index] = index;
        }
        Arrays.sort(order, (first, second) -> Float.compare(depthKeys[first], depthKeys[second]));

        // A soft shadow 18 units wide, 16 units below centre, under the feet.
        context.drawRoundedRect(centerX - 9f * pixel, centerY + 16f * pixel, 18f * pixel, 3.2f, CHIP_RADIUS(),
                Color.BLACK.mulAlpha(alpha * 0.3f));

        // Consecutive faces that share a texture share one batch. Because faces are depth-ordered,
        // textures can interleave and reopen batches several times.
        Identifier boundTexture = null;
        BufferBuilder builder = null;
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        for (Integer faceIndex : order) {
            int index = faceIndex;
            if (facing[index] <= 0f) continue;

            float[] face = faces.get(index);
            float x0 = face[0];
            float z0 = face[1];
            float x1 = face[2];
            float z1 = face[3];
            float top = face[4];
            float bottom = face[5];
            float u0 = face[8];
            float u1 = face[9];
            float v0 = face[10];
            float v1 = face[11];
            float topZ0 = face[12];
            float topZ1 = face[13];
            // Top corners use the top z values and bottom corners the base z values, which lets
            // capes and wings lean.
            float[] topLeft = project(x0, top, topZ0, sin, cos, pixel, depth, centerX, centerY);
            float[] bottomLeft = project(x0, bottom, z0, sin, cos, pixel, depth, centerX, centerY);
            float[] bottomRight = project(x1, bottom, z1, sin, cos, pixel, depth, centerX, centerY);
            float[] topRight = project(x1, top, topZ1, sin, cos, pixel, depth, centerX, centerY);

            // Brightness runs from 60% for edge-on faces to 100% for faces pointing straight at
            // the viewer. A facing of 0.5 gives 204.
            int shade = (int) (255f * (0.6f + 0.4f * Math.min(1f, facing[index])));
            int color = new Color(shade, shade, shade).mulAlpha(alpha).getRGB();

            Identifier texture = textures.get(index);
            // Before switching textures, the open batch is closed with the end call matching the
            // texture it was opened for. Shader and textured batches must not be mixed.
            if (boundTexture == null || !boundTexture.equals(texture)) {
                if (builder != null) {
                    if (CapeResolver.isShaderCape(boundTexture)) {
                        ShapeRenderer.endBatchedShaderQuads(builder);
                    } else {
                        ShapeRenderer.endBatchedTexturedQuads(builder);
                    }
                }
                boundTexture = texture;
                if (CapeResolver.isShaderCape(texture)) {
                    builder = ShapeRenderer.beginBatchedShaderQuads(CapeResolver.isHolyCape(texture)
                            ? ShapeRenderer.blockHolyProgram : ShapeRenderer.blockStarfieldProgram, alpha);
                } else {
                    builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
                }
            }

            // Shader capes are drawn without UVs through their own program.
            if (CapeResolver.isShaderCape(texture)) {
                builder.addVertex(matrix, topLeft[0], topLeft[1], 0f).setColor(color);
                builder.addVertex(matrix, bottomLeft[0], bottomLeft[1], 0f).setColor(color);
                builder.addVertex(matrix, bottomRight[0], bottomRight[1], 0f).setColor(color);
                builder.addVertex(matrix, topRight[0], topRight[1], 0f).setColor(color);
            } else {
                builder.addVertex(matrix, topLeft[0], topLeft[1], 0f).setUv(u0, v0).setColor(color);
                builder.addVertex(matrix, bottomLeft[0], bottomLeft[1], 0f).setUv(u0, v1).setColor(color);
                builder.addVertex(matrix, bottomRight[0], bottomRight[1], 0f).setUv(u1, v1).setColor(color);
                builder.addVertex(matrix, topRight[0], topRight[1], 0f).setUv(u1, v0).setColor(color);
            }
        }
        // Closes the last open batch, if any face was drawn at all.
        if (builder != null) {
            if (CapeResolver.isShaderCape(boundTexture)) {
                ShapeRenderer.endBatchedShaderQuads(builder);
            } else {
                ShapeRenderer.endBatchedTexturedQuads(builder);
            }
        }

        // These overlays are drawn after the body in their own batches, so they always cover it
        // regardless of depth.
        if (hasWing && entry.getWing().getType() != WingCatalog.Type.INSECTOID) {
            drawWingModel(context, entry.getWing(), centerX, centerY, pixel, width, height, alpha);
        }
        if (entry.getSlot() == Slot.HATS && entry.getHat() != null) {
            drawHatModel(context, entry.getHat(), centerX, centerY, pixel, alpha);
        }
        if (entry.getSlot() == Slot.BACKPACKS && entry.getBackpack() != null) {
            drawBackpackModel(context, entry.getBackpack(), centerX, centerY, pixel, alpha);
        }
    }

    /**
     * Prefers the model card built for the skin and falls back to the flat icon when the builder
     * returns none.
     */
    private void drawMeleeIcon(RenderContext context, MeleeSkin skin,
                               float centerX, float centerY, float height, float width, float alpha) {
        MeleeCardBuilder.Card card = MeleeCardBuilder.get(skin);
        if (card != null) {
            drawMeleeModel(context, skin, card, centerX, centerY, height, width, alpha);
            return;
        }
        drawFlatIcon(context, skin.getIcon(), centerX, centerY + MELEE_ICON_Y,
                height, width, MELEE_ICON_FIT, alpha);
    }

    /**
     * Skipped while the fade is below half alpha or when no preview area is recorded. The scissor
     * rounds the far edges up so partly covered pixels stay visible. The 16 px GUI item is scaled
     * to fit: a size of 50 gives a scale of 3.125.
     */
    private void drawItemPreview(RenderContext context, ItemStack stack,
                                 float centerX, float centerY, float height, float width, float alpha) {
        if (alpha < ITEM_PREVIEW_MIN_ALPHA || !previewClip.isValid()) return;
        float size = Math.min(height, width) * ITEM_PREVIEW_FIT;
        context.enableItemScissor((int) previewClip.x(), (int) previewClip.y(),
                (int) Math.ceil(previewClip.x() + previewClip.width()),
                (int) Math.ceil(previewClip.y() + previewClip.height()));
        context.pushMatrix();
        context.pose().translate(centerX - size * HALF, centerY - size * HALF);
        context.pose().scale(size / GUI_ITEM_SIZE, size / GUI_ITEM_SIZE);
        context.item(stack, 0, 0);
        context.popMatrix();
        context.disableItemScissor();
    }

    /**
     * Draws the whole texture (UV 0 to 1) as a square of side min(height, width) * fit, centred on
     * the given point.
     */
    private void drawFlatIcon(RenderContext context, Identifier texture,
                              float centerX, float centerY, float height, float width,
                              float fit, float alpha) {
        float size = Math.min(height, width) * fit;
        float half = size * HALF;
        float left = centerX - half;
        float top = centerY - half;

        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        builder.addVertex(matrix, left, top, 0f).setUv(0f, 0f).setColor(color);
        builder.addVertex(matrix, left, top + size, 0f).setUv(0f, 1f).setColor(color);
        builder.addVertex(matrix, left + size, top + size, 0f).setUv(1f, 1f).setColor(color);
        builder.addVertex(matrix, left + size, top, 0f).setUv(1f, 0f).setColor(color);
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    /**
     * quads holds 16 floats per quad: four corners of x, y, u, v in card space. The scale fits the
     * card's width and height into the box, then takes 86% of that.
     */
    private void drawMeleeModel(RenderContext context, MeleeSkin skin, MeleeCardBuilder.Card card,
                                float centerX, float centerY, float height, float width, float alpha) {
        float scale = Math.min(width / card.width(), height / card.height()) * MELEE_MODEL_FIT;
        float centerYOffset = centerY + MELEE_ICON_Y;
        float[] quads = card.quads();

        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(skin.getTexture());
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        for (int base = 0; base < quads.length; base += 16) {
            for (int corner = 0; corner < 4; corner++) {
                int offset = base + corner * 4;
                builder.addVertex(matrix,
                                centerX + quads[offset] * scale,
                                centerYOffset + quads[offset + 1] * scale, 0f)
                        .setUv(quads[offset + 2], quads[offset + 3])
                        .setColor(color);
            }
        }
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    /**
     * Flattens the hat model once per hat key and sorts its faces by mean depth, back first. A
     * missing model still caches an empty list, so the lookup is not repeated.
     */
    private List<float[]> getCachedHat(HatCatalog.Hat hat) {
        if (HAT_CACHE.containsKey(hat.getKey())) {
            return HAT_CACHE.get(hat.getKey());
        }
        GeoModel model = HatCatalog.model(hat);
        List<float[]> faces = new ArrayList<>();
        if (model != null) {
            Matrix4fStack stack = new Matrix4fStack(32);
            Vector3f scratch = new Vector3f();
            for (GeoBone bone : model.roots) {
                collectWingPartCached(bone, stack, faces, scratch);
            }
            faces.sort((first, second) -> Float.compare(first[16], second[16]));
        }
        HAT_CACHE.put(hat.getKey(), faces);
        return faces;
    }

    /**
     * Cached coordinates are in sixteenths of a unit, so they are scaled back by 16 * pixel. x is
     * subtracted to mirror the model for the back view.
     */
    private void drawHatModel(RenderContext context, HatCatalog.Hat hat,
                              float centerX, float centerY, float pixel, float alpha) {
        List<float[]> faces = getCachedHat(hat);
        if (faces == null || faces.isEmpty()) return;
        Identifier texture = hat.getTexture();
        float scale = 16f * pixel * HAT_CARD_SCALE;
        float top = centerY + HAT_CARD_Y * pixel;
        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        for (float[] face : faces) {
            builder.addVertex(matrix, centerX - face[0] * scale, top + face[1] * scale, 0f).setUv(face[2], face[3]).setColor(color);
            builder.addVertex(matrix, centerX - face[4] * scale, top + face[5] * scale, 0f).setUv(face[6], face[7]).setColor(color);
            builder.addVertex(matrix, centerX - face[8] * scale, top + face[9] * scale, 0f).setUv(face[10], face[11]).setColor(color);
            builder.addVertex(matrix, centerX - face[12] * scale, top + face[13] * scale, 0f).setUv(face[14], face[15]).setColor(color);
        }
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    /**
     * Same as getCachedHat, but recenters and height-limits the faces before sorting.
     */
    private List<float[]> getCachedBackpack(BackpackCatalog.Backpack backpack) {
        if (BACKPACK_CACHE.containsKey(backpack.getKey())) {
            return BACKPACK_CACHE.get(backpack.getKey());
        }
        GeoModel model = BackpackCatalog.model(backpack);
        List<float[]> faces = new ArrayList<>();
        if (model != null) {
            Matrix4fStack stack = new Matrix4fStack(32);
            Vector3f scratch = new Vector3f();
            for (GeoBone bone : model.roots) {
                collectWingPartCached(bone, stack, faces, scratch);
            }
            recenterFaces(faces);
            faces.sort((first, second) -> Float.compare(first[16], second[16]));
        }
        BACKPACK_CACHE.put(backpack.getKey(), faces);
        return faces;
    }

    /**
     * Static caches shared by every page instance. Nothing shown removes entries, so a key's faces
     * are built once per run.
     */
    private static final Map<String, List<float[]>> HAT_CACHE = new HashMap<>();
    private static final Map<String, List<float[]>> BACKPACK_CACHE = new HashMap<>();
    private static final float BACKPACK_CARD_MAX_HEIGHT = 1.3f;

    // Centers the faces on the origin and shrinks them to at most BACKPACK_CARD_MAX_HEIGHT tall.
    private void recenterFaces(List<float[]> faces) {
        if (faces.isEmpty()) return;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (float[] face : faces) {
            for (int offset = 0; offset < 16; offset += 4) {
                minX = Math.min(minX, face[offset]);
                maxX = Math.max(maxX, face[offset]);
                minY = Math.min(minY, face[offset + 1]);
                maxY = Math.max(maxY, face[offset + 1]);
            }
        }
        float midX = (minX + maxX) / 2f;
        float midY = (minY + maxY) / 2f;
        float spanY = maxY - minY;
        float shrink = spanY > BACKPACK_CARD_MAX_HEIGHT ? BACKPACK_CARD_MAX_HEIGHT / spanY : 1f;
        for (float[] face : faces) {
            for (int offset = 0; offset < 16; offset += 4) {
                face[offset] = (face[offset] - midX) * shrink;
                face[offset + 1] = (face[offset + 1] - midY) * shrink;
            }
        }
    }

    private void drawBackpackModel(RenderContext context, BackpackCatalog.Backpack backpack,
                                   float centerX, float centerY, float pixel, float alpha) {
        List<float[]> faces = getCachedBackpack(backpack);
        if (faces == null || faces.isEmpty()) return;
        Identifier texture = backpack.getTexture();
        float scale = 16f * pixel * BACKPACK_CARD_SCALE;
        float top = centerY + BACKPACK_CARD_Y * pixel;
        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        for (float[] face : faces) {
            builder.addVertex(matrix, centerX - face[0] * scale, top + face[1] * scale, 0f).setUv(face[2], face[3]).setColor(color);
            builder.addVertex(matrix, centerX - face[4] * scale, top + face[5] * scale, 0f).setUv(face[6], face[7]).setColor(color);
            builder.addVertex(matrix, centerX - face[8] * scale, top + face[9] * scale, 0f).setUv(face[10], face[11]).setColor(color);
            builder.addVertex(matrix, centerX - face[12] * scale, top + face[13] * scale, 0f).setUv(face[14], face[15]).setColor(color);
        }
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    /**
     * Builds and caches player-model faces for a catalog skin in the same way as backpacks:
     * flattened, recentred, height-limited and depth-sorted.
     */
    private List<float[]> getCachedSkin(SkinCatalog.Skin skin) {
        if (SKIN_CACHE.containsKey(skin.getKey())) {
            return SKIN_CACHE.get(skin.getKey());
        }
        GeoModel model = SkinCatalog.model(skin);
        List<float[]> faces = new ArrayList<>();
        if (model != null) {
            Matrix4fStack stack = new Matrix4fStack(32);
            Vector3f scratch = new Vector3f();
            for (GeoBone bone : model.roots) {
                collectWingPartCached(bone, stack, faces, scratch);
            }
            recenterFaces(faces);
            faces.sort((first, second) -> Float.compare(first[16], second[16]));
        }
        SKIN_CACHE.put(skin.getKey(), faces);
        return faces;
    }

    /**
     * Draws the cached skin faces mirrored around centerX, scaled by SKIN_CARD_SCALE, with one
     * texture in a single batch.
     */
    private void drawSkinModel(RenderContext context, SkinCatalog.Skin skin,
                               float centerX, float centerY, float pixel, float alpha) {
        List<float[]> faces = getCachedSkin(skin);
        if (faces == null || faces.isEmpty()) return;
        Identifier texture = skin.getTexture();
        float scale = 16f * pixel * SKIN_CARD_SCALE;
        float top = centerY + SKIN_CARD_Y * pixel;
        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        for (float[] face : faces) {
            builder.addVertex(matrix, centerX - face[0] * scale, top + face[1] * scale, 0f).setUv(face[2], face[3]).setColor(color);
            builder.addVertex(matrix, centerX - face[4] * scale, top + face[5] * scale, 0f).setUv(face[6], face[7]).setColor(color);
            builder.addVertex(matrix, centerX - face[8] * scale, top + face[9] * scale, 0f).setUv(face[10], face[11]).setColor(color);
            builder.addVertex(matrix, centerX - face[12] * scale, top + face[13] * scale, 0f).setUv(face[14], face[15]).setColor(color);
        }
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    private static final Map<String, List<float[]>> SKIN_CACHE = new HashMap<>();

    private void addSkinBox(List<float[]> faces, List<Identifier> textures, Identifier texture,
                            float centerX, float centerY, float centerZ,
                            float width, float height, float depth, float u, float v) {
        addSkinBox(faces, textures, texture, centerX, centerY, centerZ, width, height, depth, u, v, 0f);
    }

    // Adds the four side faces of a skin box, with UVs laid out as in a 64x64 player skin.
    private void addSkinBox(List<float[]> faces, List<Identifier> textures, Identifier texture,
                            float centerX, float centerY, float centerZ,
                            float width, float height, float depth, float u, float v, float inflate) {
        // These fields are overwritten by each box added; addCapeBox writes them as well.
        this.boxCx = centerX;
        this.boxCz = centerZ;
        float textureSize = 64f;
        float halfWidth = width / 2f + inflate;
        float halfHeight = height / 2f + inflate;
        float halfDepth = depth / 2f + inflate;
        float top = centerY - halfHeight;
        float bottom = centerY + halfHeight;
        // Example: the body box at u 16, v 16, 8 wide, 12 tall and 4 deep gives a front face
        // spanning u 20 to 28 and v 20 to 32 out of 64. Only the four sides are added; tops and
        // bottoms are never shown.
        float vTop = (v + depth) / textureSize;
        float vBottom = (v + depth + height) / textureSize;
        addQuad(faces, textures, texture, centerX - halfWidth, centerZ + halfDepth, centerX + halfWidth, centerZ + halfDepth,
                top, bottom, 0f, 1f,
                (u + depth) / textureSize, (u + depth + width) / textureSize, vTop, vBottom);
        addQuad(faces, textures, texture, centerX + halfWidth, centerZ + halfDepth, centerX + halfWidth, centerZ - halfDepth,
                top, bottom, 1f, 0f,
                u / textureSize, (u + depth) / textureSize, vTop, vBottom);
        addQuad(faces, textures, texture, centerX + halfWidth, centerZ - halfDepth, centerX - halfWidth, centerZ - halfDepth,
                top, bottom, 0f, -1f,
                (u + 2f * depth + width) / textureSize, (u + 2f * depth + 2f * width) / textureSize, vTop, vBottom);
        addQuad(faces, textures, texture, centerX - halfWidth, centerZ - halfDepth, centerX - halfWidth, centerZ + halfDepth,
                top, bottom, -1f, 0f,
                (u + depth + width) / textureSize, (u + 2f * depth + width) / textureSize, vTop, vBottom);
    }

    /**
     * Two flat planes behind the back, running from 1 unit out at depth -2.7 to 16 units out at
     * depth -6.5. Their normal faces -z, so they show only from behind. The right plane's u range
     * is reversed to mirror the texture.
     */
    private void addWingPlanes(List<float[]> faces, List<Identifier> textures, Identifier texture) {
        float textureSize = 64f;
        float top = -9f;
        float bottom = 7f;
        float rootZ = -2.7f;
        float tipZ = -6.5f;
        float rootX = 1f;
        float tipX = 16f;
        float[] rightUv = {0f, 0f, 19f, 24f};
        float[] leftUv = {0f, 24f, 19f, 48f};
        addQuadLean(faces, textures, texture, tipX, tipZ, rootX, rootZ, top, bottom, 0f, -1f,
                rightUv[2] / textureSize, rightUv[0] / textureSize, rightUv[1] / textureSize, rightUv[3] / textureSize,
                tipZ, rootZ);
        addQuadLean(faces, textures, texture, -tipX, tipZ, -rootX, rootZ, top, bottom, 0f, -1f,
                leftUv[0] / textureSize, leftUv[2] / textureSize, leftUv[1] / textureSize, leftUv[3] / textureSize,
                tipZ, rootZ);
    }

    /**
     * Cached wing faces plus the largest horizontal and vertical distance from the anchor. The
     * distances are in the same units as the faces' screen offsets.
     */
    private record WingPreview(List<float[]> faces, float horizontalExtent, float verticalExtent) {}

    private static final Map<WingCatalog.Type, WingPreview> WING_CACHE = new HashMap<>();

    /**
     * A missing model returns null without caching, so it is looked up again next time. The type's
     * preview offset, z offset and scale are applied before flattening. The extents include
     * WING_CARD_Y, so they measure distance from the drawing centre.
     */
    private WingPreview getCachedWing(WingCatalog.Type type) {
        if (WING_CACHE.containsKey(type)) {
            return WING_CACHE.get(type);
        }
        GeoModel model = WingCatalog.model(type);
        if (model == null) {
            return null;
        }
        List<float[]> faces = new ArrayList<>();
        Matrix4fStack stack = new Matrix4fStack(WING_MODEL_STACK_DEPTH);
        stack.translate(0f, type.getPreviewOffsetY(), type.getOffsetZ());
        stack.scale(type.getScale());
        Vector3f scratch = new Vector3f();
        for (GeoBone bone : model.roots) {
            collectWingPartCached(bone, stack, faces, scratch);
        }
        faces.sort((first, second) -> Float.compare(first[16], second[16]));
        float horizontal = 0f;
        float vertical = 0f;
        for (float[] face : faces) {
            for (int corner = 0; corner < 4; corner++) {
                horizontal = Math.max(horizontal, Math.abs(face[corner * 4] * 16f * WING_CARD_SCALE));
                vertical = Math.max(vertical, Math.abs(WING_CARD_Y + face[corner * 4 + 1] * 16f * WING_CARD_SCALE));
            }
        }
        WingPreview preview = new WingPreview(faces, horizontal, vertical);
        WING_CACHE.put(type, preview);
        return preview;
    }

    /**
     * Bundled wing types shrink pixel so that twice each extent fits 94% of the box. They are
     * never enlarged. Example: width 100, pixel 2 and a horizontal extent of 30 give 94 / 120,
     * about 0.78.
     */
    private void drawWingModel(RenderContext context, WingCatalog.Wing wing, float centerX, float centerY,
                               float pixel, float width, float height, float alpha) {
        WingPreview preview = getCachedWing(wing.getType());
        if (preview == null) {
            return;
        }
        if (wing.getType().isBundled()) {
            pixel *= Math.min(1f,
                    Math.min(preview.horizontalExtent() > 0f
                            ? width * WING_PREVIEW_FIT / (2f * preview.horizontalExtent() * pixel) : 1f,
                            preview.verticalExtent() > 0f
                            ? height * WING_PREVIEW_FIT / (2f * preview.verticalExtent() * pixel) : 1f));
        }
        Identifier texture = wing.getTexture();
        float scale = 16f * pixel * WING_CARD_SCALE;
        float top = centerY + WING_CARD_Y * pixel;
        BufferBuilder builder = ShapeRenderer.beginBatchedTexturedQuads(texture);
        Matrix4f matrix = MatrixScratch.toMatrix4f(context.pose());
        int color = Color.WHITE.mulAlpha(alpha).getRGB();
        for (float[] face : preview.faces()) {
            builder.addVertex(matrix, centerX - face[0] * scale, top + face[1] * scale, 0f).setUv(face[2], face[3]).setColor(color);
            builder.addVertex(matrix, centerX - face[4] * scale, top + face[5] * scale, 0f).setUv(face[6], face[7]).setColor(color);
            builder.addVertex(matrix, centerX - face[8] * scale, top + face[9] * scale, 0f).setUv(face[10], face[11]).setColor(color);
            builder.addVertex(matrix, centerX - face[12] * scale, top + face[13] * scale, 0f).setUv(face[14], face[15]).setColor(color);
        }
        ShapeRenderer.endBatchedTexturedQuads(builder);
    }

    // Flattens a bone tree into faces of 4 corners (x, -y, u, v) plus their mean depth at index 16.
    private void collectWingPartCached(GeoBone bone, Matrix4fStack stack, List<float[]> faces, Vector3f scratch) {
        if (bone.isHidden()) {
            return;
        }
        stack.pushMatrix();
        stack.translate(-bone.getOffsetX() / 16f, bone.getOffsetY() / 16f, bone.getOffsetZ() / 16f);
        stack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        if (bone.getRotZ() != 0f) {
            stack.rotateZ(bone.getRotZ());
        }
        if (bone.getRotY() != 0f) {
            stack.rotateY(bone.getRotY());
        }
        if (bone.getRotX() != 0f) {
            stack.rotateX(bone.getRotX());
        }
        stack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        stack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        for (GeoCube cube : bone.cubes) {
            stack.pushMatrix();
            stack.translate(cube.pivot.x / 16f, cube.pivot.y / 16f, cube.pivot.z / 16f);
            if (cube.rotation.z != 0f) {
                stack.rotateZ(cube.rotation.z);
            }
            if (cube.rotation.y != 0f) {
                stack.rotateY(cube.rotation.y);
            }
            if (cube.rotation.x != 0f) {
                stack.rotateX(cube.rotation.x);
            }
            stack.translate(-cube.pivot.x / 16f, -cube.pivot.y / 16f, -cube.pivot.z / 16f);
            for (GeoFace face : cube.faces) {
                if (face == null) continue;
                // 17 floats per face; null faces are skipped.
                float[] data = new float[17];
                float depthSum = 0f;
                for (int corner = 0; corner < 4; corner++) {
                    GeoVertex vertex = face.corners[corner];
                    stack.transformPosition(vertex.position.x, vertex.position.y, vertex.position.z, scratch);
                    data[corner * 4] = scratch.x();
                    data[corner * 4 + 1] = -scratch.y();
                    data[corner * 4 + 2] = vertex.u;
                    data[corner * 4 + 3] = vertex.v;
                    depthSum += scratch.z();
                }
                data[16] = depthSum / 4f;
                faces.add(data);
            }
            stack.popMatrix();
        }
        for (GeoBone child : bone.children) {
            collectWingPartCached(child, stack, faces, scratch);
        }
        stack.popMatrix();
    }

    /**
     * The cape's top edge sits at leanZ and its bottom edge at backZ, 0.4 further back, so it
     * hangs at an angle. It is built from the back face, the front face (0.5 nearer the body) and
     * two thin side strips.
     */
    private void addCapeBox(List<float[]> faces, List<Identifier> textures, Identifier texture) {
        float halfWidth = 5f;
        float top = -8f;
        float bottom = 12f;
        float leanZ = -2.4f;
        float backZ = -2.8f;
        float thickness = 0.5f;
        boxCx = 0f;
        boxCz = (leanZ + backZ) * 0.5f;
        float vTop = 0.03125f;
        float vBottom = 0.53125f;
        addQuadLean(faces, textures, texture, halfWidth, backZ, -halfWidth, backZ, top, bottom, 0f, -1f,
                0.015625f, 0.171875f, vTop, vBottom, leanZ, leanZ);
        addQuadLean(faces, textures, texture, -halfWidth, backZ + thickness, halfWidth, backZ + thickness,
                top, bottom, 0f, 1f, 0.1875f, 0.34375f, vTop, vBottom, leanZ + thickness, leanZ + thickness);
        addQuadLean(faces, textures, texture, halfWidth, backZ + thickness, halfWidth, backZ, top, bottom, 1f, 0f,
                0.171875f, 0.1875f, vTop, vBottom, leanZ + thickness, leanZ);
        addQuadLean(faces, textures, texture, -halfWidth, backZ, -halfWidth, backZ + thickness, top, bottom, -1f, 0f,
                0f, 0.015625f, vTop, vBottom, leanZ, leanZ + thickness);
        if (CapeResolver.isShaderCape(texture)) {
            // Shader capes carry the logo on their back.
            addQuadLean(faces, textures, Identifier.fromNamespaceAndPath("evolution", "icons/logo.png"),
                    halfWidth, backZ - 0.1f, -halfWidth, backZ - 0.1f, -3f, 7f, 0f, -1f,
                    1f, 0f, 0f, 1f, leanZ - 0.1f, leanZ - 0.1f);
        }
    }

    /**
     * A vertical quad: the top edge uses the same z values as the bottom.
     */
    private void addQuad(List<float[]> faces, List<Identifier> textures, Identifier texture,
                         float x0, float z0, float x1, float z1, float top, float bottom,
                         float normalX, float normalZ, float u0, float u1, float v0, float v1) {
        addQuadLean(faces, textures, texture, x0, z0, x1, z1, top, bottom, normalX, normalZ, u0, u1, v0, v1, z0, z1);
    }

    // Face layout: x0, z0, x1, z1, top, bottom, normal x/z, u0, u1, v0, v1, top z0/z1, depth center x/z.
    private void addQuadLean(List<float[]> faces, List<Identifier> textures, Identifier texture,
                             float x0, float z0, float x1, float z1, float top, float bottom,
                             float normalX, float normalZ, float u0, float u1, float v0, float v1,
                             float topZ0, float topZ1) {
        float sortX = (x0 + x1) * 0.5f;
        float sortZ = (z0 + z1 + topZ0 + topZ1) * 0.25f;
        // Biases non-body faces in depth so they sort apart from the skin.
        if (texture != null && !texture.equals(bodySkin)) {
            sortZ -= 2.5f;
        }
        faces.add(new float[]{x0, z0, x1, z1, top, bottom, normalX, normalZ, u0, u1, v0, v1, topZ0, topZ1, sortX, sortZ});
        textures.add(texture);
    }

    /**
     * Uses the entry's uploaded skin texture if there is one, then the local player's skin, then
     * the default skin. Any exception while reading the player's skin falls through to the
     * default.
     */
    private Identifier resolveSkin(CosmeticLibrary.Entry entry) {
        if (entry != null && entry.getPlayerSkin() != null) {
            Identifier texture = entry.getPlayerSkin().getTexture();
            if (texture != null) {
                return texture;
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            try {
                return mc.player.getSkin().body().texturePath();
            } catch (Exception ignored) {
                // fall back to the default skin
            }
        }
        return DefaultPlayerSkin.getDefaultTexture();
    }

    /**
     * Same order as resolveSkin: the entry's own flag, then the local player's model name, and
     * false if neither is available or the lookup throws.
     */
    private boolean isSlimSkin(CosmeticLibrary.Entry entry) {
        if (entry != null && entry.getPlayerSkin() != null) {
            return entry.getPlayerSkin().isSlim();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            try {
                return mc.player.getSkin().model().name().equals("SLIM");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Orthographic projection: rotates around the vertical axis and maps y straight down. Example:
     * x 4, z 0, cos -1 and a scale of 2 lands 8 px left of centre.
     */
    private float[] project(float x, float y, float z, float sin, float cos, float scale,
                            float depth, float centerX, float centerY) {
        return new float[]{centerX + (x * scale * cos + z * scale * sin), centerY + y * scale};
    }

    /**
     * Sizes the font from the model height, then scales the plate and name about the centre so the
     * plate fits 92% of the width. Example: a 115 wide plate in a 100 wide box gets a scale of
     * 0.8. The colour comes from the tag's colorizer.
     */
    private void drawNameTagPreview(RenderContext context, NameTagCatalog.NameTag tag,
                                    float centerX, float centerY, float height, float width,
                                    float alpha, Theme theme) {
        SizedFont font = Fonts.SEMIBOLD.getFont(
                Math.max(NAMETAG_PREVIEW_MIN_SIZE, height * NAMETAG_PREVIEW_SIZE_RATIO));
        String name = previewName();
        float textWidth = font.width(name);
        float plateWidth = textWidth + NAMETAG_PREVIEW_PAD_X * 2f;
        float plateHeight = font.height() + NAMETAG_PREVIEW_PAD_Y * 2f;
        float available = width * NAMETAG_PREVIEW_FIT;
        float fit = plateWidth > available && plateWidth > 0f ? available / plateWidth : 1f;

        context.pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().scale(fit, fit);
        context.pose().translate(-centerX, -centerY);

        CornerRadii plateRadius = RadiusFactory.all(RadiusRole.CONTROL);
        context.drawRoundedRect(centerX - plateWidth / 2f, centerY - plateHeight / 2f,
                plateWidth, plateHeight, plateRadius,
                Color.BLACK.withAlpha(NAMETAG_PREVIEW_PLATE_ALPHA).mulAlpha(alpha));
        ShapeRenderer.drawRoundedBorder(context.pose(),
                centerX - plateWidth / 2f, centerY - plateHeight / 2f, plateWidth, plateHeight,
                HudMetrics.borderHairline(), plateRadius, theme.getForegroundStroke().mulAlpha(alpha));
        context.drawText(font, name, centerX - textWidth / 2f, centerY - font.height() / 2f,
                NameTagCatalog.colorizer(tag, alpha));

        context.popMatrix();
    }

    /**
     * Uses the local player's scoreboard name, or the fallback when no player exists (for example
     * on the title screen).
     */
    private String previewName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? NAMETAG_PREVIEW_FALLBACK : mc.player.getScoreboardName();
    }

    /**
     * Two pill bars rotated 45 degrees form the tick: a long vertical one and a short horizontal
     * one meeting at the centre. The stroke is at least 1.2. With size 6.5 the legs are about 4.0
     * and 2.2.
     */
    private void drawCheck(RenderContext context, float centerX, float centerY, float size, Color color) {
        float stroke = Math.max(1.2f, size * 0.22f);
        context.pushMatrix();
        context.pose().translate(centerX, centerY);
        context.pose().rotate((float) Math.toRadians(45));
        float longLeg = size * 0.62f;
        float shortLeg = size * 0.34f;
        context.drawRoundedRect(-stroke / 2f, -longLeg, stroke, longLeg + stroke / 2f,
                RadiusFactory.pill(stroke), color);
        context.drawRoundedRect(-shortLeg, -stroke / 2f, shortLeg + stroke / 2f, stroke,
                RadiusFactory.pill(stroke), color);
        context.popMatrix();
    }

    /**
     * The message is chosen in priority order: an active search, then online sync being off on the
     * player-skin tab, then no uploaded skins, then a generic empty slot. The title and hint are
     * centred as one block in the grid area.
     */
    private void renderEmpty(RenderContext context, float x, float y, float width, float bottom,
                             float alpha, Theme theme, boolean searchActive) {
        SizedFont titleFont = TextRenderer.font(TextRole.HEADING);
        SizedFont hintFont = TextRenderer.font(TextRole.MICRO);
        boolean playerskins = selectedSlot == Slot.PLAYERSKINS;
        boolean syncOff = playerskins && !CosmeticsModule.INSTANCE.syncSetting.isEnabled();
        String title = searchActive ? EMPTY_SEARCH_TITLE
                : syncOff ? EMPTY_SYNC_OFF_TITLE
                : playerskins ? EMPTY_PLAYERSKIN_TITLE
                : EMPTY_SLOT_TITLE;
        String hint = searchActive ? EMPTY_SEARCH_HINT
                : syncOff ? EMPTY_SYNC_OFF_HINT
                : playerskins ? EMPTY_PLAYERSKIN_HINT
                : EMPTY_SLOT_HINT;
        float gap = ResolvedTheme.current().spacing(SpacingStep.MD);
        float blockHeight = titleFont.height() + gap + hintFont.height();
        float centerX = x + width * HALF;
        float startY = y + (Math.max(0f, bottom - y) - blockHeight) * HALF;
        context.drawText(titleFont, title, centerX - titleFont.width(title) * HALF, startY,
                ResolvedTheme.current().color(ColorRole.ON_SURFACE_MUTED).mulAlpha(alpha));
        context.drawText(hintFont, hint, centerX - hintFont.width(hint) * HALF,
                startY + titleFont.height() + gap,
                ResolvedTheme.current().color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha));
    }

    /**
     * Hit-tests, in order: the bind chip, tabs, the stage button, and the grid. The first hit
     * returns true. Any click other than the chip cancels a key capture. Clicking a card selects
     * it, and clicking the card already selected toggles its equip.
     */
    public boolean handleMouseClicked(double mouseX, double mouseY, String searchQuery) {
        if (hasInspectBind() && bindBounds.isValid() && bindBounds.contains(mouseX, mouseY)) {
            binding = !binding;
            playClick();
            return true;
        }
        binding = false;
        int tabIndex = tabBounds.indexAt(mouseX, mouseY);
        // Guards against indexes left from a frame whose slot list had more entries.
        if (tabIndex >= 0 && tabIndex < visibleSlots.size()) {
            Slot slot = visibleSlots.get(tabIndex);
            if (slot != selectedSlot) {
                selectedSlot = slot;
                releaseCardState();
                restartReveal();
                // The caller reads this through consumeScrollReset, so the new slot's grid starts
                // at the top.
                scrollResetRequested = true;
                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playTab();
                }
            }
            return true;
        }

        // Toggles the entry the stage is showing; resolveSelection stored it in selectedEntries
        // during the last render.
        if (buttonBounds.isValid() && buttonBounds.contains(mouseX, mouseY)) {
            CosmeticLibrary.Entry entry = selectedEntries.get(selectedSlot);
            if (entry != null) {
                CosmeticLibrary.getInstance().toggle(entry);
                // Zeroing the timestamp makes the next refreshSummary run at once instead of
                // waiting out the throttle.
                summaryRefreshedAt = 0L;
                playClick();
            }
            return true;
        }

        // Card bounds are recorded even for cards scrolled out of the viewport, so the click must
        // first land inside the grid.
        if (!gridBounds.contains(mouseX, mouseY)) {
            return false;
        }
        int index = cardBounds.indexAt(mouseX, mouseY);
        if (index >= 0 && index < cardEntries.size()) {
            CosmeticLibrary.Entry entry = cardEntries.get(index);
            if (selectedEntries.get(selectedSlot) == entry) {
                CosmeticLibrary.getInstance().toggle(entry);
                summaryRefreshedAt = 0L;
            } else {
                selectedEntries.put(selectedSlot, entry);
            }
            playClick();
            return true;
        }
        return false;
    }

    /**
     * A read-once flag: it returns true once after a tab change and false until the next one.
     */
    public boolean consumeScrollReset() {
        boolean requested = scrollResetRequested;
        scrollResetRequested = false;
        return requested;
    }

    /**
     * The sound manager may be null, in which case clicks are silent.
     */
    private void playClick() {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }
}
