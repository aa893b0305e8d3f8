/*
 * Connects the training drills to a toggle key, a set of menu settings and the client's input,
 * tick and render events, while TrainingManager.INSTANCE holds all run state. Every player tick
 * copies the current setting values into the manager and then ticks it, and the key does the same
 * copy before starting a drill, so a run always uses what the menu shows. Clicks and world
 * rendering are passed straight through to the manager. The overlay handler reads the manager's
 * state to draw either a timed HUD strip for the active drill or, after a run ends, a fading
 * result card.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.Theme;
import evo.systems.base.training.TrainingDrill;
import evo.systems.base.training.TrainingManager;
import evo.systems.base.training.TrainingResult;
import evo.systems.base.training.TrainingType;
import evo.util.color.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

/**
 * Module shell for the training drills. Owns the start/stop key bind and the drill settings,
 * forwarding events to {@link TrainingManager}, which owns the actual run.
 */
@ModuleInfo(name = "Trainer", category = Category.MISC, description = "Aim, totem and anchor training drills")
public final class TrainerModule extends Module {
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final TrainerModule INSTANCE = new TrainerModule();

    /**
     * Initial key code for the open bind; onKey treats a key code of -1 as unbound instead.
     */
    private static final int DEFAULT_OPEN_KEY = 80;
    private static final float HUD_TOP_OFFSET = 14f;
    private static final float PANEL_HEIGHT = 32f;
    private static final float PANEL_PADDING = 9f;
    private static final float PANEL_RADIUS = 5f;
    private static final float DIVIDER_WIDTH = 0.6f;
    private static final float DIVIDER_HEIGHT = 14f;
    private static final float VALUE_LABEL_GAP = 2f;
    private static final float PROGRESS_HEIGHT = 1.5f;
    private static final CornerRadii PROGRESS_RADIUS = RadiusFactory.pill(PROGRESS_HEIGHT);
    /**
     * Works out to 3, placing the progress bar just above the panel's rounded bottom edge.
     */
    private static final float PROGRESS_INSET = PANEL_RADIUS - 2f;
    private static final int ACCENT_SECTION = 1;
    private static final float SUMMARY_CENTER_OFFSET = 40f;
    /**
     * Summary card spacing is derived from the run panel's values: padding 15, radius 7, and a
     * line gap of 9.
     */
    private static final float SUMMARY_PADDING = PANEL_PADDING + 6f;
    private static final float SUMMARY_RADIUS = PANEL_RADIUS + 2f;
    private static final float SUMMARY_LINE_GAP = PANEL_PADDING;
    private static final float SUMMARY_MIN_WIDTH = 150f;
    private static final float LINE_GAP = 4f;
    /**
     * Header colour used in place of the theme colour when the last run set a personal best.
     */
    private static final int RECORD_COLOR = 0xFF4FD8FF;
    private static final int NEUTRAL_COLOR = 0xFFFFFFFF;
    /**
     * BETTER_COLOR marks a positive delta (faster than average) and WORSE_COLOR a negative one.
     */
    private static final int BETTER_COLOR = 0xFF63E05A;
    private static final int WORSE_COLOR = 0xFFE8654F;
    /** Milliseconds per second. */
    private static final float SECONDS = 1000f;

    private final KeyBindSetting openKey = (KeyBindSetting) new KeyBindSetting("Open Key", DEFAULT_OPEN_KEY).description("Starts or stops the selected drill");
    /**
     * onKey maps only "Tracking" to TrainingType.TRACKING, so any other mode value starts a
     * flicking drill.
     */
    private final ModeSetting drill = (ModeSetting) new ModeSetting("Drill", "Flicking", "Tracking")
            .describe("Flicking", "Snap onto targets that pop up one at a time")
            .describe("Tracking", "Hold your crosshair on a moving target")
            .description("Which drill the key starts");
    /**
     * pushSettings truncates this to an int; the step of 1 keeps the slider on whole values.
     */
    private final NumberSetting targetCount = (NumberSetting) new NumberSetting("Targets", 3f, 1f, 6f, 1f).description("How many targets are alive at once");
    private final NumberSetting targetSize = (NumberSetting) new NumberSetting("Target size", 0.8f, 0.3f, 2.5f, 0.1f).description("Edge length of a target in blocks");
    private final NumberSetting distance = (NumberSetting) new NumberSetting("Distance", 3f, 1f, 50f, 0.5f).description("Distance to the plane targets spawn on");
    private final NumberSetting fieldSize = (NumberSetting) new NumberSetting("Field size", 6f, 1f, 40f, 0.5f).description("Edge length of the square field targets spawn in");
    private final NumberSetting trackSpeed = (NumberSetting) new NumberSetting("Track speed", 3f, 0.5f, 12f, 0.5f).description("How fast the tracking target strafes, in blocks per second");
    /**
     * Held in seconds and multiplied by SECONDS in pushSettings, so the default 30 becomes 30000
     * ms.
     */
    private final NumberSetting duration = (NumberSetting) new NumberSetting("Duration", 30f, 5f, 180f, 5f).description("Length of a run in seconds");

