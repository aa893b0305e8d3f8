/*
 * Runs the skin watch as a timed state machine: CLOSED, OPENING, OPEN, ACTIVATING, CLOSING, then
 * CLOSED again. advance must be called every frame; it moves phases forward by elapsed wall time,
 * eases openAmount, and glides the dial toward its target. update closes the watch when a screen
 * opens or input goes idle, and resets it when the world is gone. scroll and confirm are the
 * inputs. Selection index 0 means no skin, and indices 1 to n map to the skin list. The progress
 * getters are computed from the clock when read.
 */
package evo.systems.cosmetic.watch;

import evo.render.anim.EasingCurve;
import evo.systems.cosmetic.SkinCatalog;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** Drives the skin watch: its open/close animation, dial selection, activation, and skin equipping. */
public final class WatchController {

    /** Notified when the selected skin is applied. */
    public interface Listener {
        /**
         * Fired once per activation at the end of the press, before the skin is changed and even
         * when there is no player.
         */
        void onSlam();
    }

    /** Lifecycle of one use of the watch. */
    public enum Phase {
        CLOSED, OPENING, OPEN, ACTIVATING, CLOSING
    }

    private static final WatchController INSTANCE = new WatchController();

    /**
     * The activation timeline: press over 0–400 ms, flash rise over 400–580, flash fade over
     * 580–1000, then CLOSING begins at 1000.
     */
    private static final long OPEN_MILLIS = 500L;
    private static final long CLOSE_MILLIS = 500L;
    private static final long PRESS_MILLIS = 400L;
    private static final long FLASH_RISE_MILLIS = 180L;
    private static final long FLASH_FADE_MILLIS = 420L;
    private static final long ACTIVATE_MILLIS = 1000L;
    private static final long SWAP_MILLIS = 240L;
    private static final long IDLE_MILLIS = 7000L;

    private static final float DIAL_STEP_DEGREES = 90f;
    /**
     * At a 16 ms frame the blend is 1 − e^(−0.224) ≈ 0.20, so about a fifth of the remaining gap
     * closes.
     */
    private static final float DIAL_RESPONSE_PER_MILLI = 0.014f;
    /**
     * Caps the step after a stall: at 120 ms the blend is at most about 0.81, so the dial never
     * jumps straight to its target.
     */
    private static final float MAX_FRAME_MILLIS = 120f;

    private static final float EASE_START = 0f;
    private static final float EASE_RANGE = 1f;
    private static final float EASE_DURATION = 1f;

    private static final int NONE_INDEX = 0;
    private static final String NONE_LABEL = "Default";

    private static final int PRESS_DEPTH_DEGREES = 8;

    private final List<SkinCatalog.Skin> skins = SkinCatalog.all();

    private Phase phase = Phase.CLOSED;
    private long phaseStart;
    private long lastInput;
    private long lastFrame;
    /**
     * Long.MIN_VALUE means no swap is animating, and swapProgress then reports it finished.
     */
    private long swapStart = Long.MIN_VALUE;

    private int selected = NONE_INDEX;
    private int previous = NONE_INDEX;
    /**
     * Set to the last scroll step, either +1 or −1.
     */
    private int spinDirection = 1;

    private Listener listener;

    private float dialTarget;
    private float dialCurrent;
    private float openAmount;
    private boolean skinApplied;

    private WatchController() {}

    public static WatchController getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Phase phase() {
        return this.phase;
    }

    public boolean isActive() {
        return this.phase != Phase.CLOSED;
    }

    public boolean acceptsInput() {
        return this.phase == Phase.OPENING || this.phase == Phase.OPEN;
    }

    /** Whether the watch is open or busy and should block interaction. */
    public boolean blocksInteraction() {
        // Also true while ACTIVATING, unlike acceptsInput.
        return this.phase != Phase.CLOSED && this.phase != Phase.CLOSING;
    }

    /**
     * Does nothing while ACTIVATING, so an activation in progress always finishes.
     */
    public void toggle() {
        if (this.phase == Phase.CLOSED || this.phase == Phase.CLOSING) {
            open();
        } else if (acceptsInput()) {
            close();
        }
    }

    /**
     * Reopening starts on the equipped skin, with previous equal to selected so no swap animation
     * shows.
     */
    public void open() {
        if (this.phase == Phase.ACTIVATING) {
            return;
        }
        syncSelection();
        this.previous = this.selected;
        this.swapStart = Long.MIN_VALUE;
        enter(Phase.OPENING);
    }

