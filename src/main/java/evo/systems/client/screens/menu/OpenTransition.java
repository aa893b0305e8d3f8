/*
 * Animates a theme switch in the click GUI. A caller sets an origin with from, then calls defer.
 * If defer returns true, the next render call captures the screen while it still shows the old
 * theme, records the area and a normalised origin, starts the tween and commits the new theme.
 * Later render calls draw the snapshot through the wipe shader at the tween's progress until it
 * finishes, then release it. All state is static, so only one sweep exists at a time.
 */
package evo.systems.client.screens.menu;

import com.mojang.blaze3d.textures.GpuTextureView;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RectF;
import evo.render.RenderContext;
import evo.render.anim.EasingCurve;
import evo.render.anim.Tween;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.util.MinecraftAccess;

import net.minecraft.client.gui.screens.Screen;

/// Plays a theme change as a sweep over the menu.
///
/// The screen is captured before the new theme is committed, and the captured
/// old pixels are then wiped away from an origin point while the new theme
/// draws underneath. Every path ends in the theme being committed, whether or
/// not the sweep can run.
public final class OpenTransition {

    private static final MotionRole ROLE = MotionRole.DELIBERATE;
    private static final EasingCurve EASING =
            EasingCurve.generate(0.32, 0.72, 0.0, 1.0);

    /// The sweep runs longer than the role's normal duration.
    private static final float DURATION_SCALE = 1.8f;

    private static final float MIN_DURATION_MS = 32f;
    private static final float CENTER = 0.5f;
    private static final float START = 0f;
    private static final float END = 1f;

    /**
     * Created with the role's base duration and retimed with the scaled duration each time a sweep
     * starts.
     */
    private static final Tween SWEEP = new Tween(ROLE.baseMillis(), EASING, END);

    /**
     * The pending origin is in screen coordinates and is NaN when unset; originX and originY below
     * are fractions of the captured area.
     */
    private static Theme pending;
    private static float pendingOriginX = Float.NaN;
    private static float pendingOriginY = Float.NaN;

    private static GpuTextureView snapshot;
    private static RectF snapshotUv;
    private static RectF snapshotRect;
    private static CornerRadii snapshotRadius;
    private static float originX = CENTER;
    private static float originY = CENTER;
    private static boolean running;

    private OpenTransition() {}

    /// Sets the sweep origin for the next capture to the centre of the rectangle.
    public static void from(RectF rectangle) {
        if (rectangle == null) return;
        pendingOriginX = rectangle.x() + rectangle.width() / 2f;
        pendingOriginY = rectangle.y() + rectangle.height() / 2f;
    }

    public static void from(BoundsCache cache) {
        if (cache == null || !cache.isValid()) return;
        pendingOriginX = cache.x() + cache.width() / 2f;
        pendingOriginY = cache.y() + cache.height() / 2f;
    }

    /// Queues the theme to be committed at the next capture.
    ///
    /// Returns `false`, leaving the commit to the caller, when there is no
    /// theme, no wipe shader, the duration is too short, or the click GUI is
    /// not open or is closing.
    public static boolean defer(Theme theme) {
        // Refuses a sweep that would be too short: a motion time of 10 ms gives 18 ms, which is
        // under MIN_DURATION_MS.
        if (theme == null || ShapeRenderer.themeWipeProgram == null || duration() < MIN_DURATION_MS)
            return false;
        Screen screen = MinecraftAccess.mc.gui.screen();
        // Deferral is refused unless the current screen is a ClickGuiScreen that is not closing;
        // the caller then commits the theme itself.
        if (!(screen instanceof ClickGuiScreen) || ((ClickGuiScreen) screen).isClosing()) return false;

        pending = theme;
        return true;
    }

    /// Draws the running sweep, then captures the given area if a theme is
    /// pending.
    public static void render(RenderContext ctx, float x, float y,
                              float w, float h, CornerRadii radii, float alpha) {
        if (running) {
            // Advances the tween toward 1; on the frame it finishes, the snapshot is released
            // instead of drawn, so that frame shows only the new theme.
            float t = SWEEP.update(END);
            if (SWEEP.isDone()) release();
            else ShapeRenderer.drawScreenWipe(ctx.pose(), snapshot, snapshotRect.x(), snapshotRect.y(),
                    snapshotRect.width(), snapshotRect.height(), snapshotRadius, snapshotUv,
                    t, originX, originY, alpha);
        }

        // Runs after the sweep block, so a fresh capture is first drawn on the following render
        // call.
        if (pending != null) capture(ctx, x, y, w, h, radii);
    }

    /// Stops any running sweep and commits a pending theme immediately.
    public static void abort() {
        // Takes the pending theme before release so it is still committed when no capture has
        // happened.
        Theme pendingTheme = pending;
        pending = null;
        release();
        if (pendingTheme != null) Evolution.getInstance().getThemeManager().commitTheme(pendingTheme);
    }

    private static void capture(RenderContext ctx, float x, float y, float w, float h,
                                CornerRadii frame) {
        Theme theme = pending;
        pending = null;
        ThemeManager themes = Evolution.getInstance().getThemeManager();

        // The snapshot is taken before commitTheme, so it holds the old theme's pixels.
        var captured = ShapeRenderer.captureScreenSnapshot();
        // Without a snapshot there is no sweep: the theme is committed at once and the origin is
        // cleared.
        if (captured == null) {
            resetOrigin();
            themes.commitTheme(theme);
            return;
        }

        snapshot = captured;
        snapshotUv = ShapeRenderer.screenUvRect(ctx.pose(), x, y, w, h);
        snapshotRect = new RectF(x, y, w, h);
        snapshotRadius = frame;
        // Origin as a fraction of the area: a pending x of 150 over an area at 100 with width 200
        // gives 0.25; with no origin set, the centre is used.
        originX = Float.isNaN(pendingOriginX) ? CENTER : (pendingOriginX - x) / w;
        originY = Float.isNaN(pendingOriginY) ? CENTER : (pendingOriginY - y) / h;
        // Clearing the pending origin keeps it from carrying over to a later theme change.
        resetOrigin();

        SWEEP.retime(duration(), EASING);
        SWEEP.jumpTo(START);
        running = true;
        themes.commitTheme(theme);
    }

    private static void release() {
        running = false;
        snapshot = null;
        snapshotUv = null;
        snapshotRect = null;
        snapshotRadius = null;
        ShapeRenderer.releaseScreenSnapshot();
    }

    private static void resetOrigin() {
        pendingOriginX = Float.NaN;
        pendingOriginY = Float.NaN;
    }

    private static float duration() {
        return HudMetrics.motion(ROLE) * DURATION_SCALE;
    }
}