    private TrainerModule() { }

    @Override
    public void onDisable() {
        // The manager is stopped after the base disable, so a disabled module never leaves a run
        // active.
        super.onDisable();
        TrainingManager.INSTANCE.stop();
    }

    private void pushSettings() {
        TrainingManager manager = TrainingManager.INSTANCE;
        manager.setTargetCount((int) targetCount.getCurrent());
        manager.setTargetSize(targetSize.getCurrent());
        manager.setDistance(distance.getCurrent());
        manager.setFieldSize(fieldSize.getCurrent());
        manager.setTrackSpeed(trackSpeed.getCurrent());
        // Example: a duration of 45 gives (long) (45 * 1000f) = 45000 ms.
        manager.setDurationMillis((long) (duration.getCurrent() * SECONDS));
    }

    /** Starts a drill, pushing the current menu settings first. */
    public void startDrill(TrainingType type) {
        // Pushing first means the run starts with current menu values rather than those copied on
        // the last tick.
        pushSettings();
        TrainingManager.INSTANCE.start(type);
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // Returns when the bind is unset, the event is not a press of that key, or no world is
        // loaded, so drills never start from a menu without a level.
        if (openKey.getKeyCode() == -1 || !event.isKeyDown(openKey.getKeyCode()) || mc.level == null) {
            return;
        }
        // The same key toggles: it stops an active run, otherwise it starts whichever drill the
        // mode setting selects.
        if (TrainingManager.INSTANCE.isRunning()) {
            TrainingManager.INSTANCE.stop();
        } else {
            startDrill(drill.is("Tracking") ? TrainingType.TRACKING : TrainingType.FLICKING);
        }
    }

    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        // Forwarded without any check; the manager gets the raw button and action codes.
        TrainingManager.INSTANCE.onClick(event.getButton(), event.getAction());
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // Settings are read live each tick so sliders retune an active run without a restart.
        pushSettings();
        // Ticking only after the push means this tick already sees any slider change.
        TrainingManager.INSTANCE.tick();
    }

    /** Draws the running drill's world geometry relative to the camera. */
    public void onWorldRender(LevelRenderContext context) {
        // Skips all work unless the module is enabled, a run is active, and both player and level
        // exist.
        if (!isEnabled() || !TrainingManager.INSTANCE.isRunning() || mc.player == null || mc.level == null) {
            return;
        }
        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null || mc.getEntityRenderDispatcher().camera == null) {
            return;
        }
        // The camera position is passed on so the manager can draw its geometry relative to the
        // camera.
        Vec3 cameraPos = mc.getEntityRenderDispatcher().camera.position();
        TrainingManager.INSTANCE.renderWorld(stack, collector, cameraPos);
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (mc.level == null || mc.player == null) {
            return;
        }
        EvoGraphics context = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        float screenWidth = mc.getWindow().getGuiScaledWidth();

        TrainingDrill active = TrainingManager.INSTANCE.getActiveDrill();
        // An active drill takes priority; the result card is drawn only when no run is active and
        // the manager reports a fresh result.
        if (active != null) {
            drawRunHud(context, theme, screenWidth, active);
        } else if (TrainingManager.INSTANCE.hasFreshResult()) {
            drawSummary(context, screenWidth);
        }
    }

    private void drawRunHud(EvoGraphics graphics, Theme theme, float screenWidth, TrainingDrill drill) {
        SizedFont title = Fonts.SEMIBOLD.getFont(11);
        SizedFont value = Fonts.MEDIUM.getFont(5);
        long durationMillis = TrainingManager.INSTANCE.getDurationMillis();
        // Clamped at zero so an overrun never shows negative time. Example: 30000 ms duration and
        // 12500 ms elapsed leave 17500 ms, passed on as 17.5 seconds.
        long remainingMs = Math.max(0, durationMillis - drill.getElapsedMillis());
        String[][] sections = drill.getHudSections(remainingMs / SECONDS);

        float[] widths = new float[sections.length];
        float totalWidth = 0f;
        for (int i = 0; i < sections.length; i++) {
            // Each section is read as a label at index 0 and a value at index 1; its width is the
            // wider of the two plus padding on both sides, e.g. 30 + 18 = 48.
            widths[i] = Math.max(title.width(sections[i][0]), value.width(sections[i][1])) + PANEL_PADDING * 2;
            totalWidth += widths[i];
        }
        // Thin dividers sit only between sections, so n sections add n - 1 divider widths.
        totalWidth += DIVIDER_WIDTH * (sections.length - 1);

        // Centres the whole strip horizontally at a fixed distance from the top.
        float panelX = screenWidth / 2f - totalWidth / 2f;
        float panelY = HUD_TOP_OFFSET;
        ShapeRenderer.drawShadow(graphics.pose(), panelX, panelY, totalWidth, PANEL_HEIGHT, PANEL_PADDING,
                RadiusFactory.uniform(PANEL_RADIUS), theme.getColor().mulAlpha(0.11f));
        ShapeRenderer.drawAcrylicHud(graphics.pose(), panelX, panelY, totalWidth, PANEL_HEIGHT,
                RadiusFactory.uniform(PANEL_RADIUS), Color.WHITE);

        Color labelDim = theme.getWhite().withAlpha(0.42f);
        Color dividerColor = theme.getWhite().withAlpha(0.13f);
        float labelY = panelY + PANEL_PADDING;
        // The value line sits directly under the label using the title font's height plus a small
        // gap.
        float valueY = labelY + title.height() + VALUE_LABEL_GAP;
        float cursor = panelX;
        for (int i = 0; i < sections.length; i++) {
            float centerX = cursor + widths[i] / 2f;
            // Only the section at ACCENT_SECTION gets the theme colour for its label; the others
            // use the theme's white.
            Color color = i == ACCENT_SECTION ? theme.getColor() : theme.getWhite();
            graphics.drawText(title, sections[i][0], centerX - title.width(sections[i][0]) / 2f, labelY, color);
            graphics.drawText(value, sections[i][1], centerX - value.width(sections[i][1]) / 2f, valueY, labelDim);
            cursor += widths[i];
            // A divider follows every section but the last, and the cursor skips past it so the
            // next section starts after it.
            if (i < sections.length - 1) {
                graphics.drawRect(cursor, panelY + PANEL_PADDING, DIVIDER_WIDTH, DIVIDER_HEIGHT, dividerColor);
                cursor += DIVIDER_WIDTH;
            }
        }

        // Bottom accent bar that drains as the timed run elapses.
        if (durationMillis > 0) {
            // With the constants this is 14 + 32 - 3 - 1.5 = 41.5.
            float barY = panelY + PANEL_HEIGHT - PROGRESS_INSET - PROGRESS_HEIGHT;
            float barX = panelX + PANEL_PADDING;
            float barWidth = totalWidth - PANEL_PADDING * 2;
            // Fraction of time left, so the bar shrinks as time passes; 17500 of 30000 ms fills
            // about 58% of the track.
            float progress = (float) remainingMs / durationMillis;
            graphics.drawSurface(SurfaceKind.CONTROL, barX, barY, barWidth, PROGRESS_HEIGHT, PROGRESS_RADIUS,
                    theme.getWhite().withAlpha(0.1f));
            // A dim full-width track is drawn first, then the accent fill on top with its width
            // scaled by progress.
            graphics.drawRoundedRect(barX, barY, barWidth * progress, PROGRESS_HEIGHT, PROGRESS_RADIUS, theme.getColor());
        }
    }

    private void drawSummary(EvoGraphics graphics, float screenWidth) {
        TrainingResult result = TrainingManager.INSTANCE.getLastResult();
        if (result == null) {
            return;
        }
        float fade = TrainingManager.INSTANCE.getResultFade();
        // A fade at or below zero means the card is fully hidden, so drawing is skipped.
        if (fade <= 0f) {
            return;
        }
        boolean record = TrainingManager.INSTANCE.isLastResultWasRecord();
        float deltaPercent = TrainingManager.INSTANCE.getLastResultDeltaPercent();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        SizedFont header = Fonts.ROUND_BOLD.getFont(15);
        SizedFont big = Fonts.SEMIBOLD.getFont(22);
        SizedFont sub = Fonts.MEDIUM.getFont(7);

        String headerText = record ? "PERSONAL BEST" : "RUN COMPLETE";
        String scoreText = formatScore(result);
        // A delta of exactly zero gives an empty string and the line is left out. Example: 12.4
        // prints "12% faster than average" and -7 prints "7% slower than average".
        String deltaText = deltaPercent == 0f ? "" : String.format("%.0f%% %s than average",
                Math.abs(deltaPercent), deltaPercent > 0 ? "faster" : "slower");

        // Width is the widest of the three lines plus padding, but never below 150.
        float panelWidth = Math.max(SUMMARY_MIN_WIDTH, Math.max(header.width(headerText),
                Math.max(big.width(scoreText), sub.width(deltaText))) + SUMMARY_PADDING * 2);
        // The delta line's height and gap are added only when there is delta text to show.
        float panelHeight = SUMMARY_PADDING * 2 + header.height() + big.height() + SUMMARY_LINE_GAP
                + (deltaText.isEmpty() ? 0f : sub.height() + SUMMARY_LINE_GAP);
        float panelX = screenWidth / 2f - panelWidth / 2f;
        // The card is placed a little above the vertical centre of the scaled window.
        float panelY = mc.getWindow().getGuiScaledHeight() / 2f - SUMMARY_CENTER_OFFSET;

        // This one colour drives the header text, the shadow and the border, so a record tints the
        // whole card.
        Color headerColor = record ? new Color(RECORD_COLOR) : theme.getColor();
        ShapeRenderer.drawShadow(graphics.pose(), panelX, panelY, panelWidth, panelHeight,
                13f, RadiusFactory.uniform(SUMMARY_RADIUS),
                headerColor.mulAlpha(0.16f * fade));
        // Every colour on the card is multiplied by fade, so the whole card fades out together.
        ShapeRenderer.drawAcrylicHud(graphics.pose(), panelX, panelY, panelWidth, panelHeight,
                RadiusFactory.uniform(SUMMARY_RADIUS), Color.WHITE.mulAlpha(fade));
        ShapeRenderer.drawRoundedBorder(graphics.pose(), panelX, panelY, panelWidth, panelHeight,
                HudMetrics.borderRim(), RadiusFactory.uniform(SUMMARY_RADIUS), headerColor.mulAlpha(0.38f * fade));

        float cursorY = panelY + SUMMARY_PADDING;
        graphics.drawText(header, headerText, screenWidth / 2f - header.width(headerText) / 2f, cursorY,
                headerColor.mulAlpha(fade));
        // Each line moves the cursor down by its font height plus the shared line gap.
        cursorY += header.height() + SUMMARY_LINE_GAP;
        graphics.drawText(big, scoreText, screenWidth / 2f - big.width(scoreText) / 2f, cursorY, theme.getWhite().mulAlpha(fade));
        cursorY += big.height() + SUMMARY_LINE_GAP;
        if (!deltaText.isEmpty()) {
            Color deltaColor = new Color(deltaPercent > 0 ? BETTER_COLOR : WORSE_COLOR).mulAlpha(fade);
            graphics.drawText(sub, deltaText, screenWidth / 2f - sub.width(deltaText) / 2f, cursorY, deltaColor);
        }
    }

    private String formatScore(TrainingResult result) {
        // Percent-scored drills show the score as a rounded percentage, e.g. "87% on target"; all
        // others are shown as rounded milliseconds, e.g. 243.6 becomes "244ms".
        if (result.getType().getScoreKind() == TrainingType.ScoreKind.PERCENT) {
            return String.format("%.0f%% on target", result.getScore());
        }
        return String.format("%.0fms", result.getScore());
    }
}
