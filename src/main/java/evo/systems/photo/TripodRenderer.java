/*
 * Draws stations each world-render frame while the camera module is enabled. It takes this
 * dimension's stations from TripodStore and drops those it should not show: others' stations when
 * Show Others is off, stations beyond the render distance, and the station whose lens is the armed
 * capture viewpoint. Each remaining station is submitted as camera-relative custom geometry, with
 * the legs fixed and the head turned by yaw and pitch. After the loop, a translucent, full-bright
 * preview is drawn at the placement anchor while the controller is in the READY placement state.
 * The base and head matrices are reused scratch state, and each geometry callback resets them from
 * the pose before use.
 */
package evo.systems.photo;

import evo.systems.base.modules.impl.cosmetics.CameraModule;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws tripod stations in the world and the held preview before placement.
 *
 * <p>Each camera carries a status lamp that blinks while the shared
 * {@link CameraController} counts down on that station.
 */
public final class TripodRenderer {
    private static final TripodRenderer INSTANCE = new TripodRenderer();
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    private static final float FULL_ALPHA = 1f;
    /**
     * Alpha for the preview, which is drawn partly see-through to set it apart from a placed
     * station.
     */
    private static final float PREVIEW_ALPHA = 0.55f;
    /**
     * The lamp switches on or off every period: 500 ms normally, and 160 ms once at most
     * LAMP_FAST_THRESHOLD seconds remain.
     */
    private static final long LAMP_BLINK_MILLIS = 500L;
    private static final long LAMP_FAST_MILLIS = 160L;
    private static final int LAMP_FAST_THRESHOLD = 1;

    /**
     * Scratch matrices shared by every callback; each callback copies the pose into base first, so
     * nothing carries over from the previous station.
     */
    private final Matrix4f base = new Matrix4f();
    private final Matrix4f head = new Matrix4f();

    private TripodRenderer() {}

    public static TripodRenderer getInstance() {
        return INSTANCE;
    }

    public void onWorldRender(LevelRenderContext context) {
        CameraModule module = CameraModule.INSTANCE;
        if (!module.isEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }
        SubmitNodeCollector collector = context.submitNodeCollector();
        Vec3 camera = client.getEntityRenderDispatcher().camera.position();
        String dimension = CameraController.dimensionKey();
        CameraController controller = CameraController.getInstance();
        String identity = CameraController.localIdentity();
        double distance = module.renderDistance();
        // Comparing squared distances avoids a square root for each station; for example, a render
        // distance of 32 compares against 1024.
        double distanceSq = distance * distance;
        // The viewpoint is looked up only while a capture is armed; when it is null, no station is
        // hidden.
        Viewpoint viewpoint =
            PhotoCapture.getInstance().isArmed() ? PhotoCapture.getInstance().viewpoint() : null;

        for (Tripod tripod : TripodStore.getInstance().inDimension(dimension)) {
            // With Show Others off, only stations whose owner equals the local identity are drawn.
            if (!module.showsOthers() && !tripod.owner().equals(identity)) {
                continue;
            }
            if (tripod.headPosition().distanceToSqr(camera) > distanceSq) {
                continue;
            }
            // Hide the tripod the local camera is currently shooting through,
            // otherwise the viewfinder would carry its own tripod into every frame.
            if (viewpoint != null && isShootingTripod(tripod, viewpoint)) {
                continue;
            }
            submit(context, collector, camera, tripod, controller);
        }

        submitPreview(context, collector, camera, controller, module);
    }

    private boolean isShootingTripod(Tripod tripod, Viewpoint viewpoint) {
        Vec3 lens = tripod.lensPosition();
        // A lens within 0.001 blocks (a squared distance of 1.0E-6) of the armed viewpoint counts
        // as the station being shot through.
        return lens.distanceToSqr(viewpoint.position()) < 1.0E-6;
    }

