/*
 * Draws one module's card in the menu: a header with icon, scrolling title, modified-settings dot
 * and key-bind keycap, then one row per setting, and routes mouse, key and scroll input to the
 * header or the rows. The constructor builds the rows once. render runs every frame: it advances
 * the enable, hover and toggle-pulse springs, works out where the sticky header sits while the
 * card is open, and paints the surface, the rows and the header. Height and row visibility are
 * cached per layout frame and shared by getHeight and hasSettings. render also stores the clip
 * band and the bounds caches that the input handlers later hit-test against, so input relies on an
 * earlier render.
 */
package evo.systems.client.screens.menu.cards;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.BlockListSetting;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonGroupSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.CellGridSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.CurveSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.modules.settings.TilePickSetting;
import evo.systems.base.modules.settings.TileSetting;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScrollGlide;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.popups.ColorPickerPopup;
import evo.systems.client.screens.menu.popups.ItemPickerPopup;
import evo.systems.client.screens.menu.popups.Popup;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.ButtonGroupRow;
import evo.systems.client.screens.menu.rows.ColorRow;
import evo.systems.client.screens.menu.rows.CurveRow;
import evo.systems.client.screens.menu.rows.DropdownRow;
import evo.systems.client.screens.menu.rows.GlyphGridRow;
import evo.systems.client.screens.menu.rows.ItemListRow;
import evo.systems.client.screens.menu.rows.KeybindRow;
import evo.systems.client.screens.menu.rows.MultiSelectRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.SwatchRow;
import evo.systems.client.screens.menu.rows.TextFieldRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.input.Key;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.util.Mth;

/**
 * Helpers used here but not declared in this class, such as hoverAnimation, scaleMouseX/Y,
 * cardHeaderHeight, cardSettingGap and getSettledHover, are inherited from CardBase.
 */
public class ModuleCard extends CardBase {

    private static final float HEADER_HOVER_SCALE = 0.05f;

    // Reference width for the hover pop factor 1 + 0.12 * (172 / width) * hoverAmount.
    private static final float HOVER_REFERENCE_WIDTH = 172f;
    /**
     * Hover-pop amount for the keycap. The same value goes to HoverPlates.hits and
     * HoverPlates.push, so the hit area grows in step with the drawn pop.
     */
    private static final float BIND_HOVER_SCALE = 0.05f;
    /**
     * Peak alpha of the shadow under the detached sticky header. It is multiplied by detachT, so
     * the shadow is absent until the header starts moving.
     */
    private static final float DETACHED_SHADOW_ALPHA = 0.15f;
    private static final float DETACHED_SHADOW_SOFTNESS = 12f;
    /**
     * Label drawn on the keycap when the module's key code is -1 or 0.
     */
    private static final String UNBOUND_LABEL = "n/a";
    /**
     * Keycap alpha at rest when unbound. It rises with bind hover: at hover 0.5 the factor is 0.22
     * + 0.78 * 0.5 = 0.61.
     */
    private static final float UNBOUND_IDLE_ALPHA = 0.22f;
    /**
     * Passed for the right, bottom and left edges of the detached-header clip, so only the top
     * edge gets the ClipStack fade.
     */
    private static final float NO_EDGE_FADE = 0f;
    /**
     * The content rect is shrunk by this on every side, so a card 172 wide draws its surface 170
     * wide, starting 1 in from x.
     */
    private static final float DETACHED_INSET = 1f;
    /**
     * Alpha of the popup-style sticky fill when the glass look is fully on (glassT 0). At glassT
     * 0.5 the factor is 0.5 + 0.45 * 0.5 = 0.725.
     */
    private static final float STICKY_GLASS_FILL_ALPHA = 0.45f;
    /**
     * While the card is open, the header is pinned this far below clipTop.
     */
    private static final float STICKY_PIN_OFFSET = 10f;
    /**
     * Distance over which detachT ramps from 0 to 1 as the header moves down from the card top. A
     * header 5 below y gives detachT 0.5.
     */
    private static final float DETACH_RAMP = 10f;
    /**
     * Above this detachT the sticky header counts as detached and gets its own clip, shadow and
     * fills.
     */
    private static final float DETACH_MIN = 0.002f;

    /**
     * Diameter of the accent dot shown after the title when any setting differs from its default.
     */
    private static final float MODIFIED_DOT_SIZE = 3.5f;
    private static final float MODIFIED_DOT_GAP = 4f;

    /**
     * Used both as the base left inset of the header and as the vertical offset of the icon and
     * title from the header top.
     */
    private static final float HEADER_BASE_INSET = 8f;
    /** Gap between icon and title. */
    private static final float TITLE_ICON_GAP = 10f;
    /** Keycap padding around its label. */
    private static final float KEY_BASE_PAD = 5f;
    /** Keycap width + gap to title */
    private static final float TITLE_BADGE_RESERVE = 33f;
    /**
     * Lower bound for the title scroller width, so very narrow cards still show some of the name.
     */
    private static final float TITLE_MIN_WIDTH = 36f;
    /**
     * The theme colour is forced to full alpha first, so the drawn alpha depends only on the alpha
     * * glassT * detachT factor.
     */
    private static final int OPAQUE_ALPHA = 255;

    /**
     * Pill radii sized from the dot diameter, so the dot draws as a circle.
     */
    private static final CornerRadii RADIUS_MODIFIED_DOT = RadiusFactory.pill(MODIFIED_DOT_SIZE);
    /**
     * Tooltip text becomes, for example, "3 changed from default".
     */
    private static final String MODIFIED_TOOLTIP_SUFFIX = " changed from default";
    /**
     * Widens the dot's hover box on every side, so the 3.5 dot hit-tests as a 9.5 square.
     */
    private static final float MODIFIED_DOT_HOVER_PAD = 3f;
    /**
     * Header and keycap tooltips appear only once their hover spring passes halfway.
     */
    private static final float TOOLTIP_HOVER_THRESHOLD = 0.5f;
    private static final String BIND_TOOLTIP_BINDING = "Press a key, Esc or Del clears the bind";
    private static final String BIND_TOOLTIP_IDLE = "Click to bind this module to a key";

    /**
     * Below this amount the toggle pulse is not drawn at all.
     */
    private static final float PULSE_MIN = 0.01f;
    /**
     * The pulse ring sits on the card edge at amount 1 and spreads out to 5 beyond it as amount
     * falls to 0.
     */
    private static final float PULSE_RING_EXPAND = 5f;
    private static final float PULSE_RING_THICKNESS = 1.2f;
    private static final float PULSE_RING_ALPHA = 0.55f;
    private static final float PULSE_GLOW_ALPHA = 0.35f;
    private static final float PULSE_GLOW_SOFTNESS = 10f;
    private static final float PULSE_BASE_STRENGTH = 0.6f;
    private static final float PULSE_GLOW_STRENGTH = 0.4f;

