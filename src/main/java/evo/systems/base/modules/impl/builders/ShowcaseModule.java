/*
 * Runs a camera flight around a measured build as a module toggle. Enabling measures the subject
 * (a complete selection, a flood fill from the looked-at build, or everything around the player).
 * From its extents, the field of view and the render distance, it sizes a ShotGeometry and starts
 * the ShotPlayer, hides the HUD and can start a replay recording. The player tick watches for the
 * flight finishing or being aborted and schedules the module off on the client thread. onDisable
 * then restores the HUD, stops any recording it started and reports summary plus outcome. While
 * flying, the fog and FOV events are overridden and the sky and cloud queries report what to hide.
 */
package evo.systems.base.modules.impl.builders;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.other.FogEvent;
import evo.systems.base.events.impl.other.FovEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.notify.NotificationManager;
import evo.systems.replay.ReplayManager;
import evo.systems.showcase.CameraFrame;
import evo.systems.showcase.SelectionBox;
import evo.systems.showcase.ShotGeometry;
import evo.systems.showcase.ShotPlayer;
import evo.systems.showcase.ShotStyle;
import evo.systems.showcase.StructureDetector;
import evo.systems.showcase.SubjectBounds;
import evo.util.ChatUtil;
import evo.util.color.Color;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Builder's cinematic tool. It measures the build, builds a shot path from the
 * build's own shape, flies the camera along it and optionally records the
 * flight through the replay manager.
 */
@ModuleInfo(
    name = "Showcase",
    category = Category.BUILDERS,
    description = "Finds your build, flies a cinematic path around it and saves the clip",
    restrictedOn = ServerRestriction.HOLYWORLD
)
public final class ShowcaseModule extends evo.systems.base.modules.Module {

    public static final ShowcaseModule INSTANCE = new ShowcaseModule();

    private static final String SHOT_AUTO = "Auto";
    private static final String SUMMARY_SELECTION = "Selection";
    private static final float SELECTION_OUTLINE_WIDTH = 2.0F;
    private static final int SELECTION_OUTLINE_COLOR = 0xFF4CC2FF;
    private static final int CORNER_OUTLINE_COLOR = 0xFFFFC14C;
    private static final String DETECT_BUILD = "Build";
    private static final String DETECT_AROUND = "Around Me";
    private static final String MESSAGE_NO_WORLD = "Join a world first";
    private static final String MESSAGE_NO_BUILD = "No build nearby, look at it and retry";
    private static final String SUMMARY_SEPARATOR = " - ";
    private static final String SUMMARY_BLOCKS = " blocks";
    private static final String MESSAGE_DONE = "done";
    private static final String MESSAGE_CANCELLED = "cancelled";
    private static final String MESSAGE_CRAMPED = "raise render distance to fit it all";

    /** Fewest blocks worth flying around. */
    private static final int MIN_BUILD_BLOCKS = 16;
    /**
     * Block budget passed to StructureDetector.detect in Build mode.
     */
    private static final int MAX_SCAN_BLOCKS = 40000;
    /**
     * Blocks per chunk, turning the render distance in chunks into blocks: a render distance of 12
     * gives 12 * 16 * 0.75 = 144 blocks of reach.
     */
    private static final int SECTION_SIZE = 16;

    /**
     * Share of the render distance the camera is allowed to reach from the
     * player, so it stays inside the drawn chunks.
     */
    private static final double RENDER_SAFETY = 0.75;

    /** Closest camera distance in blocks. */
    private static final double MIN_DISTANCE = 6.0;

    /** Share of the horizontal extent used as the minimum camera distance. */
    private static final double MIN_DISTANCE_FRACTION = 0.35;

    /** Margin around the build silhouette inside the frame. */
    private static final double FRAME_MARGIN = 1.1;

