/*
 * Turns a start timestamp into animation progress for container screens, chat lines, the chat
 * input box and items moving between slots. Callers keep their own start time from
 * System.currentTimeMillis and ask for a scale, offset, alpha or eased progress whenever they
 * draw; nothing here stores animation state. Each effect has a gate that needs the module enabled
 * plus its entry in a multi-select, and a duration taken from its setting; only the open animation
 * is fixed at 130 ms. Each effect's finished check uses the same duration as its ease, so both
 * agree at the end.
 */
package evo.systems.base.modules.impl.render;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.CurveSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.List;

import net.minecraft.util.Mth;

/**
 * Polish for screens, chat and item movement: reports how far along an animation is, how far an
 * item has flown and how far a chat line may slide.
 */
@ModuleInfo(name = "BetterMinecraft", category = Category.RENDER, description = "Scale animation for containers, flying item swaps and smooth chat messages")
public final class BetterMinecraftModule extends evo.systems.base.modules.Module {

    public static final BetterMinecraftModule INSTANCE = new BetterMinecraftModule();

    /**
     * Opening always lasts 130 ms and scales from 0.86 up to 0.86 + 0.14 = 1.0.
     */
    private static final long OPEN_DURATION_MS = 130L;
    private static final float MIN_SCALE = 0.86F;
    private static final float SCALE_RANGE = 0.14F;
    /**
     * Floor for closeScale, so a closing screen never shrinks all the way to zero.
     */
    private static final float MIN_CLOSE_SCALE = 0.02F;

    private static final int CHAT_MESSAGES_INDEX = 0;
    private static final int CHAT_FADE_INDEX = 1;
    private static final int CHAT_INPUT_INDEX = 2;
    private static final float CHAT_SLIDE_RATIO = 0.8F;
    private static final float CHAT_INPUT_OFFSET = 8.0F;
    /**
     * Standard back-easing overshoot, which makes easeInBack dip below zero before rising to 1.
     */
    private static final float BACK_OVERSHOOT = 1.70158F;

    private static final int SWAP_SLOTS_INDEX = 0;
    private static final int SWAP_CURSOR_INDEX = 1;

    /**
     * Entry order fixes the indices used by animateStorages (0) and animateInventory (1).
     */
    public final MultiSelectSetting animate = (MultiSelectSetting) MultiSelectSetting.create("Animate", List.of("Storages", "Inventory"))
            .describe("Storages", "Scale chests, barrels and shulker screens open")
            .describe("Inventory", "Scale your own inventory screen open")
            .description("Screens that open with a scale animation");

    public final NumberSetting closeSmoothness = (NumberSetting) new NumberSetting("Fade Smoothness", 110.0F, 30.0F, 600.0F, 10.0F)
            .description("Duration of the close animation in milliseconds. Higher is smoother");

    public final MultiSelectSetting chat = (MultiSelectSetting) MultiSelectSetting.create("Chat", List.of("Messages", "Fade", "Input Field"))
            .describe("Messages", "Slide new chat lines in instead of popping them")
            .describe("Fade", "Fade old chat lines out instead of cutting them")
            .describe("Input Field", "Animate the chat input box opening and closing")
            .description("Chat parts that animate");

    public final NumberSetting chatSmoothness = (NumberSetting) new NumberSetting("Chat Smoothness", 150.0F, 30.0F, 800.0F, 10.0F)
            .description("Duration of the chat animations in milliseconds. Higher is smoother");

    public final MultiSelectSetting swap = (MultiSelectSetting) MultiSelectSetting.create("Item Swap", List.of("Slots", "Cursor"))
            .describe("Slots", "Fly items between slots instead of teleporting them")
            .describe("Cursor", "Fly items between slots and the cursor stack")
            .description("Container item movement that animates instead of teleporting");

    public final NumberSetting swapSmoothness = (NumberSetting) new NumberSetting("Swap Smoothness", 140.0F, 40.0F, 600.0F, 10.0F)
            .description("Duration of the item flight in milliseconds. Higher is smoother");

    public final CurveSetting swapCurve = (CurveSetting) new CurveSetting("Swap Curve")
            .description("Easing of the item flight. Drag the points, right click to add or remove them");

    private BetterMinecraftModule() {
    }

    /**
     * The cast truncates, so a setting of 145.9 gives 145 ms.
     */
    private long closeDurationMs() {
        return (long) this.closeSmoothness.getCurrent();
    }

    private long chatDurationMs() {
        return (long) this.chatSmoothness.getCurrent();
    }

    private long swapDurationMs() {
        return (long) this.swapSmoothness.getCurrent();
    }

    public boolean animateStorages() {
        return this.isEnabled() && this.animate.isEnable(0);
    }

    public boolean animateInventory() {
        return this.isEnabled() && this.animate.isEnable(1);
    }

