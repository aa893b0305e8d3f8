/*
 * Hosts the theme studio: it lays out a toolbar above a stage column and an inspector column, with
 * an optional gallery overlay and a confirm dialog on top, and routes mouse, key, char and scroll
 * input to whichever layer currently owns it. Each frame, render attaches the history to the
 * selected theme, rebuilds the click regions from scratch and draws the blocks in a fixed order,
 * so regions exist only for what was drawn last frame. Leaving the category, switching themes and
 * saving all go through the same uncommitted-work check on the history. When that check finds
 * unsaved edits, the dialog defers the pending continuation until apply or discard. The reset
 * action is a two-click confirm that stays armed only for a short time window.
 */
package evo.systems.client.screens.menu.appearance;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.notify.NotificationManager;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.PaletteRecipes;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.base.theme.token.TokenGroup;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.ClickRegions;
import evo.systems.client.screens.menu.OpenTransition;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;
import org.lwjgl.glfw.GLFW;

/**
 * The theme studio - stage, inspector and gallery ({@link ThemeStage}, {@link ThemeInspector},
 * {@link ThemeLibrary}).
 *
 * <p>Every edit is tracked in {@link ThemeHistory}, the toolbar carries the theme switcher plus
 * undo, redo, shuffle and reset, and leaving with uncommitted changes asks first through
 * {@link ConfirmDialog}.</p>
 */
public final class ThemeEditor {

    /**
     * Toolbar actions in display order, each carrying its chip label, an icon-font glyph and its
     * hover tooltip; the declaration order is the order the chips are drawn and the order
     * SEGMENT_BREAKS indexes into.
     */
    private enum Action {
        UNDO("Undo", "R", "Step back through your changes  -  Ctrl+Z"),
        REDO("Redo", "Q", "Step forward again  -  Ctrl+Shift+Z"),
        SHUFFLE("Shuffle", "W", "Generate a new harmonic palette - click again for another take"),
        RESET("Reset", "G", "Restore every value of this theme to its default");

        private final String label;
        private final String icon;
        private final String tooltip;

        Action(String label, String icon, String tooltip) {
            this.label = label;
            this.icon = icon;
            this.tooltip = tooltip;
        }
    }

    /** Chip content the toolbar degrades through - label first, icons only when space runs out. */
    private enum Density {
        /**
         * Tried in this order: measure() is checked at ROOMY, then COMPACT, and ICONS is the last
         * resort, where labels are dropped and only glyphs remain; padX pads each chip on both
         * sides, chipGap separates chips within a segment and gap separates segments.
         */
        ROOMY(true, 7f, 4f, 10f),
        COMPACT(true, 4f, 2f, 6f),
        ICONS(false, 6f, 3f, 9f);

        private final boolean labelled;
        private final float padX;
        private final float chipGap;
        private final float gap;

        Density(boolean labelled, float padX, float chipGap, float gap) {
            this.labelled = labelled;
            this.padX = padX;
            this.chipGap = chipGap;
            this.gap = gap;
        }
    }

    /**
     * Cached once so the draw loop and measure() walk the same fixed order without allocating a
     * new array each frame.
     */
    private static final Action[] ACTIONS = Action.values();

    /** Toolbar segments separated by a hairline: undo and redo, shuffle, reset. */
    private static final int[] SEGMENT_BREAKS = {2, 3};

    /**
     * Switcher chip geometry: inner padding at both ends, spacing between glyphs, name and dot,
     * and a cap on how much width the theme name may claim before it scrolls.
     */
    private static final float SWITCHER_PAD = 7f;
    private static final float SWITCHER_GAP = 5f;
    private static final float SWITCHER_NAME_MAX = 110f;
    /** Size of the unsaved-changes dot. */
    private static final float SWITCHER_DOT = 3.5f;

    /** Gap between the switcher and the first action chip. */
    private static final float CLUSTER_GAP = 10f;

    private static final String SWITCHER_TOOLTIP = "The theme you are editing - click to switch, "
            + "save a copy, reset or delete themes";

    private static final String SWITCHER_PENDING_TOOLTIP = "The theme you are editing has "
            + "unsaved changes - click to switch or manage themes";

    private static final String KEY_SWITCHER = "header.switcher";
    /**
     * Toolbar strip metrics; chips are vertically centred in the strip, so with a 22 high toolbar
     * and 16 high chips each chip sits 3 below the top.
     */
    private static final float TOOLBAR_HEIGHT = 22f;
    private static final float TOOLBAR_GAP = 8f;
    private static final float TOOLBAR_PAD = 4f;
    private static final float CHIP_HEIGHT = 16f;
    /**
     * The hairline between segments is 1 wide and inset 4 from the chip's top and bottom, leaving
     * it 8 tall on a 16 high chip.
     */
    private static final float SEGMENT_RULE_WIDTH = 1f;
    private static final float SEGMENT_RULE_INSET = 4f;
    private static final float ICON_SIZE = 5.5f;
    private static final float COLUMN_GAP = 6f;
    /** Inset of the inspector content inside its block. */
    private static final float INSPECTOR_PAD = 4f;
    /** Narrowest readable inspector - below this the stage shrinks to hand it the space. */
    private static final float INSPECTOR_MIN = 154f;

