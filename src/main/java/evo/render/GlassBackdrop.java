/*
 * Tracks the liquid-glass backdrop for one frame. beginFrame advances InterfaceModule's glass and
 * text-darkness springs once per outermost frame (nested frames, such as a deferred screen drawn
 * inside the HUD pass, reuse the values), and the getters report them to the theme and the
 * screens. classicFade is the opposite of progress: the plain strokes and seams of the classic
 * look fade out as the glass fades in. invalidateScene asks for a fresh scene snapshot, which the
 * glass surfaces refract, at the next frame.
 */
package evo.render;

import evo.systems.base.modules.impl.misc.InterfaceModule;

public final class GlassBackdrop {

    private static final float FULL = 1f;

    private static int frameDepth;
    private static float progress;
    private static float textDarkness;
    private static boolean sceneDirty = true;

    private GlassBackdrop() {
    }

    public static void beginFrame() {
        if (frameDepth++ > 0) return;
        InterfaceModule module = InterfaceModule.INSTANCE;
        if (module == null) return;
        progress = module.advanceLiquidGlassProgress();
        textDarkness = module.advanceTextDarkness();
    }

    public static void endFrame() {
        if (frameDepth > 0 && --frameDepth == 0) {
            sceneDirty = false;
        }
    }

    public static float progress() {
        return progress;
    }

    public static float textDarkness() {
        return textDarkness;
    }

    public static float classicFade() {
        return FULL - progress;
    }

    public static void invalidateScene() {
        sceneDirty = true;
    }

    /** True until the frame after the last invalidateScene has finished. */
    public static boolean isSceneDirty() {
        return sceneDirty;
    }
}
