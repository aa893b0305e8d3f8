/*
 * Connects input, tick and render events to the photo subsystem's singletons and supplies them
 * with settings. Each player tick updates the held-gear state, ticks the camera controller with
 * this module as its settings source, then ticks capture, prunes expired tripods and frames by
 * wall-clock time, and flushes both stores every 200 ticks. Mouse presses with no screen open are
 * routed by button: right click goes to `onUse` (enter or leave the view, place gear) and left
 * click to `onAttack` (shutter, cancel, take down). Publishing to `PhotoNetwork` happens only
 * while syncing is on. Erasing a tripod or frame from the network, and removing a frame, is
 * limited to entries whose owner matches `localIdentity()`.
 */
package evo.systems.base.modules.impl.cosmetics;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.photo.CameraController;
import evo.systems.photo.CameraSounds;
import evo.systems.photo.PhotoCapture;
import evo.systems.photo.PhotoFrame;
import evo.systems.photo.PhotoFrameStore;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;
import evo.systems.photo.PhotoLibrary;
import evo.systems.photo.PhotoMeta;
import evo.systems.photo.PhotoNetwork;
import evo.systems.photo.PhotoSendScreen;
import evo.systems.photo.Tripod;
import evo.systems.photo.TripodStore;
import evo.systems.photo.ViewfinderOverlay;
import evo.systems.photo.Viewpoint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * A client-side camera and tripod. Photos can be hung on walls as frames and
 * shared with other Evo users on the server.
 */