    public void close() {
        if (this.phase != Phase.CLOSED && this.phase != Phase.CLOSING) {
            enter(Phase.CLOSING);
        }
    }

    /** Drop every animation and close at once; used when the world goes away. */
    public void reset() {
        this.phase = Phase.CLOSED;
        this.openAmount = 0f;
        this.dialTarget = 0f;
        this.dialCurrent = 0f;
        this.swapStart = Long.MIN_VALUE;
        this.skinApplied = false;
    }

    /** Moves the selection one step around the dial; scrolling up goes to the previous entry. */
    public boolean scroll(double delta) {
        if (!acceptsInput() || delta == 0.0 || this.skins.isEmpty()) {
            return false;
        }

        // Wraps over the skins plus the empty slot. With 3 skins and slot 0, scrolling up gives
        // floorMod(−1, 4) = 3, the last skin. dialTarget is not wrapped and keeps accumulating.
        int step = delta > 0.0 ? -1 : 1;
        int choices = this.skins.size() + 1;
        this.previous = this.selected;
        this.selected = Math.floorMod(this.selected + step, choices);
        this.spinDirection = step;
        this.dialTarget += DIAL_STEP_DEGREES * step;
        this.swapStart = Util.getMillis();
        // Each scroll also restarts the idle timer.
        this.lastInput = this.swapStart;
        return true;
    }

    public boolean confirm() {
        if (!acceptsInput()) {
            return false;
        }

        // Cleared so advance applies the selection exactly once in this activation.
        this.skinApplied = false;
        enter(Phase.ACTIVATING);
        return true;
    }

