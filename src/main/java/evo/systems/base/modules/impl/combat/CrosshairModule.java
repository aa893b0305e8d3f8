/*
 * Draws a configurable crosshair on the HUD every frame, and reuses the same drawing for the
 * menu's side preview and for the icons on the picker tiles. The look settings are exposed as a
 * CrosshairProfile through SettingsLook. CrosshairAnimation eases that profile into a
 * CrosshairFrame on each call. CrosshairRenderer then draws the frame at a pixel unit and
 * half-pixel offset that springs smooth over time. Built-in presets, quick colors, saved library
 * entries, legacy configs and share codes all end in applyProfile, which overwrites every look
 * setting, so the next frame eases toward the new look. Saved crosshairs live in their own file
 * through CrosshairPresetStore and are driven by the My Presets tiles via PresetLibrary, while
 * share actions encode and decode through CrosshairShareCodec and reach friends through
 * CrosshairSharing.
 */
package evo.systems.base.modules.impl.combat;

import com.evo.eventapi.EventTarget;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.impl.crosshair.CooldownIndicatorStyle;
import evo.systems.base.modules.impl.crosshair.CrosshairAnimation;
import evo.systems.base.modules.impl.crosshair.CrosshairColor;
import evo.systems.base.modules.impl.crosshair.CrosshairConverter;
import evo.systems.base.modules.impl.crosshair.CrosshairFrame;
import evo.systems.base.modules.impl.crosshair.CrosshairPixelScale;
import evo.systems.base.modules.impl.crosshair.CrosshairPreset;
import evo.systems.base.modules.impl.crosshair.CrosshairPresetStore;
import evo.systems.base.modules.impl.crosshair.CrosshairProfile;
import evo.systems.base.modules.impl.crosshair.CrosshairProfileData;
import evo.systems.base.modules.impl.crosshair.CrosshairRenderer;
import evo.systems.base.modules.impl.crosshair.CrosshairShareCodec;
import evo.systems.base.modules.impl.crosshair.CrosshairSharing;
import evo.systems.base.modules.impl.crosshair.CrosshairStyle;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonGroupSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.TilePickSetting;
import evo.systems.base.modules.settings.TileSetting;
import evo.systems.base.notify.NotificationManager;
import evo.systems.base.theme.MotionRole;
import evo.systems.client.screens.menu.SidePreviewRenderer;
import evo.systems.social.SocialService;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;

/**
 * Custom crosshair drawn on the HUD with selectable styles, presets, colors and an attack cooldown
 * indicator. Looks can be saved to My Presets and shared with friends or as a clipboard code.
 */
@ModuleInfo(name = "Crosshair", category = Category.COMBAT, description = "Custom crosshair with styles and an attack cooldown indicator")
public final class CrosshairModule extends evo.systems.base.modules.Module implements SidePreviewRenderer {

    /**
     * Name of the nested settings object that load inspects to decide whether the stored config
     * uses the legacy crosshair layout.
     */
    private static final String SETTINGS_KEY = "Settings";

    /**
     * Built during class initialization, before the static constants declared below it. That still
     * works because every one of those constants is a compile-time constant of primitive or String
     * type, which the compiler inlines rather than reading from an initialized field.
     */
    public static final CrosshairModule INSTANCE = new CrosshairModule();

    /**
     * File holding the user's saved crosshairs, kept apart from the configs.
     */
    private static final String LIBRARY_FILE = "crosshair_presets.json";
    /**
     * Logged when a legacy config cannot be converted.
     */
    private static final String MIGRATION_FAILURE = "crosshair legacy config migration failed";
    /**
     * Never logs the pasted text, clipboard contents are user data, length is enough to debug.
     */
    private static final String IMPORT_REJECTED = "crosshair code rejected ({} chars)";
    /**
     * User-facing status messages.
     */
    private static final String STATUS_IMPORTED = "Crosshair imported";
    /**
     * Shown when either a pasted clipboard code or a code passed to applySharedCode fails to
     * decode.
     */
    private static final String STATUS_REJECTED = "Code not recognized";
    private static final String STATUS_EXPORTED = "Code copied to clipboard";
    private static final String STATUS_PASTE_HINT = "Copy a crosshair code first";
    /**
     * Shown both when saving from the My Presets add button and when a received shared crosshair
     * is stored automatically.
     */
    private static final String STATUS_SAVED = "Saved to My Presets";
    private static final String STATUS_LIBRARY_FULL = "My Presets is full";
    /**
     * Default names for saved and received crosshairs.
     */
    private static final String DEFAULT_PRESET_NAME = "My crosshair";
    private static final String SHARED_PRESET_NAME = "Shared crosshair";
    /**
     * Tooltip texts handed to the My Presets tiles through PresetLibrary's addHint, shareHint and
     * removeHint.
     */
    private static final String HINT_ADD = "Save current";
    private static final String HINT_SHARE = "Share";
    private static final String HINT_REMOVE = "Delete";
    /**
     * First entry of a saved preset's share list, placed before the friends section.
     */
    private static final String ACTION_COPY = "Copy code";
    private static final String ACTION_COPY_HINT = "To clipboard";
    private static final String LIST_SEND_TITLE = "Send your crosshair";
    private static final String LIST_ASK_TITLE = "Ask for a crosshair";
    /**
     * The %s is filled with the saved preset's name when its share list is opened.
     */
    private static final String LIST_SHARE_TITLE = "Share \"%s\"";
    private static final String LIST_FRIENDS_SECTION = "Send to a friend";
    /**
     * Both notes stand in for the friend list, so the list opened by a share action is never
     * empty.
     */
    private static final String LIST_NOT_SIGNED_IN = "Sign in to share with friends";
    private static final String LIST_NO_FRIENDS = "No friends yet, add them in Friends";
    private static final String FRIEND_ONLINE = "online";
    private static final String FRIEND_OFFLINE = "offline";
    /**
     * The %s is filled with the player's account name, and the result travels with a crosshair
     * sent from the Share group.
     */
    private static final String CURRENT_NAME_FORMAT = "%s's crosshair";

    /**
     * Legacy unit scale used when the window has no usable size or GUI scale.
     */
    private static final int LEGACY_FALLBACK_GUI_SCALE = 2;
    /**
     * Appear and indicator factors at or below this draw nothing.
     */
    private static final float HIDDEN_SCALE = 0.01F;
    /**
     * Crosshair scale at the start of the appear animation; a full appearance reaches one.
     */
    private static final float APPEAR_MIN_SCALE = 0.6F;
    /**
     * Charge value that means the attack is fully recharged.
     */
    private static final float FULL_CHARGE = 1.0F;
    /**
     * How far the lines spread apart right after an attack.
     */
    private static final float SPREAD_MAX = 8.0F;
    /**
     * Step for the whole-pixel settings.
     */
    private static final float NUMBER_STEP = 1.0F;
    /**
     * Opacity steps in twentieths.
     */
    private static final float OPACITY_STEP = 0.05F;
    /**
     * Offset that centers an odd-width crosshair on a pixel.
     */
    private static final float HALF_PIXEL = 0.5F;
    /**
     * Half, for centering.
     */
    private static final float HALF = 0.5F;

    /**
     * Style card size.
     */
    private static final float STYLE_TILE_HEIGHT = 22.0F;
    /**
     * Minimum width equals the height, so at its narrowest a style card is square.
     */
    private static final float STYLE_TILE_MIN_WIDTH = 22.0F;

    /**
     * Preset card size.
     */
    private static final float PRESET_TILE_HEIGHT = 22.0F;
    private static final float PRESET_TILE_MIN_WIDTH = 22.0F;

    /**
     * Quick color chip size.
     */
    private static final float SWATCH_TILE_HEIGHT = 14.0F;
    private static final float SWATCH_TILE_MIN_WIDTH = 14.0F;

