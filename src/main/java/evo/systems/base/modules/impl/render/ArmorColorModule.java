/*
 * Computes a packed ARGB tint for a worn armor piece and multiplies such a tint into a color.
 * tintFor rejects stacks without durability, render states whose target kind is not selected, and
 * pieces above the Only Below percentage. For the rest it maps remaining durability through
 * rampColor, darkens the result with applyPulse when the piece is low, and pulls it toward white
 * by Strength using lerpRgb. applyTint is the static second step: it multiplies that tint into a
 * color channel by channel, and passes the color through unchanged for NO_TINT. Settings are read
 * on every call, so changes take effect on the next call.
 */
package evo.systems.base.modules.impl.render;

import evo.access.ChamsEntityState;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Worn armor is tinted by how close to breaking it is: blended along a three-color ramp,
 * snapped to one of three stepped colors, and optionally pulsing once it is close to snapping.
 */
@ModuleInfo(name = "ArmorColor", description = "Colors worn armor by its remaining durability", category = Category.RENDER)
public final class ArmorColorModule extends evo.systems.base.modules.Module {

    /**
     * The constructor is private, so every caller reads the same settings through this single
     * instance.
     */
    public static final ArmorColorModule INSTANCE = new ArmorColorModule();

    private static final String TARGET_PLAYERS = "Players";
    private static final String TARGET_FRIENDS = "Friends";
    private static final String TARGET_SELF = "Self";
    private static final String TARGET_MOBS = "Mobs";
    /**
     * These must match the declaration order of the entries in targets below, or isTargetAllowed
     * will consult the wrong toggle.
     */
    private static final int TARGET_PLAYERS_INDEX = 0;
    private static final int TARGET_FRIENDS_INDEX = 1;
    private static final int TARGET_SELF_INDEX = 2;
    private static final int TARGET_MOBS_INDEX = 3;
    private static final String MODE_GRADIENT = "Gradient";
    private static final String MODE_STEPS = "Steps";

    /**
     * values() builds a new array on every call, so it is cached once here and indexed by the
     * stored byte kind.
     */
    private static final ChamsModule.TargetKind[] TARGET_KINDS = ChamsModule.TargetKind.values();

    /**
     * Shared by both color modes: the warning color sits at half durability, and at or below a
     * quarter Steps shows broken and the pulse may run.
     */
    private static final float WARN_FRACTION = 0.5F;
    private static final float CRITICAL_FRACTION = 0.25F;
    private static final float FULL_FRACTION = 1.0F;
    /**
     * Scales the 0 to 1 fraction to onlyBelow's percent range; as that setting's default and
     * maximum it lets every damageable piece qualify, even an undamaged one.
     */
    private static final float PERCENT_SCALE = 100.0F;

    private static final float HALF = 0.5F;
    private static final float MIN_STRENGTH = 0.1F;
    private static final float MIN_THRESHOLD_PERCENT = 5.0F;
    private static final float THRESHOLD_STEP = 5.0F;
    private static final float STRENGTH_STEP = 0.05F;

    /**
     * Milliseconds are divided by this before the sine, so one pulse lasts 2π × 190, about 1194
     * ms.
     */
    private static final double PULSE_PERIOD_MS = 190.0D;
    private static final float PULSE_DEPTH = 0.4F;

    private static final int COLOR_MASK = 0xFF;
    private static final int ALPHA_MASK = 0xFF000000;
    private static final int ALPHA_SHIFT = 24;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int MAX_COMPONENT = 255;
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;

    /**
     * applyTint returns its input unchanged when given this value.
     */
    public static final int NO_TINT = 0x00000000;

    public final MultiSelectSetting targets = (MultiSelectSetting) new MultiSelectSetting(
            "Targets",
            MultiSelectSetting.Value.of(TARGET_PLAYERS).description("Color armor worn by other players"),
            MultiSelectSetting.Value.of(TARGET_FRIENDS, false).description("Color armor worn by friends"),
            MultiSelectSetting.Value.of(TARGET_SELF, false).description("Color your own armor in third person"),
            MultiSelectSetting.Value.of(TARGET_MOBS, false).description("Color armor worn by mobs")
    ).description("Whose armor gets colored");

