/*
 * Draws and drives the main click menu: a movable, user-scalable rounded window with a category
 * sidebar, a header with search, a scrolling content area and a footer. Each frame, renderTop
 * works out the window size and position from the layout. It applies the menu scale and the open
 * animation as matrix transforms. It then draws either a masonry grid of cards or one of the
 * dedicated page panels, followed by the scrollbar, footer, resize grip, popups and tooltips.
 * Input arrives in screen coordinates, is mapped into unscaled local space through
 * toLocalX/toLocalY, and is routed in a fixed priority order. A category switch fades the old
 * content out, swaps selectedCategory to realSelectedCategory once the fade reaches zero, and
 * slides the new cards in with a staggered offset.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.IconPlate;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.anim.Tween;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.client.screens.menu.appearance.ThemeEditor;
import evo.systems.client.screens.menu.cards.CardBase;
import evo.systems.client.screens.menu.cards.CommunityConfigCard;
import evo.systems.client.screens.menu.cards.ConfigCard;
import evo.systems.client.screens.menu.cards.ModuleCard;
import evo.systems.client.screens.menu.cards.NewConfigCard;
import evo.systems.client.screens.menu.cards.ThemeCard;
import evo.systems.client.screens.menu.popups.ColorPickerPopup;
import evo.systems.client.screens.menu.popups.Popup;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.social.GuiPresenceService;
import evo.systems.social.SharedPoolService;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;
import evo.util.time.FrameClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public class ClickGuiScreen extends EvoScreen {
    /**
     * Half the side of the square drawn around the cursor as the anchor for setting tooltips,
     * which gives a 12-unit box centred on the pointer.
     */
    private static final float CURSOR_ANCHOR_HALF = 6.0F;
    /**
     * Extra slide distance per card index when a category opens. With MAX_STAGGER_STEPS of 6, the
     * multiplier runs from 1.0 for the first card to 1.72 for the seventh card and every card
     * after it.
     */
    private static final float STAGGER_STEP = 0.12F;
    /**
     * Largest height of the fade at the content edges. The fade grows linearly over the first
     * CONTENT_FADE_RAMP units of scroll, so 15 units of scroll give a 7.5-unit fade and 60 or more
     * give the full 30.
     */
    private static final float CONTENT_EDGE_FADE = 30.0F;
    private static final float CONTENT_FADE_RAMP = 60.0F;
    private static final int MAX_STAGGER_STEPS = 6;
    private static final float FOOTER_DOT_SIZE = 3.5F;
    private static final CornerRadii RADIUS_FOOTER_DOT = RadiusFactory.pill(FOOTER_DOT_SIZE);
    private static final float FOOTER_SEPARATOR_HEIGHT = 7.0F;
    private static final String FOOTER_ACTIVE_SUFFIX = " active";
    private static final String FOOTER_THEME_TOOLTIP_PREFIX = "Active theme: ";
    private static final String FOOTER_ACTIVE_TOOLTIP_SUFFIX = " modules enabled across every category";
    private static final String FOOTER_BUILD_TOOLTIP = "Client name, version and build channel";
    private static final String RESIZE_GRIP_TOOLTIP = "Drag to resize the window";
    /**
     * Indices into footerHover, one hover spring per footer tooltip area.
     */
    private static final int FOOTER_SLOT_THEME = 0;
    private static final int FOOTER_SLOT_ACTIVE = 1;
    private static final int FOOTER_SLOT_BUILD = 2;
    /**
     * Equals 1 minus √2/2: the fraction of the corner radius, measured from each edge, at which a
     * 45° line from the corner meets the arc. With a radius of 10, the grip sits about 2.93 units
     * in from the top and right edges.
     */
    private static final float CORNER_ARC_INSET_FACTOR = 0.2929F;
    /**
     * The white core has radius 2.4 and grows by up to 1.8 while grabbed. Two accent halos extend
     * 1.0 and 2.2 beyond the core.
     */
    private static final float RESIZE_GRIP_CORE_RADIUS = 2.4F;
    private static final float RESIZE_GRIP_GRAB_GROWTH = 1.8F;
    private static final float RESIZE_GRIP_HALO_OUTER = 2.2F;
    private static final float RESIZE_GRIP_HALO_INNER = 1.0F;
    /**
     * Opacity of the outer halo: 0.35 of the fade at rest, rising to 0.70 at full grab.
     */
    private static final float RESIZE_GRIP_HALO_BASE_ALPHA = 0.35F;
    private static final float RESIZE_GRIP_HALO_GRAB_ALPHA = 0.35F;
    /**
     * Extra margin around the grip for hit testing, so the grip can also be grabbed slightly
     * outside the window's top-right corner.
     */
    private static final float RESIZE_GRIP_HIT_PAD = 5.0F;
    private static final float RESIZE_GRIP_OVERHANG = 5.0F;
    private static final float RESIZE_GRIP_MIN_ALPHA = 0.01F;
    /**
     * Milliseconds per radian of the grab pulse, so one full pulse takes about 2π × 320 ≈ 2011 ms.
     * The pulse dims the halo by at most 30 percent.
     */
    private static final double RESIZE_GRIP_PULSE_PERIOD = 320.0D;
    private static final float RESIZE_GRIP_PULSE_DEPTH = 0.3F;
    /**
     * Shortest gap between resize sound cues while the grip is dragged.
     */
    private static final long RESIZE_SOUND_INTERVAL_MS = 120L;
    private static final String EMPTY_SEARCH_TITLE = "Nothing found";
    private static final String EMPTY_SEARCH_HINT = "Try another module name";
    private static final String EMPTY_CATEGORY_TITLE = "Nothing here yet";
    private static final String EMPTY_CATEGORY_HINT = "This category has no modules";


    /**
     * Computes the window size from the column animation, and the placement of sidebar, header,
     * content, scrollbar and footer from the window origin. Size must be resolved before
     * placement, both in init and in renderTop.
     */
    @Getter
    private final evo.systems.client.screens.menu.ClickGuiLayout layout = new evo.systems.client.screens.menu.ClickGuiLayout();
    /**
     * Number of card columns, cycled 1, 2, 3 by the header button. Only a value of 3 widens the
     * window.
     */
    @Getter
    @Setter
    private int columns = 2;
    /**
     * selectedCategory is the category being drawn and the one most pointer input goes to;
     * realSelectedCategory is the requested one. They differ only while the old content fades out,
     * and renderTop copies the requested category into the drawn one once that fade reaches zero.
     */
    private Category selectedCategory = Category.COMBAT;
    private Category realSelectedCategory = Category.COMBAT;

    /**
     * boxX/boxY are the window origin drawn this frame, eased by the springs toward
     * targetBoxX/targetBoxY. All four are in local, unscaled coordinates.
     */
    private float boxX, boxY;
    private float targetBoxX, targetBoxY;
    private Spring boxXAnim, boxYAnim;
    private float boxWidth, boxHeight;

    private boolean dragging;
    /**
     * Cursor offset from the window origin at the moment the drag band was pressed. Keeping it
     * stops the window from jumping under the pointer.
     */
    private float dragOffsetX, dragOffsetY;
    private boolean resizing;
    /**
     * The anchor is the window's bottom-left corner in screen coordinates, which stays fixed while
     * scaling. The grab offset is the distance from the cursor to the top-right corner at press
     * time.
     */
    private float resizeAnchorScreenX, resizeAnchorScreenY;
    private float resizeGrabOffsetX, resizeGrabOffsetY;
    private long lastResizeSoundTime;

    /**
     * Resolved from RadiusRole.WINDOW on every call rather than stored like RADIUS_FOOTER_DOT.
     */
    private static CornerRadii RADIUS_WINDOW() { return RadiusFactory.all(RadiusRole.WINDOW); }

    private final Spring resizeGripAnim = HoverPlates.spring();
    private final Spring resizeGrabAnim = Spring.transform(MotionRole.FAST, 0f);
    /**
     * Sidebar progress, 1 when expanded and 0 when collapsed. It is passed to layout placement
     * every frame.
     */
    private final Spring sidebarAnimation = Spring.layout(MotionRole.SLOW, 1f);
    private boolean isSidebarExpanded = true;

    /**
     * Open/close progress, from 0 (hidden) to 1 (shown). It is retimed every frame from the chosen
     * open effect, and tick closes the screen once the value has fallen back to 0 while closing.
     */
    private final Tween openTransition = new Tween(
            OpenAnimation.DEFAULT.getRole().baseMillis(),
            OpenAnimation.DEFAULT.getEasing(), 0f);

    /**
     * Set by the first init. The search field, sidebar and header are built only once, and
     * renderTop draws nothing before that.
     */
    private boolean initialized;
    private long openTime;
    private TextField searchField;
    @Getter
    private final SmoothScroll scrollHandler = new SmoothScroll();
    @Getter
    private final PointerRestTracker pointerIntent = new PointerRestTracker();
    @Getter
    @Setter
    private boolean closing = false;

    private Sidebar sidebarPanel;
    @Getter
    private TopBar headerPanel;
    private final CosmeticsPage cosmeticsPanel = new CosmeticsPage();
    private final FriendsPage friendsPanel = new FriendsPage();
    private final WaypointsPage waypointsPanel = new WaypointsPage();
    private final ReportsPage ticketsPanel = new ReportsPage();
    /**
     * Category to go back to when the tickets toggle is pressed again while the tickets page is
     * showing.
     */
    private Category ticketsReturnCategory = Category.COMBAT;
    @Getter
    private final ThemeEditor appearancePanel = new ThemeEditor();
    /**
     * Last seen versions of the shared config pool and of the theme list. Starting at -1 marks
     * them as not seen yet. renderTop rebuilds the matching cards whenever a service reports a
     * different version.
     */
    private int knownPoolVersion = -1;
    private int knownThemeVersion = -1;

    /**
     * Content clip bounds in local coordinates, refreshed from the layout each frame before any
     * content is drawn. The hover pass reuses them to widen its own clip.
     */
    private float scaledScissorX = 0, scaledScissorY = 0, scaledScissorEndX = 2000, scaledScissorEndY = 2000;
    /**
     * While a button is held, inputScale returns the menu scale captured at press time. This keeps
     * local positions and drag deltas consistent even if the scale changes mid-drag, as it does
     * while resizing.
     */
    private boolean inputScaleFrozen;
    private float frozenInputScale = 1.0f;

    /**
     * Target is 0 for one or two columns and 1 for three; layout.resolveSize interpolates the
     * window size from its value.
     */
    private final Spring animationColums = Spring.layout(MotionRole.SLOW, columns == 3 ? 1f : 0f);
    /**
     * Eases the window blur in and out when the blur option is toggled.
     */
    private final Spring blurAnimation = Spring.layout(MotionRole.MEDIUM, 0f);

    /**
     * Every card the grid can show: module cards, theme cards, the new-config card, and local and
     * community config cards. Filtering by category or search happens in refreshVisibleModules.
     */
    List<CardBase> modules = new ArrayList<>();
    /**
     * Filtered, sorted view of modules for the current search and category. It is rebuilt only
     * when either one changes or when lastSearch is reset to null.
     */
    private List<CardBase> cachedVisibleModules = new ArrayList<>();
    private String lastSearch = null;
    private Category lastCategory = null;
    /**
     * Content fade for category changes. selectCategory snaps it to 0, and renderTop drives it
     * back to 1 once the drawn category matches the requested one.
     */
    private final Spring animationChangeCategory = Spring.layout(MotionRole.FAST, 1f);
    private final ScrollBar scrollBar = new ScrollBar(true);
    private final SidePreviewPanel sidePreview = new SidePreviewPanel();

    private final Spring[] footerHover = {HoverPlates.spring(), HoverPlates.spring(), HoverPlates.spring()};
    private String cachedFooterThemeName = "";
    private String cachedFooterThemeTooltip = "";
    private int cachedFooterActive = -1;
    private String cachedFooterActiveTooltip = "";

    /**
     * When true, the next grid pass restarts every card's physics below its target by
     * categoryChangeOffset, which produces the slide-in. The flag is cleared after that pass.
     */
    private boolean categoryJustChanged = false;
    /**
     * A value of +300 slides new content up from below and -300 slides it down from above,
     * depending on whether the new category's ordinal is higher or lower.
     */
    private float categoryChangeOffset = 0f;

    @Getter
    private Set<Popup> popupSettings = new HashSet<>();
    @Getter
    private SettingRow hoveredSetting;
    /**
     * Set by setting rows through setHoveredSetting while they render. At the end of the frame it
     * moves into hoveredSetting and is cleared, so hoveredSetting always reflects the last
     * completed frame.
     */
    private SettingRow lastFrameHoveredSetting;

    /**
     * Time of the last wheel scroll or scrollbar drag.
     */
    @Getter
    private long lastManualScrollTime = 0;
    private static final float WINDOW_ACCENT_GLOW_SOFTNESS = 9f;
    private static final float WINDOW_ACCENT_GLOW_ALPHA = 0.2f;

    public ClickGuiScreen() {
    }

    public void setHoveredSetting(SettingRow setting) {
        lastFrameHoveredSetting = setting;
    }


    /**
     * Fills the card list with one card per registered module, the current themes, the new-config
     * card and the configs. Only theme and config cards are deduplicated, so each call appends
     * another set of module cards and another new-config card.
     */
    public void initialize() {
        modules.addAll(
                Evolution.getInstance().getModuleManager().getModules().stream()
                        .map(ModuleCard::new).toList());
        refreshThemes();
        modules.add(new NewConfigCard());
        refreshConfigs();
    }

    /**
     * Syncs theme cards with the theme manager. It drops cards whose theme is no longer listed,
     * then adds a card for each theme that has none, matching by reference. It records the
     * manager's version and clears lastSearch so the visible list is rebuilt on the next frame.
     */
    private void refreshThemes() {
        List<Theme> themes = Evolution.getInstance().getThemeManager().getThemes();
        modules.removeIf(it -> it instanceof ThemeCard card && !themes.contains(card.getTheme()));
        for (Theme theme : themes) {
            boolean present = false;
            for (CardBase it : modules) {
                if (it instanceof ThemeCard card && card.getTheme() == theme) {
                    present = true;
                    break;
                }
            }
            if (!present) modules.add(new ThemeCard(theme));
        }
        knownThemeVersion = Evolution.getInstance().getThemeManager().version();
        lastSearch = null;
    }

    /**
     * Rebuilds all local and community config cards from scratch. The lowercase client-name
     * extension is stripped from each file name, so "pvp.evolution" becomes the card "pvp".
     * replace removes every occurrence of it, not only a trailing one.
     */
    public void refreshConfigs() {
        modules.removeIf(it -> it instanceof ConfigCard || it instanceof CommunityConfigCard);
        for (String configName : Evolution.getInstance().getConfigManager().configNames())
            modules.add(new ConfigCard(
                    configName.replace("." + "Evolution".toLowerCase(), "")
            ));
        for (SharedPoolService.PoolEntry entry : SharedPoolService.pool()) modules.add(new CommunityConfigCard(entry));
        knownPoolVersion = SharedPoolService.poolVersion();
        lastSearch = null;
    }

    /**
     * Runs each time the screen is shown. It resets per-open state, starts the card slide-in from
     * 300 units below and restarts the open transition from 0. The window is centred only on the
     * first open, while boxXAnim is still null; later opens keep the last position.
     */
    protected void init() {
        openTime = System.currentTimeMillis();

        lastSearch = null;
        sidePreview.reset();

        pointerIntent.reset();

        categoryJustChanged = true;
        categoryChangeOffset = 300f;
        cosmeticsPanel.onCategoryOpened(categoryChangeOffset);
        appearancePanel.onCategoryOpened(categoryChangeOffset);

        closing = false;
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().playOpen();

        // Jumped rather than animated, so a reopened window starts at its final size.
        animationColums.jumpTo(columns == 3 ? 1 : 0);
        layout.resolveSize(animationColums.value());
        boxWidth = layout.getWindowWidth();
        boxHeight = layout.getWindowHeight();

        if (boxXAnim == null) {
            // Centred using the unscaled size; renderTop later clamps it into the visible area for
            // the current scale.
            targetBoxX = (width - boxWidth) / 2f;
            targetBoxY = (height - boxHeight) / 2f;
            boxXAnim = Spring.transform(MotionRole.SETTLED, targetBoxX);
            boxYAnim = Spring.transform(MotionRole.SETTLED, targetBoxY);
            boxX = targetBoxX;
            boxY = targetBoxY;
        }
        layout.resolvePlacement(boxX, boxY, isSidebarExpanded ? 1f : 0f, headerRightReserve());

        syncOpenTransition();
        // Snapped to hidden, then updated with a target of 1, so the window animates in from its
        // closed state.
        openTransition.jumpTo(0f);
        openTransition.update(1f);

        // Built only once, so the search text, sidebar state and header survive reopening.
        if (!initialized) {
            searchField = new TextField(
                    new UVPair(layout.getHeaderX(), layout.getHeaderY()),
                    Fonts.MEDIUM.getFont(7f),
                    "Search",
                    100
            );
            sidebarPanel = new Sidebar(sidebarAnimation, isSidebarExpanded, this::selectCategory);
            headerPanel = new TopBar(
                    searchField,
                    () -> columns = (columns % 3) + 1,
                    () -> Evolution.getInstance().getThemeManager().switchTheme(),
                    () -> {
                        isSidebarExpanded = !isSidebarExpanded;
                        sidebarAnimation.animateTo(isSidebarExpanded ? 1f : 0f);
                    },
                    this::toggleTickets);
        }
        initialized = true;
    }

    /**
     * Requests a category switch and returns true if it started. When leaving the appearance page,
     * guardLeave may defer the switch; it is given a callback that retries the same switch, and
     * nothing changes yet. Otherwise the fade spring is snapped to 0, so renderTop swaps the drawn
     * category at the end of the next frame. Pages being left are told they closed, the scroll is
     * reset and the search text is cleared.
     */
    public boolean selectCategory(Category category) {
        if (realSelectedCategory == category) return false;
        if (realSelectedCategory == Category.APPEARANCE
                && appearancePanel.guardLeave(() -> selectCategory(category))) return false;

        animationChangeCategory.jumpTo(0f);
        headerPanel.resetAnim(realSelectedCategory, category);
        // Moving to a higher ordinal slides the new cards up from below (+300); moving to a lower
        // one slides them down from above (-300).
        categoryChangeOffset = category.ordinal() > realSelectedCategory.ordinal() ? 300f : -300f;
        cosmeticsPanel.onCategoryOpened(categoryChangeOffset);
        appearancePanel.onCategoryOpened(categoryChangeOffset);
        waypointsPanel.onCategoryOpened(categoryChangeOffset);
        if (realSelectedCategory == Category.FRIENDS) friendsPanel.onClosed();
        if (realSelectedCategory == Category.WAYPOINTS) waypointsPanel.onClosed();
        if (realSelectedCategory == Category.TICKETS) ticketsPanel.onClosed();
        if (category == Category.TICKETS) ticketsPanel.onCategoryOpened();
        if (category == Category.CONFIGS) SharedPoolService.refreshPool(null);
        realSelectedCategory = category;
        scrollHandler.setTargetValue(0);
        searchField.setSelectAll(true);
        searchField.setText("");
        return true;
    }

    /**
     * Toggles the tickets page, remembering the previous category so that a second press returns
     * to it.
     */
    private void toggleTickets() {
        if (realSelectedCategory == Category.TICKETS) {
            selectCategory(ticketsReturnCategory);
        } else {
            ticketsReturnCategory = realSelectedCategory;
            selectCategory(Category.TICKETS);
        }
    }

    @Override
    public void tick() {
        // Finishes the close once the open transition has fallen all the way back to 0.
        if (closing && openTransition.value() == 0f) this.onClose();
        super.tick();
    }

    /**
     * Escape is handled in keyPressed instead, together with the menu key, the 200 ms open delay
     * and the appearance guard.
     */
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean showsHudOverlays() { return true; }

    @Override
    public void removed() {
        OpenTransition.abort();
        // Marks the screen as closing so that later frames and input treat it that way, then plays
        // the close sound.
        closing = true;
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().playClose();
        super.removed();
    }

    /**
     * Jumps straight to a category without the fade or the appearance guard, by setting the drawn
     * and requested fields together. It clears the search field if that exists yet.
     */
    public void focusCategory(Category category) {
        if (category == null) return;
        selectedCategory = category;
        realSelectedCategory = category;
        scrollHandler.setTargetValue(0);
        if (searchField != null) {
            searchField.setSelected(false);
            searchField.setSelectAll(false);
            searchField.setText("");
            searchField.setCursor(0);
        }
    }

    /**
     * Opens the module's category and fills the search with the module's exact name, which narrows
     * the grid to matching cards. The text is left fully selected.
     */
    public void focusModule(Module module) {
        if (module == null) return;
        focusCategory(module.getCategory());
        if (searchField == null) return;
        searchField.setText(module.getName());
        searchField.setCursor(module.getName().length());
        searchField.setSelectAll(true);
    }

    /**
     * Switches to the friends page directly, without the fade, and opens a chat with the named
     * friend.
     */
    public void openFriendChat(String name) {
        selectedCategory = Category.FRIENDS;
        realSelectedCategory = Category.FRIENDS;
        scrollHandler.setTargetValue(0);
        friendsPanel.openChatWith(name);
    }

    /**
     * Has an empty body, so nothing is drawn here behind the window.
     */
    public void extractBackground(GuiGraphicsExtractor guiGraphicsExtractor, int i, int j, float f) {

    }

    /**
     * True once the close animation has finished.
     */
    public boolean isFinish() {
        return openTransition.isDone() && closing;
    }

    /**
     * Reads the open effect from the interface module and retimes the tween to that effect's
     * duration and easing. Because it runs every frame, a change to the option applies at once.
     */
    private OpenAnimation syncOpenTransition() {
        OpenAnimation animation = InterfaceModule.INSTANCE.getMenuOpenEffect();
        openTransition.retime(animation.durationMillis(), animation.getEasing());
        return animation;
    }

    /**
     * Main frame routine, in this order: resolve window size and position; apply the scale and
     * open-animation transforms; draw the window shell, sidebar and header; draw the clipped
     * content of the drawn category; then draw the hovered cards, scrollbar, footer, grip, side
     * preview, popups, tooltips and the open-transition veil. The hovered setting row and the
     * category swap are settled last, so the next frame sees them.
     */
    public void renderTop(RenderContext ctx, float mx, float my) {
        if (!initialized) return;
        releaseStaleInputScale();
        // Local coordinates undo the menu scale about the screen centre, and every hit test below
        // uses them.
        float lmx = (float) toLocalX(mx);
        float lmy = (float) toLocalY(my);
        pointerIntent.track(mx, my, lmy, System.currentTimeMillis());

        // Both start a new frame and must run before any card or tooltip is drawn.
        CardBase.beginLayoutFrame();
        Tooltips.beginFrame();

        animationColums.update(columns == 3 ? 1.0f : 0.0f);
        float previousWidth = boxWidth;
        float previousHeight = boxHeight;
        layout.resolveSize(animationColums.value());
        boxWidth = layout.getWindowWidth();
        boxHeight = layout.getWindowHeight();

        // Keeps the window centred while the column animation changes its size: growing from 500
        // to 560 wide moves the target 30 units left. Skipped while dragging, so the window stays
        // under the pointer.
        if (!dragging) {
            targetBoxX -= (boxWidth - previousWidth) / 2f;
            targetBoxY -= (boxHeight - previousHeight) / 2f;
        }

        float scale = menuScale();
        // Clamped before easing, so the spring never heads outside the visible area.
        clampTargetBox(scale);
        boxXAnim.animateTo(targetBoxX);
        boxYAnim.animateTo(targetBoxY);
        boxX = boxXAnim.update();
        boxY = boxYAnim.update();

        sidePreview.update();
        sidePreview.beginFrame();

        OpenAnimation openAnimation = syncOpenTransition();
        float progress = openTransition.update(closing ? 0f : 1f);
        float alpha = Mth.clamp(openAnimation.alpha(progress), 0f, 1f);
        float sidebarProgress = sidebarAnimation.update();
        layout.resolvePlacement(boxX, boxY, sidebarProgress, headerRightReserve());

        float motionScaleX = openAnimation.scaleX(progress);
        float motionScaleY = openAnimation.scaleY(progress);
        float motionOffsetY = openAnimation.offsetY(progress);

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Matrix3x2fStack matrices = ctx.pose();

        ctx.pushMatrix();
        // Scales about the screen centre, matching toLocalX/toLocalY, so that local hit tests line
        // up with what is drawn.
        float uiScale = menuScale();
        float screenCenterX = width / 2f;
        float screenCenterY = height / 2f;
        matrices.translate(screenCenterX, screenCenterY);
        matrices.scale(uiScale, uiScale);
        matrices.translate(-screenCenterX, -screenCenterY);

        // The open effect then offsets the window vertically and scales it about the window
        // centre, inside the menu scale.
        float centerX = boxX + boxWidth / 2f;
        float centerY = boxY + boxHeight / 2f;
        matrices.translate(0f, motionOffsetY);
        matrices.translate(centerX, centerY);
        matrices.scale(motionScaleX, motionScaleY);
        matrices.translate(-centerX, -centerY);

        float worldBlur = GlassBackdrop.progress();
        boolean blurEnabled = InterfaceModule.INSTANCE.isBlur();
        blurAnimation.animateTo(blurEnabled ? 1.0f : 0.0f);

        // The window's own blur fades out as far as GlassBackdrop already blurs the world behind
        // it.
        float blurProgress = blurAnimation.update() * (1f - worldBlur);
        Color mainColor = theme.getColor().mulAlpha(alpha);
        // Without blur, the background colour's alpha is multiplied by alpha × 4. With blur, it
        // mixes toward the same colour at a fixed alpha of alpha × 0.72.
        Color backgroundColor = theme.getBackgroundColor().mulAlpha(alpha * 4f)
                .mix(theme.getBackgroundColor().withAlpha(alpha * 0.72f), blurProgress);

        Color shadowColor = theme.getWhite().mulAlpha(alpha);
        Color whiteColor = theme.getWhite().mulAlpha(alpha);
        if (blurProgress > 0.0) {
            ShapeRenderer.drawBlurHudBooleanCheck(ctx.pose(), boxX, boxY, boxWidth, boxHeight,
                    20f, RadiusFactory.all(RadiusRole.WINDOW), Color.WHITE.mulAlpha(alpha * blurProgress), true);

            ShapeRenderer.drawRoundedRect(ctx.pose(), boxX, boxY, boxWidth, boxHeight,
                    RadiusFactory.all(RadiusRole.WINDOW), theme.getForegroundLight().mulAlpha(0.20f * blurProgress * alpha));
        }

        // Two shadows are drawn: a dark elevation shadow and a softer accent glow. The glow takes
        // the theme's middle colour when a theme backdrop is active.
        ShapeRenderer.drawShadow(matrices, boxX, boxY, boxWidth, boxHeight,
                HudMetrics.shadowSoftness(Elevation.OVERLAY), RADIUS_WINDOW(),
                Color.BLACK.withAlpha(alpha * HudMetrics.shadowAlpha(Elevation.OVERLAY)));

        boolean themeBackdrop = theme.getBackdrop().isActive();
        Color accentGlow = themeBackdrop ? theme.getMiddleColor() : theme.getColor();
        ShapeRenderer.drawShadow(matrices, boxX, boxY, boxWidth, boxHeight,
                WINDOW_ACCENT_GLOW_SOFTNESS * HudMetrics.shadowSoftScale(),
                RADIUS_WINDOW(),
                accentGlow.mulAlpha(alpha * WINDOW_ACCENT_GLOW_ALPHA * HudMetrics.shadowAlphaScale()));

        ctx.drawSurface(SurfaceKind.WINDOW, boxX, boxY, boxWidth, boxHeight,
                RADIUS_WINDOW(), backgroundColor.getRGB());

        ShapeRenderer.drawThemeBackdrop(matrices,
                boxX, boxY, boxWidth, boxHeight,
                RADIUS_WINDOW(),
                theme.getBackdrop(), theme.getAccent(), alpha * (1f - worldBlur));
        // With an active backdrop, the rim uses the accent's corner colours; otherwise it uses the
        // plain theme colour.
        if (themeBackdrop)
            ShapeRenderer.drawRoundedBorder(matrices, boxX, boxY, boxWidth, boxHeight,
                    HudMetrics.borderRim(), RADIUS_WINDOW(), theme.getAccent().corners().mulAlpha(alpha));
        else
            ShapeRenderer.drawRoundedBorder(matrices, boxX, boxY, boxWidth, boxHeight,
                    HudMetrics.borderRim(), RADIUS_WINDOW(), theme.getColor().mulAlpha(alpha));
        if (InterfaceModule.INSTANCE.isShimmer())
            ShapeRenderer.drawAnimatedGloss(matrices,
                    boxX, boxY, boxWidth, boxHeight, RADIUS_WINDOW(),
                    alpha);

        GlassBackdrop.invalidateScene();

        // Everything up to the second popClip below is confined to the window bounds.
        ctx.pushClipBounds(boxX, boxY, boxX + boxWidth, boxY + boxHeight);

        sidebarPanel.render(ctx, layout, alpha, theme, realSelectedCategory, mainColor, whiteColor, shadowColor, lmx, lmy);

        float contentX = layout.getContentX(), contentY = layout.getContentY();

        // Must run before the header draws, because the header shows the result count taken from
        // the cached list.
        refreshVisibleModules();
        headerPanel.render(ctx, layout, columns, alpha, theme, realSelectedCategory,
                searchResultCount(), isSidebarExpanded, lmx, lmy);

        float contentHeight = layout.getContentHeight();
        float contentWidth = layout.getContentWidth();

        scaledScissorX = layout.scissorLeft();
        scaledScissorY = layout.scissorTop();
        scaledScissorEndX = layout.scissorRight();
        scaledScissorEndY = layout.scissorBottom();

        // Rebuilds the cards when the shared pool or the theme list has changed since the last
        // refresh.
        if (SharedPoolService.poolVersion() != knownPoolVersion) refreshConfigs();
        if (Evolution.getInstance().getThemeManager().version() != knownThemeVersion) refreshThemes();

        // Content alpha multiplied by the category fade. That spring runs to 0 while the drawn and
        // requested categories differ, and back to 1 once they match.
        float finalAlpha = alpha * animationChangeCategory.update(selectedCategory == realSelectedCategory ? 1f : 0f);

        // Edge fades are 30 × min(1, distance / 60). With 100 units scrolled above and 20 left
        // below, the top fade is 30 and the bottom fade 10. Cosmetics and appearance never fade
        // the top edge.
        float scrollTop = (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax());
        float scrollBottom = (float) scrollHandler.getMax() - scrollTop;
        float cutTop = CONTENT_EDGE_FADE * Math.min(1f, scrollTop / CONTENT_FADE_RAMP);
        float cutBottom = CONTENT_EDGE_FADE * Math.min(1f, scrollBottom / CONTENT_FADE_RAMP);
        if (selectedCategory == Category.COSMETICS || selectedCategory == Category.APPEARANCE) cutTop = 0f;

        ctx.clipScroll(scaledScissorX, scaledScissorY, scaledScissorEndX, scaledScissorEndY, cutTop, cutBottom);

        // While the window is moved or resized, the scrollbar is dragged, the menu is closing, or
        // within 500 ms of opening, content receives a cursor at -1000. Nothing hovers or reacts
        // during that time.
        boolean pointerEngaged = dragging || scrollBar.isDragging() || resizing || closing
                || System.currentTimeMillis() - openTime < 500L;
        float cpx = pointerEngaged ? -1000f : lmx;
        float cpy = pointerEngaged ? -1000f : lmy;

        // Each page draws itself and returns its full content height, from which the scroll
        // maximum is set; a page may then ask to reset the scroll or jump to the bottom. Cosmetics
        // is drawn twice: inside the content clip with false as that argument, and again with true
        // after the clip is popped.
        if (selectedCategory == Category.COSMETICS) {
            float height = cosmeticsPanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy, false, columns + 1, searchField.getText());
            scrollHandler.update();
            scrollHandler.setMax(Math.max(0f, height - contentHeight));
            if (cosmeticsPanel.consumeScrollReset()) scrollHandler.setTargetValue(0);
        } else if (selectedCategory == Category.FRIENDS) {
            FontRenderer.beginBatch();
            float height = friendsPanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy);
            FontRenderer.endBatch();
            scrollHandler.update();
            scrollHandler.setMax(Math.max(0f, height - contentHeight));
            if (friendsPanel.consumeScrollToBottom()) scrollHandler.setTargetValue(-scrollHandler.getMax());
        } else if (selectedCategory == Category.WAYPOINTS) {
            FontRenderer.beginBatch();
            float height = waypointsPanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy);
            FontRenderer.endBatch();
            scrollHandler.update();
            scrollHandler.setMax(Math.max(0f, height - contentHeight));
            if (waypointsPanel.consumeScrollReset()) scrollHandler.setTargetValue(0);
        } else if (selectedCategory == Category.TICKETS) {
            FontRenderer.beginBatch();
            float height = ticketsPanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy);
            FontRenderer.endBatch();
            scrollHandler.update();
            scrollHandler.setMax(Math.max(0f, height - contentHeight));
            if (ticketsPanel.consumeScrollReset()) scrollHandler.setTargetValue(0);
            if (ticketsPanel.consumeScrollToBottom()) scrollHandler.setTargetValue(-scrollHandler.getMax());
        } else if (selectedCategory == Category.APPEARANCE) {
            FontRenderer.beginBatch();
            float height = appearancePanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy, searchField.getText());
            FontRenderer.endBatch();
            scrollHandler.update();
            scrollHandler.setMax(Math.max(0f, height - contentHeight));
            if (appearancePanel.consumeScrollReset()) scrollHandler.setTargetValue(0);
        } else {
            // Card grid, with the empty-state plate drawn when no card matches.
            FontRenderer.beginBatch();
            renderModules(ctx, cpx, cpy, finalAlpha, (int) contentX, contentWidth, (int) contentY);
            if (cachedVisibleModules.isEmpty())
                renderEmptyState(ctx, contentX, contentY, contentWidth, contentHeight, finalAlpha, theme);
            FontRenderer.endBatch();
        }

        float widen = 5;
        float widenLeft = -widen;
        float widenRight = -(widen + 2);
        float widenTop = 0;
        float widenBottom = 0;
        float widenEdge = 7;
        // Drops the content clip. Hovered cards are drawn next under their own widened clip, so
        // they may extend past the content edges.
        ctx.popClip();

        if (selectedCategory == Category.COSMETICS) {
            cosmeticsPanel.render(ctx, contentX, contentY, contentWidth, contentHeight,
                    (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                    finalAlpha, theme, cpx, cpy, true, columns + 1, searchField.getText());
        } else if (selectedCategory != Category.FRIENDS
                && selectedCategory != Category.APPEARANCE
                && selectedCategory != Category.WAYPOINTS
                && selectedCategory != Category.TICKETS) {
            // Cards with any hover progress are skipped by renderModules and drawn here, after all
            // other cards, so they appear above their neighbours.
            renderModulesHover(ctx, cpx, cpy, finalAlpha, (int) contentX, contentWidth, (int) contentY,
                    widenLeft, widenRight, widenTop, widenBottom, widenEdge);
        }

        if (usesModuleGrid()) requestSidePreview();
        ctx.popClip();

        scrollBar.measure(layout.getScrollX(), contentY, layout.getScrollWidth(), contentHeight,
                (float) scrollHandler.getMax(),
                (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()));
        scrollBar.render(ctx, theme, alpha, lmx, lmy, scrollHandler.isSettled());

        renderFooter(ctx, alpha, theme, lmx, lmy);
        renderResizeGrip(ctx, alpha, lmx, lmy);
        sidePreview.render(ctx, theme, alpha, boxX, boxY, contentY, boxWidth,
                (float) toLocalX(0), (float) toLocalX(width));
        GlassBackdrop.invalidateScene();

        // A colour picker whose setting is hidden is animated shut. Popups whose scale has settled
        // at 0 are collected and removed after the loop, because the set cannot be changed while
        // it is being iterated.
        if (!popupSettings.isEmpty()) {
            List<Popup> dead = null;
            for (Popup popup : popupSettings) {
                if (popup instanceof ColorPickerPopup cp
                        && (cp.getSetting() != null && !cp.getSetting().isVisible()))
                    popup.getAnimationScale().animateTo(0f);
                Popup active = popup;
                // Each popup receives the cursor in its own coordinate space.
                active.render(ctx, (float) active.toPopupX(lmx), (float) active.toPopupY(lmy), alpha, theme);
                if (active.getAnimationScale().value() == 0f && active.getAnimationScale().target() == 0f) {
                    if (dead == null) dead = new ArrayList<>();
                    dead.add(active);
                }
            }
            if (dead != null) popupSettings.removeAll(dead);
        }

        // Swaps the drawn category only once the fade has reached 0, and asks for the slide-in on
        // the next grid pass.
        if (animationChangeCategory.value() == 0f && selectedCategory != realSelectedCategory) {
            selectedCategory = realSelectedCategory;
            categoryJustChanged = true;
        }

        // While the thumb is dragged, the scroll value jumps to follow it, and this counts as
        // manual scrolling.
        if (scrollBar.isDragging()) {
            lastManualScrollTime = System.currentTimeMillis();
            scrollHandler.jumpTo(-scrollBar.dragTo(lmy));
        }

        if (dragging || scrollBar.isDragging() || resizing || closing) Tooltips.suppress();
        String hoverDesc = lastFrameHoveredSetting != null
                ? lastFrameHoveredSetting.getHoverDescription(lmx, lmy) : null;
        // Tooltip anchored above a 12 × 12 box centred on the cursor.
        if (lastFrameHoveredSetting != null && hoverDesc != null)
            Tooltips.tooltip(lastFrameHoveredSetting, hoverDesc,
                    lmx - CURSOR_ANCHOR_HALF, lmy - CURSOR_ANCHOR_HALF,
                    CURSOR_ANCHOR_HALF * 2f, CURSOR_ANCHOR_HALF * 2f,
                    Tooltips.Anchor.ABOVE);

        // Publishes this frame's hovered row and clears the slot for the rows of the next frame.
        hoveredSetting = lastFrameHoveredSetting;
        lastFrameHoveredSetting = null;

        Tooltips.render(ctx, alpha, boxX, boxY, boxWidth, boxHeight);

        // The veil is grown on every side by the larger of the shadow and glow spreads, so it
        // covers them too. Its corner radius grows by the same margin to stay concentric with the
        // window.
        float veilMargin = Math.max(HudMetrics.shadowSoftness(Elevation.OVERLAY),
                WINDOW_ACCENT_GLOW_SOFTNESS * HudMetrics.shadowSoftScale());
        OpenTransition.render(ctx,
                boxX - veilMargin, boxY - veilMargin,
                boxWidth + 2f * veilMargin, boxHeight + 2f * veilMargin,
                CornerRadii.all(RadiusFactory.of(RadiusRole.WINDOW) + veilMargin), alpha);

        publishPresence(lmx, lmy);

        ctx.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton mouseButton) {
        frozenInputScale = menuScale();
        inputScaleFrozen = true;
        double lmx = toLocalX(mouseX);
        double lmy = toLocalY(mouseY);

        // A click inside a popup goes to that popup, and every other open popup starts closing
        // with a click sound. Further handling stops only if the click landed in some popup.
        if (!popupSettings.isEmpty()) {
            boolean handled = false;
            for (Popup popup : popupSettings) {
                if (popup.containsCursor(lmx, lmy)) {
                    popup.onMouseClicked(popup.toPopupX(lmx), popup.toPopupY(lmy), mouseButton);
                    handled = true;
                } else if (popup.getAnimationScale().target() != 0) {
                    popup.getAnimationScale().animateTo(0);
                    if (Evolution.getInstance().getSoundManager() != null)
                        Evolution.getInstance().getSoundManager().playClick();
                }
            }
            if (handled) return;
        }

        if (isClosing()) return;

        if (mouseButton.getButtonIndex() == 0 && isOverResizeGrip(lmx, lmy)) {
            if (searchField.isSelected()) searchField.setSelected(false);
            beginResize(lmx, lmy);
            return;
        }

        if (headerPanel.handleMouseClicked(lmx, lmy)) {
            if (headerPanel.isOverSearchBar(lmx, lmy)) searchField.setSelected(true);
            return;
        }

        if (sidebarPanel.handleMouseClicked(lmx, lmy)) {
            return;
        }

        if (searchField.isSelected()) searchField.setSelected(false);

        // A left press in the top band starts a window drag.
        if (mouseButton.getButtonIndex() == 0 && MathUtil.isHovered(lmx, lmy, boxX, boxY, boxWidth, layout.dragBandHeight())) {
            dragging = true;
            dragOffsetX = (float) lmx - boxX;
            dragOffsetY = (float) lmy - boxY;
            return;
        }

        if (!openTransition.isDone()) return;

        if (mouseButton.getButtonIndex() == 0 && scrollBar.press(lmx, lmy)) return;

        if (selectedCategory == Category.COSMETICS) {
            cosmeticsPanel.handleMouseClicked(lmx, lmy, searchField.getText());
            super.onMouseClicked(lmx, lmy, mouseButton);
            return;
        }
        if (selectedCategory == Category.FRIENDS) {
            friendsPanel.handleMouseClicked(lmx, lmy, mouseButton);
            super.onMouseClicked(lmx, lmy, mouseButton);
            return;
        }
        if (selectedCategory == Category.APPEARANCE) {
            appearancePanel.handleMouseClicked(lmx, lmy, mouseButton);
            super.onMouseClicked(lmx, lmy, mouseButton);
            return;
        }
        if (selectedCategory == Category.WAYPOINTS) {
            waypointsPanel.handleMouseClicked(lmx, lmy, mouseButton);
            super.onMouseClicked(lmx, lmy, mouseButton);
            return;
        }
        if (selectedCategory == Category.TICKETS) {
            ticketsPanel.handleMouseClicked(lmx, lmy, mouseButton);
            super.onMouseClicked(lmx, lmy, mouseButton);
            return;
        }

        // Grid clicks outside the content clip are ignored, so cards scrolled out of view cannot
        // be clicked.
        if (lmx < layout.scissorLeft() || lmx > layout.scissorRight()
                || lmy < layout.scissorTop() || lmy > layout.scissorBottom()) return;

        // Uses the same filter as refreshVisibleModules, but not its cached list. With search text
        // entered, cards from every category are matched. A copy is walked, since a card's action
        // (a config created or deleted) rebuilds the list.
        List.copyOf(modules).stream().filter(CardBase::isListed).filter(it ->
                        searchField.isEmpty()
                                ? it.getCategory() == selectedCategory
                                : it.getName().toLowerCase().contains(searchField.getText().toLowerCase())
                )
                .forEach(it -> it.onMouseClicked(lmx, lmy, mouseButton));

        super.onMouseClicked(lmx, lmy, mouseButton);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (searchField.isSelected()) return searchField.charTyped(chr, modifiers);
        if (realSelectedCategory == Category.FRIENDS && friendsPanel.charTyped(chr, modifiers)) return true;
        if (realSelectedCategory == Category.APPEARANCE && appearancePanel.charTyped(chr, modifiers)) return true;
        if (realSelectedCategory == Category.WAYPOINTS && waypointsPanel.charTyped(chr, modifiers)) return true;
        if (realSelectedCategory == Category.TICKETS && ticketsPanel.charTyped(chr, modifiers)) return true;
        for (Popup popup : popupSettings) popup.charTyped(chr, modifiers);
        boolean handled = false;
        for (CardBase module : cachedVisibleModules) {
            if (module.charTyped(chr, modifiers)) handled = true;
        }
        if (handled) return true;
        return super.charTyped(chr, modifiers);
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton mouseButton) {
        double lmx = toLocalX(mouseX);
        double lmy = toLocalY(mouseY);

        for (Popup popup : popupSettings)
            popup.onMouseReleased(popup.toPopupX(lmx), popup.toPopupY(lmy), mouseButton);

        if (mouseButton.getButtonIndex() == 0) {
            dragging = false;
            scrollBar.release();
            endResize();
        }

        if (selectedCategory == Category.APPEARANCE)
            appearancePanel.handleMouseReleased(lmx, lmy, mouseButton);
        if (selectedCategory == Category.WAYPOINTS)
            waypointsPanel.handleMouseReleased(lmx, lmy, mouseButton);

        for (CardBase module : cachedVisibleModules) {
            module.onMouseReleased(lmx, lmy, mouseButton);
        }
        super.onMouseReleased(lmx, lmy, mouseButton);
        inputScaleFrozen = false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean popupHandled = false;
        for (Popup popup : popupSettings) {
            if (popup.keyPressed(keyCode, scanCode, modifiers)) {
                searchField.setSelected(false);
                popupHandled = true;
            }
        }
        if (popupHandled) return true;

        if (searchField.isSelected()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                searchField.setSelected(false);
                return true;
            } else {
                return searchField.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        if (realSelectedCategory == Category.FRIENDS
                && friendsPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (realSelectedCategory == Category.COSMETICS
                && cosmeticsPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (realSelectedCategory == Category.APPEARANCE
                && appearancePanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (realSelectedCategory == Category.WAYPOINTS
                && waypointsPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (realSelectedCategory == Category.TICKETS
                && ticketsPanel.keyPressed(keyCode, scanCode, modifiers)) return true;
        boolean cardHandled = false;
        for (CardBase module : cachedVisibleModules) {
            if (module.keyPressed(keyCode, scanCode, modifiers)) cardHandled = true;
        }
        if (cardHandled) return true;

        // Escape or the menu module's key closes the menu, but not within 200 ms of opening and
        // not while already closing. On the appearance page, guardLeave may defer the close and
        // retry it later through requestClose.
        boolean closeBind = keyCode == GLFW.GLFW_KEY_ESCAPE
                || keyCode == MenuModule.INSTANCE.getKeyCode();
        if (closeBind && !closing && (System.currentTimeMillis() - openTime) > 200L) {
            if (realSelectedCategory == Category.APPEARANCE
                    && appearancePanel.guardLeave(this::requestClose)) return true;
            requestClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Synthetic releases of all three buttons end any drag, resize or scrollbar grab and give
     * cards their release. Only then are popups animated shut and the screen closed.
     */
    private void requestClose() {
        if (closing) return;
        onMouseReleased(0, 0, MouseButton.LEFT);
        onMouseReleased(0, 0, MouseButton.RIGHT);
        onMouseReleased(0, 0, MouseButton.MIDDLE);
        for (Popup p : popupSettings) p.getAnimationScale().animateTo(0);
        closing = true;
        this.onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        lastManualScrollTime = System.currentTimeMillis();
        scrollBar.notifyScrolled();

        double lmx = toLocalX(mouseX);
        double lmy = toLocalY(mouseY);

        // A cursor over a visible popup swallows the scroll even if the popup does not use it,
        // while popups elsewhere start closing.
        if (!popupSettings.isEmpty()) {
            boolean handled = false;
            boolean blocked = false;
            for (Popup popup : popupSettings) {
                if (popup.containsCursor(lmx, lmy) && popup.getAnimationScale().value() > 0) {
                    blocked = true;
                    if (popup.mouseScrolled(popup.toPopupX(lmx), popup.toPopupY(lmy), amountX, amountY))
                        handled = true;
                } else if (popup.getAnimationScale().target() != 0) {
                    popup.getAnimationScale().animateTo(0);
                    if (Evolution.getInstance().getSoundManager() != null)
                        Evolution.getInstance().getSoundManager().playClick();
                }
            }
            if (handled || blocked) return true;
        }

        if (selectedCategory == Category.APPEARANCE
                && appearancePanel.mouseScrolled(lmx, lmy, amountX, amountY)) return true;
        if (selectedCategory == Category.WAYPOINTS
                && waypointsPanel.mouseScrolled(lmx, lmy, amountX, amountY)) return true;

        // In grid categories, a card may consume the scroll before the content itself scrolls.
        if (selectedCategory != Category.COSMETICS
                && selectedCategory != Category.FRIENDS
                && selectedCategory != Category.APPEARANCE
                && selectedCategory != Category.WAYPOINTS
                && selectedCategory != Category.TICKETS && cachedVisibleModules != null) {
            for (CardBase module : cachedVisibleModules) {
                if (module.mouseScrolled(lmx, lmy, amountX, amountY)) return true;
            }
        }

        // Scroll speed scales with content length relative to the view and is clamped to 20..60. A
        // maximum of 640 in a 320 view gives 20, and a maximum of 1600 gives 50; one notch at
        // speed 50 then moves 6.25 units.
        float visibleHeight = getContentVisibleHeight();
        float speed = (float) Math.max(20, Math.min(60, scrollHandler.getMax() / visibleHeight * 10));
        scrollHandler.scroll(amountY * speed / 8);

        return super.mouseScrolled(lmx, lmy, amountX, amountY);
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton mouseButton, double deltaX, double deltaY) {
        double lmx = toLocalX(mouseX);
        double lmy = toLocalY(mouseY);
        double ld = deltaX / inputScale(), le = deltaY / inputScale();
        if (mouseButton.getButtonIndex() == 0) {
            if (resizing) {
                applyResize(lmx, lmy);
                return;
            }
            if (dragging) {
                // Same bounds as clampTargetBox but using the input scale. On a 400-wide screen at
                // scale 0.8, the local area spans -50 to 450.
                targetBoxX = (float) lmx - dragOffsetX;
                targetBoxY = (float) lmy - dragOffsetY;

                float minX = (float) toLocalX(0);
                float minY = (float) toLocalY(0);
                float maxX = (float) toLocalX(width);
                float maxY = (float) toLocalY(height);

                if (targetBoxX < minX) {
                    targetBoxX = minX;
                }
                if (targetBoxY < minY) {
                    targetBoxY = minY;
                }
                if (targetBoxX + boxWidth > maxX) {
                    targetBoxX = maxX - boxWidth;
                }
                if (targetBoxY + boxHeight > maxY) {
                    targetBoxY = maxY - boxHeight;
                }
                return;
            }
        }

        if (selectedCategory == Category.APPEARANCE) {
            appearancePanel.handleMouseDragged(lmx, lmy, mouseButton, ld, le);
            super.onMouseDragged(lmx, lmy, mouseButton, ld, le);
            return;
        }
        if (selectedCategory == Category.WAYPOINTS) {
            waypointsPanel.handleMouseDragged(lmx, lmy, mouseButton, ld, le);
            super.onMouseDragged(lmx, lmy, mouseButton, ld, le);
            return;
        }
        // On the tickets page, drags reach only the base screen handler.
        if (selectedCategory == Category.TICKETS) {
            super.onMouseDragged(lmx, lmy, mouseButton, ld, le);
            return;
        }
        for (CardBase module : cachedVisibleModules) {
            module.onMouseDragged(lmx, lmy, mouseButton, ld, le);
        }
        super.onMouseDragged(lmx, lmy, mouseButton, ld, le);
    }

    @Override
    public void onClose() {
        super.onClose();
    }


    /**
     * Reports the menu state and the cursor, as a fraction of the window (0 to 1 inside it), to
     * the presence service. Scroll progress is value / max, so 50 of 200 gives 0.25, and it is 0
     * when nothing scrolls. Skipped while closing or when the window has no size, which also
     * avoids dividing by zero.
     */
    private void publishPresence(float mouseX, float mouseY) {
        if (closing || boxWidth <= 0 || boxHeight <= 0) return;
        double max = scrollHandler.getMax();
        float progress = max <= 0 ? 0f : (float) (Mth.clamp(scrollHandler.getValue(), 0, max) / max);
        boolean pressed = GLFW.glfwGetMouseButton(mc.getWindow().handle(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        GuiPresenceService.capture(realSelectedCategory, cachedVisibleModules.size(),
                columns, isSidebarExpanded, !searchField.isEmpty(),
                (mouseX - boxX) / boxWidth, (mouseY - boxY) / boxHeight, progress, pressed);
    }

    private void refreshVisibleModules() {
        String search = searchField.getText().toLowerCase();
        Category category = selectedCategory;
        // The cached list is reused while the lowercased search text and the drawn category are
        // both unchanged.
        if (lastSearch != null && lastSearch.equals(search) && lastCategory == category) return;

        Comparator<CardBase> order = resolveOrder(category);
        cachedVisibleModules = modules.stream()
                .filter(CardBase::isListed)
                .filter(it -> searchField.isEmpty()
                        ? it.getCategory() == category
                        : it.getName().toLowerCase().contains(search))
                .sorted(order)
                .toList();
        lastSearch = search;
        lastCategory = category;
    }

    /**
     * Search results and ordinary categories sort by name, ignoring case. Themes sort by group
     * first. Configs sort by group, then by rank with the highest first, then by name.
     */
    private Comparator<CardBase> resolveOrder(Category category) {
        Comparator<CardBase> alpha = Comparator.comparing(CardBase::getName, String.CASE_INSENSITIVE_ORDER);
        if (!searchField.isEmpty()) return alpha;
        if (category == Category.THEMES)
            return Comparator.comparingInt(CardBase::getSortGroup).thenComparing(alpha);
        if (category == Category.CONFIGS)
            return Comparator.comparingInt(CardBase::getSortGroup)
                    .thenComparing(Comparator.comparingDouble(CardBase::getSortRank).reversed())
                    .thenComparing(alpha);
        return alpha;
    }

    private boolean usesModuleGrid() {
        return selectedCategory != Category.COSMETICS
                && selectedCategory != Category.FRIENDS
                && selectedCategory != Category.APPEARANCE
                && selectedCategory != Category.WAYPOINTS
                && selectedCategory != Category.TICKETS;
    }

    /**
     * Requests the side preview for the first hovered card whose module can render one.
     */
    private void requestSidePreview() {
        for (int i = 0; i < cachedVisibleModules.size(); i++) {
            CardBase card = cachedVisibleModules.get(i);
            if (card.isHovered() && card instanceof ModuleCard moduleCard
                    && moduleCard.getModule() instanceof SidePreviewRenderer preview) {
                sidePreview.request(preview, moduleCard.getName());
                return;
            }
        }
    }

    /**
     * Returns -1 when there is no search text or the drawn category is a dedicated page; otherwise
     * returns the number of matching cards.
     */
    private int searchResultCount() {
        if (searchField.isEmpty() || selectedCategory == Category.COSMETICS
                || selectedCategory == Category.APPEARANCE
                || selectedCategory == Category.WAYPOINTS
                || selectedCategory == Category.TICKETS
                || selectedCategory == Category.FRIENDS) return -1;
        return cachedVisibleModules.size();
    }

    /**
     * Masonry layout in two passes. The first pass assigns every card to the currently shortest
     * column and records each column's largest hover growth. The second pass places cards using
     * those assignments, adds hover growth to the running heights, hands each card its target and
     * draws the cards that are not hovered. The scroll maximum is the tallest column minus the
     * view height, plus 4 when it overflows: 500 in a 320 view gives 184.
     */
    private void renderModules(RenderContext ctx, float mouseX, float mouseY, float alpha, float sx, float width, float sy) {
        refreshVisibleModules();
        List<CardBase> moduleList = cachedVisibleModules;

        int pages = columns;
        float spacing = layout.getColumnGap();
        float moduleWidth = layout.moduleWidth(pages);
        SizedFont font = TextRenderer.font(TextRole.HEADING);

        double[] shortest = new double[pages];
        float[] lastBottom = new float[pages];
        for (int column = 0; column < pages; column++) lastBottom[column] = -99999f;

        float[] maxHoverPad = new float[pages];
        int[] column = new int[moduleList.size()];
        for (int index = 0; index < moduleList.size(); index++) {
            CardBase sample = moduleList.get(index);
            int min = 0;
            // Strict comparison, so ties go to the leftmost column.
            for (int j = 1; j < pages; j++) if (shortest[j] < shortest[min]) min = j;
            column[index] = min;
            float ampExtend = moduleWidth * HoverPlates.cardAmount(moduleWidth) * sample.getSettledHover();
            if (ampExtend > maxHoverPad[min]) maxHoverPad[min] = ampExtend;
            shortest[min] += sample.getHeight() + spacing;
        }
        // shift each column away from the hover growth of the columns beside it
        float[] dx = new float[pages];
        // With hover pads of 0, 10 and 4 across three columns, the shifts are -7, -2 and +5. Each
        // column moves right by half of every pad on its left and left by half of every pad on its
        // right.
        for (int d = 0; d < pages; d++) {
            for (int j = 0; j < pages; j++) {
                if (j == d) continue;
                if (j < d) dx[d] += (maxHoverPad[j] / 2);
                else dx[d] -= (maxHoverPad[j] / 2);
            }
        }

        // Heights restart for the placement pass, while the column assignments are kept.
        for (int i = 0; i < shortest.length; i++) shortest[i] = 0;

        float[] settledHeights = new float[pages];
        for (int index = 0; index < moduleList.size(); index++) {
            CardBase sample = moduleList.get(index);
            int mini = column[index];
            // The card itself moves down by half its vertical growth, and cards after it in the
            // column move down by the full growth. This leaves equal room above and below the
            // card.
            float ampExtend = sample.getHeight() * HoverPlates.cardAmount(moduleWidth) * sample.getSettledHover();
            float targetX = sx + (moduleWidth + spacing) * mini + dx[mini];
            float targetY = (float) (sy + shortest[mini] - scrollHandler.getValue()) + ampExtend / 2;
            // Position without any hover growth, tracked by the separate running total settledHeights.
            sample.settledLayoutY = (float) (sy + settledHeights[mini] - scrollHandler.getValue());
            settledHeights[mini] += sample.getHeight() + spacing;

            float contentTop = getContentStartY();
            float contentBottom = contentTop + getContentVisibleHeight();

            // lastBottom passes in the bottom of the previous card in the same column, or -99999
            // for the first card.
            sample.updatePhysics(targetX, targetY,
                    -99999, Float.MAX_VALUE,
                    lastBottom[mini], Float.MAX_VALUE, moduleWidth);

            // With an offset of 300, the first card restarts 300 below its target, the fourth 408
            // below, and the seventh and later cards 516 below.
            if (categoryJustChanged) {
                float delayMultiplier = 1.0f + Math.min(index, MAX_STAGGER_STEPS) * STAGGER_STEP;
                sample.resetPhysics(sample.currentX,
                        targetY + categoryChangeOffset * delayMultiplier);
            }


            lastBottom[mini] = sample.currentY + sample.getHeight() + ampExtend / 2;
            // Hovered cards are left to renderModulesHover.
            if (sample.getHoverValue() <= 0.001f) {
                sample.render(ctx, mouseX, mouseY, font,
                        sample.currentX, sample.currentY,
                        moduleWidth, alpha, mini,
                        contentTop - 10f,
                        contentBottom + 7f);
            }
            shortest[mini] += sample.getHeight() + ampExtend + spacing;
        }

        if (categoryJustChanged) categoryJustChanged = false;

        scrollHandler.update();
        double contentHeightNew = Arrays.stream(shortest).max().orElse(0);
        float visibleHeight = getContentVisibleHeight();
        scrollHandler.setMax(Math.max(0, contentHeightNew - visibleHeight)
                + (contentHeightNew > visibleHeight ? 4 : 0));
    }

    /**
     * Draws each card with hover progress under its own clip, widened in proportion to that
     * progress by the passed edge amounts. With left -5 and right -7, a fully hovered card's clip
     * reaches 5 units left and 7 right of the content clip. The same scroll fades are used, and
     * the vertical cull limits grow by the top and bottom amounts.
     */
    private void renderModulesHover(RenderContext ctx, float mouseX, float mouseY, float alpha,
                                    float sx, float width, float sy,
                                    float left, float right,
                                    float top, float bottom,
                                    float side) {
        if (cachedVisibleModules == null) return;
        float scroll = (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax());
        float below = (float) scrollHandler.getMax() - scroll;
        float cutTop = CONTENT_EDGE_FADE * Math.min(1f, scroll / CONTENT_FADE_RAMP);
        float cutBottom = CONTENT_EDGE_FADE * Math.min(1f, below / CONTENT_FADE_RAMP);
        float moduleWidth = layout.moduleWidth(columns);
        SizedFont font = TextRenderer.font(TextRole.HEADING);
        float contentTop = getContentStartY();
        float contentBottom = contentTop + getContentVisibleHeight();

        for (CardBase module : cachedVisibleModules) {
            if (module.getHoverValue() <= 0.001f) continue;
            float amount = module.getHoverValue();
            ctx.clipScroll(scaledScissorX + (left * amount),
                    scaledScissorY + (top * amount),
                    scaledScissorEndX - (right * amount),
                    scaledScissorEndY + (bottom * amount),
                    cutTop, cutBottom);
            FontRenderer.beginBatch();
            module.render(ctx, mouseX, mouseY, font,
                    module.currentX, module.currentY,
                    moduleWidth, alpha, 0,
                    contentTop - (10f + top * amount),
                    contentBottom + (7f + bottom * amount));
            FontRenderer.endBatch();
            ctx.popClip();
        }
    }

    /**
     * Footer row below the content: an accent dot, the theme name, a thin separator, the
     * enabled-module count in accent followed by " active", and a right-aligned build label. The
     * measured extent of each group becomes the hover area of its tooltip. Nothing is drawn when
     * the layout gives the footer no size.
     */
    private void renderFooter(RenderContext ctx, float alpha, Theme theme, float mx, float my) {
        float wy = layout.getFooterY();
        float wx = layout.getFooterX();
        float ww = layout.getFooterWidth();
        float wh = layout.getFooterHeight();
        if (ww <= 0 || wh <= 0) return;

        ResolvedTheme system = ResolvedTheme.current();
        // The divider sits half the footer gap above the footer.
        float divOffset = layout.getFooterGap() * 0.5f;
        OverlayDrawer.divider(ctx, wx, wy - divOffset, ww, alpha);

        SizedFont font = TextRenderer.font(TextRole.CAPTION);
        SizedFont miniFont = TextRenderer.font(TextRole.MICRO);
        float centred = (wh - font.height()) * 0.5f;
        float middleY = wy + centred;
        float monoY = wy + (wh - miniFont.height()) * 0.5f;
        float gap = HudMetrics.space(SpacingStep.SM);
        float separatorHeight = FOOTER_SEPARATOR_HEIGHT;

        Color dim = system.color(ColorRole.ON_SURFACE_MUTED).mulAlpha(alpha);
        Color faint = system.color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha);
        Color accent = system.color(ColorRole.ACCENT).mulAlpha(alpha);

        FontRenderer.beginBatch();
        float pointX = wx;
        float pointY = wy + (wh - FOOTER_DOT_SIZE) * 0.5f;
        ctx.drawSurface(SurfaceKind.ACCENT, pointX, pointY, FOOTER_DOT_SIZE, FOOTER_DOT_SIZE,
                RADIUS_FOOTER_DOT, accent);
        float themeTextX = pointX + (FOOTER_DOT_SIZE + gap);
        String themeName = theme.getName();
        ctx.drawText(font, themeName, themeTextX, middleY, dim);
        float themeTextEnd = themeTextX + font.width(themeName);

        float sepX = themeTextEnd + gap;
        float sepY = wy + (wh - separatorHeight) * 0.5f;
        ctx.drawRect(sepX, sepY, ThemeResolver.current().borderThickness(), separatorHeight, faint);

        float countStartX = sepX + gap * 2f;
        int active = countActiveModules();
        String activeNumber = String.valueOf(active);
        float cursorX = countStartX;
        ctx.drawText(font, activeNumber, cursorX, middleY, accent);
        cursorX += font.width(activeNumber);
        ctx.drawText(font, FOOTER_ACTIVE_SUFFIX, cursorX, middleY, dim);
        cursorX += font.width(FOOTER_ACTIVE_SUFFIX);
        float activeTextEnd = cursorX;

        String buildLabel = "Evolution 2.0 DEV";
        TextRenderer.drawRight(ctx, TextRole.MICRO, buildLabel,
                wx + ww, monoY, faint);
        float buildWidth = miniFont.width(buildLabel);
        FontRenderer.endBatch();

        requestFooterTooltip(FOOTER_SLOT_THEME, wx, wy, themeTextEnd - wx, wh, mx, my,
                footerThemeTooltip(themeName));
        requestFooterTooltip(FOOTER_SLOT_ACTIVE, countStartX, wy, activeTextEnd - countStartX,
                wh, mx, my, footerActiveTooltip(active));
        requestFooterTooltip(FOOTER_SLOT_BUILD, wx + ww - buildWidth, wy, buildWidth, wh,
                mx, my, FOOTER_BUILD_TOOLTIP);
    }

    private void requestFooterTooltip(int slot, float x, float y, float width, float height,
                                      float mx, float my, String tooltip) {
        boolean over = width > 0 && MathUtil.isHovered(mx, my, x, y, width, height);
        float amount = footerHover[slot].update(over ? 1f : 0f);
        if (amount <= 0.5f) return;
        Tooltips.tooltip(tooltip, tooltip, x, y, width, height, Tooltips.Anchor.ABOVE);
    }

    /**
     * Rebuilds the tooltip string only when the theme name changes, so no new string is
     * concatenated each frame.
     */
    private String footerThemeTooltip(String label) {
        if (!label.equals(cachedFooterThemeName)) {
            cachedFooterThemeName = label;
            cachedFooterThemeTooltip = FOOTER_THEME_TOOLTIP_PREFIX + label;
        }
        return cachedFooterThemeTooltip;
    }

    private String footerActiveTooltip(int count) {
        if (count != cachedFooterActive) {
            cachedFooterActive = count;
            cachedFooterActiveTooltip = count + FOOTER_ACTIVE_TOOLTIP_SUFFIX;
        }
        return cachedFooterActiveTooltip;
    }

    /**
     * Counts modules that are both available and enabled, across all categories.
     */
    private int countActiveModules() {
        List<Module> modules = Evolution.getInstance().getModuleManager().getModules();
        int count = 0;
        for (int i = 0; i < modules.size(); i++)
            if (modules.get(i).isAvailable() && modules.get(i).isEnabled()) count++;
        return count;
    }

    private void renderEmptyState(RenderContext ctx, float x, float y, float w, float h,
                                  float alpha, Theme theme) {
        boolean searching = !searchField.isEmpty();
        IconPlate.draw(ctx, theme, realSelectedCategory.getIcon(),
                searching ? EMPTY_SEARCH_TITLE : EMPTY_CATEGORY_TITLE,
                searching ? EMPTY_SEARCH_HINT : EMPTY_CATEGORY_HINT,
                x, y, w, h, alpha);
    }

    private float getContentStartY() {
        return layout.getContentY();
    }

    private float getContentVisibleHeight() {
        return layout.getContentHeight();
    }

    /**
     * The user's scale, capped so the window fits on screen. A user scale of 1.2 with a 600-wide
     * window on a 480-wide screen gives 0.8.
     */
    private float menuScale() {
        return Math.min(ScreenTransition.userScale(), maxMenuScale());
    }

    private float inputScale() {
        return inputScaleFrozen ? frozenInputScale : menuScale();
    }

    /**
     * Unfreezes the input scale once both mouse buttons are physically up and nothing is being
     * dragged, so the freeze cannot outlast the press even when no release event arrives here.
     */
    private void releaseStaleInputScale() {
        if (!inputScaleFrozen || dragging || scrollBar.isDragging() || resizing) return;
        long window = mc.getWindow().handle();
        if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE
                && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_RELEASE)
            inputScaleFrozen = false;
    }

    private double toLocalX(double mouseX) {
        return toLocalX(mouseX, inputScale());
    }

    private double toLocalY(double mouseY) {
        return toLocalY(mouseY, inputScale());
    }

    /**
     * Inverse of the scale about the screen centre. With width 400 and scale 0.8, screen x 100
     * maps to 200 + (100 - 200) / 0.8 = 75, and toScreenX maps 75 back to 100.
     */
    private double toLocalX(double mouseX, float scale) {
        float center = width / 2f;
        return center + (mouseX - center) / scale;
    }

    private double toLocalY(double mouseY, float scale) {
        float center = height / 2f;
        return center + (mouseY - center) / scale;
    }

    private float toScreenX(double localX) {
        float center = width / 2f;
        return center + ((float) localX - center) * inputScale();
    }

    private float toScreenY(double localY) {
        float center = height / 2f;
        return center + ((float) localY - center) * inputScale();
    }

    /**
     * Keeps the target window inside the screen area as seen in local units at the given scale. At
     * scale 0.8 on a 400-wide screen, the allowed local range is -50 to 450. If the window is
     * wider than that range, the right-edge clamp runs last and wins.
     */
    private void clampTargetBox(float scale) {
        float minX = (float) toLocalX(0, scale);
        float minY = (float) toLocalY(0, scale);
        float maxX = (float) toLocalX(width, scale);
        float maxY = (float) toLocalY(height, scale);
        if (targetBoxX < minX) targetBoxX = minX;
        if (targetBoxY < minY) targetBoxY = minY;
        if (targetBoxX + boxWidth > maxX) targetBoxX = maxX - boxWidth;
        if (targetBoxY + boxHeight > maxY) targetBoxY = maxY - boxHeight;
    }

    private float minMenuScale() {
        return ScreenTransition.minUserScale();
    }

    /**
     * The largest scale at which the window still fits both screen dimensions, never below the
     * user minimum. A zero size skips that dimension's limit.
     */
    private float maxMenuScale() {
        float limit = ScreenTransition.maxUserScale();
        if (boxWidth > 0) limit = Math.min(limit, width / boxWidth);
        if (boxHeight > 0) limit = Math.min(limit, height / boxHeight);
        return Math.max(minMenuScale(), limit);
    }

    private float resizeGripInset() {
        return RadiusFactory.of(RadiusRole.WINDOW) * CORNER_ARC_INSET_FACTOR;
    }

    /**
     * How far the grip reaches from the window corner: the arc inset plus the largest dot radius,
     * 2.4 + 1.8 + 2.2 = 6.4.
     */
    private float resizeGripSpan() {
        return resizeGripInset() + RESIZE_GRIP_CORE_RADIUS + RESIZE_GRIP_GRAB_GROWTH + RESIZE_GRIP_HALO_OUTER;
    }

    /**
     * Room the header leaves free at its right edge for the grip, beyond the outer padding already
     * there.
     */
    private float headerRightReserve() {
        return Math.max(0f, resizeGripSpan() - layout.getOuterPad());
    }

    /**
     * The hit box reaches span + 5 units inward from the top-right corner and 5 units outward past
     * it.
     */
    private boolean isOverResizeGrip(double lx, double ly) {
        float right = boxX + boxWidth;
        float top = boxY;
        float reach = resizeGripSpan() + RESIZE_GRIP_HIT_PAD;
        return lx >= right - reach
                && lx <= right + RESIZE_GRIP_HIT_PAD
                && ly >= top - RESIZE_GRIP_HIT_PAD
                && ly <= top + reach;
    }

    /**
     * Records the fixed bottom-left anchor and the cursor's offset from the top-right corner, both
     * in screen units, so applyResize can rebuild the corner position from the cursor.
     */
    private void beginResize(double lx, double ly) {
        resizing = true;
        resizeAnchorScreenX = toScreenX(boxX);
        resizeAnchorScreenY = toScreenY(boxY + boxHeight);
        resizeGrabOffsetX = toScreenX(boxX + boxWidth) - toScreenX(lx);
        resizeGrabOffsetY = toScreenY(boxY) - toScreenY(ly);
        lastResizeSoundTime = 0L;
    }

    /**
     * Projects the dragged corner vector onto the window diagonal: scale = (dist·w + vert·h) / (w²
     * + h²). For a 400 × 300 window dragged to dist 440 and vert 330, that is (176000 + 99000) /
     * 250000 = 1.1. The box is then placed so its bottom-left corner stays on the anchor, and the
     * springs are snapped there, so the window does not lag behind the grip.
     */
    private void applyResize(double lx, double ly) {
        if (boxWidth <= 0 || boxHeight <= 0) return;
        // dist is how far right of the anchor the top-right corner would be, and vert how far
        // above it.
        float dist = toScreenX(lx) + resizeGrabOffsetX - resizeAnchorScreenX;
        float vert = resizeAnchorScreenY - (toScreenY(ly) + resizeGrabOffsetY);
        float diagonal = boxWidth * boxWidth + boxHeight * boxHeight;
        float scale = Mth.clamp((dist * boxWidth + vert * boxHeight) / diagonal,
                minMenuScale(), maxMenuScale());
        ScreenTransition.applyUserScale(scale);
        targetBoxX = (float) toLocalX(resizeAnchorScreenX, scale);
        targetBoxY = (float) toLocalY(resizeAnchorScreenY, scale) - boxHeight;
        clampTargetBox(scale);
        boxXAnim.jumpTo(targetBoxX);
        boxYAnim.jumpTo(targetBoxY);
        long now = System.currentTimeMillis();
        // Sound cues are throttled to one per RESIZE_SOUND_INTERVAL_MS while dragging.
        if (now - lastResizeSoundTime >= RESIZE_SOUND_INTERVAL_MS) {
            lastResizeSoundTime = now;
            if (Evolution.getInstance().getSoundManager() != null)
                Evolution.getInstance().getSoundManager().playResize(scale);
        }
    }

    private void endResize() {
        if (!resizing) return;
        resizing = false;
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().stopDragAndResize();
    }

    /**
     * The grip shows while hovered and always while resizing, but not while the window or
     * scrollbar is dragged or the menu is closing. Three concentric dots sit on the corner arc: a
     * faint accent halo, an accent ring and a white core. While grabbed, the core grows and the
     * halo brightens from 0.35 to 0.70 of the fade while pulsing.
     */
    private void renderResizeGrip(RenderContext ctx, float alpha, float mx, float my) {
        boolean engaged = resizing || !(dragging || scrollBar.isDragging()
                || closing || !isOverResizeGrip(mx, my));
        float reveal = resizeGripAnim.update(engaged ? 1f : 0f);
        float grabMix = resizeGrabAnim.update(resizing ? 1f : 0f);
        float fade = alpha * reveal;
        if (fade <= RESIZE_GRIP_MIN_ALPHA) return;

        Color accentColor = ResolvedTheme.current().color(ColorRole.ACCENT);
        float inset = resizeGripInset();
        float px = boxX + boxWidth - inset;
        float py = boxY + inset;
        float core = (RESIZE_GRIP_CORE_RADIUS + RESIZE_GRIP_GRAB_GROWTH * grabMix) * reveal;
        float grabAlpha = fade * (RESIZE_GRIP_HALO_BASE_ALPHA + RESIZE_GRIP_HALO_GRAB_ALPHA * grabMix);
        if (grabMix > 0f) {
            // beat runs from 0 to 1. At full grab, the halo factor runs from 0.7 at beat 0 to 1 at
            // beat 1.
            double phase = FrameClock.elapsedMillis() / RESIZE_GRIP_PULSE_PERIOD;
            float beat = 0.5f + 0.5f * (float) Math.sin(phase);
            grabAlpha *= 1f - RESIZE_GRIP_PULSE_DEPTH * grabMix * (1f - beat);
        }

        drawGripDot(ctx, px, py, core + RESIZE_GRIP_HALO_OUTER,
                accentColor.mulAlpha(grabAlpha));
        drawGripDot(ctx, px, py, core + RESIZE_GRIP_HALO_INNER,
                accentColor.mulAlpha(fade));
        drawGripDot(ctx, px, py, core, Color.WHITE.mulAlpha(fade));
        // The tooltip appears only while hovering, not during a resize.
        if (engaged && !resizing && reveal > 0.5f) {
            float reach = core + RESIZE_GRIP_HALO_OUTER;
            Tooltips.tooltip(RESIZE_GRIP_TOOLTIP, RESIZE_GRIP_TOOLTIP,
                    px - reach, py - reach, reach * 2f, reach * 2f, Tooltips.Anchor.BELOW);
        }
    }

    /**
     * Draws a circle as a square of side 2r with corner radius r.
     */
    private static void drawGripDot(RenderContext ctx, float cx, float cy, float radius, Color color) {
        ctx.drawRoundedRect(cx - radius, cy - radius, radius * 2f, radius * 2f,
                RadiusFactory.uniform(radius), color);
    }

    public void addPopupMenuSetting(Popup popup) {
        popupSettings.add(popup);
    }

    public void removePopupMenuSetting(Popup popup) {
        popupSettings.remove(popup);
    }

    @Override
    public void render(RenderContext ctx, float mx, float my) {
        renderTop(ctx, mx, my);
    }

}
