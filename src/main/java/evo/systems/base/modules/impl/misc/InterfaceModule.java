/*
 * Runs the client's HUD layer as one module: it builds a fixed set of HUD elements, turns their
 * on/off state into a multi-select setting, and draws, drags, resizes and un-overlaps them every
 * HUD render. Event handlers drive it: key events dispatch media commands or open the feature
 * search, mouse events in the chat screen pick an element to drag or resize or open its settings,
 * and render events paint elements and then apply the pending drag, resize and collision pushes. A
 * singleton instance also exposes interface look settings (scale, gloss, open effect, blur, liquid
 * glass) and spring-smoothed progress values for them to other renderers.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.Render2D;
import evo.render.anim.Spring;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.events.impl.other.ScreenEvent;
import evo.systems.base.events.impl.other.WindowResizeEvent;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.media.MediaCommand;
import evo.systems.base.media.MediaService;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.hud.ArmorHud;
import evo.systems.base.modules.hud.CooldownRingsHud;
import evo.systems.base.modules.hud.CooldownsHud;
import evo.systems.base.modules.hud.CoordinatesHud;
import evo.systems.base.modules.hud.FeatureSearch;
import evo.systems.base.modules.hud.FriendInventoryHud;
import evo.systems.base.modules.hud.HotbarHud;
import evo.systems.base.modules.hud.HudElement;
import evo.systems.base.modules.hud.IslandBounds;
import evo.systems.base.modules.hud.IslandHud;
import evo.systems.base.modules.hud.JumpResetHud;
import evo.systems.base.modules.hud.KeybindsHud;
import evo.systems.base.modules.hud.NotificationsHud;
import evo.systems.base.modules.hud.PerformanceHud;
import evo.systems.base.modules.hud.PotionsHud;
import evo.systems.base.modules.hud.ScoreboardHud;
import evo.systems.base.modules.hud.TabListHud;
import evo.systems.base.modules.hud.TargetHud;
import evo.systems.base.modules.hud.VoiceChatHud;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.OpenAnimation;
import evo.systems.client.screens.menu.OverlayScreen;
import evo.util.MouseUtil;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_F;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SUPER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SUPER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

/**
 * Registered as the "Interface" module; all of its state lives on the single INSTANCE, so every
 * HUD element is shared client-wide.
 */
@ModuleInfo(name = "Interface", category = Category.MISC, description = "HUD elements and the look of the client interface")
public final class InterfaceModule extends Module {

    /**
     * Log template whose placeholder is filled with the failing element's simple class name or the
     * literal "Tab List".
     */
    private static final String ELEMENT_RENDER_FAILURE = "hud element {} render failed";
    private static final String HUD_ELEMENTS_KEY    = "HudElements";
    private static final String SETTINGS_KEY        = "Settings";
    /**
     * Settings key read only by migrateLegacyGlassDarkening to turn an old darkening value into
     * the newer tint.
     */
    private static final String LEGACY_DARKENING_KEY = "Darkening";

    /**
     * Created eagerly at class load; the constructor is private, so this is the only instance and
     * it builds all HUD elements once.
     */
    public static final InterfaceModule INSTANCE = new InterfaceModule();

    /**
     * Used both when the window is not ready yet and as the default of the "Size" setting.
     */
    private static final float HUD_SCALE_FALLBACK = 2.0F;

    /**
     * Ratio of physical window width to GUI-scaled width, e.g. 1920 / 960 = 2.0; falls back to 2.0
     * when there is no window or either width is zero or negative, which also avoids dividing by
     * zero.
     */
    public static float hudScale() {
        Window window = mc.getWindow();
        if (window == null) return HUD_SCALE_FALLBACK;

        int physW = window.getScreenWidth();
        int guiW  = window.getGuiScaledWidth();

        if (physW <= 0 || guiW <= 0) return HUD_SCALE_FALLBACK;
        return (float) physW / guiW;
    }

    /**
     * Physical size divided by hudScale gives the HUD coordinate space, e.g. 1920 / 2.0 = 960
     * wide; mouse positions from MouseUtil.getMouse(hudScale()) are in the same space.
     */
    public static float hudWidth()  { return mc.getWindow().getScreenWidth()  / hudScale(); }
    public static float hudHeight() { return mc.getWindow().getScreenHeight() / hudScale(); }

    /**
     * The list order is a contract: addElement hands out toggle indices 0..14 in constructor
     * order, and shouldRender looks up the option at that index, so Watermark, Effects,
     * Notifications and so on must match the order elements are added; "Tab List" (index 15) has
     * no HudElement and is checked by name instead.
     */
    private final MultiSelectSetting elementsSetting = (MultiSelectSetting) MultiSelectSetting.create("Elements",
                    List.of("Watermark", "Effects", "Notifications", "Cooldowns", "Information", "Keybinds", "Target HUD", "HotBar", "Voice Chat", "Performance", "Friend Inventory", "Scoreboard", "Jump Reset", "Cooldown Rings", "Armor", "Tab List"))
            .describe("Watermark", "Client pill with the clock, FPS, ping, media player and live notifications")
            .describe("Effects", "Active potion effects with their remaining time")
            .describe("Notifications", "Toasts the client raises for its own events")
            .describe("Cooldowns", "Remaining cooldown of items you just used")
            .describe("Information", "Coordinates, speed and other live readouts")
            .describe("Keybinds", "List of the modules you have bound to a key")
            .describe("Target HUD", "Health and gear panel of the player you are fighting")
            .describe("HotBar", "Custom styled hotbar in place of the vanilla one")
            .describe("Voice Chat", "Who is currently speaking in proximity voice chat")
            .describe("Performance", "FPS, CPU and memory readout")
            .describe("Friend Inventory", "Inventory preview of the friend you are looking at")
            .describe("Scoreboard", "Custom styled server scoreboard")
            .describe("Jump Reset", "Counter of how well you time your jump resets")
            .describe("Cooldown Rings", "Rings under the crosshair that drain while your items are on cooldown")
            .describe("Armor", "Durability of the armor you are wearing")
            .describe("Tab List", "Custom styled player list")
            .description("HUD elements drawn on the screen");