    /**
     * Stage width is 44% of the panel, clamped to the 184..236 range, unless that would leave the
     * inspector under INSPECTOR_MIN.
     */
    private static final float STAGE_RATIO = 0.44f;
    private static final float STAGE_MIN = 184f;
    private static final float STAGE_MAX = 236f;
    /**
     * Scales the eased hover value into the strength of the lit border drawn over each block.
     */
    private static final float BLOCK_HOVER_BORDER = 0.55f;
    private static final float STAGGER_STEP = 0.12f;
    /**
     * Slot indices fed to stagger(), so the toolbar enters first, then the stage, then the
     * inspector.
     */
    private static final int TOOLBAR_SLOT = 0;
    private static final int STAGE_SLOT = 1;
    private static final int INSPECTOR_SLOT = 2;
    /**
     * Alpha multiplier for a disabled chip's content, for example undo when there is nothing to
     * undo.
     */
    private static final float DISABLED_ALPHA = 0.32f;
    private static final float TOOLBAR_PLATE_ALPHA = 0.05f;
    private static final float SCRIM_ALPHA = 0.82f;
    private static final float HALF = 0.5f;

    private static final float GALLERY_INSET = 8f;
    /** Widest the centered gallery may grow. */
    private static final float GALLERY_MAX_WIDTH = 420f;
    /**
     * How long the reset chip stays armed after its first click; a second click within this window
     * performs the reset.
     */
    private static final long CONFIRM_TIMEOUT_MILLIS = 3200L;

    private static final String RESET_CONFIRM_LABEL = "Sure?";
    private static final String RESET_CONFIRM_TOOLTIP = "Click again to reset every value - "
            + "Ctrl+Z still brings it back";

    private static final String NOTIFY_ICON = "V";
    private static final String NOTIFY_TITLE = "Theme";
    /**
     * Appended directly to a theme name, which is why it starts with a space, for example "Dark
     * saved".
     */
    private static final String STATUS_APPLIED = " saved";
    private static final String STATUS_CREATED = " created";
    private static final String STATUS_DISCARDED = "changes discarded";
    private static final String STATUS_FAILED = "could not be saved, see log";

    /**
     * The sub-views this editor owns and composes; the history tracks edits against the selected
     * theme, and the palette recipes drive the shuffle action.
     */
    private final ThemeStage stage = new ThemeStage();
    private final ThemeInspector inspector = new ThemeInspector();
    private final ThemeLibrary gallery = new ThemeLibrary();
    private final ConfirmDialog dialog = new ConfirmDialog();
    private final ThemeHistory history = new ThemeHistory();
    private final PaletteRecipes shuffle = new PaletteRecipes();

    /**
     * Rebuilt from scratch every frame in render(), so a click only reaches what was drawn on the
     * most recent frame.
     */
    private final ClickRegions hits = new ClickRegions();
    /**
     * Eased hover, open and active values keyed by arbitrary objects: the switcher key string,
     * this editor, the gallery and each Action.
     */
    private final HoverTracker motion = new HoverTracker();

    /** One entrance animation + remembered origin per block. */
    private final AnimatedSlot toolbarBlock = new AnimatedSlot();
    private final AnimatedSlot stageBlock = new AnimatedSlot();
    private final AnimatedSlot inspectorBlock = new AnimatedSlot();

    /** Screen origin the theme switch transition expands from. */
    private final BoundsCache transitionOrigin = new BoundsCache();

    /** Panel bounds, used as transition origin when no other origin is known. */
    private final BoundsCache panelBounds = new BoundsCache();

    /** Entrance offset for the next frame's block animations; NaN once consumed. */
    private float enterOffset = Float.NaN;

    /**
     * Adapter that lets the stage query and commit or throw away pending work through the same
     * paths the toolbar and dialog use; apply's boolean result is not passed on.
     */
    private final ThemeStage.Commit commit = new ThemeStage.Commit() {
        @Override
        public boolean pending() {
            return history.hasUncommitted();
        }

        @Override
        public void apply() {
            applyChanges();
        }

        @Override
        public void discard() {
            discardChanges();
        }
    };

    /** Where guarded navigation continues once the dialog is answered. */
    private Runnable leaveContinuation;

    /** Callbacks from the gallery. */
    private final ThemeLibrary.Actions galleryActions = new ThemeLibrary.Actions() {
        @Override
        public void switchTo(Theme theme, BoundsCache origin) {
            requestSwitch(theme, origin);
        }

        @Override
        public void saveAsNew(String name) {
            createFromEdited(name);
        }

        @Override
        public void reset(Theme theme) {
            resetTheme(theme);
        }

        @Override
        public void delete(Theme theme) {
            deleteTheme(theme);
        }
    };

    /**
     * Bound once so the dialog always receives the same listener instance.
     */
    private final ConfirmDialog.Listener leaveListener = this::onLeaveChoice;

    /**
     * Time of the first reset click in milliseconds, with 0 meaning disarmed; any other action, a
     * click on empty space or a completed reset sets it back to 0.
     */
    private long resetArmedAt;

    /** The theme the switch is heading to - read by {@link #switchToTarget()}. */
    private Theme switchTarget;

    /** Open the studio cold - editing starts from a committed baseline. */
    public void onCategoryOpened(float staggerOffset) {
        // Picked up by the next render(), which starts the block entrances and then sets this back
        // to NaN.
        enterOffset = staggerOffset;
        gallery.close();
        dialog.dismiss();
        leaveContinuation = null;
        // attach first so the baseline is the currently selected theme
        history.attach(theme());
        // Whatever the theme holds on opening becomes the committed baseline, so only edits made
        // from here on count as unsaved.
        history.markCommitted();
        resetArmedAt = 0L;
    }

    /** Opens the inspector on {@code group}. */
    public void focus(TokenGroup group) {
        inspector.activeGroup(group);
    }

    /** One-shot request from the inspector to rewind its scroll after a section jump. */
    public boolean consumeScrollReset() {
        return inspector.consumeScrollReset();
    }