    /**
     * Clearance added beyond the horizontal extent is the larger of these two; for an extent of 40
     * that is 40 * 0.45 = 18, so the camera clears 58 blocks.
     */
    private static final double MIN_CLEARANCE = 6.0;
    private static final double CLEARANCE_FRACTION = 0.45;
    private static final double HALF = 0.5;
    /** Base low and high camera elevations passed to the shot geometry, in degrees. */
    private static final double LOW_ELEVATION_DEGREES = 12.0;
    private static final double HIGH_ELEVATION_DEGREES = 30.0;
    /**
     * Bounds for the base elevation times Angle, in degrees, before conversion to radians.
     */
    private static final double MIN_ELEVATION_DEGREES = 3.0;
    private static final double MAX_ELEVATION_DEGREES = 72.0;

    /**
     * Auto and the five style labels; begin turns the label into a ShotStyle, choosing by shape or
     * selection for Auto.
     */
    private final ModeSetting shot = new ModeSetting("Shot", SHOT_AUTO,
            ShotStyle.ORBIT.getLabel(), ShotStyle.SPIRAL.getLabel(), ShotStyle.CRANE.getLabel(),
            ShotStyle.FLYOVER.getLabel(), ShotStyle.DOLLY.getLabel())
        .describe(SHOT_AUTO, "Pick the path from the shape of the build")
        .describe(ShotStyle.ORBIT.getLabel(), "Rising full turn around the build")
        .describe(ShotStyle.SPIRAL.getLabel(), "Tightening spiral, best for towers")
        .describe(ShotStyle.CRANE.getLabel(), "Low start that pulls back and up")
        .describe(ShotStyle.FLYOVER.getLabel(), "Straight drone pass, best for large areas")
        .describe(ShotStyle.DOLLY.getLabel(), "Travel along the long side of the area");

    private final NumberSetting duration = (NumberSetting) new NumberSetting("Duration", 12, 4, 40, 1)
        .description("Length of the flight in seconds");
    private final NumberSetting framing = (NumberSetting) new NumberSetting("Framing", 1.0F, 0.5F, 3.0F, 0.1F)
        .description("How far the camera sits, 1 fits the build in frame");
    private final NumberSetting angle = (NumberSetting) new NumberSetting("Angle", 1.0F, 0.2F, 2.5F, 0.1F)
        .description("How steeply the camera looks down on the build");
    private final NumberSetting height = (NumberSetting) new NumberSetting("Height", 0.0F, -40.0F, 120.0F, 2.0F)
        .description("Extra camera height in blocks, 0 keeps the automatic arc");
    private final NumberSetting fov = (NumberSetting) new NumberSetting("Field Of View", 70.0F, 40.0F, 110.0F, 1.0F)
        .description("Camera field of view during the flight");

    private final ModeSetting detect = new ModeSetting("Detect", DETECT_BUILD, DETECT_AROUND)
        .describe(DETECT_BUILD, "Flood fill the placed blocks you are looking at, unless an area is selected")
        .describe(DETECT_AROUND, "Use everything within the scan radius of you");
    private final NumberSetting scanRadius = (NumberSetting) new NumberSetting("Size", 28, 8, 128, 4)
        .description("How far around the block you look at still counts as the build");

    private final BooleanSetting record = (BooleanSetting) new BooleanSetting("Record", true)
        .description("Record the flight and export it as mp4 when it ends");
    private final BooleanSetting showPlayer = (BooleanSetting) new BooleanSetting("Show Player", false)
        .description("Keep your character visible in the shot");
    private final BooleanSetting hideClouds = (BooleanSetting) new BooleanSetting("Hide Clouds", true)
        .description("Clouds cut across the frame at camera altitude, off by default");
    private final BooleanSetting noSky = (BooleanSetting) new BooleanSetting("No Sky", false)
        .description("Replace sky, clouds and fog with a flat color while filming");
    private final ColorSetting skyColor = (ColorSetting) new ColorSetting("Sky Color", new Color(0, 0, 0, 255),
            (Supplier<Boolean>) noSky::isEnabled)
        .description("Backdrop color used when the sky is off");

