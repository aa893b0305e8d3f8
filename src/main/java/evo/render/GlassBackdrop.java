/*
 * Tracks the liquid-glass backdrop for one frame. beginFrame advances InterfaceModule's glass and
 * text-darkness springs once per outermost frame (nested frames, such as a deferred screen drawn
 * inside the HUD pass, reuse the values) and resolves the selected theme again, so a token edited
 * in the theme editor shows at once and the theme's sweep moves on; the getters report the springs
 * to the theme and the screens. classicFade is the opposite of progress: the plain strokes and
 * seams of the classic look fade out as the glass fades in. invalidateScene asks for a fresh scene
 * snapshot, which the glass surfaces refract, at the next frame.
 */
package evo.render;

import evo.Evolution;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.ThemeManager;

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
        ThemeManager themes = Evolution.getInstance().getThemeManager();
        if (themes != null) themes.commitTheme(themes.getSelectedTheme());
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