    /**
     * Guard a leave of the category. Without uncommitted work the leave proceeds straight away.
     * With unsaved work the dialog asks, and {@code onLeave} only runs after the user applies or
     * discards.
     *
     * @return {@code true} when the leave is held back (dialog open), {@code false} when it may
     *         proceed right away
     */
    public boolean guardLeave(Runnable onLeave) {
        // A dialog that is already open keeps holding the leave; the new onLeave is not stored.
        if (dialog.isOpen()) {
            return true;
        }
        history.attach(theme());
        // Forces the check to see the latest edits instead of waiting for the next frame's
        // update().
        history.refreshNow();
        if (!history.hasUncommitted()) {
            return false;
        }
        // The gallery is closed so the dialog is the only interactive overlay.
        gallery.close();
        leaveContinuation = onLeave;
        dialog.open(leaveListener);
        return true;
    }

    /** Render the studio into the category content region. Returns the consumed height. */
    public float render(RenderContext context, float x, float y, float width, float height,
            float delta, float globalAnimation, Theme theme, float globalMouseX, float globalMouseY,
            String search) {
        // Attaching every frame keeps the history pointed at whichever theme is selected now, even
        // if it changed outside this editor.
        Theme current = theme();
        history.attach(current);
        history.update();

        hits.clear();
        panelBounds.set(x, y, width, height);

        // Layout: the toolbar spans the full width at the top, and below a gap of 8 the stage and
        // the inspector share the remaining height side by side, separated by COLUMN_GAP.
        float toolbarY = y;
        float stageWidth = resolveStageWidth(width);
        float inspectorX = x + stageWidth + COLUMN_GAP;
        // Clamped to at least 1 so a very narrow panel never hands a zero or negative width to the
        // inspector.
        float inspectorWidth = Math.max(width - stageWidth - COLUMN_GAP, 1f);
        float columnY = toolbarY + TOOLBAR_HEIGHT + TOOLBAR_GAP;
        float columnHeight = Math.max(height - TOOLBAR_HEIGHT - TOOLBAR_GAP, 1f);

        // Runs on the first frame after onCategoryOpened only; NaN marks the offset as consumed so
        // the entrance does not restart.
        if (!Float.isNaN(enterOffset)) {
            toolbarBlock.enter(stagger(enterOffset, TOOLBAR_SLOT));
            stageBlock.enter(stagger(enterOffset, STAGE_SLOT));
            inspectorBlock.enter(stagger(enterOffset, INSPECTOR_SLOT));
            enterOffset = Float.NaN;
        }

        toolbarBlock.update(x, toolbarY);
        stageBlock.update(x, columnY);
        inspectorBlock.update(inspectorX, columnY);

        // While the gallery or the dialog is open the blocks below ignore the mouse
        boolean pinned = gallery.isOpen() || dialog.isOpen();
        // Negative infinity lies outside every rectangle, so every hover test in the blocks
        // underneath fails while an overlay is up.
        float mouseX = pinned ? Float.NEGATIVE_INFINITY : globalMouseX;
        float mouseY = pinned ? Float.NEGATIVE_INFINITY : globalMouseY;

        // Draw order matters: stage, inspector, toolbar, then gallery and dialog last, so the
        // overlays paint over the blocks and register their regions after them.
        drawStage(context, stageWidth, columnHeight, globalAnimation, theme, current,
                mouseX, mouseY);

        float inspectorConsumed = drawInspector(context, inspectorWidth, columnHeight, delta,
                globalAnimation, theme, current, mouseX, mouseY, search);
        drawToolbar(context, toolbarBlock.x(), toolbarBlock.y(), width, globalAnimation, theme,
                mouseX, mouseY);

        if (gallery.isVisible()) {
            // The gallery still fades out while closing; it takes the real mouse position but is
            // interactive only when it is open and no dialog sits above it.
            drawGallery(context, stageBlock.x(), stageBlock.y(), width, columnHeight,
                    globalAnimation, theme, globalMouseX, globalMouseY,
                    gallery.isOpen() && !dialog.isOpen());
        }

        if (dialog.isVisible()) {
            dialog.render(context, hits, x, y, width, height, globalAnimation, theme,
                    globalMouseX, globalMouseY);
        }

        // no tooltips while dragging in the inspector
        if (inspector.isDragging()) {
            Tooltips.suppress();
        }
        motion.endFrame();

        // Consumed height is the fixed toolbar band plus the inspector's content plus a bottom
        // inset; for example 22 + 8 + 300 + 8 = 338 when the inspector reports 300.
        return TOOLBAR_HEIGHT + TOOLBAR_GAP + inspectorConsumed + GALLERY_INSET;
    }

    /** Each block enters a little later than the one before. */
    private static float stagger(float offset, int slot) {
        // For example, an offset of 0.2 gives 0.2 for the toolbar, 0.224 for the stage and 0.248
        // for the inspector.
        return offset * (1f + slot * STAGGER_STEP);
    }

    private void drawStage(RenderContext context, float width, float height, float globalAnimation,
            Theme theme, Theme current, float mouseX, float mouseY) {
        float x = stageBlock.x();
        float y = stageBlock.y();
        // The hover value comes from the block's own eased tracker, so the shadow and border fade
        // rather than toggle.
        float hover = stageBlock.hover(MathUtil.isHovered(mouseX, mouseY, x, y, width, height));

        drawBlockChrome(context, x, y, width, height, globalAnimation, theme, hover, false);

        // The draw clip and the click clip are pushed together, so stage content that overflows is
        // neither painted nor clickable outside the block; both must be popped in reverse order.
        context.pushClipBounds(x, y, x + width, y + height);
        hits.clip(x, y, x + width, y + height);
        // The stage renders with the manager's current theme and receives the commit adapter for
        // its own apply and discard controls.
        stage.render(context, hits, x, y, width, height, globalAnimation,
                themes().getCurrentTheme(), mouseX, mouseY, commit);
        hits.clipReset();
        context.popClip();

        CardSurface.activeBorder(context, x, y, width, height, globalAnimation,
                hover * BLOCK_HOVER_BORDER, theme.getColor());
    }

