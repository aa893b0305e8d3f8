/*
 * Chooses the first-person swing preset and how long the local player's arm swing lasts. The
 * SwingAnimationDurationMixin hands every vanilla swing duration of the local player to
 * swingDuration, which divides it by the Speed setting while the module is active. The preset is
 * kept as a display name in a mode setting and read back through SwingAnimation.fromName.
 */
package evo.systems.base.modules.impl.render;

import evo.hand.SwingAnimation;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import net.minecraft.world.InteractionHand;

@ModuleInfo(name = "SwingAnimation", category = Category.RENDER, description = "Changes the style and speed of your arm swing")
public final class SwingAnimationModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final SwingAnimationModule INSTANCE = new SwingAnimationModule();

    private final ModeSetting animation = new ModeSetting("Animation", SwingAnimation.names())
            .description("Swing preset of the held item");
    /**
     * 1 keeps the vanilla duration, 2 halves it and 0.5 doubles it.
     */
    private final NumberSetting speed = (NumberSetting) new NumberSetting("Speed", 1.0F, 0.3F, 3.0F, 0.1F)
            .description("How fast the swing plays");
    private final BooleanSetting offHand = (BooleanSetting) new BooleanSetting("Off Hand", true)
            .description("Also change off-hand swings");

    private SwingAnimationModule() {
        animation.set(SwingAnimation.STANDARD.displayName());
    }

    /** The preset chosen in the Animation setting; unknown names fall back to STANDARD. */
    public SwingAnimation animation() {
        return SwingAnimation.fromName(animation.get());
    }

    /**
     * The duration in ticks the local player's swing should last. The vanilla value is kept while
     * the module is inactive and for off-hand swings with Off Hand off; otherwise it is divided by
     * Speed and never drops below one tick, so 6 ticks at speed 2 give 3.
     */
    public int swingDuration(int vanillaDuration, InteractionHand hand) {
        if (!isActive() || (hand == InteractionHand.OFF_HAND && !offHand.isEnabled())) {
            return vanillaDuration;
        }
        return Math.max(1, Math.round(vanillaDuration / speed.getCurrent()));
    }
}