    // Card chrome radii all flow from RadiusRole.

    /** Corner radius for a full module card. */
    private static CornerRadii RADIUS_8() {
        // These radii are computed on each call rather than stored, so each caller gets the
        // RadiusFactory result at that moment.
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    /** Panel radius rounded at the top corners only. */
    private static CornerRadii RADIUS_8_TOP() {
        return RadiusFactory.top(RadiusRole.PANEL);
    }

    /** Card-role corner radius. */
    private static CornerRadii RADIUS_6() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    /** Corner radius for small in-card controls like the key cap. */
    private static CornerRadii RADIUS_4() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    /**
     * The module this card shows and edits. Enabled state, key code, name, settings and
     * availability are read from it every frame.
     */
    @Getter
    private final evo.systems.base.modules.Module module;
    /**
     * Count the cached tooltip text was built for. -1 makes the first hover build it.
     */
    private int cachedModifiedCount = -1;
    private String modifiedTooltip = "";

    /**
     * One row per setting whose type the constructor recognises, in the module's settings order.
     * Settings of other types get no row.
     */
    @Getter
    private final List<SettingRow> menuSettings = new ArrayList<>();

    /**
     * bounds is the whole card, clickBounds the header at its sticky position, and boundsBind the
     * keycap. render sets all three and the input handlers hit-test against them.
     */
    private final BoundsCache bounds = new BoundsCache();
    private final BoundsCache clickBounds = new BoundsCache();
    private final BoundsCache boundsBind = new BoundsCache();

    /**
     * True while the card waits for a key or mouse button to become the module's bind.
     */
    @Getter
    private boolean binding = false;

    /**
     * Spring between 0 (disabled) and 1 (enabled). It drives the active shadow and border and the
     * colour blends passed to rows.
     */
    private final Spring animation;
    /**
     * Clip band from the last render. -1 means no render yet, and then click and drag skip the
     * band check.
     */
    private float lastClipTop = -1;
    private float lastClipBottom = -1;
    // Per-card drag-edge auto-scroll.
    private final ScrollGlide autoScroll = new ScrollGlide();

    private final Spring hoverHeader = HoverPlates.spring();
    private final Spring hoverBind = HoverPlates.spring();

    /**
     * Decays from 1 to 0 after each enable flip and drives the pulse ring.
     */
    private final Spring togglePulse = Spring.layout(MotionRole.SETTLED, 0f);
    private boolean lastEnabled;
    private boolean pulsePrimed;

    /**
     * Layout frame for which cachedHeight and cachedHasSettings were computed.
     */
    private int cachedLayoutFrame = -1;
    private float cachedHeight;
    private boolean cachedHasSettings;

    boolean animated = false;

    public ModuleCard(evo.systems.base.modules.Module module) {
        this.module = module;
        // The spring starts at the module's current state, so a freshly built card does not
        // animate in.
        this.animation = Spring.layout(MotionRole.MEDIUM, module.isEnabled() ? 1f : 0f);
        this.lastEnabled = module.isEnabled();

        // One row per setting, picked by the setting's type.
        for (Setting setting : module.getSettings()) {
            // The first matching instanceof wins, so if one setting class extends another, the
            // branch order decides which row it gets. A setting matching no branch adds nothing.
            if (setting instanceof NumberSetting number) {
                this.menuSettings.add(new SliderRow(number));
            } else if (setting instanceof ButtonGroupSetting buttonGroup) {
                this.menuSettings.add(new ButtonGroupRow(buttonGroup));
            } else if (setting instanceof TileSetting tile) {
                this.menuSettings.add(new TextFieldRow(tile));
            } else if (setting instanceof TilePickSetting tilePick) {
                this.menuSettings.add(new SwatchRow(tilePick));
            } else if (setting instanceof ModeSetting mode) {
                this.menuSettings.add(new DropdownRow(mode));
            } else if (setting instanceof MultiSelectSetting multiSelect) {
                this.menuSettings.add(new MultiSelectRow(multiSelect));
            } else if (setting instanceof BooleanSetting bool) {
                this.menuSettings.add(new ToggleRow(bool));
            } else if (setting instanceof ColorSetting color) {
                this.menuSettings.add(new ColorRow(color));
            } else if (setting instanceof ButtonSetting button) {
                this.menuSettings.add(new ActionButtonRow(button));
            } else if (setting instanceof BlockListSetting blockList) {
                this.menuSettings.add(new ItemListRow(blockList));
            } else if (setting instanceof KeyBindSetting keyBind) {
                this.menuSettings.add(new KeybindRow(keyBind));
            } else if (setting instanceof CellGridSetting cellGrid) {
                this.menuSettings.add(new GlyphGridRow(cellGrid));
            } else if (setting instanceof CurveSetting curve) {
                this.menuSettings.add(new CurveRow(curve));
            }
        }
    }

    /** Returns the toggle pulse amount, restarting the pulse whenever the module's enabled state flips. */
    private float updateTogglePulse() {
        // The first call only records the state and returns 0, so a card first shown with its
        // module enabled does not flash.
        boolean enabled = this.module.isEnabled();
        if (!this.pulsePrimed) {
            this.pulsePrimed = true;
            this.lastEnabled = enabled;
            return 0f;
        }
        // On a flip the spring jumps to 1 and then heads for 0, so each toggle restarts the pulse
        // at full strength even if the last one was still running.
        if (enabled != this.lastEnabled) {
            this.lastEnabled = enabled;
            this.togglePulse.setRole(MotionRole.SETTLED);
            this.togglePulse.jumpTo(1f);
            this.togglePulse.animateTo(0f);
        }
        return this.togglePulse.update();
    }

    private void renderTogglePulse(RenderContext ctx, Theme theme, float cardX, float cardY, float cardWidth,
            float cardHeight, float alpha, float amount) {
        // Glow factor from the theme's glow intensity capped at 1: intensity 0 gives 0.6,
        // intensity 1 or more gives 1.0.
        float glow = PULSE_BASE_STRENGTH + PULSE_GLOW_STRENGTH * Math.min(ThemeResolver.current().activeGlowIntensity(), 1f);
        // amount 1 gives spread 0 and amount 0.5 gives 2.5, so the ring moves outward as it fades.
        float spread = PULSE_RING_EXPAND * (1f - amount);
        Color accent = theme.getColor();

        // The ring rect grows by spread on all four sides. Its radii come from RadiusFactory.outer
        // with the same spread.
        float ringX = cardX - spread;
        float ringY = cardY - spread;
        float ringWidth = cardWidth + spread * 2f;
        float ringHeight = cardHeight + spread * 2f;
        CornerRadii ringRadii = RadiusFactory.outer(RadiusRole.PANEL, spread);

        // Both layers scale with amount, so the glow and the ring fade out together as the spring
        // reaches 0.
        ShapeRenderer.drawShadow(ctx.pose(), ringX, ringY, ringWidth, ringHeight,
                PULSE_GLOW_SOFTNESS, ringRadii,
                accent.getRGBWithAlpha(alpha * amount * PULSE_GLOW_ALPHA * glow));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), ringX, ringY, ringWidth, ringHeight,
                PULSE_RING_THICKNESS, ringRadii,
                accent.getRGBWithAlpha(alpha * amount * PULSE_RING_ALPHA * glow));
    }

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY, SizedFont font, float x, float y, float width, float alpha, int index, float clipTop, float clipBottom) {
        // Kept for onMouseClicked and onMouseDragged, which ignore input outside the band the card
        // was last drawn in.
        this.lastClipTop = clipTop;
        this.lastClipBottom = clipBottom;

        // The target is set every frame, so an enable change made elsewhere, such as by a key
        // bind, still animates.
        this.animation.animateTo(this.module.isEnabled() ? 1f : 0f);
        this.animation.update();
        float enableAmount = updateTogglePulse();

        float collapsedHeight = this.cardHeaderHeight();
        Theme currentTheme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        int mainRectBg = currentTheme.getForegroundColor().getRGBWithAlpha(alpha);

        // The card counts as expanded whenever at least one setting row is visible, not from any
        // separate open flag.
        boolean isExpanded = this.hasSettings();

        float currentHeight = this.getHeight();

        int mainRectBgExpanded = currentTheme.getForegroundDark().getRGBWithAlpha(alpha);

        // Sticky header: while the card is expanded, its header is pinned near the top of the clip
        // area, compensating for the hover pop scale around the card centre.
        float currentCircleFadeT = getSettledHover();
        // Hover-pop scale of the card. At width 172 and full hover it is 1.12; at width 344 it is
        // 1.06.
        float circleHitSize = 1f + 0.12f * (HOVER_REFERENCE_WIDTH / width) * currentCircleFadeT;
        float centerY = y + (isExpanded ? currentHeight : collapsedHeight) / 2f;
        float stickyBandTop = clipTop + STICKY_PIN_OFFSET;

        // The unscaled y that lands on stickyBandTop after the pop scale around centerY. With
        // centerY 200, band 50 and scale 1.12 it is 200 - 150 / 1.12 ≈ 66.1; at scale 1 it is
        // exactly 50.
        float pulledPtY = centerY + (stickyBandTop - centerY) / circleHitSize;

        float stuckTopY = pulledPtY;

        if (isExpanded) {
            // The header may move down to 4 above the last header-height of the card and never
            // above y. With y 0, height 100 and header 20 the limit is 76. If the limit falls
            // below y, the outer max returns y.
            float maxTopY = y + currentHeight - collapsedHeight - 4f;
            stuckTopY = Math.max(y, Math.min(stuckTopY, maxTopY));
        } else {
            stuckTopY = y;
        }

        // Shows how far the pin target has passed the clamped header, in header heights; it
        // becomes the top fade of the detached chrome. Pulled 90, stuck 76, header 20 gives 0.7.
        // It is negative, so 0 after clamping, while the card top is still below the band.
        float rawT = (pulledPtY - stuckTopY) / Math.max(collapsedHeight, 1f);
        float t = Mth.clamp(rawT, 0f, 1f);

        // Collapsed cards never detach. Expanded ones ramp in over DETACH_RAMP as the header
        // leaves the card top.
        float detachT = isExpanded ? Mth.clamp((stuckTopY - y) / DETACH_RAMP, 0f, 1f) : 0f;
        boolean isDetached = detachT > DETACH_MIN;

        // The header hit box follows the sticky position, so clicks land where the header is
        // drawn, not at the card top.
        this.clickBounds.set(x, stuckTopY, width, collapsedHeight);
        this.bounds.set(x, y, width, isExpanded ? currentHeight : collapsedHeight);

        boolean mainRectHovered = this.bounds.contains(scaleMouseX(mouseX, this.bounds), scaleMouseY(mouseY, this.bounds));

        // A cursor outside the clip band never hovers the card, even where the unclipped bounds
        // would contain it.
        if (mouseY < clipTop || mouseY > clipBottom) {
            mainRectHovered = false;
        }

        // When the current screen is not a ClickGuiScreen, popup checks and auto-scroll are
        // skipped.
        ClickGuiScreen currentScreen = MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen ? (ClickGuiScreen) MinecraftAccess.mc.gui.screen() : null;

        boolean hasOpenPopups = currentScreen != null && !currentScreen.getPopupSettings().isEmpty();

        boolean mouseOverPopupContent = false;

        if (hasOpenPopups) {
            for (Popup p : currentScreen.getPopupSettings()) {
                // A popup blocks the card only while its scale animation is above 0, so one that
                // has fully closed no longer steals hover.
                if (p.containsCursor(mouseX, mouseY) && p.getAnimationScale().value() > 0f) {
                    mouseOverPopupContent = true;

                    break;
                }
            }
        }

        // A cursor over a popup removes card hover and stops any edge auto-scroll in progress.
        if (mouseOverPopupContent) {
            mainRectHovered = false;
            this.autoScroll.cancel();
        }

        if (currentScreen != null) {
            this.autoScroll.update(currentScreen, mainRectHovered, currentCircleFadeT, autoScrollY(y), this.getHeight(), width, clipTop, clipBottom);
        }

        // Looks for an open colour or item picker bound to one of this card's rows; both kinds set
        // the same flag. The setting match is by reference. When one is found, the card keeps
        // hover while the cursor is in the card or any popup. Otherwise this card's open pickers
        // are animated shut.
        if (hasOpenPopups) {
            boolean isColorPickerOpenForThisCard = false;

            for (Popup p : currentScreen.getPopupSettings()) {
                if (p instanceof ColorPickerPopup cp && cp.getAnimationScale().value() > 0f) {
                    for (int i = 0; i < menuSettings.size(); i++) {
                        SettingRow setting = menuSettings.get(i);

                        if (setting instanceof ColorRow station && station.getSetting() == cp.getSetting()) {
                            isColorPickerOpenForThisCard = true;

                            break;
                        }
                    }
                }

                if (p instanceof ItemPickerPopup ip && ip.getAnimationScale().value() > 0f) {
                    for (int i = 0; i < menuSettings.size(); i++) {
                        SettingRow setting = menuSettings.get(i);

                        if (setting instanceof ItemListRow list && list.getSetting() == ip.getSetting()) {
                            isColorPickerOpenForThisCard = true;

                            break;
                        }
                    }
                }
            }

            if (mouseOverPopupContent) {
                mainRectHovered = false;
            }

            if (isColorPickerOpenForThisCard) {
                boolean isInsideMainCard = this.bounds.contains(scaleMouseX(mouseX, this.bounds), scaleMouseY(mouseY, this.bounds));

                if (mouseOverPopupContent || isInsideMainCard) {
                    mainRectHovered = true;
                } else {
                    for (Popup p : currentScreen.getPopupSettings()) {
                        if (p instanceof ColorPickerPopup cp && cp.getAnimationScale().value() > 0f) {
                            for (int i = 0; i < menuSettings.size(); i++) {
                                SettingRow setting = menuSettings.get(i);

                                if (setting instanceof ColorRow station && station.getSetting() == cp.getSetting()) {
                                    // Only pickers whose setting belongs to a row of this card are
                                    // closed. Pickers of other cards stay untouched.
                                    cp.getAnimationScale().animateTo(0f);

                                    break;
                                }
                            }
                        }

                        if (p instanceof ItemPickerPopup ip && ip.getAnimationScale().value() > 0f) {
                            for (int i = 0; i < menuSettings.size(); i++) {
                                SettingRow setting = menuSettings.get(i);

                                if (setting instanceof ItemListRow list && list.getSetting() == ip.getSetting()) {
                                    ip.getAnimationScale().animateTo(0f);

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Hover is settled before the off-screen early return, so springs and auto-scroll keep
        // updating for cards scrolled out of view.
        this.hoverAnimation.animateTo(mainRectHovered ? 1f : 0f);

        float hoverValue = this.hoverAnimation.update();

        // A card wholly above or below the clip band draws nothing this frame.
        if (y > clipBottom || y + currentHeight < clipTop) {
            return;
        }

        // Hover pop for the whole card.
        boolean popActive = HoverPlates.push(ctx, x, y, width, isExpanded ? currentHeight : collapsedHeight,
                hoverValue, HoverPlates.cardAmount(width));

        // All drawing uses the rect inset by DETACHED_INSET, while hit tests use the full bounds.
        // The hovered card rises by the theme's hover lift, its rest shadow staying where it was.
        float lift = hoverValue * ThemeResolver.current().hoverLift();
        float contentX = x + DETACHED_INSET;
        float contentY = y + DETACHED_INSET - lift;
        float contentStickyTopY = stuckTopY + DETACHED_INSET - lift;
        float contentWidth = width - DETACHED_INSET * 2f;
        float contentCollapsedHeight = collapsedHeight - DETACHED_INSET * 2f;
        float contentCurrentHeight = currentHeight - DETACHED_INSET * 2f;

        // What the card body fills: the whole expanded height when open, just the header row when
        // collapsed. Used to draw the base fill and border.
        float surfaceHeight = isExpanded ? contentCurrentHeight : contentCollapsedHeight;
        float mainAnimation = this.animation.value();

        // Card surface from CardSurface, then the toggle-pulse ring on top.
        CardSurface.restShadow(ctx, contentX, contentY + lift, contentWidth, surfaceHeight, alpha,
                lift > 0f ? Elevation.RAISED : Elevation.LOW);
        // Active shadow and active border take mainAnimation, so they fade with the enable spring.
        // The surface goes in the order shadows, body, border, active border, with the pulse ring
        // on top.
        CardSurface.activeShadow(ctx, contentX, contentY, contentWidth, surfaceHeight, alpha, mainAnimation, currentTheme.getColor());
        CardSurface.body(ctx, contentX, contentY, contentWidth, surfaceHeight, contentCollapsedHeight,
                isExpanded, mainRectBg, mainRectBgExpanded);
        CardSurface.border(ctx, contentX, contentY, contentWidth, surfaceHeight, currentTheme, alpha);

        CardSurface.activeBorder(ctx, contentX, contentY, contentWidth, surfaceHeight, alpha, mainAnimation, currentTheme.getColor());

        if (enableAmount > PULSE_MIN) {
            renderTogglePulse(ctx, currentTheme, contentX, contentY, contentWidth,
                    isExpanded ? contentCurrentHeight : contentCollapsedHeight, alpha, enableAmount);
        }

        // A pinned, detached header keeps full panel radius on top. Its bottom corners grow from 0
        // with detachT: panel radius 8 at detachT 0.25 gives 2.
        CornerRadii detachedRadii = RADIUS_8();

        if (isDetached) {
            float flatT = RadiusFactory.of(RadiusRole.PANEL) * detachT;
            detachedRadii = new CornerRadii(RadiusFactory.of(RadiusRole.PANEL), RadiusFactory.of(RadiusRole.PANEL), flatT, flatT);
        }

        // Rows start one setting gap below the header, matching the layout cache's height sum.
        float settingStartY = contentY + contentCollapsedHeight + cardSettingGap();

        // Three colours blend by the enable spring and are computed once per frame, then passed to
        // every row.
        int currentlyExpandingTitleColor = Color.getRGBWithAlpha(Color.mixRGB(currentTheme.getWhiteGray().getRGB(), currentTheme.getGrayLight().getRGB(), this.animation.value(), 1f), alpha);
        int currentlyExpandingTint = Color.getRGBWithAlpha(Color.mixRGB(currentTheme.getGray().getRGB(), currentTheme.getColor().getRGB(), this.animation.value(), 1f), alpha);

        int currentlyExpandingCog = Color.getRGBWithAlpha(Color.mixRGB(currentTheme.getGrayLight().getRGB(), currentTheme.getWhite().getRGB(), this.animation.value(), 1f), alpha);

        // Invisible rows take no space. Rows wholly outside the clip are skipped but still advance
        // settingStartY, so rows below keep their place.
        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }

            float sHeight = setting.getHeight();

            if (settingStartY > clipBottom || settingStartY + sHeight < clipTop) {
                settingStartY += sHeight + cardSettingGap();

                continue;
            }

            float liveMouseX = (float) scaleMouseX(mouseX, this.bounds);
            float liveMouseY = (float) scaleMouseY(mouseY, this.bounds);

            // Rows get an off-screen cursor when the mouse is outside the band, over a popup, or
            // over the header. A row scrolled under the sticky header therefore cannot be hovered
            // or hit through it.
            if (mouseY < clipTop || mouseY > clipBottom || mouseOverPopupContent || this.clickBounds.contains(liveMouseX, liveMouseY)) {
                liveMouseX = -1000;
                liveMouseY = -1000;
            }

            setting.render(ctx, liveMouseX, liveMouseY, contentX, settingStartY, contentWidth, alpha, this.animation.value(), currentlyExpandingTint, currentlyExpandingCog, currentlyExpandingTitleColor, currentTheme);

            settingStartY += sHeight + cardSettingGap();
        }

        // Batched text is flushed before the clip and fade change, so rows already queued keep
        // their own settings. The detached header is then drawn over the rows, clipped to the card
        // column with only a top fade.
        if (isDetached) {
            FontRenderer.flushBatch();
            ctx.pushClipEdges(contentX, clipTop, contentX + contentWidth, clipBottom, ClipStack.edgeFade(), NO_EDGE_FADE, NO_EDGE_FADE, NO_EDGE_FADE);
            setDetachedChromeFade(t);

            ShapeRenderer.drawShadow(ctx.pose(), contentX + 1f, contentStickyTopY, contentWidth - 2f, contentCollapsedHeight, DETACHED_SHADOW_SOFTNESS, detachedRadii, Color.getRGBWithAlpha(Color.BLACK.getRGB(), alpha * DETACHED_SHADOW_ALPHA * detachT));

            // The opaque fill fades in with the classic look while the glass fill fades out.
            float glassT = GlassBackdrop.classicFade();

            // The opaque fill is drawn only while the classic look has any weight. The popup
            // surface below is always drawn.
            if (glassT > 0f) {
                ctx.drawRoundedRect(contentX + 1f, contentStickyTopY, contentWidth - 2f, contentCollapsedHeight, detachedRadii, currentTheme.getForegroundDark().withAlpha(OPAQUE_ALPHA).getRGBWithAlpha(alpha * glassT * detachT));
            }

            // Fill alpha blends from STICKY_GLASS_FILL_ALPHA at glassT 0 to full at glassT 1, then
            // scales by detachT.
            ctx.drawSurface(SurfaceKind.POPUP, contentX + 1f, contentStickyTopY, contentWidth - 2f, contentCollapsedHeight, detachedRadii, currentTheme.getForegroundDark().getRGBWithAlpha(alpha * (glassT + STICKY_GLASS_FILL_ALPHA * (1f - glassT)) * detachT));

            if (glassT > 0f) {
                ctx.drawSurface(SurfaceKind.CARD, contentX + 1f, contentStickyTopY, contentWidth - 2f, contentCollapsedHeight, detachedRadii, Color.getRGBWithAlpha(mainRectBg, glassT * detachT));
            }

            ShapeRenderer.drawRoundedBorder(ctx.pose(), contentX + 1f, contentStickyTopY, contentWidth - 2f, contentCollapsedHeight, HudMetrics.borderFine(), detachedRadii, currentTheme.getForegroundStroke().getRGBWithAlpha(alpha * detachT));
        }

        double mouseHoverX = scaleMouseX(mouseX, this.bounds);
        double mouseHoverY = scaleMouseY(mouseY, this.bounds);

        // The keycap is tested first and excludes header hover, so hovering the key does not also
        // light the header. boundsBind holds the keycap rect set during the previous frame.
        boolean bindHit = HoverPlates.hits(mouseHoverX, mouseHoverY, this.boundsBind, this.hoverBind, BIND_HOVER_SCALE);
        boolean isHeaderHovered = !bindHit
                && HoverPlates.hits(mouseHoverX, mouseHoverY, this.clickBounds, this.hoverHeader, HoverPlates.controlAmount(contentWidth));

        // Outside the clip band or over a popup, neither header nor keycap is hovered, and their
        // springs head back to 0.
        if (mouseY < clipTop || mouseY > clipBottom || mouseOverPopupContent) {
            isHeaderHovered = false;
            bindHit = false;
        }

        // Header / bind plates glide toward their own hover state; the row plate is drawn before
        // the header content.
        this.hoverHeader.animateTo(isHeaderHovered ? 1f : 0f);
        float headerAmt = this.hoverHeader.update();
        this.hoverBind.animateTo(bindHit ? 1f : 0f);
        float bindAmt = this.hoverBind.update();

        HoverPlates.plateRow(ctx, contentX, contentStickyTopY, contentWidth, contentCollapsedHeight,
                HoverPlates.plateColor(currentTheme), alpha, headerAmt);

        // This push covers the header plate content and tooltips. It is popped before the keycap,
        // so the keycap gets only its own push.
        boolean headerPush = HoverPlates.push(ctx, contentX, contentStickyTopY, contentWidth, contentCollapsedHeight,
                headerAmt, HoverPlates.controlAmount(contentWidth));

        int textHover = HoverPlates.liftText(currentlyExpandingCog, currentTheme, headerAmt);

        // The title scroller stretches between the icon gap on the left and the room reserved for
        // the keycap on the right. The inset follows the panel corner radius.
        float headerInset = RadiusFactory.contentInset(RadiusRole.PANEL, HEADER_BASE_INSET, contentWidth, contentCollapsedHeight);
        // The title starts TITLE_ICON_GAP past the icon's inset.
        float titleInset = headerInset + TITLE_ICON_GAP;
        ctx.drawText(Fonts.ICONS.getFont(5.5f), ModuleIcons.glyph(this.module), contentX + headerInset + HoverPlates.iconShift(headerAmt),
                contentStickyTopY + HEADER_BASE_INSET, currentlyExpandingTint);

        // Recounted every frame from the module, so the dot follows edits made through any row at
        // once.
        int modifiedCount = countModifiedSettings();
        float modifiedSpace = modifiedCount > 0 ? MODIFIED_DOT_SIZE + MODIFIED_DOT_GAP : 0f;
        // Room for the title: content 170, inset 8 (titleInset 18) and a dot present give 170 - 18
        // - 33 - 7.5 = 111.5, and never less than 36.
        float titleReserve = Math.max(contentWidth - titleInset - TITLE_BADGE_RESERVE - modifiedSpace, TITLE_MIN_WIDTH);
        // Capped at the reserve, so the dot sits just after the visible title even when the name
        // scrolls.
        float titleWidth = Math.min(font.width(this.module.getName()), titleReserve);

        ctx.drawScrollingText(font, this.module.getName(), contentX + titleInset, contentStickyTopY + HEADER_BASE_INSET, titleReserve, textHover, true);

        // The dot follows the title by MODIFIED_DOT_GAP and is centred vertically in the header.
        float badgeX = contentX + titleInset + titleWidth + MODIFIED_DOT_GAP;
        float badgeY = contentStickyTopY + contentCollapsedHeight / 2f - MODIFIED_DOT_SIZE / 2f;

        if (modifiedCount > 0) {
            ctx.drawSurface(SurfaceKind.ACCENT, badgeX, badgeY, MODIFIED_DOT_SIZE, MODIFIED_DOT_SIZE, RADIUS_MODIFIED_DOT,
                    currentTheme.getColor().getRGBWithAlpha(alpha));
        }

        // The dot tooltip replaces the module description only while the cursor is on the padded
        // dot.
        if (headerAmt > TOOLTIP_HOVER_THRESHOLD) {
            boolean modifiedDotHovered = modifiedCount > 0 && MathUtil.isHovered(mouseHoverX, mouseHoverY, badgeX - MODIFIED_DOT_HOVER_PAD, badgeY - MODIFIED_DOT_HOVER_PAD, MODIFIED_DOT_SIZE + MODIFIED_DOT_HOVER_PAD * 2D, MODIFIED_DOT_SIZE + MODIFIED_DOT_HOVER_PAD * 2D);

            if (modifiedDotHovered) {
                // The tooltip string is rebuilt only when the count changes, not on every hovered
                // frame.
                if (modifiedCount != cachedModifiedCount) {
                    cachedModifiedCount = modifiedCount;
                    modifiedTooltip = modifiedCount + MODIFIED_TOOLTIP_SUFFIX;
                }

                Tooltips.tooltip(this, modifiedTooltip, badgeX, badgeY, MODIFIED_DOT_SIZE, MODIFIED_DOT_SIZE, Tooltips.Anchor.BELOW);
            } else {
                Tooltips.tooltip(this, this.module.getDescription(), this.clickBounds.x(), this.clickBounds.y(), this.clickBounds.width(), this.clickBounds.height(), Tooltips.Anchor.BELOW);
            }
        }

        HoverPlates.pop(ctx, headerPush);

        // Same inset rule as the title, with KEY_BASE_PAD as the base, so the keycap keeps clear
        // of the rounded corner.
        float keyInset = RadiusFactory.contentInset(RadiusRole.PANEL, KEY_BASE_PAD, contentWidth, contentCollapsedHeight);
        float keyPadY = KEY_BASE_PAD;
        // The keycap fills the header height less KEY_BASE_PAD top and bottom.
        float keyH = contentCollapsedHeight - keyPadY * 2f;
        float key = contentStickyTopY + keyPadY;

        SizedFont txtFont = Fonts.SEMIBOLD.getFont(6.5f);

        String keyName = UNBOUND_LABEL;

        // canBind holds when the key code is anything other than -1 and 0; both of those count as
        // unbound here.
        boolean canBind = this.module.getKeyCode() != -1 && this.module.getKeyCode() != 0;

        if (canBind) {
            txtFont = Fonts.ROUND_BOLD.getFont(6.5f);
        }

        // While binding, the cap shows "..." regardless of any existing key.
        if (this.isBinding()) {
            keyName = "...";
        } else if (canBind) {
            // A name lookup that throws or returns null or blank leaves the label as
            // UNBOUND_LABEL.
            try {
                String rawName = Key.getKeyName(this.module.getKeyCode());

                if (rawName != null && !rawName.isBlank()) {
                    keyName = rawName.toUpperCase();
                }
            } catch (Exception ignored) {}
        }

        // Space from the end of the title and dot, plus 8, to the keycap's right inset. The cap
        // name is shortened when the cap would not fit in it.
        float maxAllowedWidth = (contentX + contentWidth) - keyInset - (contentX + titleInset + titleWidth + modifiedSpace + 8f);

        float boxWidth;
        float rawTxtWidth = txtFont.width(keyName);

        if (canBind) {
            // Bound caps are at least 20 wide with 6 padding per side. If too wide, the name is
            // shortened with shortenKeyName and measured again; it may still be wider than the
            // space.
            boxWidth = Math.max(20f, rawTxtWidth + 12f);

            if (boxWidth > maxAllowedWidth) {
                keyName = shortenKeyName(keyName);
                rawTxtWidth = txtFont.width(keyName);

                boxWidth = Math.max(20f, rawTxtWidth + 12f);
            }
        } else {
            // Unbound caps have no minimum width, only the label plus padding.
            boxWidth = rawTxtWidth + 12f;
        }

        // The keycap never takes more than half the content width: 85 for a 170 content width.
        if (boxWidth > contentWidth / 2f) {
            boxWidth = contentWidth / 2f;
        }

        float bx = contentX + contentWidth - boxWidth - keyInset;
        // Stored for the next frame's hover test and for onMouseClicked.
        this.boundsBind.set(bx, contentStickyTopY, boxWidth, contentCollapsedHeight);

        String tooltipText = this.isBinding() ? BIND_TOOLTIP_BINDING : BIND_TOOLTIP_IDLE;

        // While binding, the hint stays up without hover; otherwise it shows past the hover
        // threshold.
        if (this.isBinding() || bindAmt > TOOLTIP_HOVER_THRESHOLD) {
            Tooltips.tooltip(this.boundsBind, tooltipText, bx, contentStickyTopY, boxWidth, contentCollapsedHeight, Tooltips.Anchor.BELOW, !this.isBinding());
        }

        // The cap face sits 1 lower while binding, which reads as a pressed key.
        float pressY = this.isBinding() ? 1 : 0;
        boolean bindPush = HoverPlates.push(ctx, bx, key, boxWidth, keyH, bindAmt, BIND_HOVER_SCALE);
        HoverPlates.plateControl(ctx, bx, key, boxWidth, keyH, HoverPlates.plateColor(currentTheme), alpha, bindAmt);

        if (canBind) {
            // Face, base and border colours are mixed from the accent with black or white. While
            // binding, the theme's second colour is used for face and base.
            int btnColor = Color.mixRGB(currentTheme.getColor().getRGB(), Color.BLACK.getRGB(), 0.55f, alpha);
            int shadowColor = Color.mixRGB(currentTheme.getColor().getRGB(), Color.BLACK.getRGB(), 0.75f, alpha);
            int borderColor = Color.mixRGB(currentTheme.getColor().getRGB(), Color.WHITE.getRGB(), 0.2f, 0.6f * alpha);

            if (this.isBinding()) {
                btnColor = Color.mixRGB(currentTheme.getSecondColor().getRGB(), Color.BLACK.getRGB(), 0.3f, alpha);
                shadowColor = Color.mixRGB(currentTheme.getSecondColor().getRGB(), Color.BLACK.getRGB(), 0.5f, alpha);
            }

            // The base layer is drawn 1.5 lower than the face and the face is 1.5 shorter, so a
            // darker strip shows under it. The pressed face drops 1 onto that strip.
            ShapeRenderer.drawShadow(ctx.pose(), bx, key + 1.5f, boxWidth, keyH - 1.5f, 4f, RADIUS_4(), Color.getRGBWithAlpha(shadowColor, alpha * 0.5f));

            ctx.drawSurface(SurfaceKind.CONTROL, bx, key + 1.5f, boxWidth, keyH - 1.5f, RADIUS_4(), shadowColor);
            ctx.drawSurface(SurfaceKind.CONTROL, bx, key + pressY, boxWidth, keyH - 1.5f, RADIUS_4(), btnColor);

            ShapeRenderer.drawRoundedBorder(ctx.pose(), bx, key + pressY, boxWidth, keyH - 1.5f, HudMetrics.borderThickness(), RADIUS_4(), borderColor);

            // Centres the label vertically within the face height, following the face when it is
            // pressed.
            float fontDrawY = (key + pressY) + (keyH - 1.5f - txtFont.height()) / 2f + 0.5f;

            int whiteColor = Color.getRGBWithAlpha(Color.WHITE.getRGB(), alpha);
            float availableWidth = boxWidth - 12f;
            float actualTextWidth = txtFont.width(keyName);

            // A label that fits is centred in the padded area. A longer one scrolls inside a clip
            // 2 in from each side of the cap.
            if (actualTextWidth <= availableWidth) {
                ctx.drawText(txtFont, keyName, bx + 6f + (availableWidth - actualTextWidth) / 2f, fontDrawY, whiteColor);
            } else {
                ctx.pushClipBounds(bx + 2f, key, bx + boxWidth - 2f, key + keyH);
                ctx.drawScrollingTextCentered(txtFont, keyName, bx + 6f, fontDrawY, availableWidth, whiteColor);
                ctx.popClip();
            }
        } else {
            // Binding shows the unbound cap at full alpha. Otherwise it uses the idle alpha raised
            // by hover.
            float emptyAlpha = alpha * (this.isBinding() ? 1f : (UNBOUND_IDLE_ALPHA + (1f - UNBOUND_IDLE_ALPHA) * bindAmt));

            ctx.drawSurface(SurfaceKind.CONTROL, bx, key, boxWidth, keyH, RADIUS_4(), currentTheme.getWhite().getRGBWithAlpha(0.06f * emptyAlpha));

            float idleTxtX = bx + (boxWidth - rawTxtWidth) / 2f;
            float idleTxtY = key + (keyH - txtFont.height()) / 2f + 0.5f;

            int idleColor = currentTheme.getGrayLight().getRGBWithAlpha(emptyAlpha);

            if (this.isBinding()) {
                idleColor = currentTheme.getColor().getRGBWithAlpha(alpha);

                // For the second half of each second the colour is redrawn at 0.4 alpha, so the
                // label blinks about once a second while waiting.
                if (System.currentTimeMillis() % 1000 > 500) {
                    idleColor = Color.getRGBWithAlpha(idleColor, 0.4f);
                }
            }

            ctx.drawText(txtFont, keyName, idleTxtX, idleTxtY, idleColor);
        }
        // Ends the keycap push. The header push was popped earlier.
        HoverPlates.pop(ctx, bindPush);

        // Restores the fade, then removes the clip pushed for the detached pass, undoing that
        // setup in reverse.
        if (isDetached) {
            restoreChromeFade();
            ctx.popClip();
        }

        // Ends the whole-card pop that was pushed before the surface was drawn.
        HoverPlates.pop(ctx, popActive);
    }

    @Override
    public float getHeight() {
        // Both getHeight and hasSettings go through the per-frame cache, so row heights are summed
        // at most once per layout frame.
        this.refreshLayoutCache();

        return this.cachedHeight;
    }

    public boolean hasSettings() {
        this.refreshLayoutCache();

        return this.cachedHasSettings;
    }

    // Hit tests for the header and the bind key, following their hover plates.
    private boolean headerHit(double mouseX, double mouseY) {
        // The header uses the control hit test and the keycap its fixed scale. Both follow the
        // hover plates used in render, so a click matches what was drawn as hovered.
        return HoverPlates.hitsControl(mouseX, mouseY, this.clickBounds, this.hoverHeader);
    }

    private boolean bindHit(double mouseX, double mouseY) {
        return HoverPlates.hits(mouseX, mouseY, this.boundsBind, this.hoverBind, BIND_HOVER_SCALE);
    }

    /** Counts how many of this module's settings currently hold a non-default value. */
    private int countModifiedSettings() {
        // Counted directly from the module's settings, including those that have no row here.
        int count = 0;

        for (Setting s : this.module.getSettings()) {
            if (s.isModified()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Scales the top mask fade of both shapes and batched text, so the sticky header chrome
     * fades in step with the glass body.
     */
    private static void setDetachedChromeFade(float fadeTop) {
        // The stored top fade scales by fadeTop, so t 0 removes the fade and t 1 keeps it. Text is
        // flushed between the two setters, so queued text keeps the fade it was laid out with.
        float scaledFade = ShapeRenderer.maskFadeTop() * fadeTop;

        ShapeRenderer.overrideMaskFadeTop(scaledFade);
        FontRenderer.flushBatch();
        FontRenderer.setMaskFadeTop(scaledFade);
    }

    /** Restore the global fade values after the chrome-only sticky pass; flushes pending text. */
    private static void restoreChromeFade() {
        // Shapes resume their own mask. Text is flushed and then takes the shape mask's fade
        // again, so later text matches it.
        ShapeRenderer.resumeMask();
        FontRenderer.flushBatch();
        FontRenderer.setMaskFadeTop(ShapeRenderer.maskFadeTop());
    }

    private void refreshLayoutCache() {
        // The cache refreshes when CardBase.layoutFrame changes, so visibility changes take effect
        // on the next frame.
        int frame = CardBase.layoutFrame();

        if (this.cachedLayoutFrame == frame) {
            return;
        }

        this.cachedLayoutFrame = frame;

        float settingsHeight = 0;
        boolean hasVisible = false;

        for (int i = 0; i < this.menuSettings.size(); i++) {
            SettingRow setting = this.menuSettings.get(i);

            if (setting.isVisible()) {
                hasVisible = true;
                settingsHeight += setting.getHeight() + cardSettingGap();
            }
        }

        this.cachedHasSettings = hasVisible;

        float collapsedHeight = cardHeaderHeight();
        // With header 20, visible rows 12 and 16 and gap 2, the height is 20 + (12 + 2) + (16 + 2)
        // + 2 = 54. With no visible row it is just the header.
        this.cachedHeight = hasVisible ? collapsedHeight + settingsHeight + cardSettingGap() : collapsedHeight;
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks outside the band drawn in the last render are ignored. Before any render,
        // lastClipTop is -1 and the check is skipped.
        if (this.lastClipTop != -1f && (mouseY < this.lastClipTop || mouseY > this.lastClipBottom)) {
            return;
        }

        double cooldownMouseX = scaleMouseX(mouseX, this.bounds);
        double cooldownMouseY = scaleMouseY(mouseY, this.bounds);

        // A header click is handled here and never reaches the rows, even when a row lies under
        // the pinned header.
        if (this.headerHit(cooldownMouseX, cooldownMouseY)) {
            // While binding, a mouse button whose index is above 2 becomes the module's key code
            // and ends binding.
            if (button.getButtonIndex() > 2 && this.binding) {
                this.binding = false;

                this.module.setKeyCode(button.getButtonIndex());

                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playClick();
                }
            }

            // A left click on the keycap toggles binding, and anywhere else on the header toggles
            // the module. A middle click anywhere on the header toggles binding.
            if (button == MouseButton.LEFT) {
                if (this.bindHit(cooldownMouseX, cooldownMouseY)) {
                    this.binding = !this.binding;

                    if (Evolution.getInstance().getSoundManager() != null) {
                        Evolution.getInstance().getSoundManager().playClick();
                    }
                } else {
                    this.module.toggle();
                }
            } else if (button == MouseButton.MIDDLE) {
                this.binding = !this.binding;

                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playClick();
                }
            }

            return;
        }
        // Below the header, every visible row gets the click in scaled coordinates and does its
        // own hit test. No row stops the others from receiving it.
        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }

            setting.onMouseClicked(cooldownMouseX, cooldownMouseY, button);
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        boolean isTyping = false;

        // Every visible row sees the character, even after one has handled it. The result is true
        // if any did.
        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }
            if (setting.charTyped(codePoint, modifiers)) {
                isTyping = true;
            }
        }

        return isTyping;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While binding, any key press is used up and ends binding. Storing -1 makes render show
        // the cap as unbound.
        if (this.binding) {
            // Escape, Delete and Backspace clear the bind.
            if (keyCode == 256 || keyCode == 261 || keyCode == 259) {
                this.module.setKeyCode(-1);
            } else {
                this.module.setKeyCode(keyCode);
            }

            this.binding = false;

            if (Evolution.getInstance().getSoundManager() != null) {
                Evolution.getInstance().getSoundManager().playClick();
            }

            return true;
        }
        boolean isTyping = false;

        // Outside binding, keys go to every visible row, and the result is true if any row used
        // the key.
        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }
            if (setting.keyPressed(keyCode, scanCode, modifiers)) {
                isTyping = true;
            }
        }

        return isTyping;
    }

    @Override
    public boolean mouseScrolled(double mouseScaleX, double mouseScaleY, double horizontalAmount, double verticalAmount) {
        double adjMouseScaleX = 0D;
        double adjMouseScaleY = 0D;

        boolean isDraggingAny = false;

        // Scroll goes to every visible row in scaled coordinates, and the result is true if any
        // row used it.
        adjMouseScaleX = scaleMouseX(mouseScaleX, this.bounds);
        adjMouseScaleY = scaleMouseY(mouseScaleY, this.bounds);

        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }
            if (setting.mouseScrolled(adjMouseScaleX, adjMouseScaleY, horizontalAmount, verticalAmount)) {
                isDraggingAny = true;
            }
        }

        return isDraggingAny;
    }

    @Override
    public boolean isListed() {
        // Whether the card is listed depends only on the module's availability.
        return this.module.isAvailable();
    }

    @Override
    public Category getCategory() {
        return this.module.getCategory();
    }

    @Override
    public String getName() {
        return this.module.getName();
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        double adjMouseScaleX = 0D;
        double adjMouseScaleY = 0D;
        // Unlike click and drag, release has no clip-band check, so visible rows get every
        // release.
        adjMouseScaleX = scaleMouseX(mouseX, this.bounds);
        adjMouseScaleY = scaleMouseY(mouseY, this.bounds);

        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }

            setting.onMouseReleased(adjMouseScaleX, adjMouseScaleY, button);
        }
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
        double adjMouseScaleX = 0D;
        double adjMouseScaleY = 0D;
        // Drags outside the last clip band are dropped, as with clicks.
        if (this.lastClipTop != -1f && (mouseY < this.lastClipTop || mouseY > this.lastClipBottom)) {
            return;
        }
        adjMouseScaleX = scaleMouseX(mouseX, this.bounds);
        adjMouseScaleY = scaleMouseY(mouseY, this.bounds);

        for (SettingRow setting : this.menuSettings) {
            if (!setting.isVisible()) {
                continue;
            }
            setting.onMouseDragged(adjMouseScaleX, adjMouseScaleY, button, deltaX, deltaY);
        }
    }

    /**
     * Replacements run in order on the upper-cased name. "RIGHT_CONTROL" becomes "RCONTROL" and
     * then "RCTRL", and "MOUSE_BUTTON_4" becomes "M4" before the "BUTTON" rule is reached. A null
     * name gives an empty label.
     */
    private String shortenKeyName(String name) {
        if (name == null) {
            return "";
        }

        return name.toUpperCase().replace("RIGHT_", "R").replace("LEFT_", "L").replace("CONTROL", "CTRL").replace("SHIFT", "SHIFT").replace("ALT", "ALT").replace("NUMPAD_", "NUM").replace("MOUSE_BUTTON_", "M").replace("BUTTON", "BTN").replace("ESCAPE", "ESC").replace("ENTER", "ENT").replace("DELETE", "DEL").replace("INSERT", "INS").replace("PAGE_UP", "PGUP").replace("PAGE_DOWN", "PGDN");
    }
}
