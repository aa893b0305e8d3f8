/*
 * Draws, in the world, a floating window in front of each nearby player who has an Evolution menu
 * view or a watch-together video session, and poses that player's arms and head toward it. On each
 * overlay render, onRender sorts players farthest first and filters them by visibility, range and
 * line of sight. For each one left it projects an anchor in front of the chest and hands a drawing
 * callback to drawWorldPanel, which swaps in the last world projection and modelview so the
 * callback's flat panel-unit drawing lands in 3D. drawWindow rebuilds a schematic of the remote
 * menu from the View's fields, while drawVideoWindow and the corner drawScreenPlayer share
 * drawVideoArea and drawProgress. The model hooks applyPose and hidesHeldItems read the same
 * services through holdPose, so the pose fades in and out with the window.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.Render3D;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.Theme;
import evo.systems.media.watch.VideoPlayer;
import evo.systems.media.watch.WatchTogetherService;
import evo.systems.social.GuiPresenceService;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Draws the Evolution menu or shared YouTube video another player has open as a window
 * in front of them, poses their arms as if holding it, and shows the local video in a
 * corner-of-screen player.
 */
@ModuleInfo(name = "GuiPresence", category = Category.RENDER, description = "Shows the Evolution menu or YouTube video other users are holding; .watch <link> to share one")
public final class GuiPresenceModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance. The static pose hooks read its enabled state and settings through
     * this field, and the private constructor keeps it the only one.
     */
    public static final GuiPresenceModule INSTANCE = new GuiPresenceModule();

    /** Fraction of the player's height at which the window hangs. */
    private static final float ANCHOR_HEIGHT_RATIO = 0.6F;

    /** Forward offset so the window hangs in front of the face, not inside the head. */
    private static final float ANCHOR_FORWARD = 0.85F;

    /** Fade band before the range edge so the window does not pop at the cutoff. */
    private static final float DISTANCE_FADE_RANGE = 6.0F;

    /** Base world width of the window, in blocks. */
    private static final float PANEL_WORLD_WIDTH = 1.0F;

    /**
     * Name given to the lazily created projection buffer used for world-space panels.
     */
    private static final String PANEL_PROJECTION_NAME = "evolution_gui_presence";

    /** How exaggerated the cursor offset looks on the posed arm (1 = literal). */
    private static final float POSE_EMPHASIS = 1.4F;

    /** Max yaw/pitch deviation of the arm, radians - keeps poses readable. */
    private static final float POSE_LIMIT = 0.75F;

    /** Base arm pitch lift, degrees, when the cursor is centered. */
    private static final float POINT_ARM_LIFT = 67.5F;

    /** Inward yaw - arms come in from the shoulders, not out in a vulture stance. */
    private static final float POINT_ARM_INWARD = 15.0F;

    /**
     * Pitch lift, in degrees, of the left arm that holds the window; unlike the pointing arm it
     * ignores the cursor.
     */
    private static final float HOLD_ARM_LIFT = 70.0F;

    /**
     * Yaw, in degrees, of the holding left arm; it is applied with the opposite sign to the right
     * arm's inward yaw, so the two arms converge.
     */
    private static final float HOLD_ARM_INWARD = 25.0F;

    /** Head pitch toward the window, degrees, before the follow fraction is applied. */
    private static final float HEAD_TILT = 22.5F;

    /** Fraction of the head's target rotation it follows. */
    private static final float HEAD_FOLLOW = 0.5F;

    /** Forward push of the pointing arm while pressing - the "poke" in the animation. */
    private static final float POKE_DEPTH = 1.2F;

    /** Pose strength from which held items are hidden. */
    private static final float HELD_ITEM_VISIBLE = 0.5F;

    /**
     * Window size in panel units. All layout below is measured in these units and scaled to blocks
     * in drawWorldPanel, so at Scale 1 the 104-unit width spans one block and the height about
     * 0.625 blocks.
     */
    private static final float WINDOW_WIDTH = 104F;
    private static final float WINDOW_HEIGHT = 65F;
    private static final float WINDOW_RADIUS = 4F;
    private static final float WINDOW_SHADOW = 6F;
    /**
     * Base alpha of the window fill, multiplied by the combined fade in drawWindow and
     * drawVideoWindow.
     */
    private static final float WINDOW_ALPHA = 0.94F;
    private static final float BORDER_THICKNESS = 0.6F;
    /**
     * Gap between the window edge and every content region, on all four sides.
     */
    private static final float OUTER_PAD = 3.2F;

    /**
     * Spacing of the menu schematic in panel units; drawWindow derives every region from these
     * values and the window size.
     */
    private static final float GUTTER = 2.6F;
    /**
     * Cap on the expanded sidebar at 30% of the window, i.e. 31.2 units; expandedSidebarWidth
     * never returns more than this.
     */
    private static final float SIDEBAR_WIDTH = WINDOW_WIDTH * 0.30F;
    private static final float SIDEBAR_COLLAPSED_WIDTH = 6.6F;
    private static final float HEADER_HEIGHT = 5.4F;
    private static final float HEADER_GAP = 2.4F;
    private static final float FOOTER_HEIGHT = 2.6F;
    private static final float FOOTER_GAP = 2.0F;
    private static final float LANE_WIDTH = 1.3F;

    /**
     * Corner radii of the sidebar and video area, the cards and the small chips.
     */
    private static final float PANEL_RADIUS = 2.4F;
    private static final float CARD_RADIUS = 1.8F;
    private static final float CHIP_RADIUS = 0.9F;
    private static final float ROW_GAP = 0.6F;
    private static final float ROW_INSET = 0.7F;
    private static final float LOGO_HEIGHT = 4.7000003F;
    private static final float LOGO_GAP = 3.1000001F;
    private static final float ACCENT_WIDTH = 1.0F;
    private static final float ACCENT_HEIGHT_RATIO = 0.5F;
    private static final float ICON_INSET = 2.0F;
    private static final float LABEL_GAP = 1.4F;
    private static final float ICON_FONT = 3.4F;
    private static final float LABEL_FONT = 3.4F;
    private static final float TITLE_FONT = 3.8F;
    private static final int CARD_COLUMNS = 2;
    /**
     * Smallest share of the lane the scroll thumb takes when the list overflows, so the thumb
     * never drops below 18% of the lane.
     */
    private static final float MIN_THUMB = 0.18F;
    private static final float CARD_HEIGHT = 8.6F;
    private static final float CARD_GAP = 2.2F;
    private static final float CARD_TITLE_INSET = 2.0F;
    private static final float CARD_TITLE_WIDTH = 0.42F;
    private static final float CARD_TITLE_HEIGHT = 1.3F;
    private static final float CARD_TOGGLE_WIDTH = 4.6F;
    private static final float CARD_TOGGLE_HEIGHT = 2.4F;
    private static final float SEARCH_RATIO = 0.46F;
    private static final float SEARCH_HEIGHT = 3.8F;
    private static final float TOGGLE_SIZE = 3.4F;
    private static final float TOGGLE_GAP = 1.0F;
    private static final float FOOTER_DOT = 1.8F;
    private static final float FOOTER_BAR_WIDTH = 16.0F;
    private static final float FOOTER_BAR_HEIGHT = 1.2F;
    private static final float FOOTER_BAR_GAP = 2.0F;
    /**
     * Absolute minimum thumb height in panel units, applied after MIN_THUMB in drawScrollLane
     * unless the lane itself is shorter.
     */
    private static final float THUMB_MIN = 6F;
    private static final float CURSOR_SIZE = 2.6F;
    private static final float CURSOR_RING_SIZE = 5.2F;
    private static final float CURSOR_POKE_SIZE = 8F;

    /**
     * Alpha multipliers stacked on top of the window fade; each color's final alpha is the fade
     * times one of these.
     */
    private static final float SURFACE_ALPHA = 0.55F;
    private static final float CARD_ALPHA = 0.70F;
    private static final float SUBTEXT_ALPHA = 0.35F;
    private static final float FAINT_ALPHA = 0.18F;
    private static final float SELECTED_ALPHA = 0.22F;
    private static final float CURSOR_RING_ALPHA = 0.30F;

    /**
     * Fixed cursor point used for the pose while a player only watches a video: horizontally
     * centered and slightly below center.
     */
    private static final float WATCH_POINT_X = 0.5F;
    private static final float WATCH_POINT_Y = 0.55F;

    /**
     * The screen player's frame height is its width divided by this ratio, e.g. a width of 180
     * gives a height of 101.25.
     */
    private static final float VIDEO_ASPECT = 16F / 9F;
    private static final float VIDEO_TITLE_FONT = 4.2F;
    private static final float VIDEO_STATUS_FONT = 3.2F;
    private static final float VIDEO_STATUS_GAP = 1.6F;
    private static final float VIDEO_STATUS_INSET = 4F;
    private static final float VIDEO_PROGRESS_HEIGHT = 1.2F;
    private static final float PAUSE_BAR_WIDTH = 0.7F;
    private static final float PAUSE_BAR_GAP = 0.8F;
    /**
     * Suffix that FittedText appends after cutting a title.
     */
    private static final String TITLE_ELLIPSIS = "...";
    private static final String STATUS_LOADING = "Loading";
    private static final String STATUS_FAILED = "Unavailable";
    private static final String STATUS_IDLE = "YouTube";
    private static final String VIDEO_FALLBACK_TITLE = "YouTube";

    /**
     * Screen player measurements, in GUI-scaled pixels rather than panel units.
     */
    private static final float OVERLAY_MARGIN = 8F;
    private static final float OVERLAY_RADIUS = 5F;
    private static final float OVERLAY_SHADOW = 10F;
    private static final float OVERLAY_PAD = 3F;
    private static final float OVERLAY_TITLE_FONT = 7F;
    private static final float OVERLAY_TIME_FONT = 6F;
    private static final float OVERLAY_TEXT_GAP = 3F;
    private static final float OVERLAY_PROGRESS_HEIGHT = 2F;

    /**
     * Minutes, then zero-padded seconds. Minutes are not wrapped into hours, so 3725 seconds shows
     * as 62:05.
     */
    private static final String TIME_FORMAT = "%d:%02d";
    private static final String TIME_SEPARATOR = " / ";
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long SECONDS_PER_MINUTE = 60L;

    /**
     * Read only through isSharing; none of this class's drawing depends on it.
     */
    private final BooleanSetting share = (BooleanSetting) new BooleanSetting("Share", true)
            .description("Broadcast the menu you have open to nearby Evolution users");
    /**
     * Checked in drawWindow before drawCursor. The arm pose still follows the remote cursor when
     * this is off.
     */
    private final BooleanSetting cursor = (BooleanSetting) new BooleanSetting("Cursor", true)
            .description("Draw the pointer of the player you are watching");
    /**
     * Gates holdPose, so turning it off stops both the arm posing and the hiding of held items.
     */
    private final BooleanSetting pose = (BooleanSetting) new BooleanSetting("Hold Pose", true)
            .description("Pose the player holding the menu and pointing at their cursor");
    /**
     * Range cutoff in blocks. onRender also fades windows out over the last DISTANCE_FADE_RANGE
     * blocks before it.
     */
    private final NumberSetting distance = (NumberSetting) new NumberSetting("Distance", 32F, 8F, 64F, 2F)
            .description("Maximum distance to render other menus");
    /**
     * Multiplies the world width of every panel through panelScale in drawWorldPanel.
     */
    private final NumberSetting scale = (NumberSetting) new NumberSetting("Scale", 1F, 0.4F, 2F, 0.05F)
            .description("Size multiplier for the rendered menu");
    /**
     * Read only through playsNearbyVideo; nothing in this class plays audio.
     */
    private final BooleanSetting nearbyVideo = (BooleanSetting) new BooleanSetting("Nearby Video", true)
            .description("Play the YouTube video the nearest player is holding, with distance-faded sound");
    private final NumberSetting videoVolume = (NumberSetting) new NumberSetting("Video Volume", 0.8F, 0F, 1F, 0.05F)
            .description("Volume of shared YouTube videos");
    /**
     * Gates drawScreenPlayer; when it is off, overlayPlayer is not even queried.
     */
    private final BooleanSetting screenPlayer = (BooleanSetting) new BooleanSetting("Screen Player", true)
            .description("Show the video you play or joined in the corner of the screen");
    /**
     * Width in GUI-scaled pixels of the screen player's video frame; the outer box adds
     * OVERLAY_PAD on each side.
     */
    private final NumberSetting playerSize = (NumberSetting) new NumberSetting("Player Size", 180F, 100F, 360F, 10F)
            .description("Width of the on-screen video player");
    /**
     * Output vector reused by ProjectionUtil.projectToGui; only its success flag is used here.
     */
    private final Vector3f screen = new Vector3f();
    /**
     * Separate caches for the world panel title and the screen player title, so drawing both in
     * one frame does not keep evicting a single cache.
     */
    private final FittedText panelTitle = new FittedText();
    private final FittedText overlayTitle = new FittedText();
    /**
     * Change key and cached string for timeText. The key is never negative for non-negative times,
     * so the starting value of -1 forces the first call to format.
     */
    private long overlayTimeKey = -1L;
    private String overlayTime = "";
    /**
     * Created on first use by panelProjection and shared by all instances. It stays null after a
     * failed creation, so the next call retries.
     */
    private static ProjectionMatrixBuffer panelProjection;

    private GuiPresenceModule() {
    }

    /** Whether the menu we have open is broadcast to nearby users. */
    public boolean isSharing() {
        return this.share.isEnabled();
    }

    public float getMaxDistance() {
        // Current Distance setting in blocks, also used by onRender as the cutoff.
        return this.distance.getCurrent();
    }

    public float getVideoVolume() {
        return this.videoVolume.getCurrent();
    }

    public boolean playsNearbyVideo() {
        return this.nearbyVideo.isEnabled();
    }

    /** Pose strength and the cursor position the pointing arm aims at. */
    private record HoldPose(float blend, float cursorX, float cursorY, boolean pressed) {
    }

    /**
     * Poses the arms of a player holding an Evolution menu - menu <em>or</em> video - or
     * leaves the model untouched, blending by the window's fade so posing eases in and
     * out with the panel.
     */
    public static void applyPose(PlayerModel model, AvatarRenderState state) {
        // Null when posing is off, there is no level, the id is not a player, or nothing is held;
        // the model then keeps the pose the renderer already set.
        HoldPose held = holdPose(state.id);
        if (held == null) {
            return;
        }
        float blend = held.blend();
        // Maps the 0..1 cursor to a signed offset around the window center: 0.9 gives 0.4 * 1.4 =
        // 0.56 rad. With the cursor inside 0..1 the result stays within ±0.7, so the ±0.75 clamp
        // only acts on out-of-range cursors.
        float cursorX = Mth.clamp((held.cursorX() - 0.5F) * POSE_EMPHASIS, -POSE_LIMIT, POSE_LIMIT);
        float cursorY = Mth.clamp((held.cursorY() - 0.5F) * POSE_EMPHASIS, -POSE_LIMIT, POSE_LIMIT);

        // The right arm aims the way the cursor sits in the window (points down when the
        // cursor sits low in the panel); the left holds the window.
        model.rightArm.xRot = Mth.lerp(blend, model.rightArm.xRot, -(radians(POINT_ARM_LIFT) - cursorY));
        model.rightArm.yRot = Mth.lerp(blend, model.rightArm.yRot, -radians(POINT_ARM_INWARD) + cursorX);
        model.rightArm.zRot = Mth.lerp(blend, model.rightArm.zRot, 0F);
        // While pressing, the arm moves POKE_DEPTH model units along negative z; on release it
        // lerps back to 0.
        model.rightArm.z = Mth.lerp(blend, model.rightArm.z, held.pressed() ? -POKE_DEPTH : 0F);

        // The left arm's target ignores the cursor entirely: a fixed lift, and a positive yaw that
        // mirrors the sign of the right arm's inward yaw.
        model.leftArm.xRot = Mth.lerp(blend, model.leftArm.xRot, -radians(HOLD_ARM_LIFT));
        model.leftArm.yRot = Mth.lerp(blend, model.leftArm.yRot, radians(HOLD_ARM_INWARD));
        model.leftArm.zRot = Mth.lerp(blend, model.leftArm.zRot, 0F);

        // Look down at the window, following the cursor.
        model.head.xRot = Mth.lerp(blend, model.head.xRot, (radians(HEAD_TILT) + cursorY) * HEAD_FOLLOW);
        model.head.yRot = Mth.lerp(blend, model.head.yRot, cursorX * HEAD_FOLLOW);
        model.head.zRot = Mth.lerp(blend, model.head.zRot, 0F);
    }

    /** Whether a player holding our window is posed strongly enough to hide held items. */
    public static boolean hidesHeldItems(int entityId) {
        HoldPose held = holdPose(entityId);
        // Items hide only from half blend upward, so they stay visible for the first half of the
        // fade-in and reappear halfway through the fade-out.
        return held != null && held.blend() >= HELD_ITEM_VISIBLE;
    }

    private static HoldPose holdPose(int entityId) {
        // Both the module and the Hold Pose setting gate every caller, including hidesHeldItems.
        if (!INSTANCE.isEnabled() || !INSTANCE.pose.isEnabled()) {
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        Entity entity = client.level.getEntity(entityId);
        if (!(entity instanceof AbstractClientPlayer player)) {
            return null;
        }
        // A menu view takes priority over a video session. A zero fade counts as not held, so a
        // fully faded view falls through to the session check.
        GuiPresenceService.View view = GuiPresenceService.viewOf(player);
        if (view != null && view.fade() > 0F) {
            GuiPresenceService.Frame frame = view.frame();
            return new HoldPose(view.fade(), frame.cursorX(), frame.cursorY(), frame.pressed());
        }
        // Watching a video holds a window too: fixed aim, no press.
        WatchTogetherService.Session session = WatchTogetherService.sessionOf(player);
        if (session != null && session.fade() > 0F) {
            // Aim is fixed at WATCH_POINT and never pressed, so a watcher's arm holds still
            // instead of tracking a cursor.
            return new HoldPose(session.fade(), WATCH_POINT_X, WATCH_POINT_Y, false);
        }
        return null;
    }

    private static float radians(float degrees) {
        // Degrees to radians, e.g. POINT_ARM_LIFT of 67.5 becomes about 1.178.
        return degrees * Mth.DEG_TO_RAD;
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        // Both are dereferenced below. Before a world is loaded nothing runs, not even the frame
        // update.
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Called before the screen check, so it runs even on frames where no window is drawn.
        WatchTogetherService.updateFrames();
        // Nothing is drawn while a screen other than chat is open.
        if (mc.gui.screen() != null && !(mc.gui.screen() instanceof ChatScreen)) {
            return;
        }
        EvoGraphics graphics = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        float maxDistance = this.distance.getCurrent();
        // In first person our own player is skipped entirely by the filter below.
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        // Farthest first, so nearer windows draw on top.
        List<AbstractClientPlayer> players = new ArrayList<>(mc.level.players());
        // Sorting by negative squared distance puts the farthest first without square roots;
        // sorting a copy leaves the level's own list untouched.
        players.sort(Comparator.comparingDouble(player -> -mc.player.distanceToSqr(player)));

        for (AbstractClientPlayer player : players) {
            boolean self = player == mc.player;
            // Skips ourselves in first person, spectators, and others hidden from us. Our own
            // entry still passes in third person, so a video we watch can be drawn on us.
            if (self && firstPerson || player.isSpectator() || !self && player.isInvisibleTo(mc.player)) {
                continue;
            }
            // Distance from our player, not from the camera, drives both the cutoff and the fade.
            float distanceTo = mc.player.distanceTo(player);
            if (distanceTo > maxDistance) {
                continue;
            }

            // Our own menu is not drawn; a video we watch still is.
            GuiPresenceService.View view = self ? null : GuiPresenceService.viewOf(player);
            // A session is looked up only when there is no view, so a menu view wins over a video
            // for the same player, matching holdPose.
            WatchTogetherService.Session watching = view == null ? WatchTogetherService.sessionOf(player) : null;
            if (view == null && watching == null) {
                continue;
            }
            // A wall between the camera and their eyes hides the window.
            if (isOccluded(player)) {
                continue;
            }
            // Interpolated body yaw rather than head yaw, so the window turns with the torso and
            // does not swing as the player looks around.
            float bodyYaw = Mth.rotLerp(event.getTickDelta(), player.yBodyRotO, player.yBodyRot);
            Vec3 forward = Vec3.directionFromRotation(0F, bodyYaw);
            // The anchor sits at 60% of the bounding-box height and 0.85 blocks forward along the
            // horizontal body direction; for a 1.8-block player that is 1.08 blocks above the
            // feet.
            Vec3 anchor = player.getPosition(event.getTickDelta())
                    .add(0D, player.getBbHeight() * ANCHOR_HEIGHT_RATIO, 0D)
                    .add(forward.scale(ANCHOR_FORWARD));
            // The projected screen point itself is unused. Only a failed projection, or a
            // camera-to-anchor line through the player's own box, skips the panel.
            if (!ProjectionUtil.projectToGui(anchor, this.screen)
                    || bodyBlocks(player, anchor)) {
                continue;
            }
            // Window fade times distance fade. With Distance at 32, a player 29 blocks away gets
            // (32 - 29) / 6 = 0.5, and anyone within 26 blocks gets the full window fade.
            float alpha = (view != null ? view.fade() : watching.fade())
                    * Mth.clamp((maxDistance - distanceTo) / DISTANCE_FADE_RANGE, 0F, 1F);
            if (alpha <= 0F) {
                continue;
            }

            // The lambdas capture view, watching and alpha, which is why those locals are never
            // reassigned.
            if (view != null) {
                drawWorldPanel(graphics, anchor, bodyYaw, () -> drawWindow(graphics, theme, view, alpha));
            } else {
                drawWorldPanel(graphics, anchor, bodyYaw, () -> drawVideoWindow(graphics, theme, watching, alpha));
            }
        }
        // Drawn after the loop and outside any world transform, so it sits on top in plain GUI
        // coordinates.
        drawScreenPlayer(graphics, theme);
    }

    /**
     * Whether the player's own body lies between the camera and the anchor - the window
     * would otherwise render through the model. Also true when there is no camera.
     */
    private boolean bodyBlocks(AbstractClientPlayer player, Vec3 anchor) {
        Camera camera = mc.getEntityRenderDispatcher().camera;
        // No camera counts as blocked, so no panel is attempted without one. A hit means the
        // segment from the camera to the anchor crosses the player's own hitbox, e.g. when seeing
        // them from behind.
        return camera == null || player.getBoundingBox().clip(camera.position(), anchor).isPresent();
    }

    /**
     * Draws a panel in world space at the anchor, turned to the player's body yaw. Swaps
     * the projection and modelview to the last world render's matrices for the duration
     * of the panel and restores them afterwards.
     */
    private void drawWorldPanel(EvoGraphics graphics, Vec3 anchor, float bodyYaw, Runnable panel) {
        // Returns without drawing when the buffer or the camera is missing; the callback then
        // never runs.
        ProjectionMatrixBuffer projection = panelProjection();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (projection == null || camera == null) {
            return;
        }
        // Anchor as an offset from the camera position; it is applied on top of the stored
        // world-space matrix below.
        Vec3 relative = anchor.subtract(camera.position());

        // Converts panel units to blocks as 1 * Scale / 104; e.g. at Scale 1.5 one unit is about
        // 0.0144 blocks and the whole window is 1.5 blocks wide.
        float panelScale = PANEL_WORLD_WIDTH * this.scale.getCurrent() / WINDOW_WIDTH;

        // Captured before flushing, so the shared-transform calls below run only when a batch was
        // being recorded on entry.
        boolean shared = GuiBatchRenderer.isRecording();
        // Queued GUI geometry is flushed first, so it is drawn with the screen projection rather
        // than the panel's.
        GuiBatchRenderer.flush();
        RenderSystem.backupProjectionMatrix();
        // Backed up here and restored in finally, so the screen projection returns even if the
        // panel callback throws.
        RenderSystem.setProjectionMatrix(projection.getBuffer(Render3D.getLastProjMat()), ProjectionType.PERSPECTIVE);

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        // set replaces the pushed copy with the last world render's matrix; popMatrix in finally
        // returns the stack to its previous top.
        modelView.set(Render3D.getLastWorldSpaceMatrix());
        modelView.translate((float) relative.x, (float) relative.y, (float) relative.z);
        // Turn with the body (panels stay upright like a held item), then flip the Y axis
        // so GUI coordinates grow downward.
        modelView.rotateY(-bodyYaw * Mth.DEG_TO_RAD);
        modelView.scale(panelScale, -panelScale, panelScale);
        // Only when recording was active on entry is ShaderProgram.beginSharedTransform called,
        // here and again after the projection is restored.
        if (shared) {
            ShaderProgram.beginSharedTransform();
        }

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // An identity pose drops any 2D transform the overlay had, so panel units map only through
        // the modelview set above.
        pose.identity();
        try {
            // The callbacks draw centered on the origin, so the anchor ends up at the window's
            // center.
            panel.run();
        } finally {
            // Flush the panel's batches while its projection is still bound.
            FontRenderer.flushBatch();
            GuiBatchRenderer.flush();
            // Pops run in reverse push order: pose, then modelview, then the projection.
            pose.popMatrix();
            modelView.popMatrix();
            RenderSystem.restoreProjectionMatrix();
            if (shared) {
                ShaderProgram.beginSharedTransform();
            }
        }
    }

    private static ProjectionMatrixBuffer panelProjection() {
        // Created once and cached. A failed creation leaves the field null, so each later call
        // tries again.
        if (panelProjection == null) {
            try {
                panelProjection = new ProjectionMatrixBuffer(PANEL_PROJECTION_NAME);
            } catch (IllegalStateException e) {
                // Buffer could not be created - skip the panel rather than crash.
                return null;
            }
        }
        return panelProjection;
    }

    /**
     * Draws the remote menu in panel units, centered on the origin: a sidebar, a header,
     * the card list with its scroll lane, a footer and the remote cursor.
     */
    private void drawWindow(EvoGraphics graphics, Theme theme, GuiPresenceService.View view, float alpha) {
        // The window is centered on the origin: left edge -52 and top edge -32.5 in panel units.
        float left = -WINDOW_WIDTH / 2F;
        float top = -WINDOW_HEIGHT / 2F;
        // Every color is scaled by alpha, the combined window and distance fade, so the whole
        // panel fades together.
        Color accent = theme.getColor().withAlpha(alpha);
        Color surface = theme.getBackgroundColor().withAlpha(alpha * WINDOW_ALPHA);
        Color muted = theme.getForegroundLight().withAlpha(alpha * SURFACE_ALPHA);
        Color primary = theme.getForegroundColor().withAlpha(alpha * CARD_ALPHA);
        Color deep = theme.getWhite().withAlpha(alpha * SUBTEXT_ALPHA);
        Color faint = theme.getWhite().withAlpha(alpha * FAINT_ALPHA);

        drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_RADIUS, WINDOW_SHADOW, alpha, accent, surface);

        SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT);
        SizedFont labelFont = Fonts.MEDIUM.getFont(LABEL_FONT);
        float iconWidth = maxIconWidth(iconFont);
        // The collapsed width is the larger of 6.6 and the widest icon plus 2 units on each side;
        // with a 3-unit icon that is 7.
        float sidebarWidth = view.sidebarExpanded()
                ? expandedSidebarWidth(iconWidth, labelFont)
                : Math.max(SIDEBAR_COLLAPSED_WIDTH, iconWidth + ICON_INSET * 2F);
        float contentX = left + OUTER_PAD;
        float contentY = top + OUTER_PAD;
        // The right content edge leaves room for the scroll lane: -52 + 104 - 3.2 - 1.3 = 47.5.
        float contentRight = left + WINDOW_WIDTH - OUTER_PAD - LANE_WIDTH;
        // With a 7-unit sidebar, listX = -48.8 + 7 + 2.6 = -39.2, listY = -29.3 + 5.4 + 2.4 =
        // -21.5, and listWidth = 47.5 - 2.6 + 39.2 = 84.1.
        float listX = contentX + sidebarWidth + GUTTER;
        float listY = contentY + HEADER_HEIGHT + HEADER_GAP;
        float listWidth = Math.max(0F, contentRight - GUTTER - listX);
        // footerY = -32.5 + 65 - 3.2 - 2.6 = 26.7, so listHeight = 26.7 - 2 + 21.5 = 46.2. Both
        // the list width and the list height are floored at 0.
        float footerY = top + WINDOW_HEIGHT - OUTER_PAD - FOOTER_HEIGHT;
        float listHeight = Math.max(0F, footerY - FOOTER_GAP - listY);

        // The sidebar height runs down to the list's bottom edge, so both columns end at the same
        // line above the footer.
        drawSidebar(graphics, view, iconFont, labelFont, iconWidth, contentX, contentY, sidebarWidth, Math.max(0F, listY + listHeight - contentY), alpha, accent, muted, deep, faint);
        drawHeader(graphics, view, listX, contentY, contentRight - listX, accent, muted, deep);

        // Columns are floored at 1 and the card count at 0, so drawCards never divides by zero and
        // never loops over a negative count.
        int columns = Math.max(1, view.columns());
        int count = Math.max(0, view.cards());
        // Ceiling division: 9 cards in 2 columns gives 5 rows, and contentHeight = 5 * 10.8 - 2.2
        // = 51.8, with no gap after the last row.
        int rows = (count + columns - 1) / columns;
        float contentHeight = rows > 0 ? rows * (CARD_HEIGHT + CARD_GAP) - CARD_GAP : 0F;
        // Against a listHeight of 46.2 this overflows by 5.6 units, and thumbFraction is max(0.18,
        // 46.2 / 51.8) ≈ 0.89. A list that fits gives maxScroll 0, and no lane is drawn.
        float maxScroll = Math.max(0F, contentHeight - listHeight);
        // The remote scroll arrives as a 0..1 fraction and is turned into panel units by
        // multiplying with maxScroll.
        float scrollFraction = Mth.clamp(view.frame().scroll(), 0F, 1F);
        float thumbFraction = contentHeight > listHeight ? Math.max(MIN_THUMB, listHeight / contentHeight) : 1F;

        drawCards(graphics, columns, count, listX, listY, listWidth, listHeight, scrollFraction * maxScroll, primary, deep, faint);
        if (maxScroll > 0F) {
            drawScrollLane(graphics, contentRight, listY, listHeight, scrollFraction, thumbFraction, accent, faint);
        }
        // The footer is given the window's left edge; drawFooter adds OUTER_PAD itself.
        drawFooter(graphics, left, footerY, accent, faint);

        // The cursor is drawn last, so it sits over the cards and the lane.
        if (this.cursor.isEnabled()) {
            drawCursor(graphics, theme, view, left, top, alpha, accent);
        }
    }

    /** Soft shadow, filled rounded background and accent border - shared by every window. */
    private static void drawWindowFrame(EvoGraphics graphics, float left, float top, float width, float height, float radius, float shadowRadius, float alpha, Color accent, Color surface) {
        CornerRadii corners = CornerRadii.all(radius);
        // Drawn in the order shadow, fill, border, so each layer covers the one before; the shadow
        // is a fixed 22% black scaled by alpha.
        ShapeRenderer.drawShadow(graphics.pose(), left, top, width, height, shadowRadius, corners,
                Color.BLACK.withAlpha(alpha * 0.22F));
        graphics.drawRoundedRect(left, top, width, height, corners, surface);
        graphics.drawRoundedBorder(left, top, width, height, BORDER_THICKNESS, corners, accent);
    }

    /** Remote video window in panel units: the video on top, a progress bar below. */
    private void drawVideoWindow(EvoGraphics graphics, Theme theme, WatchTogetherService.Session session, float alpha) {
        float left = -WINDOW_WIDTH / 2F;
        float top = -WINDOW_HEIGHT / 2F;
        Color accent = theme.getColor().withAlpha(alpha);
        Color surface = theme.getBackgroundColor().withAlpha(alpha * WINDOW_ALPHA);
        float contentX = left + OUTER_PAD;
        float contentY = top + OUTER_PAD;
        // The video area spans the window width minus padding, 97.6 units, and is 26.7 - 2 + 29.3
        // = 54 units tall.
        float contentWidth = WINDOW_WIDTH - OUTER_PAD * 2F;
        float footerY = top + WINDOW_HEIGHT - OUTER_PAD - FOOTER_HEIGHT;
        float videoHeight = Math.max(0F, footerY - FOOTER_GAP - contentY);

        drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_RADIUS, WINDOW_SHADOW, alpha, accent, surface);
        VideoPlayer player = session.player();
        SizedFont titleFont = Fonts.SEMIBOLD.getFont(VIDEO_TITLE_FONT);
        SizedFont statusFont = Fonts.MEDIUM.getFont(VIDEO_STATUS_FONT);
        // panelTitle is shared by every remote video window drawn this frame.
        drawVideoArea(graphics, theme, player, session.title(), this.panelTitle, titleFont, statusFont, contentX, contentY, contentWidth, videoHeight, PANEL_RADIUS, alpha);
        // The progress bar is vertically centered in the footer strip, at footerY + (2.6 - 1.2) /
        // 2.
        drawProgress(graphics, player, contentX, footerY + (FOOTER_HEIGHT - VIDEO_PROGRESS_HEIGHT) / 2F, contentWidth, VIDEO_PROGRESS_HEIGHT, accent, theme.getWhite().withAlpha(alpha * FAINT_ALPHA));
    }

    /**
     * The live frame (aspect-fit, with a pause mark while paused) when one exists,
     * otherwise a placeholder centering the video title over its load status.
     */
    private void drawVideoArea(EvoGraphics graphics, Theme theme, VideoPlayer player, String videoTitle, FittedText title, SizedFont titleFont, SizedFont statusFont, float x, float y, float width, float height, float radius, float alpha) {
        CornerRadii corners = CornerRadii.all(radius);
        // A placeholder is drawn whenever there is no player, no frame yet, or a non-positive
        // frame size; the size check also guarantees a non-zero divisor for the aspect below.
        if (player == null || !player.hasFrame() || player.frameWidth() <= 0 || player.frameHeight() <= 0) {
            graphics.drawRoundedRect(x, y, width, height, corners, theme.getForegroundLight().withAlpha(alpha * SURFACE_ALPHA));
            // No player reads as idle, a failed player as unavailable, and anything else as
            // loading.
            String status = player == null
                    ? STATUS_IDLE
                    : player.status() == VideoPlayer.Status.FAILED ? STATUS_FAILED : STATUS_LOADING;
            // The title fit leaves VIDEO_STATUS_INSET on each side; a null or blank title falls
            // back to the default.
            String name = title.fit(titleFont, videoTitle != null && !videoTitle.isBlank() ? videoTitle : VIDEO_FALLBACK_TITLE,
                    width - VIDEO_STATUS_INSET * 2F);

            // Title sits centered with the load status line under it - one loading block.
            float lines = titleFont.height() + VIDEO_STATUS_GAP + statusFont.height();
            // Centers the title-plus-status block vertically as one unit.
            float nameY = y + (height - lines) / 2F;
            graphics.drawText(titleFont, name, x + (width - titleFont.width(name)) / 2F, nameY, theme.getWhite().withAlpha(alpha));
            graphics.drawText(statusFont, status, x + (width - statusFont.width(status)) / 2F,
                    nameY + titleFont.height() + VIDEO_STATUS_GAP, theme.getWhite().withAlpha(alpha * SUBTEXT_ALPHA));
            return;
        }

        // Black well behind letterbox bars keeps the frame edges clean on any aspect.
        graphics.drawRoundedRect(x, y, width, height, corners, Color.BLACK.withAlpha(alpha));
        // Aspect fit: start at the full width and switch to the full height if the frame is too
        // tall. E.g. 1920x1080 in 97.6 x 54 gives a height of 97.6 / 1.778 ≈ 54.9 > 54, so the
        // frame becomes 96 x 54 and sits 0.8 in from each side.
        float aspect = (float) player.frameWidth() / player.frameHeight();
        float frameWidth = width;
        float frameHeight = width / aspect;
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = height * aspect;
        }
        float frameX = x + (width - frameWidth) / 2F;
        float frameY = y + (height - frameHeight) / 2F;

        // Queued shapes, including the black well, are flushed before the texture draw, so the
        // frame lands on top of them.
        GuiBatchRenderer.flush();
        ShapeRenderer.drawRoundedTexture(graphics.pose(), player.textureId(), frameX, frameY, frameWidth, frameHeight, corners,
                Color.WHITE.withAlpha(alpha));
        // The pause mark is centered on the whole area and sized to the status font's height.
        if (player.isPaused()) {
            drawPauseMark(graphics, x + width / 2F, y + height / 2F, statusFont.height(), theme.getWhite().withAlpha(alpha));
        }
    }

    /** Two vertical bars - the universal pause glyph, drawn in panel units so it scales. */
    private static void drawPauseMark(EvoGraphics graphics, float centerX, float centerY, float size, Color color) {
        // Bars are 0.7 of size wide with a gap of 0.8 of size, so the glyph spans 2.2 times size
        // centered on centerX; the half-width radius rounds the bar ends fully.
        float barWidth = size * PAUSE_BAR_WIDTH;
        float barGap = size * PAUSE_BAR_GAP;
        float barY = centerY - size / 2F;
        CornerRadii corners = CornerRadii.all(barWidth / 2F);
        graphics.drawRoundedRect(centerX - barGap / 2F - barWidth, barY, barWidth, size, corners, color);
        graphics.drawRoundedRect(centerX + barGap / 2F, barY, barWidth, size, corners, color);
    }

    private static void drawProgress(EvoGraphics graphics, VideoPlayer player, float x, float y, float width, float height, Color accent, Color track) {
        // The track is always drawn; a zero or unknown duration stops right after it.
        CornerRadii corners = RadiusFactory.pill(height);
        graphics.drawRoundedRect(x, y, width, height, corners, track);
        long duration = player == null ? 0L : player.durationMs();
        if (duration <= 0L) {
            return;
        }
        // Position over duration, clamped, e.g. 30000 of 120000 ms fills a quarter of the bar.
        float fraction = Mth.clamp((float) player.positionMs() / duration, 0F, 1F);
        if (fraction > 0F) {
            // The fill is at least as wide as it is tall, so a tiny fraction still shows as a
            // round dot.
            graphics.drawRoundedRect(x, y, Math.max(height, width * fraction), height, corners, accent);
        }
    }

    /** Corner-of-screen player for the video we play or joined: frame, title and time, progress. */
    private void drawScreenPlayer(EvoGraphics graphics, Theme theme) {
        // When the setting is off or there is no player, nothing is drawn.
        VideoPlayer player = this.screenPlayer.isEnabled() ? WatchTogetherService.overlayPlayer() : null;
        if (player == null) {
            return;
        }
        SizedFont titleFont = Fonts.SEMIBOLD.getFont(OVERLAY_TITLE_FONT);
        SizedFont timeFont = Fonts.MEDIUM.getFont(OVERLAY_TIME_FONT);
        float playerWidth = this.playerSize.getCurrent();
        // The frame box is fixed at 16:9 whatever the video; drawVideoArea letterboxes the frame
        // inside it.
        float frameHeight = playerWidth / VIDEO_ASPECT;
        float width = playerWidth + OVERLAY_PAD * 2F;
        // Stacked top to bottom: pad, frame, pad, a text row as tall as the title font, pad,
        // progress bar, pad.
        float height = OVERLAY_PAD + frameHeight + OVERLAY_PAD + titleFont.height() + OVERLAY_PAD + OVERLAY_PROGRESS_HEIGHT + OVERLAY_PAD;
        // Anchored to the top-right corner: with Player Size 180 the box is 186 wide and starts
        // 194 pixels in from the right edge.
        float x = mc.getWindow().getGuiScaledWidth() - width - OVERLAY_MARGIN;
        float y = OVERLAY_MARGIN;
        Color accent = theme.getColor();
        drawWindowFrame(graphics, x, y, width, height, OVERLAY_RADIUS, OVERLAY_SHADOW, 1.0F, accent, theme.getBackgroundColor().withAlpha(WINDOW_ALPHA));

        float contentX = x + OVERLAY_PAD;
        float contentY = y + OVERLAY_PAD;
        // Full alpha and a fixed 3.5 radius; the time font doubles as the placeholder's status
        // font.
        drawVideoArea(graphics, theme, player, player.title(), this.overlayTitle, titleFont, timeFont, contentX, contentY, playerWidth, frameHeight, 3.5F, 1.0F);

        // Info row under the frame: title left-fit, elapsed/duration right-aligned.
        String time = timeText(player);
        float rowY = contentY + frameHeight + OVERLAY_PAD;
        float timeWidth = timeFont.width(time);
        // The time is right-aligned and vertically centered against the title line's height.
        graphics.drawText(timeFont, time, contentX + playerWidth - timeWidth,
                rowY + (titleFont.height() - timeFont.height()) / 2F, theme.getWhite().withAlpha(0.7F));
        String title = player.title() == null ? VIDEO_FALLBACK_TITLE : player.title();
        // The title gets the width left after the time and a pad; overlayTitle caches the cut
        // between frames.
        graphics.drawText(titleFont, this.overlayTitle.fit(titleFont, title, playerWidth - timeWidth - OVERLAY_PAD),
                contentX, rowY, theme.getWhite());

        drawProgress(graphics, player, contentX, rowY + titleFont.height() + OVERLAY_PAD, playerWidth, OVERLAY_PROGRESS_HEIGHT, accent, theme.getWhite().withAlpha(FAINT_ALPHA));
    }

    private String timeText(VideoPlayer player) {
        // Whole seconds, with any remainder truncated.
        long elapsed = player.positionMs() / MILLIS_PER_SECOND;
        long total = player.durationMs() / MILLIS_PER_SECOND;
        // Elapsed is folded into the change-key so the formatted string only rebuilds
        // when the displayed second does, not every render frame.
        long key = elapsed * (total + 1L) + total;
        // Worked case: 65 s of 200 s gives key 65 * 201 + 200 = 13265 and the text 1:05 / 3:20.
        if (key != this.overlayTimeKey) {
            this.overlayTimeKey = key;
            this.overlayTime = formatTime(elapsed) + TIME_SEPARATOR + formatTime(total);
        }
        return this.overlayTime;
    }

    private static String formatTime(long seconds) {
        // E.g. 125 seconds gives 2:05.
        return TIME_FORMAT.formatted(seconds / SECONDS_PER_MINUTE, seconds % SECONDS_PER_MINUTE);
    }

    /**
     * One-slot cache of a text cut to the longest prefix that fits, with an ellipsis;
     * reused until the text, font or width changes.
     */
    private static final class FittedText {

        private String source;
        private SizedFont font;
        private float width;
        private String fitted;

        private String fit(SizedFont font, String text, float maxWidth) {
            // A hit needs equal text, the very same font object and exactly the same width. text
            // must be non-null, since equals is called on it.
            if (text.equals(this.source) && font == this.font && maxWidth == this.width) {
                return this.fitted;
            }
            this.source = text;
            this.font = font;
            this.width = maxWidth;
            // Text that already fits is kept whole, with no ellipsis.
            if (font.width(text) <= maxWidth) {
                this.fitted = text;
                return this.fitted;
            }
            int end = text.length();
            // Drops one character at a time until the prefix plus ellipsis fits, measuring once
            // per step on a cache miss. If nothing fits, end reaches 0 and only the ellipsis
            // remains.
            while (end > 0 && font.width(text.substring(0, end) + TITLE_ELLIPSIS) > maxWidth) {
                end--;
            }
            // Trailing whitespace is stripped, so the ellipsis never follows a space.
            this.fitted = text.substring(0, end).stripTrailing() + TITLE_ELLIPSIS;
            return this.fitted;
        }
    }

    /**
     * Widest category icon. It sizes both the collapsed and the expanded sidebar, so icons line up
     * in one fixed column.
     */
    private static float maxIconWidth(SizedFont font) {
        float width = 0F;
        for (Category category : Category.listed()) {
            width = Math.max(width, font.width(category.getIcon()));
        }
        return width;
    }

    private static float expandedSidebarWidth(float iconWidth, SizedFont font) {
        float labelWidth = 0F;
        for (Category category : Category.listed()) {
            labelWidth = Math.max(labelWidth, font.width(category.getName()));
        }
        // Inset on both sides, icon, gap and widest label, capped at SIDEBAR_WIDTH of 31.2.
        return Math.min(ICON_INSET * 2F + iconWidth + LABEL_GAP + labelWidth, SIDEBAR_WIDTH);
    }

    /**
     * Sidebar with a logo tile on top, the top categories under it and the bottom group
     * pinned to the bottom edge; the selected row gets a highlight and an accent bar.
     */
    private void drawSidebar(EvoGraphics g, GuiPresenceService.View v, SizedFont iconFont, SizedFont labelFont, float iconWidth, float x, float y, float width, float height, float alpha, Color accent, Color panel, Color sub, Color faint) {
        // The background uses the color passed as panel, which drawWindow fills with its muted
        // color.
        g.drawRoundedRect(x, y, width, height, CornerRadii.all(PANEL_RADIUS), panel);
        g.drawRoundedRect(x + ROW_INSET, y + ROW_INSET, width - ROW_INSET * 2F, LOGO_HEIGHT,
                CornerRadii.all(CARD_RADIUS), faint);

        // Every category gets an equal row of the space below the logo; the bottom group
        // is stacked from the bottom edge.
        Category[] categories = Category.listed();
        // Counts the bottom-group categories so their block can be measured up from the bottom
        // edge.
        int bottom = 0;
        for (Category category : categories) {
            if (isBottomCategory(category)) {
                bottom++;
            }
        }
        // All categories share the space under the logo equally; e.g. 44 units with 12 categories
        // gives rows of (44 - 4.7 - 3.1) / 12 ≈ 3.02.
        float rowHeight = (height - LOGO_HEIGHT - LOGO_GAP) / categories.length;
        // The drawn row height leaves ROW_GAP between rows and is floored at 0.
        float inset = Math.max(0F, rowHeight - ROW_GAP);

        float topY = y + LOGO_HEIGHT + LOGO_GAP;
        // The bottom group starts bottom * rowHeight above the edge, so its last row ends flush
        // with it.
        float bottomY = y + height - bottom * rowHeight;
        int t = 0;
        int b = 0;
        // Each group keeps the listed order, with top rows counted by t and bottom rows by b.
        for (Category category : categories) {
            float rowY;
            if (isBottomCategory(category)) {
                rowY = bottomY + b * rowHeight;
                b++;
            } else {
                rowY = topY + t * rowHeight;
                t++;
            }
            boolean selected = category == v.category();
            if (selected) {
                g.drawRoundedRect(x + ROW_INSET, rowY, width - ROW_INSET * 2F, inset, CornerRadii.all(CARD_RADIUS),
                        accent.withAlpha(alpha * SELECTED_ALPHA));
                // The accent bar is half the row's height, vertically centered at the row's left
                // edge.
                g.drawRoundedRect(x + ROW_INSET, rowY + inset * ACCENT_HEIGHT_RATIO / 2F, ACCENT_WIDTH, inset * ACCENT_HEIGHT_RATIO,
                        CornerRadii.all(CHIP_RADIUS), accent);
            }
            Color tone = selected ? accent : sub;
            String icon = category.getIcon();
            // Icons are centered within the shared icon column and vertically within the row.
            g.drawText(iconFont, icon, x + ICON_INSET + (iconWidth - iconFont.width(icon)) / 2F, rowY + (inset - iconFont.height()) / 2F, tone);
            if (v.sidebarExpanded()) {
                g.drawText(labelFont, category.getName(), x + ICON_INSET + iconWidth + LABEL_GAP, rowY + (inset - labelFont.height()) / 2F, tone);
            }
        }
    }

    /** Category title, search pill and the one/two column toggle (top-right). */
    private void drawHeader(EvoGraphics g, GuiPresenceService.View v, float x, float y, float width, Color accent, Color muted, Color sub) {
        SizedFont titleFont = Fonts.SEMIBOLD.getFont(TITLE_FONT);
        // The title uses the sub color and is vertically centered in the header.
        g.drawText(titleFont, v.category().getName(), x, y + (HEADER_HEIGHT - titleFont.height()) / 2F, sub);

        float toggleWidth = TOGGLE_SIZE * 2F + TOGGLE_GAP;
        // The search pill takes 46% of the header width and sits left of the toggle pair, with a
        // gutter between them.
        float searchWidth = Math.max(0F, width * SEARCH_RATIO);
        float searchX = x + width - toggleWidth - GUTTER - searchWidth;
        float searchY = y + (HEADER_HEIGHT - SEARCH_HEIGHT) / 2F;
        CornerRadii searchRadii = RadiusFactory.pill(SEARCH_HEIGHT);
        g.drawRoundedRect(searchX, searchY, searchWidth, SEARCH_HEIGHT, searchRadii, muted);
        // While searching, the pill gets an accent outline.
        if (v.searching()) {
            g.drawRoundedBorder(searchX, searchY, searchWidth, SEARCH_HEIGHT, BORDER_THICKNESS, searchRadii, accent);
        }

        float toggleY = y + (HEADER_HEIGHT - TOGGLE_SIZE) / 2F;
        float toggleX = x + width - toggleWidth;
        // Only a column count of exactly two lights the left square; any other count lights the
        // right one.
        boolean two = v.columns() == CARD_COLUMNS;
        CornerRadii radii = CornerRadii.all(CHIP_RADIUS);
        g.drawRoundedRect(toggleX, toggleY, TOGGLE_SIZE, TOGGLE_SIZE, radii, two ? accent : muted);
        g.drawRoundedRect(toggleX + TOGGLE_SIZE + TOGGLE_GAP, toggleY, TOGGLE_SIZE, TOGGLE_SIZE, radii, two ? muted : accent);
    }

    /** Module cards; the viewport is clipped to the list lane so off-screen cards vanish. */
    private void drawCards(EvoGraphics g, int columns, int count, float x, float y, float width, float height, float scrollPixels, Color surface, Color accent, Color faint) {
        // Equal columns after CARD_GAP between them: 84.1 wide with 2 columns gives 40.95 each.
        float columnWidth = (width - CARD_GAP * (columns - 1)) / columns;
        float bottom = y + height;
        CornerRadii radii = CornerRadii.all(CARD_RADIUS);
        CornerRadii chipRadii = CornerRadii.all(CHIP_RADIUS);
        for (int i = 0; i < count; i++) {
            int column = i % columns;
            int row = i / columns;
            float cardX = x + column * (columnWidth + CARD_GAP);
            // Row position minus the scroll offset; cards scrolled above the list top get
            // positions above y.
            float cardY = y + row * (CARD_HEIGHT + CARD_GAP) - scrollPixels;
            // Backgrounds are cut to the list bounds by shrinking the rectangle, so a half-visible
            // card shows only its inside part.
            float top = Math.max(cardY, y);
            float cardBottom = Math.min(cardY + CARD_HEIGHT, bottom);
            // Cards entirely outside the list are skipped.
            if (cardBottom - top <= 0F) {
                continue;
            }
            g.drawRoundedRect(cardX, top, columnWidth, cardBottom - top, radii, surface);
            float titleY = cardY + (CARD_HEIGHT - CARD_TITLE_HEIGHT) / 2F;
            // The title chip and the toggle are drawn only when wholly inside the list, so partly
            // scrolled ones vanish instead of being cut. The chip uses the parameter named accent,
            // which drawWindow fills with its deep color.
            if (titleY >= y && titleY + CARD_TITLE_HEIGHT <= bottom) {
                g.drawRoundedRect(cardX + CARD_TITLE_INSET, titleY, columnWidth * CARD_TITLE_WIDTH, CARD_TITLE_HEIGHT, chipRadii, accent);
            }
            float toggleY = cardY + (CARD_HEIGHT - CARD_TOGGLE_HEIGHT) / 2F;
            if (toggleY >= y && toggleY + CARD_TOGGLE_HEIGHT <= bottom) {
                g.drawRoundedRect(cardX + columnWidth - CARD_TITLE_INSET - CARD_TOGGLE_WIDTH, toggleY,
                        CARD_TOGGLE_WIDTH, CARD_TOGGLE_HEIGHT, RadiusFactory.pill(CARD_TOGGLE_HEIGHT), faint);
            }
        }
    }

    /** The rightmost slim scroll lane: dim track, accent thumb with a minimum height. */
    private void drawScrollLane(EvoGraphics g, float x, float y, float height, float scrollFraction, float thumbFraction, Color accent, Color faint) {
        CornerRadii radii = RadiusFactory.pill(LANE_WIDTH);
        g.drawRoundedRect(x, y, LANE_WIDTH, height, radii, faint);
        // Thumb height is the lane share with a 6-unit floor, itself capped by a shorter lane,
        // e.g. 46.2 * 0.89 ≈ 41.2.
        float thumbHeight = Mth.clamp(height * thumbFraction, Math.min(THUMB_MIN, height), height);
        // The thumb travels the free space: at scroll 0.5, a 41.2 thumb in a 46.2 lane sits 2.5
        // down.
        float thumbY = y + (height - thumbHeight) * Mth.clamp(scrollFraction, 0F, 1F);
        g.drawRoundedRect(x, thumbY, LANE_WIDTH, thumbHeight, radii, accent);
    }

    /** Accent dot and a faint bar, anchored to the window's bottom-left. */
    private void drawFooter(EvoGraphics g, float x, float y, Color accent, Color faint) {
        // The dot and the bar are both vertically centered in the footer strip.
        float dotY = y + (FOOTER_HEIGHT - FOOTER_DOT) / 2F;
        float dotX = x + OUTER_PAD;
        g.drawRoundedRect(dotX, dotY, FOOTER_DOT, FOOTER_DOT, RadiusFactory.pill(FOOTER_DOT), accent);
        float barX = dotX + FOOTER_DOT + FOOTER_BAR_GAP;
        float barY = y + (FOOTER_HEIGHT - FOOTER_BAR_HEIGHT) / 2F;
        g.drawRoundedRect(barX, barY, FOOTER_BAR_WIDTH, FOOTER_BAR_HEIGHT, RadiusFactory.pill(FOOTER_BAR_HEIGHT), faint);
    }

    /** The remote player's pointer with its ring, plus a larger ring while pressing. */
    private void drawCursor(EvoGraphics g, Theme theme, GuiPresenceService.View v, float panelLeft, float panelTop, float alpha, Color accent) {
        // Cursor fractions are clamped to the window, so the pointer always stays on the panel;
        // 0.25, 0.5 lands at -26, 0.
        float cx = panelLeft + WINDOW_WIDTH * Mth.clamp(v.frame().cursorX(), 0F, 1F);
        float cy = panelTop + WINDOW_HEIGHT * Mth.clamp(v.frame().cursorY(), 0F, 1F);
        // Drawn back to front: the poke halo, then the ring, then the white dot.
        if (v.frame().pressed()) {
            g.drawRoundedRect(cx - CURSOR_POKE_SIZE / 2F, cy - CURSOR_POKE_SIZE / 2F, CURSOR_POKE_SIZE, CURSOR_POKE_SIZE,
                    RadiusFactory.pill(CURSOR_POKE_SIZE), accent.withAlpha(alpha * SELECTED_ALPHA));
        }
        g.drawRoundedRect(cx - CURSOR_RING_SIZE / 2F, cy - CURSOR_RING_SIZE / 2F, CURSOR_RING_SIZE, CURSOR_RING_SIZE,
                RadiusFactory.pill(CURSOR_RING_SIZE), accent.withAlpha(alpha * CURSOR_RING_ALPHA));
        g.drawRoundedRect(cx - CURSOR_SIZE / 2F, cy - CURSOR_SIZE / 2F, CURSOR_SIZE, CURSOR_SIZE,
                RadiusFactory.pill(CURSOR_SIZE), theme.getWhite().withAlpha(alpha));
    }

    private boolean isBottomCategory(Category category) {
        // These four categories stack at the sidebar's bottom; every other listed category goes at
        // the top.
        return category == Category.THEMES || category == Category.APPEARANCE
                || category == Category.FRIENDS || category == Category.CONFIGS;
    }

    /** True when a block sits between the camera and the player's eyes. */
    private boolean isOccluded(AbstractClientPlayer player) {
        // The trace starts at the renderer's camera rather than the local player's eyes, so it
        // matches what is on screen in third person as well.
        Vec3 from = mc.getEntityRenderDispatcher().camera.position();
        ClipContext context = new ClipContext(from, player.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player);
        // Any result other than MISS means a block lies on the segment between the camera and the
        // eyes.
        return mc.level.clip(context).getType() != HitResult.Type.MISS;
    }
}
