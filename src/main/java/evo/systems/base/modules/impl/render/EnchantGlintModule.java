/*
 * Holds the settings for a custom enchantment glint and hands them to callers through small
 * accessors. The style is resolved from the selected mode name and cached until that name changes.
 * The two colors, coverage and strength are combined into a GlintColors object, which paint
 * rebuilds only when a signature of those four values changes. Each setting's visibility supplier
 * asks style() which inputs the current style uses, so each color shows only for styles that use
 * it, and the numeric settings vanish for the hidden style.
 */
package evo.systems.base.modules.impl.render;

import evo.render.glint.GlintColors;
import evo.render.glint.GlintStyle;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.List;
import java.util.function.Supplier;

@ModuleInfo(name = "EnchantGlint", description = "Replaces the enchantment glint with custom styles", category = Category.RENDER)
public final class EnchantGlintModule extends evo.systems.base.modules.Module {

    /**
     * Option labels for the Apply to setting, which also serve as keys for their descriptions.
     */
    private static final String TARGET_ITEMS = "Items";
    private static final String TARGET_ARMOR = "Armor";
    private static final String TARGET_SPECIAL = "Special";

    /**
     * Positions of those labels in the Apply to list; changing the list order without these makes
     * the appliesTo methods read the wrong option.
     */
    private static final int TARGET_ITEMS_INDEX = 0;
    private static final int TARGET_ARMOR_INDEX = 1;
    private static final int TARGET_SPECIAL_INDEX = 2;

    private static final Color DEFAULT_PRIMARY = new Color(90, 169, 255);
    private static final Color DEFAULT_SECONDARY = new Color(255, 78, 214);

    /**
     * Speed and scale are read live through their accessors and are not part of the paint
     * signature.
     */
    private static final float SPEED_DEFAULT = 1.0f;
    private static final float SPEED_MIN = 0.1f;
    private static final float SPEED_MAX = 4.0f;
    private static final float SPEED_STEP = 0.1f;
    private static final float SCALE_DEFAULT = 1.0f;
    private static final float SCALE_MIN = 0.2f;
    private static final float SCALE_MAX = 4.0f;
    private static final float SCALE_STEP = 0.05f;

    /**
     * Coverage and strength feed the paint signature, so any change to either one rebuilds the
     * cached GlintColors.
     */
    private static final float COVERAGE_DEFAULT = 0.35f;
    private static final float COVERAGE_MIN = 0.0f;
    private static final float COVERAGE_MAX = 1.0f;
    private static final float COVERAGE_STEP = 0.05f;

    private static final float STRENGTH_DEFAULT = 1.5f;
    private static final float STRENGTH_MIN = 0.2f;
    private static final float STRENGTH_MAX = 3.0f;
    private static final float STRENGTH_STEP = 0.05f;

    /**
     * Multiplier used in paint() to fold the four paint inputs into one int signature.
     */
    private static final int SIGNATURE_PRIME = 31;
    /**
     * Starting signature only; paint() forces the first build through its null check, so a real
     * signature equal to 0 still works.
     */
    private static final int SIGNATURE_UNSET = 0;

    /**
     * Declared after DEFAULT_PRIMARY and DEFAULT_SECONDARY because static fields initialise in
     * order; if it were placed earlier, the ColorSetting fields would receive null defaults.
     */
    public static final EnchantGlintModule INSTANCE = new EnchantGlintModule();

    /**
     * The options come from GlintStyle.names(), and style() maps the chosen name back through
     * GlintStyle.byName.
     */
    private final ModeSetting styleSetting = (ModeSetting) new ModeSetting("Style", GlintStyle.names())
            .describe(GlintStyle.RAINBOW.displayName(), "Full spectrum sweeping across the item")
            .describe(GlintStyle.SOLID.displayName(), "Vanilla streaks in a single color")
            .describe(GlintStyle.GRADIENT.displayName(), "Streaks blending between both colors")
            .describe(GlintStyle.PULSE.displayName(), "Breathing streaks that zoom in and out")
            .describe(GlintStyle.FIRE.displayName(), "Rising embers burning upwards")
            .describe(GlintStyle.GALAXY.displayName(), "Slowly turning nebula with stars")
            .describe(GlintStyle.HOLOGRAM.displayName(), "Iridescent scanlines running down")
            .describe(GlintStyle.GLITCH.displayName(), "Hard blocks jumping every few frames")
            .describe(GlintStyle.SPARKLE.displayName(), "Drifting glitter points")
            .describe(GlintStyle.AURORA.displayName(), "Soft waving ribbons")
            .describe(GlintStyle.HIDDEN.displayName(), "Removes the glint entirely")
            .description("Visual style of the enchantment glint");

