/*
 * Draws every saved photo frame of the current dimension on each world render, plus a translucent
 * preview of the frame being aimed. onWorldRender checks the camera module and the client, filters
 * frames from PhotoFrameStore by ownership and squared distance, and hands each one to submit.
 * submitPreview then reads placement state from CameraController. Both build quads through
 * emitQuad and vertex, in coordinates relative to the camera. Each frame gets a plain backing
 * plate and, when the photo texture is available, the photo itself slightly further out.
 */
package evo.systems.photo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.base.modules.impl.cosmetics.CameraModule;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws placed photo frames.
 *
 * <p>Each frame is a light backing quad, then one quad in the photo's own
 * texture. The quads are built in camera-relative space at draw time.</p>
 */
public final class PhotoFrameRenderer {
    private static final PhotoFrameRenderer INSTANCE = new PhotoFrameRenderer();

    /** How far the backing plate sits out from the wall. */
    private static final float SURFACE_OFFSET = 0.014F;

    /** How far the photo sits out from the wall. */
    private static final float PHOTO_OFFSET = 0.02F;

    /** The backing plate drawn around the photo, slightly larger. */
    private static final float BORDER_SCALE = 1.14F;
    /**
     * Vertex colour of the backing plate, multiplied onto the flat texel of
     * CameraModelBuilder.SOLID.
     */
    private static final float BORDER_RED = 0.94F;
    private static final float BORDER_GREEN = 0.93F;
    private static final float BORDER_BLUE = 0.9F;

    /**
     * Full strength for a colour channel or for opacity. The photo quad uses it for all three
     * channels so the texture shows untinted.
     */
    private static final float FULL = 1.0F;

    /** How opaque the not-yet-placed photo reads. */
    private static final float PREVIEW_ALPHA = 0.6F;

    /** The UV span a textured quad covers. */
    private static final float UV_MIN = 0.0F;
    private static final float UV_MAX = 1.0F;

    /** The centre of a UV span, which solid-colour quads stay at. */
    private static final float CENTER_UV = 0.5F;

    /** Packed light coordinates for full brightness. */
    private static final int FULL_BRIGHT_LIGHT = 15728880;

    /** Reused light sampling position, avoiding a per-frame allocation. */
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

    private PhotoFrameRenderer() {
    }

    /**
     * Returns the singleton renderer instance.
     *
     * @return the renderer
     */
    public static PhotoFrameRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Submits every visible placed frame, and the ghost frame while placing.
     *
     * @param context the world-space render context
     */
    public void onWorldRender(LevelRenderContext context) {
        CameraModule module = CameraModule.INSTANCE;
        // Nothing is drawn, not even the preview, while the camera module is off or there is no
        // world or player.
        if (!module.isEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }

        SubmitNodeCollector collector = context.submitNodeCollector();
        PoseStack poses = context.poseStack();
        Vec3 camera = client.getEntityRenderDispatcher().camera.position();
        String dimension = CameraController.dimensionKey();
        String self = CameraController.localIdentity();
        double cull = module.renderDistance();
        // Distance is compared squared to skip a square root per frame. A render distance of 64
        // gives a limit of 4096.
        double cullSquared = cull * cull;

        for (PhotoFrame frame : PhotoFrameStore.getInstance().inDimension(dimension)) {
            // With showsOthers off, only frames whose owner string equals the local identity are
            // drawn.
            if (!module.showsOthers() && !frame.owner().equals(self)) {
                continue;
            }
            if (frame.center().distanceToSqr(camera) > cullSquared) {
                continue;
            }
            submit(collector, poses, camera, frame, client);
        }

        submitPreview(collector, poses, camera, module);
    }