    /** Draws the inspector block and returns the height its content consumes. */
    private float drawInspector(RenderContext context, float width, float height, float delta,
            float globalAnimation, Theme theme, Theme current, float mouseX, float mouseY,
            String search) {
        float x = inspectorBlock.x();
        float y = inspectorBlock.y();
        // Drawn like the stage, but with a plate behind it and content inset by INSPECTOR_PAD on
        // every side, each clamped to at least 1.
        float hover = inspectorBlock.hover(MathUtil.isHovered(mouseX, mouseY, x, y, width, height));

        drawBlockChrome(context, x, y, width, height, globalAnimation, theme, hover, true);

        context.pushClipBounds(x, y, x + width, y + height);
        hits.clip(x, y, x + width, y + height);
        float rendered = inspector.render(context, hits, x + INSPECTOR_PAD, y + INSPECTOR_PAD,
                Math.max(width - 2f * INSPECTOR_PAD, 1f), Math.max(height - 2f * INSPECTOR_PAD, 1f),
                delta, globalAnimation, theme, current, mouseX, mouseY, search);
        hits.clipReset();
        context.popClip();

        CardSurface.activeBorder(context, x, y, width, height, globalAnimation,
                hover * BLOCK_HOVER_BORDER, theme.getColor());
        // The height the inspector content reports, not the block height; render() adds the
        // toolbar band and inset to it.
        return rendered;
    }

    /** Shared block chrome: resting and hover shadows, an optional plate, and the border. */
    private void drawBlockChrome(RenderContext context, float x, float y, float width, float height,
            float globalAnimation, Theme theme, float hover, boolean plate) {
        // Shadows go first, then the optional plate, then the border, so the border is never
        // covered by the fill.
        CardSurface.restShadow(context, x, y, width, height, globalAnimation);
        CardSurface.activeShadow(context, x, y, width, height, globalAnimation, hover,
                theme.getColor());
        if (plate) {
            CardSurface.surface(context, x, y, width, height, CardSurface.radius(),
                    theme.getForegroundDark().getRGBWithAlpha(globalAnimation));
        }
        CardSurface.border(context, x, y, width, height, theme, globalAnimation);
    }

    private float resolveStageWidth(float width) {
        // Worked cases: width 500 gives 220, leaving 274 for the inspector, which is enough; width
        // 300 clamps up to 184, leaving only 110, so the stage falls back to 300 - 154 - 6 = 140.
        float desired = Math.min(Math.max(width * STAGE_RATIO, STAGE_MIN), STAGE_MAX);
        if (width - desired - COLUMN_GAP >= INSPECTOR_MIN) {
            return desired;
        }
        // Too narrow for the inspector - the stage shrinks instead
        return Math.max(width - INSPECTOR_MIN - COLUMN_GAP, 1f);
    }