    public final ModeSetting colorMode = (ModeSetting) new ModeSetting("Color Mode", MODE_GRADIENT, MODE_STEPS)
            .describe(MODE_GRADIENT, "Blend smoothly between the three colors")
            .describe(MODE_STEPS, "Snap to one of the three colors")
            .description("How remaining durability maps to a color");

    public final ColorSetting fullColor = (ColorSetting) new ColorSetting(
            "Full Color",
            new Color(93, 255, 122, 255)
    ).description("Color of freshly repaired armor");

    public final ColorSetting warnColor = (ColorSetting) new ColorSetting(
            "Warning Color",
            new Color(255, 216, 74, 255)
    ).description("Color of half worn armor");

    public final ColorSetting brokenColor = (ColorSetting) new ColorSetting(
            "Broken Color",
            new Color(255, 76, 76, 255)
    ).description("Color of armor about to break");

    /**
     * Fraction of the way from white to the ramp color; at 0.1 the tint is nearly white, so the
     * multiply in applyTint barely changes the armor.
     */
    public final NumberSetting strength = (NumberSetting) new NumberSetting("Strength", FULL_FRACTION, MIN_STRENGTH, FULL_FRACTION, STRENGTH_STEP)
            .description("How strongly the color replaces the original armor tone");

    public final NumberSetting onlyBelow = (NumberSetting) new NumberSetting("Only Below", PERCENT_SCALE, MIN_THRESHOLD_PERCENT, PERCENT_SCALE, THRESHOLD_STEP)
            .description("Only color armor under this durability percentage");

    public final BooleanSetting pulse = (BooleanSetting) new BooleanSetting("Low Pulse", true)
            .description("Pulse the color once the armor is close to breaking");

    private ArmorColorModule() {
    }

    /**
     * Tint to apply to the worn armor layer, or {@link #NO_TINT} if it stays untinted.
     */
    public int tintFor(ItemStack stack, Object renderState) {
        // Empty or undamageable stacks have no durability to map.
        if (!this.isEnabled() || stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return NO_TINT;
        }

        // Only a living render state carries the target kind that isTargetAllowed reads.
        if (!(renderState instanceof LivingEntityRenderState livingState) || !this.isTargetAllowed(livingState)) {
            return NO_TINT;
        }
        int maxDamage = stack.getMaxDamage();
        // Guards the division on the next step against a zero maximum.
        if (maxDamage <= 0) {
            return NO_TINT;
        }

        // Damage above the maximum clamps to 0; max 200 with damage 150 gives 1 − 0.75 = 0.25.
        float remaining = Mth.clamp(FULL_FRACTION - (float)stack.getDamageValue() / maxDamage, 0.0F, FULL_FRACTION);
        // The comparison is strict, so with Only Below at 50 a piece at exactly 50% is tinted and
        // one at 60% is not.
        if (remaining * PERCENT_SCALE > this.onlyBelow.getCurrent()) {
            return NO_TINT;
        }

        int color = this.rampColor(remaining);
        // Applied after the ramp color is chosen, so Steps and Gradient both pulse.
        if (this.pulse.isEnabled() && remaining <= CRITICAL_FRACTION) {
            color = applyPulse(color);
        }

        // Strength 0.5 on 255,76,76 gives 255,166,166; alpha comes from the ramp color.
        return lerpRgb(OPAQUE_WHITE, color, this.strength.getCurrent());
    }

    /**
     * Multiplies two colors channel-wise, like a colored pane of glass laid over the other.
     * Any color times white returns the input untouched.
     */
    public static int applyTint(int color, int tint) {
        // A zero tint would otherwise multiply every channel to black.
        if (tint == NO_TINT) {
            return color;
        }

        int alpha = color & ALPHA_MASK;
        // The color's alpha is kept and the tint's is ignored; integer division truncates, so 200
        // × 128 / 255 = 100.39 becomes 100, while 255 leaves a channel unchanged.
        int red = (color >> RED_SHIFT & COLOR_MASK) * (tint >> RED_SHIFT & COLOR_MASK) / COLOR_MASK;
        int green = (color >> GREEN_SHIFT & COLOR_MASK) * (tint >> GREEN_SHIFT & COLOR_MASK) / COLOR_MASK;
        int blue = (color & COLOR_MASK) * (tint & COLOR_MASK) / COLOR_MASK;
        return alpha | red << RED_SHIFT | green << GREEN_SHIFT | blue;
    }