    /**
     * Quick color swatch drawing: a soft glow, a dark rim and a small gloss highlight.
     */
    private static final float SWATCH_DIAMETER = 9.0F;
    /**
     * Added to the swatch diameter in proportion to pressDepth, so a fully pressed chip grows from
     * 9 to 10 units, still clamped to the cell.
     */
    private static final float SWATCH_HOVER_GROW = 1.0F;
    private static final float SWATCH_RIM = 0.75F;
    private static final int SWATCH_RIM_ARGB = 0x59000000;
    /**
     * Glow padding is multiplied by (1 + pressDepth): 1.5 units at rest and 3 units when fully
     * pressed, on every side of the disc.
     */
    private static final float SWATCH_GLOW_PAD = 1.5F;
    private static final float SWATCH_GLOW_SOFTNESS = 5.0F;
    /**
     * Glow alpha is 0.12 at rest and rises by 0.18 times pressDepth, so a full press reaches 0.30,
     * further multiplied by the tile alpha.
     */
    private static final float SWATCH_GLOW_ALPHA = 0.12F;
    private static final float SWATCH_GLOW_HOVER_ALPHA = 0.18F;
    /**
     * Gloss spot size as a share of the disc diameter: a 9-unit disc gets a 3.15-unit spot, offset
     * 0.15 of the diameter (1.35 units) from the disc's top-left corner.
     */
    private static final float SWATCH_GLOSS_RATIO = 0.35F;
    private static final float SWATCH_GLOSS_INSET = 0.15F;
    private static final float SWATCH_GLOSS_ALPHA = 0.45F;

    /**
     * Card icon well: a rounded plate drawn behind the crosshair icon, and the padding that keeps
     * the icon clear of the cell edge.
     */
    private static final float ICON_PLATE_INSET = 1.5F;
    /**
     * The plate is inset 1.5 units from each cell edge, and the icon keeps 3 units of padding: a
     * 22-unit cell leaves 16 units for the icon.
     */
    private static final float ICON_PLATE_RADIUS = 2.5F;
    private static final float ICON_PADDING = 3.0F;
    /**
     * Icons are never drawn larger than one unit per crosshair pixel.
     */
    private static final float ICON_MAX_UNIT = 1.0F;
    /**
     * Plate base color, mixed toward white on press by ICON_PLATE_HOVER_LIFT times pressDepth, at
     * most 7 percent.
     */
    private static final int ICON_PLATE_ARGB = 0xFF1B1F27;
    private static final float ICON_PLATE_HOVER_LIFT = 0.07F;

    /**
     * Menu preview: share of the area the crosshair may fill, largest unit, corner radius, and the
     * dark and light background halves.
     */
    private static final float PREVIEW_FILL = 0.62F;
    /**
     * Caps the preview unit at 6, so a small crosshair in a large preview area does not blow up
     * beyond six units per crosshair pixel.
     */
    private static final float PREVIEW_MAX_UNIT = 6.0F;
    /**
     * Rounds only the outer corners of the two preview halves, so they meet flush at the split.
     */
    private static final float PREVIEW_CORNER = 6.0F;
    private static final int PREVIEW_DARK_ARGB = 0xFF1B1F27;
    private static final int PREVIEW_LIGHT_ARGB = 0xFFDCE2EA;
    /**
     * Preview attack cycle length and the share of it spent recharging.
     */
    private static final long PREVIEW_CYCLE_MS = 2200L;
    /**
     * With a 2200 ms cycle, the charge rises during the first 1540 ms and the indicator fades out
     * over the remaining 660 ms.
     */
    private static final float PREVIEW_CHARGE_SHARE = 0.7F;
    /**
     * Converts System.nanoTime to milliseconds for the preview cycle.
     */
    private static final float NANOS_PER_MILLI = 1_000_000F;

    /**
     * Pixel size used for the preview's parity and as the initial HUD pixel size.
     */
    private static final float PREVIEW_PIXEL = 1.0F;
    /**
     * Saved crosshairs, stored in the client directory.
     */
    private final CrosshairPresetStore library = new CrosshairPresetStore(
            Evolution.DIRECTORY.toPath().resolve(LIBRARY_FILE));

    /**
     * Built-in presets.
     */
    private final TilePickSetting presets = (TilePickSetting) TilePickSetting.action(
                    "Presets", TilePickSetting.TileLook.CARD,
                    PRESET_TILE_HEIGHT, PRESET_TILE_MIN_WIDTH,
                    this::paintPresetTile, this::applyPreset, this::isPresetActive, CrosshairPreset.displayNames())
            .description("Pick a ready-made crosshair, then tweak it below");

    /**
     * User-saved presets.
     */
    private final TileSetting myPresets = (TileSetting) new TileSetting(
            "My Presets", PRESET_TILE_HEIGHT, PRESET_TILE_MIN_WIDTH, CrosshairPreset.values().length,
            new PresetLibrary()).description("Your saved crosshairs, kept across configs");
    /**
     * Crosshair shape picker.
     */
    private final TilePickSetting style = (TilePickSetting) TilePickSetting.select(
                    "Style", TilePickSetting.TileLook.CARD,
                    STYLE_TILE_HEIGHT, STYLE_TILE_MIN_WIDTH,
                    this::paintStyleTile, CrosshairStyle.displayNames())
            .description("Shape of the crosshair");

    /**
     * Free color picker.
     */
    private final ColorSetting color = (ColorSetting) new ColorSetting("Color", new Color(0xFFFFFFFF))
            .description("Main color of the crosshair");
    /**
     * One click color chips that set the picked color.
     */
    private final TilePickSetting quickColors = (TilePickSetting) TilePickSetting.action(
                    "Quick Colors", TilePickSetting.TileLook.SWATCH,
                    SWATCH_TILE_HEIGHT, SWATCH_TILE_MIN_WIDTH,
                    this::paintSwatchTile, this::applySwatch, this::isSwatchActive, CrosshairColor.displayNames())
            .description("One-click high-contrast colors");

    /**
     * Always shown, dot size for a dot, line length otherwise.
     */
    private final NumberSetting size = (NumberSetting) new NumberSetting("Size", 6.0F, 1.0F, 30.0F, NUMBER_STEP)
            .description("Length of the lines, or the size of the dot or circle");

    /**
     * Shown only for styles that use a thickness.
     */
    private final NumberSetting thickness = (NumberSetting) new NumberSetting("Thickness", 2.0F, 1.0F, 10.0F,
            NUMBER_STEP, () -> selectedStyle().usesThickness())
            .description("How thick the lines or the ring are");

    /**
     * Shown only for styles that use a gap.
     */
    private final NumberSetting gap = (NumberSetting) new NumberSetting("Gap", 3.0F, 0.0F, 30.0F, NUMBER_STEP,
            () -> selectedStyle().usesGap())
            .description("Empty space between the center and the lines");

    /**
     * A dark frame under the color, so a bright crosshair stays visible over bright terrain.
     */
    private final BooleanSetting outline = (BooleanSetting) new BooleanSetting("Outline", true)
            .description("Thin dark border that keeps the crosshair visible on bright backgrounds");

    /**
     * Pixel size: automatic or a fixed size.
     */
    private final ModeSetting scale = (ModeSetting) new ModeSetting("Scale", CrosshairPixelScale.displayNames())
            .description("Pixel size of the crosshair; Auto follows your screen resolution");

    /**
     * How the attack cooldown shows up around the crosshair.
     */
    private final ModeSetting cooldown = (ModeSetting) new ModeSetting("Cooldown",
            CooldownIndicatorStyle.displayNames())
            .description("Shows how far your next attack has recharged");

    /**
     * Keeps the fine-tuning options behind one switch.
     */
    private final BooleanSetting advanced = (BooleanSetting) new BooleanSetting("Advanced", false)
            .description("Show fine-tuning options");