    /**
     * Owns the path and its timing; frame() samples it and onUpdate polls it for the end.
     */
    private final ShotPlayer flight = new ShotPlayer();

    /** Single line describing the current run, put before the outcome in the report. */
    private String summary;

    /** Result of the last run, appended to the notification once it has ended. */
    private String outcome;

    /**
     * Set by resolveSubject on every run; a selection makes Auto pick Dolly and replaces the block
     * count in the summary.
     */
    private boolean selected;
    /**
     * Set by distanceFor on every run, adding the render distance hint to the summary.
     */
    private boolean cramped;

    /** Whether the outcome describes a problem, picks a warning over an info chat message. */
    private boolean failed;
    /**
     * The HUD is shown again only if this module hid it, so a HUD the player had already hidden
     * stays hidden.
     */
    private boolean hudToggledByUs;
    /**
     * Only a recording this module started is stopped; one already running beforehand is left
     * alone.
     */
    private boolean startedRecording;

    /** The run ended itself and is being wound down through its own disable. */
    private boolean stopping;

    private ShowcaseModule() { }

    public boolean isFlying() {
        return flight.isActive();
    }

    /**
     * Whether the player model stays visible in the shot.
     */
    public boolean keepsPlayerVisible() {
        return showPlayer.isEnabled();
    }

    /**
     * Whether the sky is painted over with the sky color right now.
     */
    public boolean hidesSky() {
        return flight.isActive() && noSky.isEnabled();
    }

    /**
     * Whether the cloud layer is hidden right now, by No Sky or Hide Clouds
     * during a flight.
     */
    public boolean hidesClouds() {
        return flight.isActive() && (noSky.isEnabled() || hideClouds.isEnabled());
    }

    /**
     * Outlines the builder's area selection: the marked corners while they are
     * set, and the finished area once both are. Nothing is drawn while flying.
     *
     * @param context the world render context of the frame
     */
    public void onWorldRender(LevelRenderContext context) {
        // Both corners are null-checked on the incomplete path; the complete path reads the min
        // and max bounds directly.
        SelectionBox selection = SelectionBox.INSTANCE;

        if (mc.level == null || flight.isActive()) {
            return;
        }

        PoseStack poses = context.poseStack();
        SubmitNodeCollector nodes = context.submitNodeCollector();

        if (poses == null || nodes == null) {
            return;
        }

        // The pose stack is relative to the camera, so shifting by the negative camera position
        // lets the boxes use world coordinates; pop restores it.
        Vec3 camera = mc.getEntityRenderDispatcher().camera.position();
        poses.pushPose();
        poses.translate(-camera.x, -camera.y, -camera.z);

        if (selection.isComplete()) {
            // Selection bounds are inclusive block positions, so 1 is added to the max side to
            // cover the last block: min 0 and max 2 give a box from 0 to 3.
            outline(nodes, poses, new AABB(selection.minX(), selection.minY(), selection.minZ(),
                selection.maxX() + 1.0, selection.maxY() + 1.0, selection.maxZ() + 1.0), SELECTION_OUTLINE_COLOR);
        } else {
            outlineCorner(nodes, poses, selection.getFirst());
            outlineCorner(nodes, poses, selection.getSecond());
        }

        poses.popPose();
    }

    private static void outlineCorner(SubmitNodeCollector nodes, PoseStack poses, BlockPos corner) {
        if (corner == null) {
            return;
        }

        outline(nodes, poses, new AABB(corner.getX(), corner.getY(), corner.getZ(),
            corner.getX() + 1.0, corner.getY() + 1.0, corner.getZ() + 1.0), CORNER_OUTLINE_COLOR);
    }

    private static void outline(SubmitNodeCollector nodes, PoseStack poses, AABB shape, int color) {
        nodes.submitShapeOutline(poses, Shapes.create(shape), EvoRenderTypes.lines(),
            color, SELECTION_OUTLINE_WIDTH, false);
    }