    /**
     * Reads the kind stored on the render state through the ChamsEntityState accessor; kinds
     * outside the enum's range are refused.
     */
    private boolean isTargetAllowed(LivingEntityRenderState state) {
        byte kind = ((ChamsEntityState) state).evo$getTargetKind();
        if (kind < 0 || kind >= TARGET_KINDS.length) {
            return false;
        }

        // Hostile, passive and other entities share the Mobs toggle; with no default, a new kind
        // will not compile until it is mapped.
        return switch (TARGET_KINDS[kind]) {
            case SELF -> this.targets.isEnable(TARGET_SELF_INDEX);
            case FRIEND -> this.targets.isEnable(TARGET_FRIENDS_INDEX);
            case PLAYER -> this.targets.isEnable(TARGET_PLAYERS_INDEX);
            case HOSTILE, PASSIVE, OTHER -> this.targets.isEnable(TARGET_MOBS_INDEX);
        };
    }

    /**
     * In Steps mode the strict comparisons make exactly 0.5 warn and exactly 0.25 broken; Gradient
     * blends warn to full over the upper half and broken to warn over the lower half.
     */
    private int rampColor(float remaining) {
        int full = this.fullColor.getIntColor();
        int warn = this.warnColor.getIntColor();
        int broken = this.brokenColor.getIntColor();

        if (this.colorMode.is(MODE_STEPS)) {
            if (remaining > WARN_FRACTION) {
                return full;
            }
            return remaining > CRITICAL_FRACTION ? warn : broken;
        }

        if (remaining >= WARN_FRACTION) {
            // Remaining 0.75 gives (0.75 − 0.5) / 0.5 = 0.5, halfway from warn to full; 0.5 itself
            // gives pure warn.
            return lerpRgb(warn, full, (remaining - WARN_FRACTION) / (FULL_FRACTION - WARN_FRACTION));
        }

        // Remaining 0.2 gives 0.4 of the way from broken toward warn; 0 gives pure broken.
        return lerpRgb(broken, warn, remaining / WARN_FRACTION);
    }

    /**
     * Darkens the color along a sine wave over time, keeping its alpha.
     */
    private static int applyPulse(int color) {
        // (sin + 1) × 0.5 runs from 0 to 1, so the factor swings between 1.0 and 0.6; it follows
        // wall-clock time, so all low pieces pulse in step.
        float factor = FULL_FRACTION - PULSE_DEPTH * (float)((Math.sin(System.currentTimeMillis() / PULSE_PERIOD_MS) + 1.0D) * HALF);
        int red = Math.round((color >> RED_SHIFT & COLOR_MASK) * factor);
        int green = Math.round((color >> GREEN_SHIFT & COLOR_MASK) * factor);
        int blue = Math.round((color & COLOR_MASK) * factor);
        return color & ALPHA_MASK | red << RED_SHIFT | green << GREEN_SHIFT | blue;
    }

    /**
     * Clamps the factor to 0..1, rounds each RGB channel, and takes alpha from end alone.
     */
    private static int lerpRgb(int start, int end, float factor) {
        float clamped = Mth.clamp(factor, 0.0F, 1.0F);
        int alpha = (end >>> ALPHA_SHIFT) << ALPHA_SHIFT;
        int red = Math.round(Mth.lerp(clamped, start >> RED_SHIFT & COLOR_MASK, end >> RED_SHIFT & COLOR_MASK));
        int green = Math.round(Mth.lerp(clamped, start >> GREEN_SHIFT & COLOR_MASK, end >> GREEN_SHIFT & COLOR_MASK));
        int blue = Math.round(Mth.lerp(clamped, start & COLOR_MASK, end & COLOR_MASK));
        return alpha | red << RED_SHIFT | green << GREEN_SHIFT | blue;
    }
}