    /**
     * Opacity of the whole crosshair, listed only while Advanced is on. The 0.1 lower bound means
     * the setting itself cannot make the crosshair fully transparent.
     */
    private final NumberSetting opacity = (NumberSetting) new NumberSetting(
            "Opacity", 1.0F, 0.1F, 1.0F, OPACITY_STEP, advanced::isEnabled)
            .description("Transparency of the crosshair");

    /**
     * Opacity of the dark outline.
     */
    private final NumberSetting outlineOpacity = (NumberSetting) new NumberSetting(
            "Outline Opacity", 1.0F, 0.0F, 1.0F, OPACITY_STEP, () -> advanced.isEnabled() && outline.isEnabled())
            .description("Transparency of the dark border");

    /**
     * Width of the dark outline.
     */
    private final NumberSetting outlineThickness = (NumberSetting) new NumberSetting(
            "Outline Thickness", 1.0F, 1.0F, 4.0F, NUMBER_STEP, () -> advanced.isEnabled() && outline.isEnabled())
            .description("Width of the dark border");

    /**
     * A dot in the middle, for styles that allow one.
     */
    private final BooleanSetting centerDot = (BooleanSetting) new BooleanSetting(
            "Center Dot", false, () -> advanced.isEnabled() && selectedStyle().allowsCenterDot())
            .description("Adds a dot in the middle of the crosshair");

    /**
     * A second set of short lines further out, only for styles that have lines.
     */
    private final BooleanSetting outerLines = (BooleanSetting) new BooleanSetting(
            "Outer Lines", false, () -> advanced.isEnabled() && selectedStyle().hasLines())
            .description("Adds a second set of short lines further out");

    /**
     * Both outer-line settings are listed only when Advanced is on, the style has lines and Outer
     * Lines is enabled, but their values stay part of the profile either way.
     */
    private final NumberSetting outerLength = (NumberSetting) new NumberSetting(
            "Outer Length", 2.0F, 1.0F, 20.0F, NUMBER_STEP,
            () -> advanced.isEnabled() && selectedStyle().hasLines() && outerLines.isEnabled())
            .description("Length of the outer lines");

    private final NumberSetting outerGap = (NumberSetting) new NumberSetting(
            "Outer Gap", 10.0F, 0.0F, 40.0F, NUMBER_STEP,
            () -> advanced.isEnabled() && selectedStyle().hasLines() && outerLines.isEnabled())
            .description("Distance of the outer lines from the center");

    /**
     * Tints the crosshair when a full-strength hit is ready on the living target you aim at.
     */
    private final BooleanSetting targetHighlight = (BooleanSetting) new BooleanSetting(
            "Target Highlight", true, advanced::isEnabled)
            .description("Recolors the crosshair when a full-strength hit would land on the mob you aim at");
    /**
     * The ready-to-swing tint when the highlight is wanted.
     */
    private final ColorSetting targetColor = (ColorSetting) new ColorSetting(
            "Target Color", new Color(CrosshairColor.RED.color()),
            (Supplier<Boolean>) () -> advanced.isEnabled() && targetHighlight.isEnabled())
            .description("Crosshair color while a full-strength hit is ready on a target");
    /**
     * Also draws the crosshair in third person.
     */
    private final BooleanSetting thirdPerson = (BooleanSetting) new BooleanSetting(
            "Third Person", false, advanced::isEnabled)
            .description("Also show the crosshair in third-person view");

    /**
     * Share actions: send, ask, copy and paste.
     */
    private final ButtonGroupSetting share = (ButtonGroupSetting) new ButtonGroupSetting(
            "Share", 2, List.of(
            new ButtonGroupSetting.Action("Send to friend", "Pick a friend",
                    context -> context.openList(LIST_SEND_TITLE,
                            friendEntries(s -> CrosshairSharing.send(s, currentProfile(), ownCrosshairName())))),
            new ButtonGroupSetting.Action("Ask a friend", "Get their crosshair",
                    context -> context.openList(LIST_ASK_TITLE, friendEntries(CrosshairSharing::ask))),
            new ButtonGroupSetting.Action("Copy code", "To clipboard", context -> exportCrosshair()),
            new ButtonGroupSetting.Action("Paste code", "From clipboard", context -> importCrosshair())
    )).description("Share your crosshair with friends or as a code");
    /**
     * The live settings seen as a crosshair profile.
     */
    private final CrosshairProfile look = new SettingsLook();

    /**
     * Animates changes between looks.
     */
    private final CrosshairAnimation animator = new CrosshairAnimation();

    /**
     * The icon for each of the {@link #style} cards, prebuilt once, the look is fixed, so there is
     * no reason to rebuild them every paint frame.
     */
    private final CrosshairFrame[] styleIcons = buildStyleIcons();
    /**
     * The largest icon footprint in the set, every style card scales to this so the styles compare
     * correctly.
     */
    private final float styleIconRadius = maxRadius();

    /**
     * The icon for each bundled preset card, built once at construction.
     */
    private final CrosshairFrame[] presetIcons = buildPresetIcons();

    /**
     * The appear transition, 0.0F hidden to one shown.
     */
    public final Spring appearAnimation = Spring.layout(MotionRole.SETTLED, 0.0F);

    /**
     * Smoothed pixel size and half-pixel offset for the HUD crosshair and for the menu preview.
     */
    private final Spring pixelUnit = Spring.layout(MotionRole.MEDIUM, PREVIEW_PIXEL);
    /**
     * Half-pixel offset for the HUD, eased so a parity flip (after changing thickness or window
     * size) slides instead of jumping.
     */
    private final Spring pixelHalf = Spring.layout(MotionRole.MEDIUM, 0.0F);
    /**
     * Preview half-pixel offset, in crosshair units; renderSidePreview multiplies it by the draw
     * unit.
     */
    private final Spring previewHalf = Spring.layout(MotionRole.MEDIUM, 0.0F);
    /**
     * Starts at 0.0F, which renderSidePreview reads as not yet seeded and answers by jumping
     * straight to the fitted size.
     */
    private final Spring previewUnit = Spring.layout(MotionRole.MEDIUM, 0.0F);

    /**
     * The cooldown state: how far the lines spread, and how visible the indicator is.
     */
    private final Spring spread = Spring.layout(MotionRole.FAST, 0.0F);
    /**
     * Eases toward one while the attack is recharging and toward 0.0F once it is full; the result
     * multiplies the indicator's alpha.
     */
    private final Spring indicatorFade = Spring.layout(MotionRole.FAST, 0.0F);
    /**
     * The ready-to-swing tint, eased so the crosshair recolors rather than snapping.
     */
    private final Spring targetBlend = Spring.layout(MotionRole.FAST, 0.0F);

    /**
     * Whether {@link #pixelUnit} and {@link #pixelHalf} have been seeded; they are seeded on the
     * first rendered frame.
     */
    private boolean pixelPrimed;

    /**
     * Adds a description to every style, preset, cooldown mode and scale choice.
     */
    private CrosshairModule() {

        // The loop variable shadows the style field, hence this.style. describe keys each
        // description by display name, so it relies on the same displayNames the setting was built
        // with.
        for (CrosshairStyle style : CrosshairStyle.values()) {
            this.style.describe(style.displayName(), style.description());
        }

        for (CrosshairPreset preset : CrosshairPreset.values()) {
            presets.describe(preset.displayName(), preset.description());
        }

        // The cooldown field is not shadowed here, so it needs no this prefix even though the loop
        // variable is named style.
        for (CooldownIndicatorStyle style : CooldownIndicatorStyle.values()) {
            cooldown.describe(style.displayName(), style.description());
        }

        // Again shadowed by the loop variable, so this.scale is needed to reach the setting.
        for (CrosshairPixelScale scale : CrosshairPixelScale.values()) {
            this.scale.describe(scale.displayName(), scale.description());
        }
    }