    private void drawGallery(RenderContext context, float x, float y, float width, float height,
            float globalAnimation, Theme theme, float globalMouseX, float globalMouseY,
            boolean interactive) {
        // The scrim and the gallery both scale by the gallery's fade, so they appear and vanish
        // together.
        float visibility = gallery.fade();
        // The scrim covers the stage and inspector area, starting at the stage block's position
        // and spanning the full width, but not the toolbar.
        context.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.PANEL),
                theme.getBackgroundColor()
                        .mulAlpha(globalAnimation * visibility * SCRIM_ALPHA));
        // Clicking the scrim closes the gallery
        if (interactive) {
            // Registered before the gallery's own regions, which are added on top of it by
            // gallery.render().
            hits.add(x, y, width, height, gallery::close);
        }

        // The gallery is centered and capped in width
        float galleryWidth = Math.min(width - 2f * GALLERY_INSET, GALLERY_MAX_WIDTH);
        gallery.render(context, hits, x + (width - galleryWidth) * HALF, y + GALLERY_INSET,
                galleryWidth, height - 2f * GALLERY_INSET, globalAnimation, theme,
                interactive ? globalMouseX : Float.NEGATIVE_INFINITY,
                interactive ? globalMouseY : Float.NEGATIVE_INFINITY, galleryActions);
    }

    private void drawToolbar(RenderContext context, float x, float y, float width,
            float globalAnimation, Theme theme, float mouseX, float mouseY) {
        // The label font and the icon font are resolved once per frame and shared by measuring and
        // drawing, so the measured and drawn widths agree.
        SizedFont labelFont = TextRenderer.font(TextRole.MICRO);
        SizedFont iconFont = Fonts.ICONS.getFont(ICON_SIZE);

        float hover = toolbarBlock.hover(MathUtil.isHovered(mouseX, mouseY, x, y, width,
                TOOLBAR_HEIGHT));

        // Frame plate + lit border, fed by the live theme colors
        CardSurface.restShadow(context, x, y, width, TOOLBAR_HEIGHT, globalAnimation);
        CardSurface.activeShadow(context, x, y, width, TOOLBAR_HEIGHT,
                globalAnimation, hover, theme.getColor());
        CardSurface.surface(context, x, y, width, TOOLBAR_HEIGHT, CardSurface.radius(),
                theme.getForegroundColor().getRGBWithAlpha(globalAnimation));
        context.drawRoundedRect(x, y, width, TOOLBAR_HEIGHT, CardSurface.radius(),
                theme.getWhite().mulAlpha(globalAnimation * TOOLBAR_PLATE_ALPHA));
        CardSurface.border(context, x, y, width, TOOLBAR_HEIGHT, theme, globalAnimation);

        float chipHeight = CHIP_HEIGHT;
        float chipTop = y + (TOOLBAR_HEIGHT - chipHeight) * HALF;
        // The switcher is drawn first, and its returned width shrinks the room left for the action
        // chips.
        float freeWidth = width - 2f * TOOLBAR_PAD;

        // Cluster (left): the theme switcher.
        float switcherWidth = drawSwitcher(context, labelFont, iconFont, x + TOOLBAR_PAD, chipTop,
                freeWidth, globalAnimation, theme, mouseX, mouseY);

        // Actions (right) degrade as the content width shrinks, with the hard safety cap
        // guaranteeing nothing is ever clipped or overlapped
        float actionTop = chipTop;
        // For example, a toolbar 400 wide with a switcher 150 wide leaves 400 - 8 - 150 - 10 = 232
        // for the actions.
        float availableWidth = width - 2f * TOOLBAR_PAD - switcherWidth - CLUSTER_GAP;

        // Steps down one density at a time and keeps the first one that fits; ICONS is used even
        // if it still overflows, and the cap in the loop below handles that case.
        Density density = Density.ROOMY;
        if (measure(labelFont, iconFont, density) > availableWidth) {
            density = Density.COMPACT;
        }
        if (measure(labelFont, iconFont, density) > availableWidth) {
            density = Density.ICONS;
        }

        // Right-aligns the action row against the padding; when even ICONS overflows, min() pins
        // the start to the left edge of the available area.
        float startX = x + width - TOOLBAR_PAD - Math.min(measure(labelFont, iconFont, density),
                availableWidth);
        float floor = x + width - TOOLBAR_PAD;
        float cursor = startX;

        for (int index = 0; index < ACTIONS.length; index++) {
            Action action = ACTIONS[index];
            if (index > 0) {
                // A break lies in the gap before this chip; the hairline is centred in the wider
                // segment gap, and chips within a segment use chipGap instead.
                boolean segmented = isSegmentBreak(index - 1);
                if (segmented) {
                    float ruleX = cursor + (density.gap - SEGMENT_RULE_WIDTH) * HALF;
                    context.drawRect(ruleX, actionTop + SEGMENT_RULE_INSET, SEGMENT_RULE_WIDTH,
                            chipHeight - 2f * SEGMENT_RULE_INSET,
                            theme.getForegroundLightStroke().mulAlpha(globalAnimation));
                }
                cursor += segmented ? density.gap : density.chipGap;
            }
            float chipWidth = chipWidth(labelFont, iconFont, action, density);
            // Hard safety cap - never past the right edge of the toolbar
            if (cursor + chipWidth > floor + 1f) {
                break;
            }
            drawChip(context, action, labelFont, iconFont, cursor, actionTop, chipWidth,
                    density, globalAnimation, theme, mouseX, mouseY);
            cursor += chipWidth;
        }

        // The lit border is drawn after the chips so the hover glow sits on top of them.
        CardSurface.activeBorder(context, x, y, width, TOOLBAR_HEIGHT, globalAnimation,
                hover * BLOCK_HOVER_BORDER, theme.getColor());
    }

    /**
     * The theme-switcher chip: a leading icon, the edited theme's name, a dot while there are
     * unsaved changes, and a trailing icon that changes while the gallery is open. Hover and the
     * open state are eased through {@link HoverTracker}, so transitions fade instead of snapping.
     *
     * @return the chip width, for the action row's geometry
     */
    private float drawSwitcher(RenderContext context, SizedFont labelFont, SizedFont iconFont,
            float x, float y, float maxWidth, float globalAnimation, Theme theme,
            float mouseX, float mouseY) {
        // The name always comes from the selected theme, not the theme parameter, so it follows
        // the edited theme.
        SizedFont nameFont = TextRenderer.font(TextRole.LABEL_STRONG);
        String name = theme().getName();
        boolean pending = history.hasUncommitted();

        // the unsaved-changes marker fades in and out
        float marker = motion.select(KEY_SWITCHER, MotionRole.MEDIUM, pending);

        float chevronWidth = iconFont.width("d");
        float closeWidth = iconFont.width("Q");
        float nameWidth = Math.min(nameFont.width(name), SWITCHER_NAME_MAX);
        float markerSlot = SWITCHER_DOT + SWITCHER_GAP;
        float contentWidth = nameWidth + markerSlot * marker;
        float desired = 2f * SWITCHER_PAD + chevronWidth + SWITCHER_GAP + contentWidth
                + SWITCHER_GAP + closeWidth;
        // Never more than half the toolbar's free width, so the action chips always keep at least
        // the other half.
        float width = Math.min(desired, maxWidth * HALF);

        boolean hovered = ButtonDrawer.hits(mouseX, mouseY, x, y, width, CHIP_HEIGHT,
                motion.peekHover(this), 10f);
        float hover = motion.hover(this, hovered);
        // the gallery's open state eases too - the plate crossfades and the glyphs recolor
        float open = motion.select(gallery, MotionRole.FAST, gallery.isOpen());

        // Its result must be passed to end() below to close whatever begin() opened.
        boolean memoryPop = ButtonDrawer.begin(context, x, y, width, CHIP_HEIGHT, hover, 10f);

        // hover ghost, fading out while the gallery is open, and the activation plate
        ButtonDrawer.ghost(context, x, y, width, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                theme, globalAnimation * (1f - open), hover);
        if (open > 0.001f) {
            context.drawRoundedRect(x, y, width, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(globalAnimation * open));
        }

        // while open, the accent colors move to the dark ink of the active plate
        Color glyph = Color.lerp(theme.getColor(), theme.getForegroundDark(), open)
                .mulAlpha(globalAnimation);
        Color nameInk = Color.lerp(theme.getWhite(), theme.getForegroundDark(), open)
                .mulAlpha(globalAnimation);

        float textX = x + SWITCHER_PAD;
        context.drawText(iconFont, "d",
                iconFont.glyphCenterX("d", textX, chevronWidth),
                iconFont.glyphCenterY("d", y, CHIP_HEIGHT), glyph);

        textX += chevronWidth + SWITCHER_GAP;

        // The trailing icon sits at the right edge
        float closeX = x + width - SWITCHER_PAD - closeWidth;
        // The name runs from after the leading glyph to before the dot slot and the trailing icon;
        // the slot scales with the marker, so the dot's space opens gradually.
        float nameAreaEnd = closeX - SWITCHER_GAP - markerSlot * marker;
        float nameY = y + (CHIP_HEIGHT - nameFont.height()) * HALF;

        // a name wider than its slot scrolls
        context.drawScrollingText(nameFont, name, textX, nameY,
                Math.max(nameAreaEnd - textX, 0f), nameInk, true);

        // a dot behind the name marks unsaved changes - its slot narrowed the name area above
        if (marker > 0.001f) {
            // The dot follows the drawn name: right after the name when it fits, or at the end of
            // the clipped name area when the name scrolls.
            context.drawRoundedRect(textX + Math.min(nameWidth, Math.max(nameAreaEnd - textX, 0f))
                            + SWITCHER_GAP, y + (CHIP_HEIGHT - SWITCHER_DOT) * HALF,
                    SWITCHER_DOT, SWITCHER_DOT, RadiusFactory.pill(SWITCHER_DOT),
                    glyph.mulAlpha(marker));
        }

        // The trailing glyph swaps with the gallery state, while its colour eases toward the dark
        // ink as the open value rises.
        String close = gallery.isOpen() ? "R" : "Q";
        context.drawText(iconFont, close, iconFont.glyphCenterX(close, closeX, closeWidth),
                iconFont.glyphCenterY(close, y, CHIP_HEIGHT),
                Color.lerp(ButtonDrawer.lift(theme.getGrayLight(), theme, hover),
                        theme.getForegroundDark(), open).mulAlpha(globalAnimation));

        ButtonDrawer.end(context, memoryPop);

        // A tooltip is shown only once the eased hover is past halfway, which avoids flicker on a
        // brief pass of the pointer.
        if (hover > 0.5f) {
            Tooltips.tooltip(KEY_SWITCHER,
                    pending ? SWITCHER_PENDING_TOOLTIP : SWITCHER_TOOLTIP,
                    x, y, width, CHIP_HEIGHT, Tooltips.Anchor.BELOW);
        }

        // The theme is looked up at click time, so the gallery toggles for whichever theme is
        // selected then.
        hits.add(x, y, width, CHIP_HEIGHT, () -> gallery.toggle(theme()));
        return width;
    }

    private void drawChip(RenderContext context, Action action, SizedFont labelFont,
            SizedFont iconFont, float x, float y, float width, Density density,
            float globalAnimation, Theme theme, float mouseX, float mouseY) {
        boolean enabled = isEnabled(action);
        boolean active = isActive(action);
        // The chip gap is reused as the radius for the hit test and the press effect.
        float arc = density.chipGap;

        // A disabled chip never hovers, so it shows no hover effect and no tooltip, and below it
        // also registers no click region.
        boolean hovered = enabled && ButtonDrawer.hits(mouseX, mouseY, x, y, width, CHIP_HEIGHT,
                motion.peekHover(action), arc);
        float hover = motion.hover(action, hovered);
        // the active fill fades in instead of popping on
        float activeness = motion.select(action, MotionRole.FAST, active);

        boolean memoryPop = ButtonDrawer.begin(context, x, y, width, CHIP_HEIGHT, hover, arc);

        // hover ghost, theme-colored border, and the soft activation plate
        ButtonDrawer.ghost(context, x, y, width, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                theme, globalAnimation * (1f - activeness), hover);
        if (activeness > 0.001f) {
            context.drawRoundedRect(x, y, width, CHIP_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(globalAnimation * activeness));
            ButtonDrawer.primaryHighlight(context, x, y, width, CHIP_HEIGHT,
                    RadiusFactory.all(RadiusRole.CHIP), theme.getWhite(),
                    globalAnimation * activeness, hover);
        }

        // foreground follows the eased activation, so the colors fade between resting, active and
        // disabled states rather than jumping between them
        float contentAlpha = enabled ? globalAnimation : globalAnimation * DISABLED_ALPHA;
        Color icon = enabled
                ? Color.lerp(theme.getColor(), theme.getForegroundDark(), activeness)
                : theme.getGray();
        Color label = enabled
                ? Color.lerp(theme.getWhite(), theme.getForegroundDark(), activeness)
                : theme.getGray();

        ButtonDrawer.content(context, labelFont, iconFont, action.icon,
                density.labelled ? labelOf(action) : null, x, y, width, CHIP_HEIGHT,
                icon.mulAlpha(contentAlpha), label.mulAlpha(contentAlpha), hover);

        ButtonDrawer.end(context, memoryPop);

        if (hover > 0.5f) {
            Tooltips.tooltip(action, tooltipOf(action), x, y, width, CHIP_HEIGHT,
                    Tooltips.Anchor.BELOW);
        }

        if (enabled) {
            // The theme is looked up at click time rather than when the chip was drawn.
            hits.add(x, y, width, CHIP_HEIGHT, () -> trigger(action, theme()));
        }
    }

    private float measure(SizedFont labelFont, SizedFont iconFont, Density density) {
        // Sum of all chip widths plus the gap after every chip but the last, using the same break
        // rule as the draw loop so both agree on the row width.
        float total = 0f;
        for (int index = 0; index < ACTIONS.length; index++) {
            total += chipWidth(labelFont, iconFont, ACTIONS[index], density);
            if (index < ACTIONS.length - 1) {
                total += isSegmentBreak(index) ? density.gap : density.chipGap;
            }
        }
        return total;
    }

    /** Content width plus the density's padding on both sides. */
    private float chipWidth(SizedFont labelFont, SizedFont iconFont, Action action, Density density) {
        // Labels pass through labelOf(), so an armed reset chip is measured with its confirm label
        // and the row resizes when it arms.
        return density.padX * 2f + ButtonDrawer.contentWidth(labelFont, iconFont, action.icon,
                density.labelled ? labelOf(action) : null);
    }

    private static boolean isSegmentBreak(int gapIndex) {
        // A break entry of n marks gap n-1, the gap after action n-1; with {2, 3} the gaps after
        // REDO and after SHUFFLE are wider, giving the segments undo/redo, shuffle and reset.
        for (int index : SEGMENT_BREAKS) {
            if (gapIndex == index - 1) {
                return true;
            }
        }
        return false;
    }

    private String labelOf(Action action) {
        if (action == Action.RESET && isResetArmed()) {
            return RESET_CONFIRM_LABEL;
        }
        return action.label;
    }

    private String tooltipOf(Action action) {
        if (action == Action.RESET && isResetArmed()) {
            return RESET_CONFIRM_TOOLTIP;
        }
        return action.tooltip;
    }

    private boolean isEnabled(Action action) {
        return switch (action) {
            case UNDO -> history.canUndo();
            case REDO -> history.canRedo();
            default -> true;
        };
    }

    private boolean isActive(Action action) {
        return switch (action) {
            case RESET -> isResetArmed();
            default -> false;
        };
    }

    private boolean isResetArmed() {
        // Armed only inside the window; for example, a second click 2000 ms after the first resets
        // the theme, while one at 4000 ms arms it again instead.
        return resetArmedAt != 0L
                && System.currentTimeMillis() - resetArmedAt < CONFIRM_TIMEOUT_MILLIS;
    }

    /** Save the selected theme (user themes to disk), commit the history and persist the config. */
    private boolean applyChanges() {
        Theme current = theme();
        history.attach(current);
        // Only user themes are written to disk; for any other theme the short-circuit treats the
        // save as done and goes straight to committing.
        boolean saved = !themes().isUser(current) || UserThemeStore.save(current);
        // On failure the history stays uncommitted, so the work is still pending and a later leave
        // will ask again.
        if (!saved) {
            notifyStatus(STATUS_FAILED);
            return false;
        }
        history.markCommitted();
        persistConfig();
        notifyStatus(current.getName() + STATUS_APPLIED);
        return true;
    }

    /** Put every value back to the last applied state. */
    private void discardChanges() {
        history.attach(theme());
        // Returns every value of the attached theme to the baseline from the last commit or from
        // opening the category.
        history.revertToCommitted();
        notifyStatus(STATUS_DISCARDED);
    }

    private void onLeaveChoice(ConfirmDialog.Choice choice) {
        // Taken and cleared before any branch runs, so a cancelled leave cannot fire later from a
        // stale reference.
        Runnable continuation = leaveContinuation;
        leaveContinuation = null;
        playClick();
        switch (choice) {
            case APPLY -> {
                // A failed save keeps the user in the editor; the continuation is dropped.
                if (applyChanges() && continuation != null) {
                    continuation.run();
                }
            }
            case DISCARD -> {
                discardChanges();
                if (continuation != null) {
                    continuation.run();
                }
            }
            default -> {
                // stay - nothing proceeds
            }
        }
    }

    /**
     * Switch to {@code target} through the open transition, starting from {@code origin} or the
     * panel bounds. Unsaved work is guarded first - the switch only runs once the dialog is
     * answered with apply or discard.
     */
    private void requestSwitch(Theme target, BoundsCache origin) {
        if (target == null) {
            return;
        }
        // Choosing the theme already being edited just closes the gallery, without a transition.
        if (target == theme()) {
            gallery.close();
            return;
        }
        // The transition starts from the clicked card's bounds when valid, otherwise from the
        // whole panel as last drawn.
        if (origin != null && origin.isValid()) {
            transitionOrigin.set(origin.x(), origin.y(), origin.width(), origin.height());
        } else {
            transitionOrigin.set(panelBounds.x(), panelBounds.y(), panelBounds.width(),
                    panelBounds.height());
        }
        this.switchTarget = target;
        // A false result means nothing is pending, so the switch happens at once; a true result
        // leaves it to the dialog's apply or discard.
        if (!guardLeave(this::switchToTarget)) {
            switchToTarget();
        }
    }

    /** Switch to {@link #switchTarget} now, if it still exists. */
    private void switchToTarget() {
        Theme target = switchTarget;
        switchTarget = null;
        gallery.close();
        // The target may have been deleted while the dialog was open, so it is checked against the
        // manager's current list.
        if (target == null || !themes().getThemes().contains(target)) {
            // the target was removed in the meantime - nothing to switch to
            return;
        }
        // start the transition from the remembered origin before switching
        OpenTransition.from(transitionOrigin);
        // The transition is started first so it opens from the remembered origin as the new theme
        // takes over.
        themes().switchTheme(target);
    }

    /** Save the displayed work as a new scheme and switch to it. */
    private void createFromEdited(String name) {
        Theme current = theme();
        // The copy is made from the current theme's live values, so unsaved edits go into the new
        // theme.
        Theme created = UserThemeStore.create(themes(), current, name);
        if (created == null) {
            notifyStatus(STATUS_FAILED);
            return;
        }
        // The copy carries the edits - so they must not stay pending in the old scheme
        history.attach(current);
        // After the revert the old theme has nothing uncommitted, which is why switchToTarget can
        // be called directly below without the leave guard.
        history.refreshNow();
        if (history.hasUncommitted()) {
            history.revertToCommitted();
        }
        notifyStatus(created.getName() + STATUS_CREATED);
        transitionOrigin.set(panelBounds.x(), panelBounds.y(), panelBounds.width(),
                panelBounds.height());
        switchTarget = created;
        switchToTarget();
    }

    private void resetTheme(Theme theme) {
        if (theme == null) {
            return;
        }
        // Only a theme other than the edited one triggers a config save here.
        theme.reset();
        if (theme == theme()) {
            return;
        }
        persistConfig();
    }

    private void deleteTheme(Theme theme) {
        // The config is saved only after a successful delete; a refused or failed delete shows the
        // failure notice.
        if (UserThemeStore.delete(themes(), theme)) {
            persistConfig();
        } else {
            notifyStatus(STATUS_FAILED);
        }
    }

    public boolean handleMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks go to the topmost layer first: dialog, then gallery, then the toolbar and blocks;
        // a click that hits nothing in the base layer disarms reset.
        if (dialog.isOpen()) {
            // The dialog owns all input - clicks inside are its buttons, outside its scrim
            return hits.click(mouseX, mouseY);
        }
        if (gallery.isOpen()) {
            // Any click ends typing in the gallery
            if (gallery.isTyping()) {
                gallery.stopTyping();
            }
            return hits.click(mouseX, mouseY);
        }
        boolean hit = hits.click(mouseX, mouseY);
        if (hit) {
            playClick();
        } else {
            resetArmedAt = 0L;
        }
        return hit;
    }

    public void handleMouseReleased(double mouseX, double mouseY, MouseButton button) {
        inspector.mouseReleased(mouseX, mouseY, button);
    }

    public void handleMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX,
                                   double deltaY) {
        // While an overlay is up the inspector gets no drags, but releases still reach it through
        // handleMouseReleased so a drag in progress can finish.
        if (dialog.isOpen() || gallery.isOpen()) {
            return;
        }
        inspector.mouseDragged(mouseX, mouseY, button, deltaX, deltaY, theme());
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int escape = 256;
        // The dialog takes all keys; with the gallery open, Escape first ends typing and only a
        // second Escape closes it, and keys the gallery does not consume fall through to the
        // shortcuts.
        if (dialog.isOpen()) {
            return dialog.keyPressed(keyCode);
        }
        if (gallery.isOpen()) {
            if (keyCode == escape) {
                if (gallery.isTyping()) {
                    gallery.stopTyping();
                } else {
                    gallery.close();
                }
                return true;
            }
            if (gallery.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        final int KEY_Z = 90;
        final int KEY_Y = 89;
        final int KEY_S = 83;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

        // Ctrl+S is always consumed, but it saves only when the refreshed history actually holds
        // uncommitted edits.
        if (ctrl && keyCode == KEY_S) {
            history.refreshNow();
            if (history.hasUncommitted()) {
                applyChanges();
            }
            return true;
        }
        // Ctrl+Z undoes, Ctrl+Shift+Z redoes, and Ctrl+Y is a second redo binding; anything else
        // goes to the inspector.
        if (ctrl && keyCode == KEY_Z) {
            if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                history.redo();
            } else {
                history.undo();
            }
            return true;
        }
        if (ctrl && keyCode == KEY_Y) {
            history.redo();
            return true;
        }

        return inspector.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        // Typed characters go to the topmost open layer only, and the dialog swallows them without
        // acting on them.
        if (dialog.isOpen()) {
            // Nothing types under the dialog - but the input is consumed
            return true;
        }
        if (gallery.isOpen()) {
            return gallery.charTyped(character, modifiers);
        }
        return inspector.charTyped(character, modifiers);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (dialog.isOpen()) {
            return true;
        }
        if (gallery.isOpen()) {
            // The gallery scrolls on the vertical amount only; without overlays the stage gets the
            // first chance at the scroll and the inspector gets what it declines.
            return gallery.mouseScrolled(vertical);
        }
        // Stage first; otherwise the inspector scrolls
        if (stage.mouseScrolled(mouseX, mouseY, vertical)) {
            return true;
        }
        return inspector.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    private void trigger(Action action, Theme theme) {
        // Any action other than reset disarms a pending reset, so an armed reset cannot be
        // confirmed after some other click.
        if (action != Action.RESET) {
            resetArmedAt = 0L;
        }
        switch (action) {
            case UNDO -> history.undo();
            case REDO -> history.redo();
            case SHUFFLE -> shuffle.next(theme);
            case RESET -> {
                // The first click only arms; a second click inside the window resets the theme and
                // disarms, and Ctrl+Z can still undo the reset.
                if (isResetArmed()) {
                    resetArmedAt = 0L;
                    theme.reset();
                } else {
                    resetArmedAt = System.currentTimeMillis();
                }
            }
        }
    }

    /** Save the current config, if the config manager is available. */
    private static void persistConfig() {
        // Skipped when there is no config manager; the same null guard protects playClick() below.
        if (Evolution.getInstance().getConfigManager() != null) {
            Evolution.getInstance().getConfigManager().saveCurrent();
        }
    }

    private static void notifyStatus(String message) {
        NotificationManager.getInstance().addCustomNotification(NOTIFY_ICON, NOTIFY_TITLE, message);
    }

    private static ThemeManager themes() {
        return Evolution.getInstance().getThemeManager();
    }

    /**
     * The selected theme is always looked up fresh, so every call sees a switch made anywhere in
     * the program.
     */
    private static Theme theme() {
        return themes().getSelectedTheme();
    }

    private static void playClick() {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }
}