    public boolean animateChatMessages() {
        return this.isEnabled() && this.chat.isEnable(CHAT_MESSAGES_INDEX);
    }

    public boolean fadeChatMessages() {
        return this.isEnabled() && this.chat.isEnable(CHAT_FADE_INDEX);
    }

    public boolean animateChatInput() {
        return this.isEnabled() && this.chat.isEnable(CHAT_INPUT_INDEX);
    }

    public boolean animateSwaps() {
        return this.animateSlotSwaps() || this.animateCursorSwaps();
    }

    public boolean animateSlotSwaps() {
        return this.isEnabled() && this.swap.isEnable(SWAP_SLOTS_INDEX);
    }

    public boolean animateCursorSwaps() {
        return this.isEnabled() && this.swap.isEnable(SWAP_CURSOR_INDEX);
    }

    /**
     * @param startMillis time the item movement started
     *
     * @return flight progress eased through the swap curve
     */
    public float swapEase(long startMillis) {
        // Elapsed time over duration is clamped to 0..1 before it reaches swapCurve, so a start
        // time in the future reads as 0.
        return this.swapCurve.evaluate(clamp01((float) (System.currentTimeMillis() - startMillis) / this.swapDurationMs()));
    }

    public boolean swapFinished(long startMillis) {
        // Uses >=, so at exactly the duration the flight counts as finished, the same moment
        // swapEase reaches 1.
        return System.currentTimeMillis() - startMillis >= this.swapDurationMs();
    }

    /**
     * @param startMillis time the open animation started
     *
     * @return scale factor the container background should draw at
     */
    public float openScale(long startMillis) {
        // At 65 ms the progress is 0.5, easeInOutQuad gives 0.5, and the scale is 0.93.
        return MIN_SCALE + SCALE_RANGE * easeInOutQuad(clamp01((System.currentTimeMillis() - startMillis) / (float) OPEN_DURATION_MS));
    }

    public float openEase(long startMillis) {
        return easeInOutQuad(clamp01((System.currentTimeMillis() - startMillis) / (float) OPEN_DURATION_MS));
    }

    public float closeEase(long startMillis) {
        return easeInOutQuad(clamp01((float) (System.currentTimeMillis() - startMillis) / this.closeDurationMs()));
    }

    public float closeScale(long startMillis, float scale) {
        // Shrinks from the caller's scale: 1.0 halfway through gives 0.5, and the end is held at
        // 0.02.
        float progress = easeInOutQuad(clamp01((float) (System.currentTimeMillis() - startMillis) / this.closeDurationMs()));
        return Math.max(scale * (1.0F - progress), MIN_CLOSE_SCALE);
    }

    public boolean closeFinished(long startMillis) {
        return System.currentTimeMillis() - startMillis >= this.closeDurationMs();
    }

    public float chatSlideOffset(long startMillis, int lineHeight) {
        // With line height 9 the line starts 7.2 away, and at half progress it is 9 × 0.8 × 0.125
        // = 0.9 away, because easeOutCubic(0.5) is 0.875.
        return lineHeight * CHAT_SLIDE_RATIO * (1.0F - easeOutCubic(this.chatProgress(startMillis)));
    }

    public float chatMessageAlpha(long startMillis) {
        return easeInOutSine(this.chatProgress(startMillis));
    }

    public float chatInputOffset(long startMillis) {
        // Progress is reversed before easeInBack, giving 8 at the start, 0 at the end and about
        // −0.7 at half progress, so the box briefly passes its rest position.
        return CHAT_INPUT_OFFSET * easeInBack(1.0F - this.chatProgress(startMillis));
    }

    public boolean chatAnimationFinished(long startMillis) {
        return System.currentTimeMillis() - startMillis >= this.chatDurationMs();
    }

    /**
     * Shared by messages, fade and input, so all chat effects use one duration.
     */
    private float chatProgress(long startMillis) {
        return clamp01((float) (System.currentTimeMillis() - startMillis) / this.chatDurationMs());
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    private static float easeInOutQuad(float t) {
        // Quadratic on both halves: 0.25 gives 0.125, 0.5 gives 0.5, and 0.75 gives 1 − 0.25 / 2 =
        // 0.875.
        return t < 0.5F ? 2.0F * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 2.0D) / 2.0F;
    }

    private static float easeOutCubic(float t) {
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }

    private static float easeInOutSine(float t) {
        // Follows half a cosine from 0 to 1, so alpha at half progress is 0.5.
        return 0.5F - (float) Math.cos(t * Math.PI) * 0.5F;
    }

    private static float easeInBack(float t) {
        float squared = t * t;
        // Computes (s + 1)t³ − s·t², which is 0 at t = 0 and 1 at t = 1 but negative for small t.
        return (BACK_OVERSHOOT + 1.0F) * squared * t - BACK_OVERSHOOT * squared;
    }
}