    /**
     * Steps the appear tween and returns its factor. While a screen or the menu is open the
     * crosshair is hidden and 0.0F is returned.
     */
    public float updateAppear() {

        // Any open screen, or the menu module being on, counts as hidden, even though the HUD
        // itself may still be drawn.
        boolean hidden = mc.gui.screen() != null || MenuModule.INSTANCE.isEnabled();

        if (hidden) {
            /*
             * Reset so the crosshair grows in again once the screen closes.
             */
            appearAnimation.jumpTo(0.0F);
            // Putting both the value and the target at 0.0F is what lets the target check below
            // restart the grow-in on the first visible frame.
            appearAnimation.animateTo(0.0F);
            return 0.0F;
        }
        // Only a zero target starts the tween, so once it heads toward one it is not re-aimed
        // every frame and the spring runs to completion.
        if (appearAnimation.target() == 0.0F) {
            appearAnimation.animateTo(1.0F);
        }
        // Advances the spring by one step and returns the current factor, which starts near 0.0F
        // and settles at one.
        return appearAnimation.update();
    }

    /**
     * Draws the crosshair in window pixels: the context is scaled from GUI to window coordinates so
     * the lines keep their thickness regardless of the GUI scale.
     */
    @EventTarget
    public void onRender(RenderHudEvent event) {

        // Checked before updateAppear, so while the HUD is hidden or the view is in third person
        // the appear spring is neither stepped nor reset.
        if (!shouldRender()) {
            return;
        }

        float appear = updateAppear();

        // Near-zero factors are skipped, which also avoids drawing a crosshair at almost no size
        // and alpha.
        if (appear <= HIDDEN_SCALE) {
            return;
        }

        // Window width and height are in real framebuffer pixels, not GUI-scaled units; the
        // crosshair is laid out in these pixels.
        Window window = mc.getWindow();
        int width = window.getWidth();
        int height = window.getHeight();

        // A minimized or zero-sized window would give a zero divisor in the pose scale below, so
        // nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        // The same animator is stepped by the menu preview, so both views share one animation
        // state and advance it on every call.
        CrosshairFrame frame = animator.update(look);

        /*
         * Pixel size from the chosen scale and the window height.
         */
        float usedScale = selectedScale().pixels(height);

        /*
         * Half-pixel offset so an odd-width crosshair lands on a pixel center.
         */
        float usedParity = parityHalf(usedScale);

        // Seeds both springs to the current values on the first frame, so the crosshair does not
        // visibly ease in from the initial PREVIEW_PIXEL size.
        if (!pixelPrimed) {
            pixelUnit.jumpTo(usedScale);
            pixelHalf.jumpTo(usedParity);
            pixelPrimed = true;
        }

        // Later changes, such as a window resize or a new Scale choice, are eased by the springs
        // rather than applied at once.
        float unit = pixelUnit.update(usedScale);
        float unitHalf = pixelHalf.update(usedParity);
        /*
         * While appearing, the crosshair grows from APPEAR_MIN_SCALE to full size.
         */
        float drawUnit = unit * (APPEAR_MIN_SCALE + (1.0F - APPEAR_MIN_SCALE) * Math.min(1.0F, appear));

        // Alpha follows the appear factor but is capped at one even if the spring value passes it.
        float drawAlpha = Math.min(FULL_CHARGE, appear);

        // The vanilla attack strength scale runs from 0.0F right after a swing to 1.0F when fully
        // recharged, interpolated with the frame's tick delta.
        float attackImportance = mc.player.getAttackStrengthScale(event.getTickDelta());

        CooldownIndicatorStyle indicatorStyle = selectedCooldown();

        // The target is one while the charge is below full, so the indicator fades in during
        // recharge and out once the attack is ready.
        float showIndicator = indicatorFade.update(attackImportance < FULL_CHARGE ? FULL_CHARGE : 0.0F);
        // Only the Spread style pushes the lines apart: at a charge of 0.25 the target is 8 * 0.75
        // = 6 units; other styles ease back to 0.0F.
        float splay = spread.update(indicatorStyle == CooldownIndicatorStyle.SPREAD
                ? SPREAD_MAX * (FULL_CHARGE - attackImportance) : 0.0F);
        // Eases toward one only when the highlight is on, the attack is fully charged and the
        // aimed entity is alive; losing any of them fades the tint back out.
        float ready = targetBlend.update(targetHighlight.isEnabled() && attackImportance >= FULL_CHARGE
                && aimingAtLivingTarget() ? FULL_CHARGE : 0.0F);

        // Blends the animated frame color toward the target color by the ready factor, so at 0.0F
        // the normal color is used and at one the full target color.
        int drawColor = Color.mixRGB(frame.color(), targetColor.getIntColor(), ready, FULL_CHARGE);

        /*
         * Screen center snapped to a pixel boundary or pixel center.
         */
        float baseX = anchor(width, unitHalf);
        // Both axes use the same half-pixel offset, since the offset comes from the crosshair's
        // own span, not from the axis.
        float baseY = anchor(height, unitHalf);

        EvoGraphics graphics = event.getContext();

        // The scale maps window pixels back to GUI units. For example, a 1920-pixel-wide window at
        // a GUI width of 960 gives 0.5, so one unit drawn equals one window pixel.
        graphics.pushMatrix();
        graphics.pose().scale(
                (float) window.getGuiScaledWidth() / (float) width,
                (float) window.getGuiScaledHeight() / (float) height);

        // Draws the crosshair with the spread, blended color and appear alpha; the pose scale set
        // above applies to it.
        CrosshairRenderer.draw(graphics, frame, baseX, baseY, drawUnit, unitHalf, splay, drawColor, drawAlpha);

        // The indicator's alpha is the crosshair alpha times the fade, so it vanishes together
        // with the crosshair and on its own once recharged.
        drawIndicator(graphics, frame, indicatorStyle, baseX, baseY, drawUnit, unitHalf,
                attackImportance, drawColor, drawAlpha * showIndicator);

        // Restores the pose pushed above, so the scale does not leak into later HUD drawing.
        graphics.popMatrix();
    }