    /**
     * Kept out of the elements list, so it never collides, drags or gets an edit overlay; onRender
     * draws it on its own when "Tab List" is selected.
     */
    private final TabListHud playerList = new TabListHud();

    /**
     * All three media keys are only shown while the Watermark element is selected, and
     * mediaActionOf checks them in the order previous, play/pause, next.
     */
    private final KeyBindSetting previousTrackKey = (KeyBindSetting) new KeyBindSetting("Previous Track", InputConstants.KEY_LBRACKET,
            () -> elementsSetting.isEnable("Watermark"))
            .description("Key that switches to the previous track");
    private final KeyBindSetting playPauseKey = (KeyBindSetting) new KeyBindSetting("Play / Pause", InputConstants.KEY_BACKSLASH,
            () -> elementsSetting.isEnable("Watermark"))
            .description("Key that pauses or resumes playback");
    private final KeyBindSetting nextTrackKey = (KeyBindSetting) new KeyBindSetting("Next Track", InputConstants.KEY_RBRACKET,
            () -> elementsSetting.isEnable("Watermark"))
            .description("Key that switches to the next track");

    /**
     * Visible only with the Watermark selected; read through isWatermarkLyricsEnabled.
     */
    private final BooleanSetting watermarkLyrics = (BooleanSetting) new BooleanSetting("Lyrics", false,
            () -> elementsSetting.isEnable("Watermark"))
            .description("Show synced karaoke lyrics of the playing track inside the watermark");

    /**
     * The setting steps by 1 from 0 to 3, so rounding yields a whole tick count.
     */
    public int getJumpResetTolerance() { return Math.round(jumpResetTolerance.getCurrent()); }

    public boolean isWatermarkLyricsEnabled() { return watermarkLyrics.isEnabled(); }

    public boolean isFloatingHotbarEnabled() { return floatingHotbar.isEnabled(); }

    /**
     * Top-left stack slots are 22 apart starting at 10, e.g. slot 3 gives 10 + 3 * 22 = 76.
     */
    private static float stackY(int slot) {
        return STACK_TOP + slot * STACK_STEP;
    }

    /**
     * Every managed element in construction order; the index in this list is also the element's
     * toggle index.
     */
    private final List<HudElement> elements = new ArrayList<>();

    /**
     * Scratch list refilled each frame by resolveCollisions with only the visible elements, reused
     * instead of allocated.
     */
    private final List<HudElement> activeElements = new ArrayList<>();
    /**
     * A push can create a new overlap with a third element, so several passes let chains of
     * overlaps settle.
     */
    private static final int COLLISION_ITERATIONS = 3;

    /**
     * Element under a left-button drag; it is skipped by collision pushes, window syncing and
     * snapping, and is released whenever chat closes or the button is let go.
     */
    private HudElement draggingElement = null;

    /**
     * Element being scaled from its resize handle; cleared on release or when chat is not open.
     */
    private HudElement resizingElement = null;
    /**
     * Cursor position minus the element's top-left at drag start, so the element keeps its grab
     * point instead of jumping to the cursor.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    /**
     * Unscaled width and height captured when resizing starts, at least 1 so the scale ratio in
     * onRender never divides by zero.
     */
    private float resizeBaseW, resizeBaseH;
    /**
     * Zero means no drag or resize sound is active; otherwise the time of the last sound, used to
     * space sounds at least 120 ms apart.
     */
    private long lastDragSoundTime = 0;
    private int  dragSoundCounter  = 0;

    /**
     * Defaults to 2.0 and is kept in 1.0 to 3.0; setCustomScale clamps into the same range.
     */
    private final NumberSetting scale = (NumberSetting) new NumberSetting("Size", HUD_SCALE_FALLBACK, 1.0F, 3.0F, 0.1F)
            .description("Overall scale multiplier of the ClickGUI");

    private static final String GLOSS_DEFAULT = "Default";
    private static final String GLOSS_SHIMMER = "Shimmer";
    private final ModeSetting glossMode = (ModeSetting) new ModeSetting("Gloss", GLOSS_DEFAULT, GLOSS_SHIMMER)
            .describe(GLOSS_DEFAULT, "Standard clean gloss")
            .describe(GLOSS_SHIMMER, "Animated shimmering gloss")
            .description("Visual gloss style applied to the ClickGUI and HUD");

    private static final String OPEN_EFFECT_DESCRIPTION =
            "Animation played when the ClickGUI opens and closes.";

    /**
     * Options come from OpenAnimation labels, so adding an animation adds a choice without
     * touching this class.
     */
    private final ModeSetting openEffect = buildOpenEffectSetting();
    /**
     * Last selected value seen by getMenuOpenEffect; compared by identity so the label lookup only
     * reruns after the selection changes.
     */
    private ModeSetting.Value resolvedOpenEffectValue;
    private OpenAnimation resolvedOpenEffect = OpenAnimation.DEFAULT;

    private BooleanSetting blur = (BooleanSetting) new BooleanSetting("Blur", false)
            .description("Blur the background behind the ClickGUI");

    private final BooleanSetting autoScroll = (BooleanSetting) new BooleanSetting("Auto Scroll", true)
            .description("Gently scroll a partly hidden ClickGUI card into view once the cursor rests on it");
    private final BooleanSetting commandPalette = (BooleanSetting) new BooleanSetting("Command Palette", true)
            .description("Open the module search under the island with Ctrl+F / Cmd+F");

    /**
     * Smooths blur on and off into a factor returned by getBlurFactor.
     */
    private final Spring blurAnimation = Spring.layout(MotionRole.SETTLED);

