/*
 * Holds the motion blur settings and derives from the chosen mode which inputs the blur needs.
 * Velocity uses camera velocity only, Blend uses frame history only, and Hybrid uses both.
 * Disabling the module calls MotionBlur.release() after the base disable logic.
 */
package evo.systems.base.modules.impl.render;

import evo.render.post.MotionBlur;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

@ModuleInfo(name = "MotionBlur", category = Category.RENDER, description = "Smears the frame along camera motion for fluent movement")
public final class MotionBlurModule extends evo.systems.base.modules.Module {

    public static final MotionBlurModule INSTANCE = new MotionBlurModule();

    /**
     * These constants are shared by the setting and by the checks below, so the names always
     * match.
     */
    private static final String MODE_VELOCITY = "Velocity";
    private static final String MODE_BLEND = "Blend";
    private static final String MODE_HYBRID = "Hybrid";

    public final ModeSetting mode = (ModeSetting) new ModeSetting("Mode", MODE_VELOCITY, MODE_BLEND, MODE_HYBRID)
            .describe(MODE_VELOCITY, "Reprojected camera velocity, blurs only what the camera moves past")
            .describe(MODE_BLEND, "Blends the previous frames in, blurs everything including entities")
            .describe(MODE_HYBRID, "Velocity streaks with a short frame trail on top")
            .description("How the frame is smeared");
    public final NumberSetting strength = (NumberSetting) new NumberSetting("Strength", 60f, 5f, 100f, 1f).description("Overall blur amount");
    /**
     * The this::usesVelocity argument ties Samples, Max Length and Depth Aware to the velocity
     * modes, so they only apply outside Blend.
     */
    public final NumberSetting samples = (NumberSetting) new NumberSetting("Samples", 16f, 4f, 48f, 1f, this::usesVelocity).description("Maximum taps per pixel, the shader spends fewer of them on slow motion");
    public final NumberSetting maxLength = (NumberSetting) new NumberSetting("Max Length", 25f, 5f, 60f, 1f, this::usesVelocity).description("Longest streak allowed, in percent of the screen");
    public final BooleanSetting depthAware = (BooleanSetting) new BooleanSetting("Depth Aware", true, this::usesVelocity).description("Use scene depth so near geometry streaks more than the sky");
    public final BooleanSetting stableBlur = (BooleanSetting) new BooleanSetting("Stable Blur", true).description("Keep the trail the same length in time instead of per frame, so it does not change with fps");
    public final BooleanSetting thirdPerson = (BooleanSetting) new BooleanSetting("Third Person", true).description("Also blur while the camera is not in first person");
    public final BooleanSetting sharpHand = (BooleanSetting) new BooleanSetting("Sharp Hand", true).description("Keep the held item out of the blur, shaderpacks draw it into the world where it smears");

    private MotionBlurModule() {}

    @Override
    public void onDisable() {
        super.onDisable();
        MotionBlur.release();
    }

    /**
     * True for Velocity and Hybrid.
     */
    public boolean usesVelocity() {
        return !mode.is(MODE_BLEND);
    }

    /**
     * True for Blend and Hybrid. Hybrid is the only mode where both this and usesVelocity are
     * true.
     */
    public boolean usesHistory() {
        return !mode.is(MODE_VELOCITY);
    }
}