    /**
     * Visible only when the current style reports usesPrimary; the cast gives the lambda its
     * target type.
     */
    private final ColorSetting colorSetting = (ColorSetting) new ColorSetting("Color", DEFAULT_PRIMARY,
            (Supplier<Boolean>) () -> style().usesPrimary())
            .description("Main glint color");

    private final ColorSetting secondColorSetting = (ColorSetting) new ColorSetting("Color 2", DEFAULT_SECONDARY,
            (Supplier<Boolean>) () -> style().usesSecondary())
            .description("Second glint color");

    /**
     * Shown for every style except the hidden one; the same check guards scale, coverage and
     * strength.
     */
    private final NumberSetting speedSetting = (NumberSetting) new NumberSetting("Speed", SPEED_DEFAULT,
            SPEED_MIN, SPEED_MAX, SPEED_STEP, () -> !style().isHidden())
            .description("How fast the pattern travels");

    private final NumberSetting scaleSetting = (NumberSetting) new NumberSetting("Scale", SCALE_DEFAULT,
            SCALE_MIN, SCALE_MAX, SCALE_STEP, () -> !style().isHidden())
            .description("Pattern density on the item");

    private final NumberSetting coverageSetting = (NumberSetting) new NumberSetting("Coverage", COVERAGE_DEFAULT,
            COVERAGE_MIN, COVERAGE_MAX, COVERAGE_STEP, () -> !style().isHidden())
            .description("How much of the item the glow fills between streaks");

    private final NumberSetting strengthSetting = (NumberSetting) new NumberSetting("Strength", STRENGTH_DEFAULT,
            STRENGTH_MIN, STRENGTH_MAX, STRENGTH_STEP, () -> !style().isHidden())
            .description("Overall brightness of the glow");

    private final MultiSelectSetting targetSetting = MultiSelectSetting.create("Apply to",
            List.of(TARGET_ITEMS, TARGET_ARMOR, TARGET_SPECIAL))
            .describe(TARGET_ITEMS, "Held, dropped and inventory items")
            .describe(TARGET_ARMOR, "Worn armor pieces")
            .describe(TARGET_SPECIAL, "Tridents and shields");

    /**
     * The last paint built and the signature it was built from; paint() always updates both
     * together.
     */
    private GlintColors cachedPaint;
    private int cachedSignature = SIGNATURE_UNSET;
    /**
     * Stays null until the first style() call, so that call always resolves a style, because a
     * name never equals null.
     */
    private String cachedStyleName;
    private GlintStyle cachedStyle = GlintStyle.RAINBOW;

    private EnchantGlintModule() {
    }

    /**
     * Returns the style for the selected mode name and calls GlintStyle.byName only when the name
     * differs from the last one seen, which keeps repeated calls, such as those from the
     * visibility suppliers, cheap.
     */
    public GlintStyle style() {
        final String name = styleSetting.get();
        if (!name.equals(cachedStyleName)) {
            cachedStyle = GlintStyle.byName(name);
            cachedStyleName = name;
        }
        return cachedStyle;
    }

    public float speed() {
        return speedSetting.getCurrent();
    }

    public float scale() {
        return scaleSetting.getCurrent();
    }

    public boolean appliesToItems() {
        return targetSetting.isEnable(TARGET_ITEMS_INDEX);
    }

    public boolean appliesToArmor() {
        return targetSetting.isEnable(TARGET_ARMOR_INDEX);
    }

    public boolean appliesToSpecial() {
        return targetSetting.isEnable(TARGET_SPECIAL_INDEX);
    }

    /**
     * Returns the shared color object, rebuilding it on the first call or whenever the primary
     * color, second color, coverage or strength changes; speed and scale are not inputs.
     */
    public GlintColors paint() {
        // hash of the inputs, so the paint is only rebuilt when a setting changes
        int signature = colorSetting.getIntColor();
        // Each step multiplies by 31 before adding, so the result depends on the order of the
        // inputs and not only on their sum.
        signature = signature * SIGNATURE_PRIME + secondColorSetting.getIntColor();
        // floatToIntBits folds in the exact float bits, so a coverage change from 0.35 to 0.40
        // changes the signature even though both values would cast to the int 0.
        signature = signature * SIGNATURE_PRIME + Float.floatToIntBits(coverageSetting.getCurrent());
        signature = signature * SIGNATURE_PRIME + Float.floatToIntBits(strengthSetting.getCurrent());
        if (cachedPaint == null || signature != cachedSignature) {
            // Built from the current setting values, the same ones hashed above, so the stored
            // signature matches this paint.
            cachedPaint = GlintColors.of(colorSetting.getColor(), secondColorSetting.getColor(),
                    coverageSetting.getCurrent(), strengthSetting.getCurrent());
            cachedSignature = signature;
        }
        return cachedPaint;
    }
}