    /**
     * Draws the live crosshair into the menu's preview area, on a dark and a light half, together
     * with the cooldown indicator running through a looping attack cycle.
     *
     * @param scale growth factor applied to the preview's crosshair size
     */
    @Override
    public void renderSidePreview(RenderContext context, float x, float y, float width,
                                  float height, float alpha, float scale) {

        // A zero or negative scale would give a zero draw unit, and a zero alpha would draw
        // invisibly, so both return early.
        if (scale <= 0.0F || alpha <= 0.0F) {
            return;
        }

        /*
         * Dark and light halves so the crosshair can be judged on both grounds.
         */
        float split = width * HALF;

        ShapeRenderer.drawRoundedRect(context.pose(), x, y, split, height, PREVIEW_CORNER, 0.0F, 0.0F,
                PREVIEW_CORNER, Color.getRGBWithAlpha(PREVIEW_DARK_ARGB, alpha));
        ShapeRenderer.drawRoundedRect(context.pose(), x + split, y, split, height, 0.0F, PREVIEW_CORNER,
                PREVIEW_CORNER, 0.0F, Color.getRGBWithAlpha(PREVIEW_LIGHT_ARGB, alpha));

        // Steps the same animator as the HUD, so while the menu is open a settings change animates
        // here too.
        CrosshairFrame frame = animator.update(look);
        CooldownIndicatorStyle indicator = selectedCooldown();

        /*
         * Position in the attack cycle; the charge rises over the first share of the cycle and then
         * stays full.
         */
        float phase = (System.nanoTime() / (long) NANOS_PER_MILLI % PREVIEW_CYCLE_MS) / (float) PREVIEW_CYCLE_MS;
        // A phase of 0.5 gives 0.5 / 0.7, about 0.714; any phase from 0.7 on gives full charge.
        float charge = Math.min(FULL_CHARGE, phase / PREVIEW_CHARGE_SHARE);
        /*
         * The indicator is fully visible while charging and fades out over the rest of the cycle.
         */
        float indicatorAlpha = phase < PREVIEW_CHARGE_SHARE ? FULL_CHARGE
                : (FULL_CHARGE - phase) / (FULL_CHARGE - PREVIEW_CHARGE_SHARE);
        /*
         * Lines spread while charging when the Spread indicator is chosen.
         */
        float splay = indicator == CooldownIndicatorStyle.SPREAD ? SPREAD_MAX * (FULL_CHARGE - charge) : 0.0F;

        // Fits against the larger of the indicator's reach and the crosshair at maximum spread, so
        // the fitted size stays constant through the whole cycle.
        float maxExtent = Math.max(CrosshairRenderer.cooldownExtent(frame, indicator),
                CrosshairRenderer.extent(frame, SPREAD_MAX));

        // For a 200 by 120 area and a max extent of 10: 120 * 0.62 / 20 = 3.72. A zero extent
        // divides to infinity, which the cap turns into 6.
        float fit = Math.min(PREVIEW_MAX_UNIT, Math.min(width, height) * PREVIEW_FILL / (2.0F * maxExtent));

        // The first call after construction, while the spring still sits at 0.0F, jumps to the
        // fitted size instead of growing from nothing.
        if (previewUnit.value() <= 0.0F) {
            previewUnit.jumpTo(fit);
        }

        // The growth factor multiplies after the spring, so the caller's scale animation applies
        // directly and is not smoothed a second time.
        float drawUnit = previewUnit.update(fit) * scale;
        // PREVIEW_PIXEL is one, so the parity follows the raw thickness or dot size, converted
        // into preview coordinates by the draw unit.
        float halfPixel = previewHalf.update(parityHalf(PREVIEW_PIXEL)) * drawUnit;

        // Centered on the split, so half of the crosshair sits on the dark ground and half on the
        // light ground.
        float centerX = x + split;
        float centerY = y + height * HALF;

        // The preview shows no target tint; it always uses the frame's own animated color.
        int drawColor = frame.color();

        CrosshairRenderer.draw(context, frame, centerX, centerY, drawUnit, halfPixel, splay, drawColor, alpha);
        drawIndicator(context, frame, indicator, centerX, centerY, drawUnit, halfPixel,
                charge, drawColor, alpha * indicatorAlpha);
    }

    /**
     * Regular settings are loaded first; a legacy config is then converted on top of them,
     * overwriting the look and cooldown settings.
     */
    @Override
    public void load(JsonObject object) {

        super.load(object);

        // Pattern matching yields null when the object is null, the key is missing or its value is
        // not a JSON object.
        JsonObject body = object != null && object.get(SETTINGS_KEY) instanceof JsonObject values ? values : null;

        if (!CrosshairConverter.isLegacyConfig(body)) {
            return;
        }
        try {
            CrosshairConverter converter = CrosshairConverter.fromConfig(body);
            // The legacy sizes are converted with legacyUnitScale, which depends on the window's
            // current GUI scale and the chosen pixel scale.
            applyProfile(converter.toProfile(legacyUnitScale()));
            cooldown.set(converter.cooldown().displayName());
            targetHighlight.setEnabled(converter.targetHighlight());
            targetColor.setColor(converter.targetColor());
        } catch (RuntimeException e) {
            EvoLog.warn(LogCategory.MODULE, MIGRATION_FAILURE, e);
            applyProfile(CrosshairProfileData.DEFAULT);
        }
    }

    /**
     * Snapshot of the current crosshair settings.
     */
    public CrosshairProfileData currentProfile() {
        return CrosshairProfileData.of(look);
    }

    /**
     * Writes a profile into the settings.
     */
    public void applyProfile(CrosshairProfileData data) {

        // Writes all thirteen look fields in one go. Cooldown, Scale, target highlight and third
        // person are not part of a profile and stay untouched.
        style.set(data.style().displayName());
        color.setColor(data.color());
        size.setCurrent(data.size());
        thickness.setCurrent(data.thickness());
        gap.setCurrent(data.gap());
        outline.setEnabled(data.outline());
        outlineOpacity.setCurrent(data.outlineOpacity());
        outlineThickness.setCurrent(data.outlineThickness());
        opacity.setCurrent(data.opacity());
        centerDot.setEnabled(data.centerDot());
        outerLines.setEnabled(data.outerLines());
        outerLength.setCurrent(data.outerLength());
        outerGap.setCurrent(data.outerGap());
    }

    /**
     * Applies a shared crosshair code, enables the module and saves the look to My Presets unless
     * it is already there. Returns false when the code is not recognized.
     */
    public boolean applySharedCode(String code, String fallbackName) {

        // Decodes with the same legacy scale as configs; the result carries a profile and an
        // optional name.
        var decoded = CrosshairShareCodec.decodeShared(code, legacyUnitScale());

        // A rejected code changes nothing and returns false, after telling the player.
        if (decoded.isEmpty()) {
            notifyStatus(STATUS_REJECTED);
            return false;
        }

        CrosshairProfileData data = decoded.get().profile();

        applyProfile(data);

        /*
         * A received crosshair should be visible right away.
         */
        if (!isEnabled()) {
            // Toggles only when the module is off, so an already enabled module is not switched
            // off.
            toggle();
        }

        /*
         * A shared crosshair the player already has is not saved again. A new one is saved under
         * the name it came with, the fallback name otherwise, or the next default name.
         */
        if (library.indexOf(data) >= 0) {
            notifyStatus(STATUS_IMPORTED);
            return true;
        }

        // The name embedded in the code wins, then the caller's fallback, then the library's next
        // default name built from SHARED_PRESET_NAME.
        String name = decoded.get().name() != null ? decoded.get().name()
                : fallbackName != null ? fallbackName : library.nextDefaultName(SHARED_PRESET_NAME);

        // Even when the library is full the received look stays applied and true is returned; only
        // the saving step fails and is reported.
        notifyStatus(library.add(name, data) ? STATUS_SAVED : STATUS_LIBRARY_FULL);

        return true;
    }

    /**
     * Whether the crosshair should be drawn this frame: in game, HUD visible, in first person unless
     * third person is allowed, and without the F3 3D crosshair.
     */
    private boolean shouldRender() {

        // No player or level means not in a world, and a hidden HUD suppresses the crosshair like
        // the vanilla one.
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()) {
            return false;
        }

        // Third person is drawn only when the setting allows it; the appear spring is left as is
        // in that case.
        if (!mc.options.getCameraType().isFirstPerson() && !thirdPerson.isEnabled()) {
            return false;
        }