    /**
     * Camera pose the flight samples for the current level.
     *
     * @return the sampled frame
     */
    public CameraFrame frame() {
        // Passes the current level straight through, which may be null outside a world.
        return flight.sample(mc.level);
    }

    /**
     * Sets the shot style and, when positive, the flight duration.
     *
     * @param style shot style to select
     * @param lengthSeconds shot length in seconds, ignored unless positive
     */
    public void applyShot(ShotStyle style, int lengthSeconds) {
        shot.set(style.getLabel());

        // Zero or a negative length keeps the current Duration.
        if (lengthSeconds > 0) {
            duration.setCurrent(lengthSeconds);
        }
    }

    /**
     * Showcase plays no toggle sound.
     */
    @Override
    public boolean emitsToggleSound() {
        return false;
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Clears the previous run's report state, so a stale outcome is never shown again.
        stopping = false;
        summary = null;
        outcome = null;
        failed = false;

        // Failure schedules the stop instead of disabling inside onEnable; any reason set by begin
        // is reported from onDisable.
        if (!isAvailable() || !begin()) {
            scheduleStop();
        }
    }

    @Override
    protected void onSuspend() {
        scheduleStop();
    }

    @Override
    public void onDisable() {
        // The flight is rolled back before the base disable and reported after it, once the module
        // is off.
        finish();
        super.onDisable();
        report();
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // While a queued stop is pending, this returns early so the stop is not scheduled again
        // every tick.
        if (!flight.isActive() || stopping) {
            return;
        }

        // Abort is checked before completion, so a screen opening on the last tick reports
        // cancelled rather than done.
        if (aborted()) {
            outcome = MESSAGE_CANCELLED;
            scheduleStop();
            return;
        }

        if (flight.isFinished()) {
            outcome = MESSAGE_DONE;
            scheduleStop();
        }
    }

    /**
     * Paints the fog with the configured sky color and switches fog off while
     * the sky is hidden.
     */
    @EventTarget
    public void onFog(FogEvent event) {
        if (!hidesSky()) {
            return;
        }

        event.setColor(skyColor.getColor().getRGB());
        event.setFogDisabled(true);
        // Cancelling together with the disabled fog and color replaces the normal fog for the
        // frame.
        event.setCancelled(true);
    }

    @EventTarget
    public void onFov(FovEvent event) {
        if (!flight.isActive()) {
            return;
        }

        // The field of view setting is truncated to whole degrees.
        event.setFov((int) fov.getCurrent());
        event.setCancelled(true);
    }

    /**
     * Whether the world or player is gone, a screen is open or the player is
     * dying, any of which ends the shot on the spot.
     */
    private boolean aborted() {
        return mc.level == null || mc.player == null
            || mc.gui.screen() != null || mc.player.isDeadOrDying();
    }

    /**
     * Measures the build, builds the path and rolls it; fails when there is no
     * world or no build to fly around.
     *
     * @return whether the shot is rolling
     */
    private boolean begin() {
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;

        if (level == null || player == null) {
            fail(MESSAGE_NO_WORLD);
            return false;
        }

        // An open screen would make aborted() end the flight on its first tick, so it is closed
        // first.
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }

        SubjectBounds subject = resolveSubject(level, player);

        // A subject under 16 blocks is reported the same way as no subject.
        if (subject == null || subject.blocks() < MIN_BUILD_BLOCKS) {
            fail(MESSAGE_NO_BUILD);
            return false;
        }

        // A named style is looked up by label with Orbit as fallback; Auto uses Dolly for a
        // selection and otherwise lets ShotStyle.pickFor choose from the shape.
        boolean manual = shot.is(SHOT_AUTO) ? false : true;
        ShotStyle style = manual
            ? ShotStyle.byLabel(shot.get(), ShotStyle.ORBIT)
            : selected ? ShotStyle.DOLLY : ShotStyle.pickFor(subject);

