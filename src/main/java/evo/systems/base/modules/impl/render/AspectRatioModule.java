/*
 * Returns the width at which the world is drawn so that it shows a chosen aspect ratio, moving
 * between the window's natural ratio and the target through a Spring. While enabled, the spring
 * heads for the selected ratio. After the module is switched off, the animating flag keeps the
 * spring running back toward the natural ratio until it settles. From then on, width passes
 * through untouched.
 */
package evo.systems.base.modules.impl.render;

import evo.render.anim.Spring;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

@ModuleInfo(name = "AspectRatio", category = Category.RENDER, description = "Stretches the world to a custom aspect ratio with a springy transition")
public final class AspectRatioModule extends evo.systems.base.modules.Module {

    public static final AspectRatioModule INSTANCE = new AspectRatioModule();

    private static final String MODE_4_3 = "4:3";
    private static final String MODE_5_4 = "5:4";
    private static final String MODE_3_2 = "3:2";
    private static final String MODE_16_10 = "16:10";
    private static final String MODE_1_1 = "1:1";
    private static final String MODE_CUSTOM = "Custom";

    private static final float RATIO_4_3 = 4.0F / 3.0F;
    private static final float RATIO_5_4 = 5.0F / 4.0F;
    private static final float RATIO_3_2 = 3.0F / 2.0F;
    private static final float RATIO_16_10 = 16.0F / 10.0F;
    private static final float RATIO_1_1 = 1.0F;

    private static final float DEFAULT_DURATION_MS = 520.0F;

    private final ModeSetting modeSetting = (ModeSetting) new ModeSetting("Ratio", MODE_4_3, MODE_5_4, MODE_3_2, MODE_16_10, MODE_1_1, MODE_CUSTOM)
            .describe(MODE_4_3, "Classic stretched 4:3")
            .describe(MODE_5_4, "Even narrower 5:4")
            .describe(MODE_3_2, "Mild stretch 3:2")
            .describe(MODE_16_10, "Barely noticeable 16:10")
            .describe(MODE_1_1, "Square, maximum stretch")
            .describe(MODE_CUSTOM, "Pick any width-to-height ratio")
            .description("Aspect ratio the world is rendered with");

    private final NumberSetting customSetting = (NumberSetting) new NumberSetting("Custom ratio", 1.33f, 0.5f, 3.0f, 0.01f, () -> this.modeSetting.is(MODE_CUSTOM))
            .description("Width divided by height of the custom ratio");

    private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Stretch time", DEFAULT_DURATION_MS, 100f, 1500f, 10f)
            .description("Length of the springy stretch animation in milliseconds");

    /**
     * Starts at 0, but jumpTo moves it to the window's natural ratio before its first update.
     */
    private final Spring ratioSpring = Spring.transformMillis(DEFAULT_DURATION_MS, 0f);

    /**
     * True from the first enabled call until the spring settles after disabling; while false and
     * disabled, the spring is never touched.
     */
    private boolean animating;

    private AspectRatioModule() {
    }

    public float stretchWidth(float width, float height) {
        // A zero or negative size would make the natural ratio undefined, so the width is returned
        // as is.
        if (height <= 0f || width <= 0f) {
            return width;
        }

        float natural = width / height;
        boolean enabled = this.isEnabled();
        if (!enabled && !this.animating) {
            return width;
        }

        // Starting at the natural ratio makes the first enabled call match the unstretched window
        // instead of snapping.
        if (!this.animating) {
            this.ratioSpring.jumpTo(natural);
            this.animating = true;
        }

        // Read on every call so a changed Stretch time applies mid-animation.
        this.ratioSpring.setBaseMillis(this.durationSetting.getCurrent());
        // Targets the chosen ratio while enabled and the window's own ratio while disabled.
        float ratio = this.ratioSpring.update(enabled ? this.targetRatio() : natural);

        if (!enabled && this.ratioSpring.isSettled()) {
            this.animating = false;
            return width;
        }

        // A 1920×1080 window set to 4:3 settles at 1080 × 1.333 = 1440 wide.
        return height * ratio;
    }

    private float targetRatio() {
        if (this.modeSetting.is(MODE_5_4)) {
            return RATIO_5_4;
        }

        if (this.modeSetting.is(MODE_3_2)) {
            return RATIO_3_2;
        }

        if (this.modeSetting.is(MODE_16_10)) {
            return RATIO_16_10;
        }

        if (this.modeSetting.is(MODE_1_1)) {
            return RATIO_1_1;
        }

        // 4:3 is the fallback for MODE_4_3 and for any other mode string.
        return this.modeSetting.is(MODE_CUSTOM) ? this.customSetting.getCurrent() : RATIO_4_3;
    }
}