        /*
         * The debug 3D crosshair takes the crosshair's place.
         */
        if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.THREE_DIMENSIONAL_CROSSHAIR)) {
            return false;
        }

        /*
         * Spectators only get a crosshair while aiming at an entity.
         */
        return !mc.player.isSpectator() || mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY;
    }

    /**
     * True while the crosshair is on a living entity that is still alive.
     */
    private boolean aimingAtLivingTarget() {

        // A null pick entity simply fails the instanceof test below, so no separate null check is
        // needed.
        Entity target = mc.crosshairPickEntity;

        // Non-living entities, such as item frames, never trigger the highlight, and neither does
        // a living entity that is dead but still present.
        return target instanceof LivingEntity living && living.isAlive();
    }

    /**
     * Draws the progress mark the chosen indicator style calls for; other styles draw nothing here.
     * The mark takes the crosshair's own color, so the target highlight carries to it.
     */
    private void drawIndicator(EvoGraphics graphics, CrosshairFrame frame, CooldownIndicatorStyle indicator,
                               float x, float y, float unit, float halfPixel, float importance, int color,
                               float alpha) {

        // Skips drawing once the indicator has faded, which also covers a fully charged attack
        // after the fade spring settles.
        if (alpha <= HIDDEN_SCALE) {
            return;
        }

        // The Spread style has no mark of its own; it is shown through the splay passed to the
        // crosshair draw, so it falls into the empty default with the remaining styles.
        switch (indicator) {
            case BAR ->
                    CrosshairRenderer.drawCooldownBar(graphics, frame, x, y, unit, halfPixel, importance, color, alpha);
            case RING ->
                    CrosshairRenderer.drawCooldownRing(graphics, frame, x, y, unit, halfPixel, importance, color, alpha);
            default -> {
            }
        }
    }

    /**
     * Half a pixel when the crosshair's main span is an odd number of pixels at this scale, else
     * 0.0F.
     */
    private float parityHalf(float usedScale) {
        // Thickness 3 at scale 1 gives 3, odd, so 0.5; at scale 2 it gives 6, even, so 0.0F; at
        // scale 1.5 it gives 4.5, which Math.round makes 5, odd.
        return (Math.round(primaryDimension(look) * usedScale) & 1) == 1 ? HALF_PIXEL : 0.0F;
    }

    /**
     * The center coordinate for a dimension: the floored middle, shifted by the parity half toward
     * the true middle when that lies at or past the half, otherwise away from it.
     */
    private static float anchor(int dimension, float parityHalf) {

        // A width of 1921 gives a center of 960.5 and a floor of 960; the difference 0.5 makes the
        // sign positive, so an odd crosshair lands at 960.5.
        float center = dimension * HALF;

        float base = (float) Math.floor(center);

        // A width of 1920 gives a difference of 0.0F, so the sign is negative and an odd crosshair
        // lands at 959.5, while an even one stays on 960.
        float sign = center - base >= HALF ? 1.0F : -1.0F;

        return base + parityHalf * sign;
    }

    /**
     * Parity source: the dot size for the dot style, the line thickness otherwise.
     */
    private static int primaryDimension(CrosshairProfile profile) {
        // A dot's visible span is its size, while every other style's span across the center is
        // the line or ring thickness.
        return profile.style() == CrosshairStyle.DOT ? profile.size() : profile.thickness();
    }

    private CrosshairStyle selectedStyle() {
        // A stored name that no longer matches any style falls back to CROSS, so the renderer
        // always gets a valid style.
        return CrosshairStyle.byDisplayName(style.get(), CrosshairStyle.CROSS);
    }

    private CooldownIndicatorStyle selectedCooldown() {
        // An unknown cooldown name falls back to the bar indicator.
        return CooldownIndicatorStyle.byDisplayName(cooldown.get(), CooldownIndicatorStyle.BAR);
    }

    private CrosshairPixelScale selectedScale() {
        // An unknown scale name falls back to automatic sizing from the window height.
        return CrosshairPixelScale.byDisplayName(scale.get(), CrosshairPixelScale.AUTO);
    }

    /**
     * Scale for converting legacy configs and codes: the GUI scale divided by the current pixel
     * size, or {@link #LEGACY_FALLBACK_GUI_SCALE} when the window gives no usable values.
     */
    private float legacyUnitScale() {

        Window window = mc.getWindow();

        // A missing window, a GUI scale below one or a non-positive height makes the division
        // below meaningless, so the fixed fallback of 2 is used.
        if (window == null || window.getGuiScale() < 1 || window.getHeight() <= 0) {
            return LEGACY_FALLBACK_GUI_SCALE;
        }

        // A GUI scale of 3 with a chosen pixel size of 1.5 gives 2; the converter and codec
        // receive this ratio to turn legacy GUI-unit sizes into crosshair units.
        return (float) window.getGuiScale() / selectedScale().pixels(window.getHeight());
    }

    /**
     * Applies a tile press on one of the {@link CrosshairPreset preset} cards.
     */
    private void applyPreset(String name) {

        // Unknown names give null and leave the settings unchanged.
        CrosshairPreset preset = CrosshairPreset.byDisplayName(name);

        if (preset != null) {
            applyProfile(preset.profile());
        }
    }

    /**
     * Marks the preset card as active only while the live look is exactly this card, so editing any
     * setting clears the highlight without another state to keep in sync.
     */
    private boolean isPresetActive(String name) {
        CrosshairPreset preset = CrosshairPreset.byDisplayName(name);
        // Comparing against the live look means the active mark follows any edit, including
        // changes that come from a shared code or a saved preset.
        return preset != null && CrosshairProfileData.matches(preset.profile(), look);
    }

    /**
     * Applies a tile press on one of the {@link CrosshairColor quick-color} chips.
     */
    private void applySwatch(String name) {

        CrosshairColor swatch = CrosshairColor.byDisplayName(name);

        // Only the color is replaced; shape, size and every other setting keep their values.
        if (swatch != null) {
            color.setColor(swatch.color());
        }
    }

    /**
     * A swatch is active only while it is exactly the current color.
     */
    private boolean isSwatchActive(String name) {
        CrosshairColor swatch = CrosshairColor.byDisplayName(name);
        // An exact int comparison, alpha included, so a color picked by hand lights a chip only
        // when it matches bit for bit.
        return swatch != null && swatch.color() == color.getIntColor();
    }

    /**
     * Paints a style icon into its card cell in the current crosshair color.
     */
    private void paintStyleTile(RenderContext context, String name, float cellX, float cellY,
                                float cellWidth, float cellHeight, float alpha, float pressDepth, float lift) {
        // Frames are stored by ordinal, matching the order buildStyleIcons filled them in. The
        // card uses the live color so the picker previews the player's own color.
        CrosshairStyle drawn = CrosshairStyle.byDisplayName(name, CrosshairStyle.CROSS);

        // Every style card shares one extent, so a dot stays visibly smaller than a circle instead
        // of each being blown up to fill its card.
        paintIcon(context, styleIcons[drawn.ordinal()], styleIconRadius, color.getIntColor(),
                cellX, cellY, cellWidth, cellHeight, alpha, pressDepth);
    }

    /**
     * Paints a preset thumbnail into its card cell in the preset's own color.
     */
    private void paintPresetTile(RenderContext context, String name, float cellX, float cellY, float cellWidth,
                                 float cellHeight, float alpha, float pressDepth, float lift) {

        // Unknown names draw nothing rather than indexing the icon array.
        CrosshairPreset drawn = CrosshairPreset.byDisplayName(name);

        if (drawn == null) {
            return;
        }

        // Each preset is fitted to its own rest extent and drawn in its own color, so a thumbnail
        // shows the preset as it would look once applied.
        paintIcon(context, presetIcons[drawn.ordinal()], CrosshairRenderer.restExtent(drawn.profile()),
                drawn.profile().color(), cellX, cellY, cellWidth, cellHeight, alpha, pressDepth);
    }

    /**
     * Paints a quick color chip: a soft glow, a dark rim, the color disc and a small gloss spot.
     */
    private void paintSwatchTile(RenderContext context, String name, float cellX, float cellY, float cellWidth,
                                 float cellHeight, float alpha, float pressDepth, float lift) {

        // Unknown swatch names draw nothing.
        CrosshairColor swatch = CrosshairColor.byDisplayName(name);

        if (swatch == null) {
            return;
        }

        /*
         * Disc diameter, growing slightly on hover and clamped to the cell.
         */
        float diameter = Math.min(SWATCH_DIAMETER + SWATCH_HOVER_GROW * pressDepth,
                Math.min(cellWidth, cellHeight));
        float half = diameter * HALF;
        float centerX = cellX + cellWidth * HALF;
        float centerY = cellY + cellHeight * HALF;
        // mark and top are the disc's top-left corner, used by the glow, the disc and the gloss
        // spot alike.
        float mark = centerX - half;
        float top = centerY - half;

        /*
         * The soft glow, tight around the disc.
         */
        float glowGrow = SWATCH_GLOW_PAD * (FULL_CHARGE + pressDepth);
        // The glow square spans the disc plus the padding on both sides: 9 + 2 * 1.5 = 12 units at
        // rest.
        float glowSide = diameter + glowGrow * 2.0F;

        // A pill radius on a square gives a round glow, tinted with the swatch color itself.
        ShapeRenderer.drawShadow(context.pose(), mark - glowGrow, top - glowGrow,
                glowSide, glowSide, SWATCH_GLOW_SOFTNESS, RadiusFactory.pill(glowSide),
                Color.getRGBWithAlpha(swatch.color(), alpha * (SWATCH_GLOW_ALPHA + SWATCH_GLOW_HOVER_ALPHA * pressDepth)));

        /*
         * The dark rim, then the disc on top of it.
         */
        float rimRadius = half + SWATCH_RIM;

        context.drawCoverageRect(centerX - rimRadius, centerY - rimRadius,
                rimRadius * 2.0F, rimRadius * 2.0F, rimRadius, Color.getRGBWithAlpha(SWATCH_RIM_ARGB, alpha));
        // The radius equals half the side, which turns the rect into a full circle; it is drawn
        // after the rim so it covers the rim's center.
        context.drawCoverageRect(mark, top, diameter, diameter, half,
                Color.getRGBWithAlpha(swatch.color(), alpha));

        /*
         * A small white gloss spot at the upper left.
         */
        float gloss = diameter * SWATCH_GLOSS_RATIO;

        // -1 sets every color bit, which is opaque white before the alpha is reapplied.
        context.drawCoverageRect(mark + diameter * SWATCH_GLOSS_INSET, top + diameter * SWATCH_GLOSS_INSET,
                gloss, gloss, gloss * HALF, Color.getRGBWithAlpha(-1, alpha * SWATCH_GLOSS_ALPHA));
    }

    /**
     * The card icon well shared by the menu tiles: a rounded plate that lifts slightly toward white
     * on hover, with the crosshair icon centered on it in its own color.
     */
    private void paintIcon(RenderContext context, CrosshairFrame frame, float extent,
                           int drawColor, float cellX, float cellY, float cellWidth,
                           float cellHeight, float alpha, float pressDepth) {

        // Mixes the plate toward white (-1) by at most 7 percent at full press, with the tile
        // alpha passed along.
        int plate = Color.mixRGB(ICON_PLATE_ARGB, -1, ICON_PLATE_HOVER_LIFT * pressDepth, alpha);

        // The plate is drawn before the icon, so the icon sits on top of it.
        ShapeRenderer.drawRoundedRect(context.pose(), cellX + ICON_PLATE_INSET, cellY + ICON_PLATE_INSET,
                cellWidth - 2.0F * ICON_PLATE_INSET, cellHeight - 2.0F * ICON_PLATE_INSET,
                ICON_PLATE_RADIUS, ICON_PLATE_RADIUS, ICON_PLATE_RADIUS, ICON_PLATE_RADIUS, plate);

        // A 22 by 22 cell leaves 22 - 6 = 16 units for the icon's full width.
        float fill = Math.min(cellWidth, cellHeight) - 2.0F * ICON_PADDING;
        // An extent of 10 gives 16 / 20 = 0.8 units per pixel. Extents below one are treated as
        // one, which keeps the unit finite, and the result never exceeds ICON_MAX_UNIT.
        float iconUnit = Math.min(ICON_MAX_UNIT, fill / (2.0F * Math.max(FULL_CHARGE, extent)));

        // The half-pixel offset is computed from the frame's thickness for every icon, dots
        // included, then scaled into tile coordinates.
        CrosshairRenderer.draw(context, frame,
                cellX + cellWidth * HALF, cellY + cellHeight * HALF, iconUnit,
                CrosshairRenderer.parityHalf(frame.thickness()) * iconUnit, 0.0F, drawColor, alpha);
    }

    /**
     * Imports a crosshair code from the clipboard; anything that does not decode as a code is
     * rejected.
     */
    private void importCrosshair() {

        // The clipboard is read only when the player presses Paste, never in the background.
        var clipboard = mc.keyboardHandler.getClipboard();

        // An empty clipboard gets a hint and returns before playClick, so no click sound is played
        // on that path.
        if (clipboard == null || clipboard.isBlank()) {
            notifyStatus(STATUS_PASTE_HINT);
            return;
        }

        // Plain decode, unlike applySharedCode: the module is not enabled and nothing is saved to
        // the library.
        Optional<CrosshairProfileData> imported = CrosshairShareCodec.decode(clipboard, legacyUnitScale());

        if (imported.isPresent()) {
            applyProfile(imported.get());
            notifyStatus(STATUS_IMPORTED);
        } else {
            // Only the length is logged, as IMPORT_REJECTED notes.
            EvoLog.warn(LogCategory.MODULE, IMPORT_REJECTED, clipboard.length());
            notifyStatus(STATUS_REJECTED);
        }

        // The click sounds on both success and rejection, as feedback that the press was handled.
        playClick();
    }

    /**
     * Exports the current crosshair to the clipboard as a code.
     */
    private void exportCrosshair() {

        // The code carries only the look, without a name, unlike Copy code from a saved preset,
        // which embeds the preset's name.
        mc.keyboardHandler.setClipboard(CrosshairShareCodec.encode(currentProfile()));
        notifyStatus(STATUS_EXPORTED);
        playClick();
    }

    /**
     * Builds one list entry per friend that passes the friend's name to the given action. When not
     * signed in or without friends, a note explains why the list is empty.
     */
    private List<ButtonGroupSetting.ListEntry> friendEntries(Consumer<String> pick) {

        // A fresh list on every call. It always holds at least one entry: a note when signed out
        // or without friends, otherwise one entry per friend.
        List<ButtonGroupSetting.ListEntry> entries = new ArrayList<>();

        if (!CrosshairSharing.signedIn()) {
            entries.add(ButtonGroupSetting.ListEntry.note(LIST_NOT_SIGNED_IN));
            return entries;
        }

        // Despite the variable name, every returned friend gets an entry; each is labeled online
        // or offline below.
        List<SocialService.FriendEntry> online = CrosshairSharing.friends();

        if (online.isEmpty()) {
            entries.add(ButtonGroupSetting.ListEntry.note(LIST_NO_FRIENDS));
            return entries;
        }

        for (SocialService.FriendEntry friend : online) {

            // The action runs only when the entry is clicked, and it captures this friend's
            // username for that moment.
            entries.add(ButtonGroupSetting.ListEntry.action(friend.username(),
                    friend.online() ? FRIEND_ONLINE : FRIEND_OFFLINE,
                    () -> pick.accept(friend.username())));
        }

        return entries;
    }

    /**
     * Name sent along with the current crosshair, built from the player's own account name.
     */
    private String ownCrosshairName() {
        // Uses the signed-in account name, which CrosshairSharing.send carries with the look from
        // the Share group.
        return CURRENT_NAME_FORMAT.formatted(mc.getUser().getName());
    }

    /**
     * Shows a notification with the module's icon and name.
     */
    private void notifyStatus(String message) {
        // Every status message is shown under the module's own icon and name.
        NotificationManager.getInstance().addCustomNotification(ModuleIcons.glyph(this), getName(), message);
    }

    /**
     * Plays the UI click sound when a sound manager is available.
     */
    private void playClick() {
        // Without a sound manager the click is skipped silently.
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    /**
     * Icon set for the style picker, one frame per style built from {@link #styleIconProfile}.
     */
    private static CrosshairFrame[] buildStyleIcons() {
        // Indexed by ordinal so paintStyleTile can look each frame up directly; being static, it
        // can run from a field initializer before the constructor.
        CrosshairStyle[] styles = CrosshairStyle.values();
        CrosshairFrame[] icons = new CrosshairFrame[styles.length];
        for (CrosshairStyle style : styles) {
            icons[style.ordinal()] = CrosshairFrame.of(styleIconProfile(style));
        }
        return icons;
    }

    /**
     * A style tile's icon profile: the default look in that style; the dot uses size 4 and the
     * circle styles size 9, with center dot and outer lines off.
     */
    private static CrosshairProfileData styleIconProfile(CrosshairStyle style) {

        // Starts from the default look with only the style swapped, so all style icons share the
        // default color, thickness and gap.
        CrosshairProfileData base = CrosshairProfileData.DEFAULT.withStyle(style);

        return switch (style) {
            // Dot icons use size 4 with center dot and outer lines forced off, so the tile shows
            // the bare style.
            case DOT -> new CrosshairProfileData(style, base.color(), 4, base.thickness(), base.gap(),
                    base.outline(), base.outlineOpacity(), base.outlineThickness(), base.opacity(),
                    false, false, base.outerLength(), base.outerGap());
            // Both circle styles use size 9, so the ring is large enough to read in a small card.
            case CIRCLE, CIRCLE_DOT -> new CrosshairProfileData(style, base.color(), 9, base.thickness(), base.gap(),
                    base.outline(), base.outlineOpacity(), base.outlineThickness(), base.opacity(),
                    false, false, base.outerLength(), base.outerGap());
            // Other styles keep the default look unchanged.
            default -> base;
        };
    }

    /**
     * The largest rest extent among the style icons, the common scale for the style cards.
     */
    private static float maxRadius() {
        // Rebuilds the same icon profiles as buildStyleIcons and keeps the largest rest extent;
        // the result is the common scale for every style card.
        float max = 0.0F;
        for (CrosshairStyle style : CrosshairStyle.values()) {
            max = Math.max(max, CrosshairRenderer.restExtent(styleIconProfile(style)));
        }
        return max;
    }

    /**
     * Prebuilt icon for each gallery preset, in declaration order.
     */
    private static CrosshairFrame[] buildPresetIcons() {
        // Same ordinal indexing as the style icons, so paintPresetTile can look each frame up by
        // the preset's ordinal.
        CrosshairPreset[] presets = CrosshairPreset.values();
        CrosshairFrame[] icons = new CrosshairFrame[presets.length];
        for (CrosshairPreset preset : presets) {
            icons[preset.ordinal()] = CrosshairFrame.of(preset.profile());
        }
        return icons;
    }

    /**
     * Backs the My Presets tiles with the saved crosshair library.
     */
    private final class PresetLibrary implements TileSetting.Library {

        /**
         * The tile count follows the store directly, so additions and removals show up on the next
         * paint.
         */
        @Override
        public int size() {
            return library.size();
        }

        @Override
        public String name(int index) {
            return library.get(index).name();
        }

        @Override
        public boolean isActive(int index) {
            // Like the built-in presets, a saved tile is active only while the live look matches
            // it exactly.
            return CrosshairProfileData.matches(library.get(index).profile(), look);
        }

        @Override
        public boolean canAdd() {
            // Returns false once the store is full; add still handles a full store by showing
            // STATUS_LIBRARY_FULL.
            return !library.isFull();
        }

        @Override
        public String suggestedName() {
            // A free default name built from DEFAULT_PRESET_NAME is offered when saving.
            return library.nextDefaultName(DEFAULT_PRESET_NAME);
        }

        @Override
        public int maxNameLength() {
            // Upper bound on typed preset names.
            return 24;
        }

        @Override
        public void apply(int index) {
            // Applies the saved look the same way a built-in preset is applied.
            applyProfile(library.get(index).profile());
        }

        @Override
        public void share(int index, ButtonGroupSetting.ActionContext context) {

            // The entry is read once when the list opens; the copy and send actions keep using it
            // even if the library changes before a click.
            CrosshairPresetStore.Entry entry = library.get(index);

            /*
             * Copy code comes first since it works without an account.
             */
            List<ButtonGroupSetting.ListEntry> entries = new ArrayList<>();

            // Embeds the saved name in the code, so a receiver's applySharedCode can store it
            // under that name.
            entries.add(ButtonGroupSetting.ListEntry.action(ACTION_COPY, ACTION_COPY_HINT,
                    () -> {
                        MinecraftAccess.mc.keyboardHandler.setClipboard(
                                CrosshairShareCodec.encode(entry.profile(), entry.name()));
                        notifyStatus(STATUS_EXPORTED);
                    }));
            /*
             * The saved name is sent along with the look.
             */
            entries.add(ButtonGroupSetting.ListEntry.section(LIST_FRIENDS_SECTION));
            // When signed out or without friends, the explanatory note appears under the friends
            // section header instead of names.
            entries.addAll(friendEntries(s -> CrosshairSharing.send(s, entry.profile(), entry.name())));

            // The list title carries the preset's name.
            context.openList(LIST_SHARE_TITLE.formatted(entry.name()), entries);
        }

        @Override
        public void remove(int index) {
            // Removal goes straight to the store, so indexes of the following entries shift down
            // by one.
            library.remove(index);
        }

        /**
         * A full store keeps the current look unsaved and only reports STATUS_LIBRARY_FULL.
         */
        @Override
        public void add(String name) {
            /*
             * Saves the currently drawn crosshair under the typed name.
             */
            notifyStatus(library.add(name, currentProfile()) ? STATUS_SAVED : STATUS_LIBRARY_FULL);
        }

        @Override
        public String addHint() {
            return HINT_ADD;
        }

        @Override
        public String shareHint() {
            return HINT_SHARE;
        }

        @Override
        public String removeHint() {
            return HINT_REMOVE;
        }

        @Override
        public void paint(RenderContext context, int index, float cellX, float cellY, float cellWidth,
                          float cellHeight, float alpha, float pressDepth, float lift) {

            // Draws the entry's own frame, fitted to its own extent and in its own color, like a
            // built-in preset thumbnail.
            CrosshairPresetStore.Entry entry = library.get(index);

            paintIcon(context, entry.frame(), CrosshairRenderer.restExtent(entry.profile()),
                    entry.profile().color(), cellX, cellY, cellWidth, cellHeight, alpha, pressDepth);
        }
    }

    /**
     * The live settings as a crosshair profile.
     */
    private final class SettingsLook implements CrosshairProfile {
        /**
         * Every getter reads the settings live, so the animator and renderer always see the
         * current values without any copying step.
         */
        @Override
        public CrosshairStyle style() {
            return selectedStyle();
        }

        @Override
        public int color() {
            return color.getIntColor();
        }

        @Override
        public int size() {
            // Whole-pixel settings are stored as floats and rounded here, so a value of 6.4 is
            // read as 6.
            return Math.round(size.getCurrent());
        }

        @Override
        public int thickness() {
            return Math.round(thickness.getCurrent());
        }

        @Override
        public int gap() {
            return Math.round(gap.getCurrent());
        }

        @Override
        public boolean outline() {
            return outline.isEnabled();
        }

        @Override
        public float outlineOpacity() {
            // Opacities stay as floats, since they step in twentieths rather than whole pixels.
            return outlineOpacity.getCurrent();
        }

        @Override
        public int outlineThickness() {
            return Math.round(outlineThickness.getCurrent());
        }

        @Override
        public float opacity() {
            return opacity.getCurrent();
        }

        @Override
        public boolean centerDot() {
            return centerDot.isEnabled();
        }

        @Override
        public boolean outerLines() {
            return outerLines.isEnabled();
        }

        @Override
        public int outerLength() {
            return Math.round(outerLength.getCurrent());
        }

        @Override
        public int outerGap() {
            // Rounded like the other whole-pixel settings, so the profile always carries integer
            // lengths and gaps.
            return Math.round(outerGap.getCurrent());
        }
    }
}