    /**
     * Submits one placed frame - a backing plate plus the photo on top of it.
     */
    private void submit(SubmitNodeCollector collector, PoseStack poses, Vec3 camera,
                        PhotoFrame frame, Minecraft client) {
        // When texture comes back null, only the backing plate is drawn below.
        Identifier texture = PhotoLibrary.getInstance().texture(frame.photoId());
        // Light is sampled once per frame and shared by both quads, so plate and photo shade
        // alike.
        int light = lightAt(client, frame.anchor(), frame.face());
        double x = frame.x();
        double y = frame.y();
        double z = frame.z();
        Direction face = frame.face();
        float roll = frame.roll();
        float size = frame.size();

        // The plate is 1.14 times the photo size, so a 0.9-block photo gets a 1.026-block plate
        // with a 0.063-block rim on each side. It sits 0.014 out from the wall against the photo's
        // 0.02, which keeps the photo in front.
        collector.submitCustomGeometry(poses, RenderTypes.entityTranslucent(CameraModelBuilder.SOLID), (pose, vertices) ->
                emitQuad(pose, vertices, camera, x, y, z, face, roll, size * BORDER_SCALE,
                        SURFACE_OFFSET, FULL, light, BORDER_RED, BORDER_GREEN, BORDER_BLUE, false));

        if (texture == null) {
            return;
        }
        collector.submitCustomGeometry(poses, RenderTypes.entityTranslucent(texture), (pose, vertices) ->
                emitQuad(pose, vertices, camera, x, y, z, face, roll, size,
                        PHOTO_OFFSET, FULL, light, FULL, FULL, FULL, true));
    }

    /**
     * Submits the ghost frame that follows the player's aim before they place it.
     */
    private void submitPreview(SubmitNodeCollector collector, PoseStack poses, Vec3 camera,
                               CameraModule module) {
        CameraController controller = CameraController.getInstance();
        // The preview is drawn only while placement reports READY and an anchor is set.
        if (controller.framePlacement() != CameraController.Placement.READY
                || controller.frameAnchor() == null) {
            return;
        }
        String photoId = PhotoGearState.getInstance().photoId();
        // Without a current photo id or texture, the preview still shows the plate.
        Identifier texture = photoId == null ? null : PhotoLibrary.getInstance().texture(photoId);
        BlockPos anchor = controller.frameAnchor();
        Direction face = controller.frameFace();
        float roll = controller.frameRoll();
        float size = module.frameSize();
        // Same centre formula as PhotoFrame.x, y and z, computed here because the preview has no
        // PhotoFrame instance.
        double x = anchor.getX() + 0.5 + face.getStepX() * 0.5;
        double y = anchor.getY() + 0.5 + face.getStepY() * 0.5;
        double z = anchor.getZ() + 0.5 + face.getStepZ() * 0.5;
        // The preview ignores world light and draws at full brightness with PREVIEW_ALPHA, so it
        // stays visible in dark spots and reads as not yet placed.
        int light = FULL_BRIGHT_LIGHT;

        collector.submitCustomGeometry(poses, RenderTypes.entityTranslucent(CameraModelBuilder.SOLID), (pose, vertices) ->
                emitQuad(pose, vertices, camera, x, y, z, face, roll, size * BORDER_SCALE,
                        SURFACE_OFFSET, PREVIEW_ALPHA, light, BORDER_RED, BORDER_GREEN, BORDER_BLUE, false));

        if (texture == null) {
            return;
        }
        collector.submitCustomGeometry(poses, RenderTypes.entityTranslucent(texture), (pose, vertices) ->
                emitQuad(pose, vertices, camera, x, y, z, face, roll, size,
                        PHOTO_OFFSET, PREVIEW_ALPHA, light, FULL, FULL, FULL, true));
    }

    /**
     * Returns the light used to draw the photo, sampled at the block in front of
     * the attached face.
     *
     * @param client the client
     * @param anchor the anchor block
     * @param face   the attached face
     * @return the packed light coordinates
     */
    private int lightAt(Minecraft client, BlockPos anchor, Direction face) {
        if (client.level == null) {
            return FULL_BRIGHT_LIGHT;
        }
        // Samples the block the face points into, one step along the normal from the anchor,
        // rather than the anchor block itself. lightPos is overwritten on every call.
        lightPos.set(anchor.getX() + face.getStepX(),
                anchor.getY() + face.getStepY(), anchor.getZ() + face.getStepZ());
        return LightCoordsUtil.getLightCoords(client.level, lightPos);
    }