@ModuleInfo(
        name = "Camera",
        description = "Client side camera and tripod - frame a shot, run into it and keep the photo",
        category = Category.COSMETICS
)
public final class CameraModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance, also read by the static `blocksInteraction`.
     */
    public static final CameraModule INSTANCE = new CameraModule();

    /**
     * Option labels for the mode settings; `aspect()` and `photoHeight()` compare against these
     * exact strings.
     */
    private static final String SHAPE_SQUARE = "Square";
    private static final String SHAPE_CLASSIC = "Classic";
    private static final String SHAPE_WIDE = "Wide";
    private static final String RESOLUTION_SMALL = "512";
    private static final String RESOLUTION_MEDIUM = "768";
    private static final String RESOLUTION_LARGE = "1080";

    /**
     * Width-to-height ratios of the crop.
     */
    private static final float ASPECT_SQUARE = 1.0f;
    private static final float ASPECT_CLASSIC = 4.0f / 3.0f;
    private static final float ASPECT_WIDE = 16.0f / 9.0f;

    private static final int HEIGHT_SMALL = 512;
    private static final int HEIGHT_MEDIUM = 768;
    private static final int HEIGHT_LARGE = 1080;

    /**
     * Factors that turn the hour-based lifetime settings into milliseconds.
     */
    private static final float SECONDS_PER_HOUR = 3_600.0f;
    private static final float MILLIS_PER_SECOND = 1_000.0f;

    /** Flush the tripod and frame stores once every ten seconds. */
    private static final int FLUSH_INTERVAL_TICKS = 200;

    /**
     * Fixed cap that `maxFrames()` returns; it has no user setting.
     */
    private static final int MAX_OWNED_FRAMES = 16;

    /**
     * Range 0 to 20 in steps of 1; `timerSeconds()` rounds the stored float to a whole number.
     */
    private final NumberSetting timer = (NumberSetting) new NumberSetting("Self timer", 5.0f, 0.0f, 20.0f, 1.0f)
            .description("Seconds between pressing the shutter and the photo being taken");
    private final ModeSetting shape = (ModeSetting) new ModeSetting("Shape", SHAPE_SQUARE, SHAPE_CLASSIC, SHAPE_WIDE)
            .describe(SHAPE_SQUARE, "Instant film, 1:1")
            .describe(SHAPE_CLASSIC, "Classic photo, 4:3")
            .describe(SHAPE_WIDE, "Widescreen, 16:9")
            .description("Shape of the photo the camera crops out of the view");
    private final ModeSetting resolution = (ModeSetting) new ModeSetting("Resolution", RESOLUTION_SMALL, RESOLUTION_MEDIUM, RESOLUTION_LARGE)
            .description("Height in pixels the photo is captured at");
    private final NumberSetting reach = (NumberSetting) new NumberSetting("Reach", 4.5f, 2.0f, 8.0f, 0.5f)
            .description("How far a tripod can be placed or picked up");
    private final NumberSetting distance = (NumberSetting) new NumberSetting("Render distance", 48.0f, 16.0f, 128.0f, 4.0f)
            .description("How far placed tripods stay visible");
    private final NumberSetting lifetime = (NumberSetting) new NumberSetting("Tripod lifetime", 6.0f, 1.0f, 72.0f, 1.0f)
            .description("Hours a placed tripod stays in the world before it fades away");
    private final NumberSetting frameSize = (NumberSetting) new NumberSetting("Frame size", 0.9f, 0.4f, 2.0f, 0.1f)
            .description("Width of a photo hung on a wall, in blocks");
    private final NumberSetting frameLifetime = (NumberSetting) new NumberSetting("Frame lifetime", 24.0f, 1.0f, 168.0f, 1.0f)
            .description("Hours a hung photo stays on the wall before it fades away");
    private final BooleanSetting flash = (BooleanSetting) new BooleanSetting("Flash", true)
            .description("Fire a bright flash when the shutter releases");
    private final BooleanSetting shutterSound = (BooleanSetting) new BooleanSetting("Shutter sound", true)
            .description("Play the shutter click when a photo is taken");
    private final BooleanSetting beep = (BooleanSetting) new BooleanSetting("Timer beep", true)
            .description("Beep once per second while the self timer counts down");
    private final BooleanSetting viewfinder = (BooleanSetting) new BooleanSetting("Viewfinder", true)
            .description("Show the framing overlay while aiming the camera");
    private final BooleanSetting hints = (BooleanSetting) new BooleanSetting("Hints", true)
            .description("Show what the mouse buttons do while holding the camera or the tripod");
    private final BooleanSetting sync = (BooleanSetting) new BooleanSetting("Sync with others", true)
            .description("Share your tripods and photos with Evo users on the same server");
    /**
     * `showsOthers()` also requires sync, so this reads as off whenever sync is off, whatever its
     * own value.
     */
    private final BooleanSetting showOthers = (BooleanSetting) new BooleanSetting("Show others", true, sync::isEnabled)
            .description("Render tripods placed by other Evo users and the photos they hold");
    /**
     * Defaults to K; `onKey` treats a key code of -1 as unbound.
     */
    private final KeyBindSetting galleryKey = (KeyBindSetting) new KeyBindSetting("Gallery key", GLFW.GLFW_KEY_K)
            .description("Opens the photo gallery");
    private final ButtonSetting gallery = (ButtonSetting) new ButtonSetting("Open gallery", PhotoSendScreen::open)
            .description("Browse, hold, share and delete the photos you took");

    /**
     * Ticks since the last store flush, reset to zero on each flush.
     */
    private int flushTicks;

    private CameraModule() {
        // Default to the medium resolution.
        this.resolution.set(RESOLUTION_MEDIUM);
    }

    /**
     * True while the module is on and the camera is aiming or photo gear is held.
     */
    public static boolean blocksInteraction() {
        // Holding any photo gear counts, even when not aiming.
        return INSTANCE.isEnabled()
                && (CameraController.getInstance().isAiming()
                || PhotoGearState.getInstance().heldGear() != PhotoGear.NONE);
    }

    /** Self timer in seconds, zero meaning instant. */
    public int timerSeconds() {
        // Rounding turns a float with small drift, such as 4.9999, into 5.
        return Math.round(this.timer.getCurrent());
    }

    /** Shape of the photo the camera crops out of the view. */
    public float aspect() {
        // Any value other than Classic or Wide falls back to square.
        if (this.shape.is(SHAPE_CLASSIC)) return ASPECT_CLASSIC;
        if (this.shape.is(SHAPE_WIDE)) return ASPECT_WIDE;
        return ASPECT_SQUARE;
    }

    public int photoHeight() {
        // Any value other than 512 or 1080 falls back to the medium height.
        if (this.resolution.is(RESOLUTION_SMALL)) return HEIGHT_SMALL;
        if (this.resolution.is(RESOLUTION_LARGE)) return HEIGHT_LARGE;
        return HEIGHT_MEDIUM;
    }

    public double reach() {
        return this.reach.getCurrent();
    }

    public float renderDistance() {
        return this.distance.getCurrent();
    }

    /** Wall width of a hung photo in blocks. */
    public float frameSize() {
        // The slider's value is passed through `PhotoFrame.clampSize` before use.
        return PhotoFrame.clampSize(this.frameSize.getCurrent());
    }

    public int maxFrames() {
        return MAX_OWNED_FRAMES;
    }

    public long frameLifetimeMillis() {
        // The product is computed in float and then truncated. Example: 24 h * 3600 * 1000 =
        // 86,400,000 ms.
        return (long) (this.frameLifetime.getCurrent() * SECONDS_PER_HOUR * MILLIS_PER_SECOND);
    }

    public long tripodLifetimeMillis() {
        // Example: the default 6 h gives 21,600,000 ms.
        return (long) (this.lifetime.getCurrent() * SECONDS_PER_HOUR * MILLIS_PER_SECOND);
    }

    public boolean flashes() {
        return this.flash.isEnabled();
    }

    public boolean beeps() {
        return this.beep.isEnabled();
    }

    public boolean showsViewfinder() {
        return this.viewfinder.isEnabled();
    }

    public boolean showsHints() {
        return this.hints.isEnabled();
    }

    public boolean syncs() {
        return this.sync.isEnabled();
    }

    public boolean showsOthers() {
        return this.sync.isEnabled() && this.showOthers.isEnabled();
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Loads the photo library each time the module is turned on.
        PhotoLibrary.getInstance().load();
    }

    @Override
    public void onDisable() {
        // Stops aiming or a countdown and clears held gear before the base class disables the
        // module.
        CameraController.getInstance().reset();
        PhotoGearState.getInstance().clear();
        super.onDisable();
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // Order matters: gear state first, then the controller (given this module for settings),
        // then capture.
        PhotoGearState.getInstance().update(true);
        CameraController.getInstance().tick(this);
        PhotoCapture.getInstance().tick();

        // Expiry times are stored as now plus a lifetime in epoch milliseconds, so pruning
        // compares against the wall clock, not ticks.
        long now = System.currentTimeMillis();
        TripodStore.getInstance().prune(now);
        PhotoFrameStore.getInstance().prune(now);

        // Pre-increment: the 200th tick since the last flush triggers it and resets the count.
        if (++this.flushTicks >= FLUSH_INTERVAL_TICKS) {
            this.flushTicks = 0;
            TripodStore.getInstance().flush();
            PhotoFrameStore.getInstance().flush();
        }
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // Only the initial press counts, not releases or repeats.
        if (event.getAction() != GLFW.GLFW_PRESS) return;

        int key = this.galleryKey.getKeyCode();
        if (key == -1) return;
        // Ignored while any screen is open, so typing the key in a text field does not open the
        // gallery.
        if (event.is(key) && mc.gui.screen() == null) {
            PhotoSendScreen.open();
        }
    }

    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        // Presses are ignored without a player or while a screen is open; buttons other than left
        // and right do nothing.
        if (mc.player == null || mc.gui.screen() != null) return;

        CameraController camera = CameraController.getInstance();
        PhotoGear gear = PhotoGearState.getInstance().heldGear();

        int button = event.getButton();
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            onUse(camera, gear);
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            onAttack(camera, gear);
        }
    }

    /** Right click: leave or enter the view, or place the held tripod or photo. */
    private void onUse(CameraController camera, PhotoGear gear) {
        // While aiming, right click closes the view and publishes the tripod returned from
        // `closeAiming`.
        if (camera.isAiming()) {
            publishAim(camera.closeAiming());
            return;
        }
        // During a countdown right click does nothing; only left click cancels.
        if (camera.isCountingDown()) return;

        if (gear == PhotoGear.CAMERA) {
            // Holding the camera opens the view from the currently aimed tripod.
            camera.openAiming(camera.aimedTripod());
            return;
        }
        if (gear == PhotoGear.TRIPOD) {
            placeTripod(camera);
            return;
        }
        if (gear == PhotoGear.PHOTO) {
            placeFrame(camera);
        }
    }

    /**
     * Left click: release the shutter, cancel a countdown, pick up the aimed
     * tripod, or take down the aimed hung photo.
     */
    private void onAttack(CameraController camera, PhotoGear gear) {
        // Aiming takes priority: left click releases the shutter before any other case is checked.
        if (camera.isAiming()) {
            release(camera);
            return;
        }
        if (camera.isCountingDown()) {
            // Resetting the controller cancels the running countdown.
            camera.reset();
            return;
        }
        // Holding a tripod picks up the aimed tripod, whoever owns it.
        if (gear == PhotoGear.TRIPOD && camera.aimedTripod() != null) {
            removeTripod(camera.aimedTripod());
            return;
        }
        if (gear == PhotoGear.PHOTO && camera.aimedFrame() != null) {
            removeFrame(camera.aimedFrame());
        }
    }

    /** Drop the held photo onto the face under the cursor. */
    private void placeFrame(CameraController camera) {
        // Needs a READY placement state and an anchor; otherwise the click is ignored.
        if (camera.framePlacement() != CameraController.Placement.READY) return;
        if (camera.frameAnchor() == null) return;

        String photoId = PhotoGearState.getInstance().photoId();
        // Nothing is placed unless a photo id is held.
        if (photoId == null) return;

        long now = System.currentTimeMillis();
        // The key comes from the anchor and face, so two placements on the same face produce the
        // same key. The expiry is the creation time plus the frame lifetime.
        PhotoFrame frame = new PhotoFrame(
                PhotoFrame.faceKey(camera.frameAnchor(), camera.frameFace()),
                CameraController.dimensionKey(),
                camera.frameAnchor(),
                camera.frameFace(),
                camera.frameRoll(),
                frameSize(),
                photoId,
                CameraController.localIdentity(),
                now,
                now + frameLifetimeMillis()
        );

        PhotoFrameStore.getInstance().add(frame);
        if (syncs()) {
            PhotoNetwork.publishFrame(frame);
            // Share the photo itself along with the frame.
            PhotoNetwork.publishPhotoById(photoId);
        }
    }

    /** Take down one of your own hung photos. */
    private void removeFrame(PhotoFrame frame) {
        // Frames owned by another identity are left untouched.
        if (!frame.owner().equals(CameraController.localIdentity())) return;

        PhotoFrameStore.getInstance().remove(frame.dimension(), frame.key());
        if (syncs()) {
            PhotoNetwork.eraseFrame(frame);
        }
    }

    /** Release the shutter, or start the self timer countdown. */
    private void release(CameraController camera) {
        // With a zero timer the view closes and the shutter fires right away. A null tripod means
        // the capture uses the player's own view.
        int seconds = timerSeconds();
        if (seconds <= 0) {
            Tripod tripod = camera.closeAiming();
            publishAim(tripod);
            fireShutter(tripod);
            return;
        }

        // Otherwise the countdown starts and the tripod returned from `startCountdown` is
        // published.
        publishAim(camera.startCountdown(seconds));
    }

    /** Share an aimed tripod you own when syncing is on. */
    private void publishAim(Tripod tripod) {
        // Does nothing for a null tripod, with sync off, or for a tripod owned by someone else.
        if (tripod == null || !syncs()) return;
        if (!tripod.owner().equals(CameraController.localIdentity())) return;

        PhotoNetwork.publishTripod(tripod);
    }

    /**
     * Requests a capture from the tripod's viewpoint, or the player's view
     * without a tripod, then flashes and plays the shutter at the camera.
     */
    public void fireShutter(Tripod tripod) {
        // A null viewpoint asks capture to use the player's view.
        Viewpoint viewpoint = tripod == null ? null : tripod.viewpoint();
        boolean started = PhotoCapture.getInstance().request(
                viewpoint,
                photoHeight(),
                aspect(),
                CameraController.localIdentity(),
                this::onPhotoTaken
        );
        // If capture refuses the request, there is no flash and no sound.
        if (!started) return;

        // The sound plays at the tripod head, or at the player's position without a tripod.
        Vec3 at = tripod == null ? mc.player.position() : tripod.headPosition();
        if (flashes()) {
            ViewfinderOverlay.triggerFlash();
        }
        if (this.shutterSound.isEnabled()) {
            CameraSounds.playShutter(at.x, at.y, at.z);
        }
    }

    private void onPhotoTaken(PhotoMeta meta) {
        // A null result adds nothing to the hand and publishes nothing.
        if (meta == null) return;

        // The new photo goes into the hand.
        PhotoGearState.getInstance().setPhoto(meta.id());

        if (syncs()) {
            PhotoNetwork.publishPhoto(meta);
        }
    }

    /** Plant the held tripod at the placement anchor. */
    private void placeTripod(CameraController camera) {
        if (camera.placement() != CameraController.Placement.READY) return;
        if (camera.placementAnchor() == null) return;

        BlockPos pos = camera.placementAnchor();
        long now = System.currentTimeMillis();

        // The key comes from the block position; the tripod takes the player's current yaw, and
        // its expiry is now plus the tripod lifetime.
        Tripod tripod = new Tripod(
                Tripod.stationKey(pos),
                CameraController.dimensionKey(),
                pos,
                mc.player.getYRot(),
                0.0f,
                CameraController.localIdentity(),
                now,
                now + tripodLifetimeMillis()
        );

        TripodStore.getInstance().add(tripod);
        if (syncs()) {
            PhotoNetwork.publishTripod(tripod);
        }
    }

    /** Pick up a tripod. */
    private void removeTripod(Tripod tripod) {
        // The local copy is removed for any tripod, but the network erase is sent only for your
        // own.
        TripodStore.getInstance().remove(tripod.dimension(), tripod.key());

        if (syncs() && tripod.owner().equals(CameraController.localIdentity())) {
            PhotoNetwork.eraseTripod(tripod);
        }
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        // The viewfinder overlay draws on every overlay render, reading its settings from this
        // module.
        ViewfinderOverlay.render(this, event.getContext());
    }
}