    private void submit(
        LevelRenderContext context,
        SubmitNodeCollector collector,
        Vec3 camera,
        Tripod tripod,
        CameraController controller
    ) {
        // Light is sampled at the block the station occupies, one above its anchor.
        int light = LightCoordsUtil.getLightCoords(Minecraft.getInstance().level, new BlockPos(
            tripod.anchor().getX(), tripod.anchor().getY() + 1, tripod.anchor().getZ()));
        boolean lit = lampLit(tripod, controller);

        // Positions are made relative to the camera in double precision before the cast to float,
        // so only the small offset is rounded.
        float baseX = (float) (tripod.baseX() - camera.x);
        float baseY = (float) (tripod.baseY() - camera.y);
        float baseZ = (float) (tripod.baseZ() - camera.z);
        float yaw = tripod.yaw();
        float pitch = tripod.pitch();

        collector.submitCustomGeometry(
            context.poseStack(),
            RenderTypes.entityTranslucent(CameraModelBuilder.SOLID),
            (pose, vertices) -> {
                base.set(pose.pose());
                base.translate(baseX, baseY, baseZ);
                CameraModelBuilder.emit(pose, vertices, base, CameraModelBuilder.TRIPOD, light, FULL_ALPHA);

                // The head starts from base, so it inherits the station's translation. Rotating
                // about Y before X makes the pitch tilt about the already-turned axis.
                head.set(base);
                head.translate(0f, Tripod.HEAD_HEIGHT, 0f);
                head.rotateY(-yaw * DEGREES_TO_RADIANS);
                head.rotateX(pitch * DEGREES_TO_RADIANS);
                CameraModelBuilder.emit(pose, vertices, head, CameraModelBuilder.cameraWithLamp(lit), light, FULL_ALPHA);
            }
        );
    }

    private void submitPreview(
        LevelRenderContext context,
        SubmitNodeCollector collector,
        Vec3 camera,
        CameraController controller,
        CameraModule module
    ) {
        // The preview is drawn only while the controller reports READY and has an anchor.
        if (controller.placement() != CameraController.Placement.READY
            || controller.placementAnchor() == null) {
            return;
        }
        BlockPos anchor = controller.placementAnchor();
        // This is the same base-centre formula as Tripod.baseX/Y/Z, computed directly because no
        // Tripod exists yet.
        float baseX = (float) (anchor.getX() + 0.5 - camera.x);
        float baseY = (float) (anchor.getY() + 1.0 - camera.y);
        float baseZ = (float) (anchor.getZ() + 0.5 - camera.z);
        // The preview head follows the player's current yaw with no pitch, and it uses the plain
        // camera model without a lamp.
        float yaw = Minecraft.getInstance().player.getYRot();
        // Packed full-bright light, used instead of sampling the world.
        int light = 0xF000F0;

        collector.submitCustomGeometry(
            context.poseStack(),
            RenderTypes.entityTranslucent(CameraModelBuilder.SOLID),
            (pose, vertices) -> {
                base.set(pose.pose());
                base.translate(baseX, baseY, baseZ);
                CameraModelBuilder.emit(pose, vertices, base, CameraModelBuilder.TRIPOD, light, PREVIEW_ALPHA);

                head.set(base);
                head.translate(0f, Tripod.HEAD_HEIGHT, 0f);
                head.rotateY(-yaw * DEGREES_TO_RADIANS);
                CameraModelBuilder.emit(pose, vertices, head, CameraModelBuilder.CAMERA, light, PREVIEW_ALPHA);
            }
        );
    }

    /**
     * Whether this station's lamp is on. It blinks while this station is the
     * one counting down, faster once the last second is reached.
     */
    private boolean lampLit(Tripod tripod, CameraController controller) {
        // Only the station whose key matches the controller's countdown key can light up; every
        // other station's lamp stays off.
        if (!controller.isCountingDown() || !tripod.key().equals(controller.countdownKey())) {
            return false;
        }
        long period = controller.remainingSeconds() <= LAMP_FAST_THRESHOLD
            ? LAMP_FAST_MILLIS
            : LAMP_BLINK_MILLIS;
        // Whole periods since the epoch alternate between on and off: with a 500 ms period, 0–499
        // ms is lit and 500–999 ms is dark.
        return (System.currentTimeMillis() / period) % 2L == 0L;
    }
}