    private final BooleanSetting liquidGlass = (BooleanSetting) new BooleanSetting("Liquid Glass", false)
            .description("Render HUD panels as refractive liquid glass");
    /**
     * Eases between 0 and 1 as liquid glass is toggled; advanced by advanceLiquidGlassProgress.
     */
    private final Spring liquidGlassAnimation = Spring.layout(MotionRole.DELIBERATE);
    private final Spring textDarknessAnimation = Spring.layout(MotionRole.SETTLED);

    private final NumberSetting frost = (NumberSetting) new NumberSetting("Frost", 0.25F, 0.0F, 1.0F, 0.05F,
            () -> liquidGlass.isEnabled())
            .description("Frosted blur strength of the liquid glass");
    private final NumberSetting refraction = (NumberSetting) new NumberSetting("Refraction", 0.40F, 0.0F, 1.0F, 0.05F,
            () -> liquidGlass.isEnabled())
            .description("Edge refraction strength of the liquid glass");
    /**
     * Range -1 to 1: negative values are where a migrated legacy darkening lands, and only
     * positive values drive advanceTextDarkness toward 1.
     */
    private final NumberSetting glassTint = (NumberSetting) new NumberSetting("Tint", 0.0F, -1.0F, 1.0F, 0.05F,
            () -> liquidGlass.isEnabled())
            .description("Shade of the liquid glass: negative darkens, positive lightens into a pale backdrop for dark text");

    private final BooleanSetting floatingHotbar = (BooleanSetting) new BooleanSetting("Floating Hotbar", true)
            .description("Enable smooth floating wave animation for HotBar items");

    /**
     * Step 1 between 0 and 3, read as whole ticks through getJumpResetTolerance.
     */
    private final NumberSetting jumpResetTolerance = (NumberSetting) new NumberSetting("Jump Tolerance", 1f, 0f, 3f, 1f,
            () -> elementsSetting.isEnable("Jump Reset"))
            .description("How many ticks off the perfect jump reset still count as a hit");

    /**
     * Left margin shared by the top-left stack (Information, Performance, Voice Chat, Potions,
     * Jump Reset).
     */
    private static final float STACK_X          = 10f;

    private static final float ARMOR_OFFSET_X   = 176f;
    private static final float ARMOR_OFFSET_Y   = -4.0f;
    private static final float STACK_TOP        = 10f;

    private static final float STACK_GAP          = 4f;
    private static final float STACK_STEP         = 22f;
    private static final float WATERMARK_TOP      = 6f;

    private static final float NOTIFY_BOTTOM_OFFSET = -46f;

    private static final float COOLDOWN_RINGS_OFFSET_Y = 26f;

    /**
     * For this long after enabling or after chat opens, elements get windowResized every frame;
     * afterwards onRender switches to syncWindowSize.
     */
    private static final long ANCHOR_SETTLE_MS = 5_000L;

    /**
     * Top offset of the search panel when the Watermark is hidden and cannot anchor it.
     */
    private static final float SEARCH_FALLBACK_TOP = 24f;

    /**
     * Held separately because the search panel anchors to it through searchAnchor().
     */
    private final IslandHud watermark;

    /**
     * Each element gets its size, the reference size 960 x 495.5, an offset and an alignment;
     * stackY slots place the top-left group at 0 Information, 1 Performance, 2 Voice Chat, 3
     * Potions, 4 Jump Reset. The addElement order must match the option order of elementsSetting.
     */
    private InterfaceModule() {
        final IslandHud watermark = new IslandHud(
                "Watermark", 0, 0,
                960, 495.5f, 0f, WATERMARK_TOP, HudElement.Align.TOP_CENTER);
        this.watermark = watermark;
        addElement(watermark);
        addElement(new PotionsHud("Potions", 0, 0,
                960, 495.5f, STACK_X, stackY(3), HudElement.Align.TOP_LEFT));
        NotificationsHud notify = new NotificationsHud("Notify", 181.80615f,
                135.5f, 960, 495.5f, 0f, NOTIFY_BOTTOM_OFFSET, HudElement.Align.BOTTOM_CENTER);
        addElement(notify);
        // Registers this instance with the notification manager so notifications raised elsewhere
        // are drawn by it.
        Evolution.getInstance().getNotifyManager().setNotifyComponent(notify);
        addElement(new CooldownsHud("Cooldown", 349f, 0,
                960, 495.5f, -11.5f, 73f, HudElement.Align.TOP_RIGHT));
        addElement(new CoordinatesHud("Information", 0, 0,
                960, 495.5f, STACK_X, stackY(0), HudElement.Align.TOP_LEFT));
        addElement(new KeybindsHud("Keybinds", 349f, 0,
                960, 495.5f, -122f, 73f, HudElement.Align.TOP_RIGHT));
        addElement(new TargetHud("TargetHUD", 166.5f,
                128.5f, 960, 495.5f, 0, 63.5f/2, HudElement.Align.CENTER));
        addElement(new HotbarHud("HotBar", 372f, 467.5f, 960, 495.5f,
                0, -STACK_GAP, HudElement.Align.BOTTOM_CENTER));
        addElement(new VoiceChatHud("VoiceChat", 0, 0,
                960, 495.5f, STACK_X, stackY(2), HudElement.Align.TOP_LEFT));
        addElement(new PerformanceHud("Performance", 0, 0,
                960, 495.5f, STACK_X, stackY(1), HudElement.Align.TOP_LEFT));
        addElement(new FriendInventoryHud("FriendInventory", 349f, 0,
                960, 495.5f, -11.5f, 196f, HudElement.Align.TOP_RIGHT));
        addElement(new ScoreboardHud("Scoreboard", 349f, 0,
                960, 495.5f, -10f, 0f, HudElement.Align.CENTER_RIGHT));
        addElement(new JumpResetHud("JumpReset", 0, 0,
                960, 495.5f, STACK_X, stackY(4), HudElement.Align.TOP_LEFT));
        addElement(new CooldownRingsHud("CooldownRings", 0, 0,
                960, 495.5f, 0f, COOLDOWN_RINGS_OFFSET_Y, HudElement.Align.CENTER));
        addElement(new ArmorHud("Armor", 0, 0,
                960, 495.5f, ARMOR_OFFSET_X, ARMOR_OFFSET_Y, HudElement.Align.BOTTOM_CENTER));
        // The theme resolver takes Frost, Refraction and Tint: handed over now, and again on each change.
        NumberSetting.EditListener handOver = (oldValue, currentValue) ->
                Evolution.getInstance().getThemeManager().setGlass(getFrost(), getRefraction(), getGlassTint());
        frost.setEdit(handOver);
        refraction.setEdit(handOver);
        glassTint.setEdit(handOver);
        handOver.apply(0f, 0f);
    }