        flight.begin(geometryFor(subject, player, style), style, duration.getCurrent());
        // Records whether the HUD was visible before the flight, so finish only undoes its own
        // toggle.
        hudToggledByUs = !mc.gui.hud.isHidden();

        if (hudToggledByUs) {
            mc.gui.hud.toggle();
        }

        ReplayManager replays = ReplayManager.getInstance();
        // Recording starts only when Record is on and the replay manager is not already recording.
        startedRecording = record.isEnabled() && !replays.isRecording();

        if (startedRecording) {
            replays.startRecording();
        }

        // Builds text such as "<style label> - 240 blocks", with the render distance hint appended
        // when the shot was cramped.
        summary = style.getLabel() + SUMMARY_SEPARATOR
            + (selected ? SUMMARY_SELECTION : subject.blocks() + SUMMARY_BLOCKS)
            + (cramped ? SUMMARY_SEPARATOR + MESSAGE_CRAMPED : "");
        return true;
    }

    /** Rolls the shot back: HUD returns and the recording is exported. */
    private void finish() {
        flight.stop();

        // The HUD is toggled back only if it is still hidden, so a player who showed it mid-flight
        // does not have it hidden again.
        if (hudToggledByUs && mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }

        hudToggledByUs = false;

        if (startedRecording) {
            // The flag is cleared before stopping, so a second finish call cannot stop the
            // recording twice.
            startedRecording = false;
            ReplayManager.getInstance().stopRecording(true);
        }
    }

    /**
     * Disables the module later on the client thread instead of inside the
     * current call.
     */
    private void scheduleStop() {
        // Set before queueing so onUpdate stays quiet until the task runs; the task skips
        // setToggled if the module was already turned off by then.
        stopping = true;
        mc.execute(() -> {
            stopping = false;

            if (isEnabled()) {
                setToggled(false);
            }
        });
    }

    /**
     * Finds what the shot circles, from the saved selection, the looked at build
     * or the surroundings depending on {@link #detect}. Records whether the bounds
     * come from an area the builder marked.
     *
     * @param level level to scan
     * @param player player the scan starts from
     * @return measured build, or null when nothing was found
     */
    private SubjectBounds resolveSubject(ClientLevel level, LocalPlayer player) {
        // A complete selection always wins over the Detect mode, and the Size setting is then
        // ignored.
        if (SelectionBox.INSTANCE.isComplete()) {
            selected = true;
            return SelectionBox.INSTANCE.subject();
        }

        selected = false;
        int radius = (int) scanRadius.getCurrent();
        return detect.is(DETECT_AROUND)
            ? StructureDetector.surroundings(level, player.blockPosition(), radius)
            : StructureDetector.detect(level, player, radius, MAX_SCAN_BLOCKS);
    }

    /**
     * Builds the shot geometry from the measured build.
     *
     * @param subject measured build
     * @param player anchor for which side the shot starts on
     * @param style shot the distance is sized for
     * @return shot geometry
     */
    private ShotGeometry geometryFor(SubjectBounds subject, LocalPlayer player, ShotStyle style) {
        // Angle in radians of the player around the build centre, so the path starts on the
        // player's side.
        double side = Math.atan2(player.getZ() - subject.centerZ(), player.getX() - subject.centerX());

        return new ShotGeometry(subject.centerX(), subject.centerZ(), subject.centerY(),
            distanceFor(subject, player, style),
            elevation(LOW_ELEVATION_DEGREES), elevation(HIGH_ELEVATION_DEGREES),
            side, subject.axisAngle(), subject.axisLength(), subject.verticalExtent(), height.getCurrent());
    }

    /**
     * Camera distance that fits the build's silhouette in the field of view,
     * at least clearing its horizontal extent, scaled by Framing. The result is
     * capped so the camera stays inside the rendered distance and never goes
     * below the minimum distance.
     *
     * @param subject measured build
     * @param player source of the current distance
     * @param style shot carrying the reach factor
     * @return camera distance in blocks
     */
    private double distanceFor(SubjectBounds subject, LocalPlayer player, ShotStyle style) {
        double horizontal = subject.horizontalExtent();
        double halfFov = Math.toRadians(fov.getCurrent()) * HALF;
        // Larger of the field-of-view fit and the clearance fit, times Framing: silhouette 20 at
        // 70° gives 20 * 1.1 / tan 35° ≈ 31.4, horizontal extent 30 gives 30 + 13.5 = 43.5, so
        // 43.5 at Framing 1.
        double fitted = Math.max(
            subject.silhouette() * FRAME_MARGIN / Math.tan(halfFov),
            horizontal + Math.max(MIN_CLEARANCE, horizontal * CLEARANCE_FRACTION))
            * framing.getCurrent();
        double limit = mc.options.getEffectiveRenderDistance() * SECTION_SIZE * RENDER_SAFETY;
        double dx = player.getX() - subject.centerX();
        double dz = player.getZ() - subject.centerZ();
        // Horizontal distance from the player to the build centre, which the reach limit must also
        // cover.
        double currentDistance = Math.sqrt(dx * dx + dz * dz);
        double minimum = Math.max(MIN_DISTANCE, horizontal * MIN_DISTANCE_FRACTION);
        // Reach left after the player's distance, minus the axis length for styles that follow the
        // axis, divided by the style's reach factor: 144 - 20 = 124 at factor 2 gives 62, never
        // below the minimum.
        double fits = Math.max(minimum,
            (limit - currentDistance - (style.isFollowsAxis() ? subject.axisLength() : 0.0))
                / style.getReachFactor());

        // When the fitted distance exceeds the render limit the camera moves in,
        // and the summary asks the builder to raise the render distance.
        cramped = fits < fitted;
        // Continuing the example, min(43.5, 62) gives 43.5, not cramped; the minimum still wins
        // over a small fitted value.
        return Math.max(minimum, Math.min(fitted, fits));
    }

    /**
     * Converts a base elevation to radians with the slider multiplier applied,
     * clamped between the minimum and maximum elevation.
     *
     * @param degrees base elevation in degrees
     * @return elevation in radians
     */
    private double elevation(double degrees) {
        // At Angle 1 the bases stay 12° and 30°; at 2.5 the high one becomes 75° and is clamped to
        // 72°; at 0.2 the low one becomes 2.4° and is raised to 3°.
        return Math.toRadians(Mth.clamp(degrees * angle.getCurrent(), MIN_ELEVATION_DEGREES, MAX_ELEVATION_DEGREES));
    }

    /**
     * Records why there is no shot; reported once the module has gone off.
     *
     * @param problem reason explained in the message
     */
    private void fail(String problem) {
        outcome = problem;
        failed = true;
    }

    /** Reports the run's outcome as a notification and chat message once the module is off. */
    private void report() {
        String text;

        // Outcome is set only by fail, an abort or completion, so a run the player turned off
        // mid-flight ends without any report.
        if (outcome == null) {
            summary = null;
            failed = false;
            return;
        }

        text = summary == null ? outcome : summary + SUMMARY_SEPARATOR + outcome;
        // Captured before the fields are reset, picking a warning or info chat message.
        boolean problem = failed;

        summary = null;
        outcome = null;
        failed = false;

        notify(text);

        String message = getName() + SUMMARY_SEPARATOR + text;

        if (problem) {
            ChatUtil.displayWarning(message);
        } else {
            ChatUtil.displayInfo(message);
        }
    }

    /**
     * Shows a module notification in the evo toast style using the module glyph.
     *
     * @param message the text to show
     */
    private void notify(String message) {
        // Shows the same text as the chat message without the module name prefix, since the name
        // is the toast title.
        NotificationManager.getInstance().addCustomNotification(ModuleIcons.glyph(this), getName(), message);
    }
}