    /**
     * Emits one face-aligned quad, textured 0..1 for a real photo and flat 0.5
     * for a solid colour.
     *
     * @param textured true when {@code (u, v)} span the texture, false for a flat colour
     */
    private static void emitQuad(PoseStack.Pose pose, VertexConsumer vertices, Vec3 camera,
                                 double cx, double cy, double cz, Direction face, float roll,
                                 float size, float offset, float alpha, int light,
                                 float red, float green, float blue, boolean textured) {
        float fx = face.getStepX();
        float fy = face.getStepY();
        float fz = face.getStepZ();
        float ux;
        float uy;
        float uz;
        // Only floor and ceiling frames turn with the roll; wall frames stay upright.
        if (face.getAxis() == Direction.Axis.Y) {
            // roll is passed to Mth.cos and Mth.sin as radians. On UP (fy 1), roll 0 gives u =
            // (-1, 0, 0), and DOWN flips the sign.
            ux = -fy * Mth.cos(roll);
            uy = 0;
            uz = -fy * Mth.sin(roll);
        } else {
            // Wall faces use the horizontal perpendicular (fz, 0, -fx). For NORTH, f = (0, 0, -1)
            // gives u = (-1, 0, 0).
            ux = fz;
            uy = 0;
            uz = -fx;
        }
        // v is the cross product f x u, so it lies in the face plane at right angles to u.
        // Continuing the NORTH example, v = (0, 1, 0), which keeps v pointing up on walls.
        float vx = fy * uz - fz * uy;
        float vy = fz * ux - fx * uz;
        float vz = fx * uy - fy * ux;

        // u and v have unit length, so scaling each by half the size makes the quad exactly size
        // blocks wide and tall.
        float half = size * 0.5F;
        // The camera is subtracted while the values are still doubles, before the float cast, so
        // large world coordinates keep their precision. The offset pushes the quad out along the
        // normal to lift it off the wall.
        float origin_x = (float) (cx - camera.x + fx * offset);
        float origin_y = (float) (cy - camera.y + fy * offset);
        float origin_z = (float) (cz - camera.z + fz * offset);

        float axis_ux = ux * half;
        float axis_uy = uy * half;
        float axis_uz = uz * half;
        float axis_vx = vx * half;
        float axis_vy = vy * half;
        float axis_vz = vz * half;

        // Flat quads put every corner on the same texel, so their colour is that texel times the
        // vertex colour.
        float u0 = textured ? UV_MIN : CENTER_UV;
        float u1 = textured ? UV_MAX : CENTER_UV;
        float v0 = textured ? UV_MIN : CENTER_UV;
        float v1 = textured ? UV_MAX : CENTER_UV;

        // Corners go -u+v, -u-v, +u-v, +u+v. When textured, their uv values are (0,0), (0,1),
        // (1,1) and (1,0), so the texture's top row lies along the +v edge.
        vertex(pose, vertices, origin_x - axis_ux + axis_vx, origin_y - axis_uy + axis_vy,
                origin_z - axis_uz + axis_vz, u0, v0, alpha, light, fx, fy, fz, red, green, blue);
        vertex(pose, vertices, origin_x - axis_ux - axis_vx, origin_y - axis_uy - axis_vy,
                origin_z - axis_uz - axis_vz, u0, v1, alpha, light, fx, fy, fz, red, green, blue);
        vertex(pose, vertices, origin_x + axis_ux - axis_vx, origin_y + axis_uy - axis_vy,
                origin_z + axis_uz - axis_vz, u1, v1, alpha, light, fx, fy, fz, red, green, blue);
        vertex(pose, vertices, origin_x + axis_ux + axis_vx, origin_y + axis_uy + axis_vy,
                origin_z + axis_uz + axis_vz, u1, v0, alpha, light, fx, fy, fz, red, green, blue);
    }

    /**
     * Emits one quad corner.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices,
                               float x, float y, float z, float u, float v, float alpha, int light,
                               float nx, float ny, float nz, float red, float green, float blue) {
        // The normal is the face normal, transformed by the pose. The overlay is always
        // NO_OVERLAY.
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