    /**
     * Only key presses with no screen open are handled, so typing in chat or menus never triggers
     * media keys or the search.
     */
    @EventTarget
    public void onMediaKey(KeyEvent event) {
        if (event.getAction() != GLFW_PRESS || mc.gui.screen() != null) return;

        // Ctrl+F or Cmd+F opens the search before the Watermark check, so the palette works even
        // with the Watermark turned off.
        if (event.getKeyCode() == GLFW_KEY_F && commandPalette.isEnabled() && isCommandDown()) {
            FeatureSearch.getInstance().open();
            return;
        }

        // Media keys belong to the Watermark's player, so they do nothing while it is not
        // selected.
        if (!elementsSetting.isEnable("Watermark")) return;

        MediaCommand action = mediaActionOf(event.getKeyCode());
        if (action == null) return;

        MediaService.getInstance().dispatch(action);
    }

    /**
     * Either Control or either Super key counts, covering Ctrl on most systems and Cmd on macOS.
     */
    private static boolean isCommandDown() {
        return InputConstants.isKeyDown(mc.getWindow(), GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW_KEY_RIGHT_CONTROL)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW_KEY_LEFT_SUPER)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW_KEY_RIGHT_SUPER);
    }

    /**
     * The search counts as shown while FeatureSearch is visible or while OverlayScreen is active.
     */
    private static boolean searchVisible() {
        return FeatureSearch.getInstance().isVisible() || OverlayScreen.isActive();
    }

    /**
     * Drawn before the HUD elements so the backdrop sits under them; a failure is logged and the
     * frame carries on.
     */
    private void renderSearchBackdrop(EvoGraphics graphics, float screenWidth, float screenHeight) {
        if (!searchVisible()) return;
        try {
            FeatureSearch.getInstance().renderBackdrop(graphics, screenWidth, screenHeight);
        } catch (Exception ex) {
            EvoLog.error(LogCategory.RENDER, ELEMENT_RENDER_FAILURE, FeatureSearch.class.getSimpleName(), ex);
        }
    }

    /**
     * Drawn after all HUD elements so the panel appears on top of them.
     */
    private void renderSearchPanel(EvoGraphics graphics, float screenWidth, float screenHeight) {
        if (!searchVisible()) return;

        // When the Watermark is selected the panel hangs from it; otherwise it uses a fallback
        // anchor at the top of the screen.
        IslandBounds anchor = shouldRender(watermark)
                ? watermark.searchAnchor()
                : FeatureSearch.fallbackAnchor(screenWidth, SEARCH_FALLBACK_TOP);
        UVPair cursor = MouseUtil.getMouse(hudScale());

        FeatureSearch search = FeatureSearch.getInstance();
        // Hover is updated before rendering so this frame already shows the hovered row.
        search.updateHover(cursor.u(), cursor.v());

        // endBatch sits in finally so a throwing render never leaves the font batch open for later
        // draws.
        FontRenderer.beginBatch();
        try {
            search.render(graphics, anchor, screenWidth, screenHeight, cursor.u(), cursor.v());
        } catch (Exception ex) {
            EvoLog.error(LogCategory.RENDER, ELEMENT_RENDER_FAILURE, FeatureSearch.class.getSimpleName(), ex);
        } finally {
            FontRenderer.endBatch();
        }
    }

    /**
     * Maps a pressed key to a media command, or null; an unknown key code never matches, and if
     * two bindings share a key the earlier check wins.
     */
    private MediaCommand mediaActionOf(int keyCode) {
        if (keyCode == GLFW_KEY_UNKNOWN)                 return null;
        if (keyCode == previousTrackKey.getKeyCode())    return MediaCommand.PREVIOUS;
        if (keyCode == playPauseKey.getKeyCode())        return MediaCommand.PLAY_PAUSE;
        if (keyCode == nextTrackKey.getKeyCode())        return MediaCommand.NEXT;
        return null;
    }
    /**
     * Time of enable or of the last chat open, starting the ANCHOR_SETTLE_MS window in onRender.
     */
    long init = 0;
    @Override
    public void onEnable() {
        init = System.currentTimeMillis();
        super.onEnable();
    }

    /**
     * Adds each element's own state under "HudElements", keyed by the element name (e.g.
     * "Potions", not the option label "Effects").
     */
    @Override
    public JsonObject save() {
        JsonObject json = super.save();

        JsonObject hudElements = new JsonObject();
        for (HudElement hudElement : elements) {
            hudElements.add(hudElement.getName(), hudElement.save());
        }
        json.add(HUD_ELEMENTS_KEY, hudElements);
        return json;
    }

    /**
     * Module settings load first so the migration can override the tint; element state is then
     * read per element name.
     */
    @Override
    public void load(JsonObject data) {
        JsonObject saved = null;
        super.load(data);

        migrateLegacyGlassDarkening(data);

        // A missing or non-object "HudElements" leaves every element at its current state.
        if (!data.has(HUD_ELEMENTS_KEY) || !data.get(HUD_ELEMENTS_KEY).isJsonObject()) return;
        saved = data.getAsJsonObject(HUD_ELEMENTS_KEY);
        for (HudElement hudElement : elements) {
            final String elementName = hudElement.getName();
            // Saved entries for names no element has are ignored, and elements with no entry keep
            // their state.
            if (!saved.has(elementName) || !saved.get(elementName).isJsonObject()) continue;
            hudElement.load(saved.getAsJsonObject(elementName));
        }
    }

    /**
     * Copies an old "Darkening" value into the tint as a negative shade, only when the saved
     * settings have no tint of their own, so a newer save is never overwritten.
     */
    private void migrateLegacyGlassDarkening(JsonObject data) {
        JsonObject settings = null;
        if (data == null || !data.has(SETTINGS_KEY)
                || !data.get(SETTINGS_KEY).isJsonObject()) return;

        settings = data.getAsJsonObject(SETTINGS_KEY);
        if (settings.has(glassTint.getName()) || !settings.has(LEGACY_DARKENING_KEY)) return;

        JsonElement element = settings.get(LEGACY_DARKENING_KEY);
        if (!element.isJsonPrimitive()) return;

        // The value is clamped to 0..1 and negated, e.g. 0.6 becomes tint -0.6 and 1.4 becomes
        // -1.0.
        float darkening = Mth.clamp(element.getAsFloat(), 0f, 1f);
        glassTint.setCurrent(-darkening);
    }

    /**
     * The toggle index is the list size before adding, so the first element is 0, the next 1, and
     * so on.
     */
    private void addElement(HudElement hudElement) {
        hudElement.setToggleIndex(elements.size());
        elements.add(hudElement);
    }

    /**
     * Each frame: clear edit state outside chat, draw the search backdrop, draw elements, draw the
     * tab list, draw the search panel, apply drag/resize and edit overlays in chat, then push
     * overlapping elements apart.
     */
    @EventTarget
    public void onRender(RenderHudEvent event) {
        boolean inChat;
        // Leaving chat ends any drag or resize and closes all settings panels, since they can only
        // be used with the chat screen open.
        if (!(mc.gui.screen() instanceof ChatScreen)) {
            if (draggingElement != null) { draggingElement.release(); draggingElement = null; }
            resizingElement = null;
            closeAllSettings();
        }

        EvoGraphics context = event.getContext();
        float sw = hudWidth(), sh = hudHeight();
        inChat = mc.gui.screen() instanceof ChatScreen;

        renderSearchBackdrop(context, sw, sh);

        // Elements are skipped while the vanilla HUD is hidden or EvoScreen hides overlays, but
        // the search backdrop and panel are still drawn.
        if (!mc.gui.hud.isHidden() && EvoScreen.hudOverlaysVisible()) {
            FontRenderer.beginBatch();
            for (HudElement element : elements) {
                if (!shouldRender(element)) continue;

                // Physics runs before reading render scale and position so this frame draws the
                // updated values.
                element.updatePhysics();
                float renderScale = element.getRenderScale();

                // The transforms map a point p to renderPos + (p - pos) * scale, drawing the
                // element at its animated position scaled around its own top-left; e.g. pos 100,
                // renderPos 110, scale 1.5 puts local point 120 at 110 + 20 * 1.5 = 140.
                Matrix3x2fStack matrices = context.pose();
                matrices.pushMatrix();
                matrices.translate(
                        element.getRenderX() - element.getX(),
                        element.getRenderY() - element.getY());
                matrices.translate(element.getX(), element.getY());
                matrices.scale(renderScale, renderScale);
                matrices.translate(-element.getX(), -element.getY());

                try {
                    element.render(context);
                } catch (Exception ex) {
                    EvoLog.error(LogCategory.RENDER, ELEMENT_RENDER_FAILURE, element.getClass().getSimpleName(), ex);
                }

                matrices.popMatrix();

                // Anchors follow the window only while the element is not being dragged, so a drag
                // is not pulled back each frame.
                element.updateEdit(inChat);
                if (draggingElement != element) {
                    // During the settle window windowResized is called each frame; after it only
                    // syncWindowSize is used.
                    if (System.currentTimeMillis() - init < ANCHOR_SETTLE_MS) {
                        element.windowResized(sw, sh);
                    } else {
                        element.syncWindowSize(sw, sh);
                    }
                }
            }
            FontRenderer.endBatch();

            // The tab list has its own batch and try/finally so its failures cannot affect the
            // element batch above.
            if (elementsSetting.isEnable("Tab List")) {
                FontRenderer.beginBatch();
                try {
                    playerList.render(context);
                } catch (Exception ex) {
                    EvoLog.error(LogCategory.RENDER, ELEMENT_RENDER_FAILURE, "Tab List", ex);
                } finally {
                    FontRenderer.endBatch();
                }
            }
        }

        // The panel is drawn after everything in the HUD so it stays on top.
        renderSearchPanel(context, sw, sh);

        if (mc.gui.screen() instanceof ChatScreen) {
            UVPair customMousePair = MouseUtil.getMouse(hudScale());
            double mouseX = customMousePair.u();
            double mouseY = customMousePair.v();

            // The dragged element's top-left is the cursor minus the grab offset; set also gets
            // the context, this module, and the screen size.
            if (draggingElement != null) {
                draggingElement.set(context, (float) mouseX - dragOffsetX,
                        (float) mouseY - dragOffsetY, this, sw, sh);
            }

            // Scale is the average of the width and height ratios, e.g. base 100 x 40 at (50, 10)
            // with the cursor at (200, 70) gives (1.5 + 1.5) / 2 = 1.5.
            if (resizingElement != null) {
                float wK = ((float) mouseX - resizingElement.getX()) / resizeBaseW;
                float hK = ((float) mouseY - resizingElement.getY()) / resizeBaseH;
                resizingElement.setScale((wK + hK) / 2f);
            }

            FontRenderer.beginBatch();
            for (HudElement element : elements) {
                if (!shouldRender(element)) continue;
                // The highlight shows on unlocked elements under the cursor or being dragged, and
                // the resize handle state only for the element being resized.
                element.renderEditOverlay(context,
                        !element.isLocked() && (element.isMouseOver(mouseX, mouseY) || element == draggingElement),
                        element == resizingElement);
            }
            FontRenderer.endBatch();

            FontRenderer.beginBatch();
            // Settings panels are drawn after every edit overlay so they cover other elements.
            for (HudElement element : elements) {
                if (shouldRender(element) && element.isSettingsVisible())
                    element.renderSettings(context);
            }
            FontRenderer.endBatch();

            // Drag or resize sounds play at most once per 120 ms; a resize sound is given the
            // current scale.
            if (draggingElement != null || resizingElement != null) {
                float scale;
                if (System.currentTimeMillis() - lastDragSoundTime > 120) {
                    if (Evolution.getInstance().getSoundManager() != null) {
                        if (draggingElement != null) {
                            Evolution.getInstance().getSoundManager().playDrag(1.0f);
                        } else {
                            scale = resizingElement.getScale();
                            Evolution.getInstance().getSoundManager().playResize(scale);
                        }
                    }
                    lastDragSoundTime = System.currentTimeMillis();
                }
            } else {
                // Once both end, the sounds are stopped once and the timestamp reset to zero so
                // this branch does not repeat.
                if (lastDragSoundTime != 0) {
                    if (Evolution.getInstance().getSoundManager() != null)
                        Evolution.getInstance().getSoundManager().stopDragAndResize();
                    lastDragSoundTime = 0;
                }
            }
        }

        // Runs every frame, in chat or not.
        resolveCollisions(sw, sh);
    }

    /**
     * Three passes over all pairs of visible elements: each overlap is removed along the axis with
     * the smaller push, shared when both are free, or taken fully by the free one when the other
     * is dragged or locked; two fixed elements are left overlapping.
     */
    private void resolveCollisions(float sw, float sh) {
        activeElements.clear();
        for (HudElement element : elements) {
            if (shouldRender(element)) activeElements.add(element);
        }

        for (int iteration = 0; iteration < COLLISION_ITERATIONS; iteration++) {
            for (int i = 0; i < activeElements.size(); i++) {
                for (int j = i + 1; j < activeElements.size(); j++) {
                    HudElement first  = activeElements.get(i);
                    HudElement second = activeElements.get(j);

                    float aX = first.getX();
                    float aY = first.getY();

                    float aW = first.scaledWidth();
                    float aH = first.scaledHeight();

                    float bX = second.getX();
                    float bY = second.getY();

                    float bW = second.scaledWidth();
                    float bH = second.scaledHeight();

                    // Axis-aligned overlap test using scaled sizes; edges that merely touch do not
                    // count.
                    if (aX < bX + bW && aX + aW > bX && aY < bY + bH && aY + aH > bY) {
                        // Compute minimum push-out directions
                        float pushRightA = (bX + bW) - aX;
                        float pushLeftA  = (aX + aW) - bX;
                        float pushDownA  = (bY + bH) - aY;
                        float pushUpA    = (aY + aH) - bY;

                        float minPushX = Math.min(pushRightA, pushLeftA);
                        float minPushY = Math.min(pushDownA, pushUpA);

                        float shiftX = 0f;
                        float shiftY = 0f;

                        // Example: A at (0,0) 50x20 and B at (40,5) 30x20 give pushes right 70,
                        // left 10, down 25, up 15; x wins with 10, so shiftX = -10 and, both free,
                        // A moves to -5 and B to 45, touching at x = 45.
                        if (minPushX < minPushY) {
                            shiftX = (pushRightA < pushLeftA) ? pushRightA : -pushLeftA;
                        } else {
                            shiftY = (pushDownA < pushUpA) ? pushDownA : -pushUpA;
                        }

                        // An element is fixed while dragged or locked; a tie on the x and y push
                        // falls to the y branch.
                        boolean aFree = first  != draggingElement && !first.isLocked();
                        boolean bFree = second != draggingElement && !second.isLocked();

                        if (aFree && bFree) {
                            first.set(aX + shiftX / 2f, aY + shiftY / 2f);
                            second.set(bX - shiftX / 2f, bY - shiftY / 2f);
                        } else if (!aFree && bFree) {
                            second.set(bX - shiftX, bY - shiftY);
                        } else if (aFree && !bFree) {
                            first.set(aX + shiftX, aY + shiftY);
                        }
                    }
                }
            }

            // After each pass every visible element gets update with the screen size before the
            // next pass reads positions.
            for (HudElement element : activeElements) {
                element.update(sw, sh);
            }
        }
    }

    /**
     * Visible only when its toggle index is inside the option list and that option is selected;
     * indices come from addElement order.
     */
    private boolean shouldRender(HudElement element) {
        List<MultiSelectSetting.Value> list;
        int toggleIndex = element.getToggleIndex();
        list = elementsSetting.getBooleanSettings();
        return toggleIndex >= 0 && toggleIndex < list.size() && list.get(toggleIndex).isEnabled();
    }

    /**
     * Unlike the isEnable* getters below, this also needs the module itself to be on.
     */
    public boolean isElementEnabled(String name) {
        if (!isEnabled()) return false;
        return elementsSetting.isEnable(name);
    }

    /**
     * Only handled with the chat screen open; elsewhere it just clears edit state. Elements are
     * walked in reverse so the last added, which is drawn on top, is hit first.
     */
    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        List<HudElement> reversed;
        HudElement element;
        double mouseX = 0, mouseY = 0;
        UVPair custom = null;
        if (!(mc.gui.screen() instanceof ChatScreen)) {
            if (draggingElement != null) { draggingElement.release(); draggingElement = null; }
            resizingElement = null;
            closeAllSettings();
            return;
        }

        custom = MouseUtil.getMouse(hudScale());
        mouseX = custom.u();
        mouseY = custom.v();

        reversed = new ArrayList<>(elements);
        Collections.reverse(reversed);

        // Right press toggles the settings of the top element under the cursor that has settings,
        // closing all others first; a right click on nothing does nothing.
        if (event.getAction() == GLFW_PRESS && event.getButton() == GLFW_MOUSE_BUTTON_RIGHT) {
            for (HudElement candidate : reversed) {
                if (!shouldRender(candidate) || !candidate.hasSettings()) continue;
                if (candidate.isMouseOver(mouseX, mouseY)) {
                    boolean next = !candidate.isSettingsOpen();
                    closeAllSettings();
                    candidate.setSettingsOpen(next);
                    return;
                }
            }
            return;
        }

        // Middle press resets the top unlocked element under the cursor to its default and plays a
        // click.
        if (event.getAction() == GLFW_PRESS && event.getButton() == GLFW_MOUSE_BUTTON_MIDDLE) {
            for (HudElement candidate : reversed) {
                if (!shouldRender(candidate) || candidate.isLocked()) continue;
                if (candidate.isMouseOver(mouseX, mouseY)) {
                    candidate.resetToDefault();
                    if (Evolution.getInstance().getSoundManager() != null)
                        Evolution.getInstance().getSoundManager().playClick();
                    return;
                }
            }
            return;
        }

        // Left press tries, in order: the element's own click handling, a resize handle, a click
        // inside an open settings panel, and finally starting a drag; the first match returns.
        if (event.getAction() == GLFW_PRESS && event.getButton() == GLFW_MOUSE_BUTTON_LEFT) {
            for (HudElement candidate : reversed) {
                if (!shouldRender(candidate)) continue;
                if (candidate.handleHudClick(mouseX, mouseY, event.getButton())) {
                    if (Evolution.getInstance().getSoundManager() != null)
                        Evolution.getInstance().getSoundManager().playClick();
                    return;
                }
            }

            // Starting a resize closes settings panels and records base size for the scale ratio
            // in onRender.
            for (HudElement candidate : reversed) {
                if (!shouldRender(candidate) || candidate.isLocked()) continue;
                if (candidate.isOverResizeHandle(mouseX, mouseY)) {
                    resizingElement = candidate;
                    resizeBaseW = Math.max(1f, candidate.getWidth());
                    resizeBaseH = Math.max(1f, candidate.getHeight());
                    closeAllSettings();
                    return;
                }
            }

            for (Iterator<HudElement> reverse = reversed.iterator(); reverse.hasNext(); ) {
                HudElement candidate = reverse.next();
                if (!shouldRender(candidate) ) continue;
                if (candidate.isSettingsOpen()) {
                    if (candidate.isOverSettings(mouseX, mouseY)) {
                        candidate.settingsMouseClicked(mouseX, mouseY, event.getButton());
                        return;
                    }
                }
            }

            // A left click that reaches here closes every settings panel before a drag can start.
            closeAllSettings();

            // Locked elements cannot be dragged; the grab offset is stored so the element does not
            // jump to the cursor.
            for (Iterator<HudElement> reverse = reversed.iterator(); reverse.hasNext();) {
                element = reverse.next();
                if (!shouldRender(element) || element.isLocked()) continue;
                if (element.isMouseOver(mouseX, mouseY)) {
                    draggingElement = element;
                    dragOffsetX = (float) mouseX - element.getX();
                    dragOffsetY = (float) mouseY - element.getY();
                    return;
                }
            }
        }
        else if (event.getAction() == GLFW_RELEASE) {
            // Any button release ends both drag and resize.
            if (draggingElement != null) { draggingElement.release(); draggingElement = null; }
            resizingElement = null;
        }
    }

    private void closeAllSettings() {
        for (HudElement element : elements) element.setSettingsOpen(false);
    }

    public float getCustomScale()    { return scale.getCurrent(); }
    public float getCustomScaleMin() { return scale.getMin();     }
    public float getCustomScaleMax() { return scale.getMax();     }
    /**
     * Clamps into the setting's range, e.g. 5 becomes 3.0 and 0.2 becomes 1.0.
     */
    public void  setCustomScale(float v) {
        scale.setCurrent(Math.max(scale.getMin(), Math.min(scale.getMax(), v)));
    }

    /**
     * Returns snap coordinates for the cursor: per axis, the edge or center of the nearest other
     * element when its goodSubtract distance is under 2, otherwise -1; if either axis stays -1,
     * the screen center is tried against the best distance found so far.
     */
    public Vector2f getNearest(float mouseX, float mouseY) {
        float nearestDx = Float.MAX_VALUE;
        float nearestDy = Float.MAX_VALUE;
        float snapThreshold = 2f;

        Vector2f result = new Vector2f(-1f, -1f);

        for (HudElement element : elements) {
            // The dragged element is excluded so it never snaps to itself, and hidden elements are
            // skipped.
            if (element.equals(draggingElement) || !shouldRender(element)) continue;

            float left    = element.getX();
            float top     = element.getY();
            float right   = element.getX() + element.scaledWidth();
            float bottom  = element.getY() + element.scaledHeight();
            float centerX = element.getX() + element.scaledWidth()  / 2f;
            float centerY = element.getY() + element.scaledHeight() / 2f;

            float snappedX = getNearest(left, right, centerX, mouseX);
            float snappedY = getNearest(top, bottom, centerY, mouseY);

            float dx = MathUtil.goodSubtract(snappedX, mouseX);
            float dy = MathUtil.goodSubtract(snappedY, mouseY);

            // The best distance is tracked even when above the threshold, so a later element must
            // beat it to change the result.
            if (dx < nearestDx) {
                nearestDx = dx;
                if (nearestDx < snapThreshold) result.x = snappedX;
            }

            if (dy < nearestDy) {
                nearestDy = dy;
                if (nearestDy < snapThreshold) result.y = snappedY;
            }
        }

        // Screen center uses the GUI-scaled window size, and it only replaces an axis when it
        // beats the best element distance and is under 2.
        if (result.x == -1f || result.y == -1f) {
            float screenCenterX = mc.getWindow().getGuiScaledWidth()  / 2f;
            float screenCenterY = mc.getWindow().getGuiScaledHeight() / 2f;

            float snappedX = getNearest(screenCenterX, screenCenterX, screenCenterX, mouseX);
            float snappedY = getNearest(screenCenterY, screenCenterY, screenCenterY, mouseY);

            float dx = MathUtil.goodSubtract(snappedX, mouseX);
            float dy = MathUtil.goodSubtract(snappedY, mouseY);

            if (dx < nearestDx && dx < snapThreshold) result.x = snappedX;
            if (dy < nearestDy && dy < snapThreshold) result.y = snappedY;
        }

        return result;
    }

    /**
     * Picks whichever of left, right and center has the smallest goodSubtract to the mouse; ties
     * keep the earlier candidate, so left wins over right and right over center.
     */
    public float getNearest(float left, float right, float center, float mouse) {
        float nearest = left;

        if (MathUtil.goodSubtract(right, mouse)
                < MathUtil.goodSubtract(nearest, mouse)) {
            nearest = right;
        }

        if (MathUtil.goodSubtract(center, mouse)
                < MathUtil.goodSubtract(nearest, mouse)) {
            nearest = center;
        }

        return nearest;
    }

    public boolean isEnableScoreBar()     { return elementsSetting.isEnable("Scoreboard"); }
    /**
     * Index 1 is the "Effects" option, which the Potions element uses as its toggle.
     */
    public boolean isEnablePotions()      { return elementsSetting.getBooleanSettings().get(1).isEnabled(); }
    public boolean isEnableHotBar()       { return elementsSetting.isEnable("HotBar");     }

    public boolean isShimmer()            { return glossMode.is(GLOSS_SHIMMER);     }

    /**
     * Attaches each animation's description to its label so the setting shows per-option help.
     */
    private static ModeSetting buildOpenEffectSetting() {
        ModeSetting setting = new ModeSetting("Open Effect", OpenAnimation.labels());
        for (OpenAnimation entry : OpenAnimation.values()) {
            setting.describe(entry.getLabel(), entry.getDescription());
        }

        return (ModeSetting) setting.description(OPEN_EFFECT_DESCRIPTION);
    }

    /**
     * Re-resolves only when the selected value object changes; a null selection gives
     * OpenAnimation.DEFAULT.
     */
    public OpenAnimation getMenuOpenEffect() {
        ModeSetting.Value selected = openEffect.getValue();
        if (selected != resolvedOpenEffectValue) {
            resolvedOpenEffectValue = selected;
            resolvedOpenEffect = selected == null
                    ? OpenAnimation.DEFAULT
                    : OpenAnimation.byLabel(selected.getName());
        }

        return resolvedOpenEffect;
    }

    public boolean isLiquidGlass()        { return liquidGlass.isEnabled(); }
    public void    toggleLiquidGlass()    { liquidGlass.setEnabled(!liquidGlass.isEnabled()); }
    /**
     * Targets 1 while liquid glass is on and 0 when off, then returns the spring's update() value.
     */
    public float advanceLiquidGlassProgress() {
        liquidGlassAnimation.animateTo(liquidGlass.isEnabled() ? 1f : 0f);
        return liquidGlassAnimation.update();
    }

    public float getFrost()               { return frost.getCurrent(); }
    public float getRefraction()          { return refraction.getCurrent(); }

    public float getGlassTint()           { return glassTint.getCurrent(); }

    /**
     * Targets 1 only for a positive tint, where the glass turns pale and needs dark text; zero or
     * negative tint targets 0.
     */
    public float advanceTextDarkness() {
        textDarknessAnimation.animateTo(glassTint.getCurrent() > 0f ? 1f : 0f);
        return textDarknessAnimation.update();
    }
    public boolean isEnableTab()          { return elementsSetting.isEnable("Tab List"); }

    /**
     * A window resize re-anchors every element, enabled or not, in the new HUD size.
     */
    @EventTarget
    public void resize(WindowResizeEvent event) {
        float w = hudWidth(), h = hudHeight();
        for (HudElement element : elements) element.windowResized(w, h);
    }

    /**
     * Once the glow cache holds more than 400 entries, entries whose tick() returns true are
     * destroyed and removed through the map's values view; then every element ticks.
     */
    @EventTarget
    public void update(PlayerTickEvent event) {
        if (Render2D.glowCache.size() > 400)
            Render2D.glowCache.values().removeIf(rect -> {
                 if (rect.tick()) { rect.destroy(); return true; }
                 return false;
            });

        for (HudElement element : elements) element.tick();
    }

    public boolean isAutoScroll() { return autoScroll.isEnabled(); }

    public boolean isBlur() { return blur.isEnabled(); }

    /**
     * Passes the target 1 or 0 to the spring each call and returns the eased blur factor.
     */
    public float getBlurFactor() {
        return blurAnimation.update(blur.isEnabled() ? 1f : 0f);
    }

    /**
     * Opening chat restarts the settle window, so elements re-anchor with windowResized for the
     * next 5 seconds of editing.
     */
    @EventTarget
    public void screenEvent(ScreenEvent event) {
        if (event.getScreen() instanceof ChatScreen) {
            init = System.currentTimeMillis();
        }
    }
}