    /** Closes the watch when a screen opens or it sits idle, and resets it when the world is gone. */
    public void update() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }

        if (mc.gui.screen() != null && acceptsInput()) {
            close();
            return;
        }

        // Idle close applies only in OPEN; lastInput is refreshed by enter and scroll.
        if (this.phase == Phase.OPEN && Util.getMillis() - this.lastInput > IDLE_MILLIS) {
            close();
        }
    }

    /** Per-frame animation stepping. */
    public void advance() {
        long now = Util.getMillis();
        // The first frame ever contributes no dial motion.
        float dt = this.lastFrame == 0L ? 0f : Math.min(now - this.lastFrame, MAX_FRAME_MILLIS);
        this.lastFrame = now;
        long elapsed = now - this.phaseStart;

        switch (this.phase) {
            case OPENING:
                this.openAmount = raise(elapsed, OPEN_MILLIS);
                // enter restarts the phase clock, so OPEN measures time from the end of opening.
                if (elapsed >= OPEN_MILLIS) {
                    enter(Phase.OPEN);
                    this.openAmount = 1f;
                }
                break;

            case OPEN:
                this.openAmount = 1f;
                break;

            case ACTIVATING:
                this.openAmount = 1f;
                // The flag keeps later frames past PRESS_MILLIS from reapplying the selection.
                if (!this.skinApplied && elapsed >= PRESS_MILLIS) {
                    applySelection();
                }
                if (elapsed >= ACTIVATE_MILLIS) {
                    enter(Phase.CLOSING);
                }
                break;

            case CLOSING:
                this.openAmount = 1f - retract(elapsed, CLOSE_MILLIS);
                if (elapsed >= CLOSE_MILLIS) {
                    // Set directly rather than through enter, since CLOSED needs no timestamp.
                    this.phase = Phase.CLOSED;
                    this.openAmount = 0f;
                }
                break;

            case CLOSED:
                this.openAmount = 0f;
                break;

            default:
                break;
        }

        // Frame-rate independent damping for the ring's glide between entries.
        float blend = 1f - (float) Math.exp(-dt * DIAL_RESPONSE_PER_MILLI);
        this.dialCurrent += (this.dialTarget - this.dialCurrent) * blend;
    }

    public float openAmount() {
        return this.openAmount;
    }

    /**
     * The dial's displayed angle, pulled back slightly against the spin direction while the press
     * animation plays.
     */
    public float dialAngle() {
        // Example: a full press with spinDirection +1 shows the dial 8° behind dialCurrent.
        return this.dialCurrent - pressProgress() * PRESS_DEPTH_DEGREES * this.spinDirection;
    }

    public float pressProgress() {
        if (this.phase != Phase.ACTIVATING) {
            return EASE_START;
        }
        long elapsed = Util.getMillis() - this.phaseStart;
        // Rises from 0 to 1 over the first 400 ms of ACTIVATING, then holds at 1.
        return elapsed >= PRESS_MILLIS ? EASE_START + EASE_RANGE : ease(elapsed, PRESS_MILLIS);
    }

    public float chargeProgress() {
        if (this.phase != Phase.ACTIVATING) {
            return EASE_START;
        }
        long elapsed = Util.getMillis() - this.phaseStart;
        if (elapsed < PRESS_MILLIS) {
            return EASE_START;
        }
        // Stays 0 through the press, then rises over 180 ms; apply clamps it, so it holds at 1
        // afterward.
        return ease(elapsed - PRESS_MILLIS, FLASH_RISE_MILLIS);
    }

    public float flashAmount() {
        if (this.phase != Phase.ACTIVATING) {
            return EASE_START;
        }
        long elapsed = Util.getMillis() - this.phaseStart;
        if (elapsed < PRESS_MILLIS) {
            return EASE_START;
        }
        long afterPress = elapsed - PRESS_MILLIS;
        if (afterPress < FLASH_RISE_MILLIS) {
            return ease(afterPress, FLASH_RISE_MILLIS);
        }
        long afterRise = afterPress - FLASH_RISE_MILLIS;
        if (afterRise >= FLASH_FADE_MILLIS) {
            return EASE_START;
        }
        // Rises over 180 ms, falls over 420 ms and then reads 0; 400 + 180 + 420 equals
        // ACTIVATE_MILLIS.
        return EASE_RANGE - ease(afterRise, FLASH_FADE_MILLIS);
    }

    public float swapProgress() {
        if (this.swapStart == Long.MIN_VALUE) {
            return EASE_RANGE;
        }
        long elapsed = Util.getMillis() - this.swapStart;
        return elapsed >= SWAP_MILLIS ? EASE_START + EASE_RANGE : ease(elapsed, SWAP_MILLIS);
    }

    public int spinDirection() {
        return this.spinDirection;
    }

    public SkinCatalog.Skin selectedSkin() {
        return skinAt(this.selected);
    }

    public SkinCatalog.Skin previousSkin() {
        return skinAt(this.previous);
    }

    /** The selected skin's display name, or the default label when no skin is selected. */
    public String selectedLabel() {
        SkinCatalog.Skin skin = selectedSkin();
        return skin == null ? NONE_LABEL : skin.getDisplayName();
    }

    private SkinCatalog.Skin skinAt(int index) {
        // Index 0 and out-of-range indices give null, which callers treat as the default, no-skin
        // choice.
        int slot = index - 1;
        return slot >= 0 && slot < this.skins.size() ? this.skins.get(slot) : null;
    }

    private void enter(Phase next) {
        this.phase = next;
        // Entering a phase also counts as input for the idle timeout.
        this.phaseStart = Util.getMillis();
        this.lastInput = this.phaseStart;
    }

    private void syncSelection() {
        LocalPlayer player = Minecraft.getInstance().player;
        String equipped = player == null ? null : SkinCatalog.equippedKey(player.getScoreboardName());
        // An equipped key that matches no listed skin leaves the selection at 0.
        this.selected = NONE_INDEX;
        if (equipped == null) {
            return;
        }

        for (int i = 0; i < this.skins.size(); i++) {
            if (this.skins.get(i).getKey().equals(equipped)) {
                this.selected = i + 1;
                return;
            }
        }
    }

    private void applySelection() {
        this.skinApplied = true;
        if (this.listener != null) {
            this.listener.onSlam();
        }

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }

        SkinCatalog.Skin skin = selectedSkin();
        // Selecting slot 0 removes every equipped skin.
        if (skin == null) {
            SkinCatalog.unequipAll(player.getScoreboardName());
        } else {
            SkinCatalog.applyKey(player.getScoreboardName(), skin.getKey());
        }
    }

    private static float ease(long elapsed, long duration) {
        return apply(EasingCurve.CUBIC_OUT, elapsed, duration);
    }

    private static float raise(long elapsed, long duration) {
        return apply(EasingCurve.BAKEK, elapsed, duration);
    }

    private static float retract(long elapsed, long duration) {
        return apply(EasingCurve.CUBIC_IN, elapsed, duration);
    }

    private static float apply(EasingCurve curve, long elapsed, long duration) {
        // Maps elapsed time to a 0–1 fraction, clamped so that values before the start or past the
        // end stay in range, then shapes it with start 0, change 1 and duration 1.
        float raw = Mth.clamp((float) elapsed / duration, EASE_START, EASE_RANGE);
        return curve.ease(raw, EASE_START, EASE_RANGE, EASE_DURATION);
    }
}
