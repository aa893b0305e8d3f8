/*
 * Adjusts the client-side time of day and weather for WorldTweaksModule. getDefaultClockTime is
 * post-processed in two stages. First, smooth-morning turns sudden time jumps into a Spring offset
 * that decays to zero. Second, a time override blends the result toward a chosen hour by
 * timeAnim's progress. Rain and thunder levels are lerped toward their targets by weatherAnim's
 * progress, and non-client levels are never changed.
 */
package evo.mixin;

import evo.render.anim.Spring;
import evo.systems.base.modules.impl.render.WorldTweaksModule;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public class WorldMixin {
    /**
     * Last unmodified clock value seen; -1 means none yet, so the first call only records a
     * baseline.
     */
    @Unique
    private long evo$lastRealTime = -1;

    /**
     * Offset in ticks added to the real time; a jump is stored here as its negative and animated
     * back to 0.
     */
    @Unique
    private final Spring evo$smoothSkipAnim = Spring.layoutMillis(6000f, 0f);

    @Inject(method = "getDefaultClockTime", at = @At("RETURN"), cancellable = true)
    public void getTimeOfDayHook(CallbackInfoReturnable<Long> cir) {
        if (!(((Object)this) instanceof ClientLevel)) return;

        long realTime = cir.getReturnValue();
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;

        if (tweaks.isEnabled() && tweaks.smoothMorning.isEnabled()) {
            if (evo$lastRealTime != -1) {
                long delta = realTime - evo$lastRealTime;
                // Changes of 100 ticks or less count as normal progress, not a skip.
                if (Math.abs(delta) > 100) {
                    // Folds the jump into -12000..12000 so the short way round the day is
                    // animated; e.g. +23000 gives 23000 % 24000 = 23000, then 23000 - 24000 =
                    // -1000.
                    long visualDelta = delta % 24000L;
                    if (visualDelta > 12000L) visualDelta -= 24000L;
                    else if (visualDelta < -12000L) visualDelta += 24000L;
                    if (Math.abs(visualDelta) > 100) {
                        float currentAnimVal = evo$smoothSkipAnim.value();
                        // Adds minus the jump to any offset still running, so the shown time holds
                        // still and then slides to the real time; a +1000 jump from offset 0
                        // starts at -1000.
                        evo$smoothSkipAnim.jumpTo(currentAnimVal - (float) visualDelta);
                        evo$smoothSkipAnim.animateTo(0f);
                    }
                }
            }

            evo$lastRealTime = realTime;
            float currentOffset = evo$smoothSkipAnim.update();
            if (Math.abs(currentOffset) > 0.001f) {
                long animatedTime = realTime + (long) currentOffset;
                // Wraps a negative result into one day: -500 becomes -500 % 24000 + 24000 = 23500.
                if (animatedTime < 0) animatedTime = (animatedTime % 24000L) + 24000L;
                realTime = animatedTime;
                cir.setReturnValue(realTime);
            }
        } else {
            // The baseline keeps tracking while smoothing is off, so switching it on later doesn't
            // animate a stale jump.
            evo$lastRealTime = realTime;
        }

        boolean enabled = tweaks.isEnabled() && tweaks.modeSetting.isEnable(2);
        // Retargeted on every call, so the blend ramps in or out whenever the mode is toggled.
        tweaks.timeAnim.animateTo(enabled ? 1f : 0f);
        float progress = tweaks.timeAnim.update();

        if (progress > 0.001f) {
            long currentDayTime = realTime % 24000L;
            if (currentDayTime < 0) currentDayTime += 24000L;
            // timeSetting counts thousands of ticks; 6.0 becomes 6000.
            long targetDayTime = (long) (tweaks.timeSetting.getCurrent() * 1000f);
            long delta = targetDayTime - currentDayTime;
            // Shortest signed distance to the target hour; e.g. current 23000 and target 1000 give
            // -22000, which becomes +2000.
            if (delta > 12000L) delta -= 24000L;
            else if (delta < -12000L) delta += 24000L;
            // Only the scaled delta is added to realTime (already smoothed if smoothing applied),
            // so the day count in the full clock value is kept.
            cir.setReturnValue(realTime + (long) (delta * progress));
        }
    }

    /**
     * Both weather hooks call this, so weatherAnim.update runs once per hook call; non-client
     * levels get 0 and no change.
     */
    @Unique
    private float evo$weatherProgress() {
        if (!(((Object)this) instanceof ClientLevel)) return 0f;

        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean enabled = tweaks.isEnabled() && tweaks.modeSetting.isEnable(4);

        tweaks.weatherAnim.animateTo(enabled ? 1f : 0f);
        return tweaks.weatherAnim.update();
    }

    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    public void getRainGradientHook(float delta, CallbackInfoReturnable<Float> cir) {
        float progress = evo$weatherProgress();
        if (progress <= 0.001f) return;

        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        // Clear mode targets no rain; every other mode targets weatherStrength.
        float target = tweaks.weatherMode.is("Clear") ? 0f : tweaks.weatherStrength.getCurrent();
        cir.setReturnValue(Mth.lerp(progress, cir.getReturnValue(), target));
    }


    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    public void getThunderGradientHook(float delta, CallbackInfoReturnable<Float> cir) {
        float progress = evo$weatherProgress();
        if (progress <= 0.001f) return;

        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        // Thunder is targeted only in Thunder mode; otherwise it blends toward 0.
        float target = tweaks.weatherMode.is("Thunder") ? tweaks.weatherStrength.getCurrent() : 0f;
        cir.setReturnValue(Mth.lerp(progress, cir.getReturnValue(), target));
    }
}
