/*
 * Draws the first-person watch each frame: the player's own left hand as the bracer, a two-layer
 * tinted watch model, a beam rising to a spinning hologram of the selected cosmetic, a shockwave
 * ring while charging and an activation flash. Every value comes from the controller, which render
 * advances first. It draws nothing and returns false while openness is zero or less. It builds a
 * wrist frame and origin, draws the arm and case inside that frame, and then turns local points
 * into anchors in the outer pose space for the projector, hologram and shockwave. The single
 * instance reuses its vectors and matrix every frame, so the stages must run in render's order and
 * never overlap.
 */
package evo.systems.cosmetic.watch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import evo.Evolution;
import evo.systems.cosmetic.SkinCatalog;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.render.CosmeticModelRenderer;
import evo.util.color.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WatchRenderer {
    /**
     * The only instance; its scratch fields make it unsafe to run two renders at once.
     */
    private static final WatchRenderer INSTANCE = new WatchRenderer();

    /**
     * Flat texture used for the beam, the empty marker and the flash geometry.
     */
    private static final Identifier SOLID = Identifier.fromNamespaceAndPath("evolution", "textures/white.png");
    /**
     * Texture for the shockwave sprite.
     */
    private static final Identifier RING = Identifier.fromNamespaceAndPath("evolution", "textures/jumpcircles/ring.png");

    // Packed light for full brightness.
    private static final int FULL_BRIGHT = 15728880;

    // One model pixel, 1/16 block.
    private static final float PIXEL = 0.0625f;
    // Turns the left hand over and carries it onto the wrist.
    private static final float ARM_FLIP_DEGREES = 180f;
    /**
     * Applied after the flip, so these move along the flipped axes: -6 and -10 pixels are -0.375
     * and -0.625 blocks.
     */
    private static final float ARM_ALIGN_X = -6f * PIXEL;
    private static final float ARM_ALIGN_Y = -10f * PIXEL;

    // Wrist placement and frame axes; each pair is the rest and fully-open value, blended by openness.
    private static final float[] REST_POSITION = {-0.46f, -1.05f, -0.92f};
    /**
     * Example at openness 0.5: x = -0.46 + (-0.33 - -0.46) * 0.5 = -0.395.
     */
    private static final float[] OPEN_POSITION = {-0.33f, -0.30f, -1.05f};
    /**
     * Only the directions matter, because buildWrist normalises these vectors and removes the
     * forearm part from the face axis.
     */
    private static final float[] REST_FOREARM = {-0.20f, -0.96f, 0.20f};
    private static final float[] OPEN_FOREARM = {-0.44f, -0.80f, 0.41f};
    private static final float[] REST_FACE = {0.62f, 0.10f, 0.78f};
    private static final float[] OPEN_FACE = {0.34f, 0.52f, 0.78f};

    private static final float WATCH_ALONG_ARM = 2.4f;
    /**
     * Turns the model about the wrist's forearm axis before it enters model space.
     */
    private static final float MODEL_YAW = 90f;

    // Base armour: tinted to the theme, but lifted towards neutral so the faceplate keeps its detail.
    private static final float BASE_NEUTRAL = 0.50f;
    /**
     * tint gives neutral + channel * BASE_TINT; a red of 200 becomes 0.5 + 0.784 * 0.5 = 0.892, so
     * the base never goes below half brightness.
     */
    private static final float BASE_TINT = 0.50f;
    // Live parts glow: a brightened version of the theme.
    private static final float GLOW_BOOST = 1.25f;
    private static final float GLOW_LIFT = 1.0f;
    // Recoil: the case kicks out and dips as the press develops.
    private static final float RECOIL_PUSH = 0.05f;
    /**
     * Scale the recoil value, which is press minus charge, into a drop along -y and a push along
     * +z.
     */
    private static final float RECOIL_DROP = 0.03f;

    // The discharge pulse: a ring expanding outward as the charge builds.
    private static final float SHOCKWAVE_START = 0.05f;
    /**
     * The radius runs from START at no charge to END at full charge; at charge 0.5 it is 0.6.
     */
    private static final float SHOCKWAVE_END = 1.15f;
    private static final float SHOCKWAVE_ALPHA = 0.85f;
    /**
     * Alpha is ALPHA * (1 - charge)^2.4, so at charge 0.5 it is 0.85 * 0.189 ≈ 0.161.
     */
    private static final float SHOCKWAVE_FADE_POWER = 2.4f;
    /**
     * Ratio of the sprite's second size argument to its radius.
     */
    private static final float SHOCKWAVE_THICKNESS = 0.72f;

    // The selected cosmetic pulls inward and grows as the charge builds.
    private static final float ABSORB_SCALE = 2.6f;
    /**
     * At full charge the hologram grows to 0.145 * (1 + 2.6) = 0.522 and moves 0.55 along +z in
     * pose space.
     */
    private static final float ABSORB_PULL = 0.55f;

    // Above-hand projection: a rotating holographic avatar of the selected cosmetic.
    private static final float HOLOGRAM_OUT = 6.5f;
    /**
     * 6.5 pixels is 0.40625 along the face axis; the lift is added afterwards along world y.
     */
    private static final float HOLOGRAM_LIFT = 0.17f;
    private static final float HOLOGRAM_SCALE = 0.145f;
    private static final float HOLOGRAM_ALPHA = 0.78f;
    /**
     * Spin is (millis mod 7999) * 0.045, which tops out near 359.9 degrees, so the wrap back to 0
     * shows no jump and one turn takes about eight seconds.
     */
    private static final float HOLOGRAM_SPIN_PER_MILLI = 0.045f;
    // While the swap plays the display rises from the case, spins, and fades in.
    private static final float HOLOGRAM_SWAP_LIFT = 0.10f;
    private static final float HOLOGRAM_SWAP_SPIN = 150f;
    /**
     * Fade-in follows the square of the swap progress: at half progress it reaches a quarter of
     * the alpha.
     */
    private static final float HOLOGRAM_FADE_POWER = 2f;
    private static final float FULL_TURN = 360f;

    // Emitter beam: from the case up to the hologram.
    private static final float BEAM_LIFT_OFF = 1.4f;
    private static final float BEAM_BOTTOM_HALF = 0.012f;
    private static final float BEAM_TOP_HALF = 0.055f;
    private static final float BEAM_ALPHA = 0.20f;
    private static final float BEAM_CORE_SCALE = 0.45f;
    /**
     * The core uses 0.45 of the ribbon's half-widths, 0.0054 at the case and 0.02475 at the
     * hologram, with a stronger alpha.
     */
    private static final float BEAM_CORE_ALPHA = 0.38f;
    // The beam is brightened past the theme so it reads as light.
    private static final float BEAM_BRIGHTNESS = 1.35f;

    // No cosmetic to show: a marker stands where the avatar would.
    private static final float EMPTY_SCALE = 0.115f;
    private static final float EMPTY_LIFT = 0.14f;
    private static final float EMPTY_SPIN_TILT = 22f;

    /**
     * The flash is a 1.8-block square placed 0.09 along -z in the current pose.
     */
    private static final float FLASH_DISTANCE = 0.09f;
    private static final float FLASH_HALF_SIZE = 0.9f;
    // How strongly the activation flash bleeds the theme towards pure white.
    private static final float FLASH_WHITE_MIX = 0.65f;

    private static final float SHELL_ALPHA = 1.0f;

    /**
     * The shell palette is set from the theme with the scene light each frame.
     */
    private final WatchColors palette = new WatchColors();

    // Scratch state reused across frames to keep allocation on the render path low.
    private final Matrix4f wristBasis = new Matrix4f();
    /**
     * Forearm, face and side form the wrist frame's axes; buildWrist fills them and wristBasis
     * holds them as columns.
     */
    private final Vector3f forearm = new Vector3f();
    private final Vector3f face = new Vector3f();
    private final Vector3f side = new Vector3f();
    private final Vector3f anchor = new Vector3f();
    /**
     * Wrist origin in the outer pose space, including recoil; placeAnchors adds it to the rotated
     * anchor points.
     */
    private final Vector3f origin = new Vector3f();
    // The emitter's launch point on the case.
    private final Vector3f beamOrigin = new Vector3f();
    private final Vector3f beamAxis = new Vector3f();
    private final Vector3f beamSide = new Vector3f();
    private final float[] hologramTint = new float[4];
    /**
     * tint writes only RGB, so alpha stays 1 here.
     */
    private final float[] baseTint = new float[]{1f, 1f, 1f, 1f};
    private final float[] glowTint = new float[]{1f, 1f, 1f, 1f};
    /**
     * Four corners of x, y, z each, in the order origin minus side, origin plus side, anchor plus
     * side, anchor minus side.
     */
    private final float[] beamCorners = new float[12];

    private WatchRenderer() {
    }

    public static WatchRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true when the watch was drawn this frame and false when it is closed; the hand and
     * light come from the caller.
     */
    public boolean render(
        AbstractClientPlayer player,
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        int light
    ) {
        WatchController controller = WatchController.getInstance();
        // Advances before any reads, so every stage below uses values from the same step.
        controller.advance();

        float openness = controller.openAmount();
        // A closed watch returns here before any scratch field is touched.
        if (openness <= 0f) {
            return false;
        }

        Color color = Evolution.getInstance().getThemeManager().getCurrentTheme().getColor();
        palette.configure(color, SHELL_ALPHA, light);

        buildWrist(openness);

        // The press pushes the case out and down, less whatever charge has built.
        float charge = controller.chargeProgress();
        // Example: press 0.8 and charge 0.3 give recoil 0.5, so the case drops 0.015 and moves
        // 0.025 along +z; a charge above the press gives a negative recoil and moves it the other
        // way.
        float recoil = controller.pressProgress() - charge;
        origin.set(
            lerp(REST_POSITION[0], OPEN_POSITION[0], openness),
            lerp(REST_POSITION[1], OPEN_POSITION[1], openness) - recoil * RECOIL_DROP,
            lerp(REST_POSITION[2], OPEN_POSITION[2], openness) + recoil * RECOIL_PUSH
        );

        poseStack.pushPose();
        poseStack.translate(origin.x, origin.y, origin.z);
        // From here until the pop, local x, y and z mean side, forearm and face.
        poseStack.mulPose(wristBasis);

        submitArm(player, poseStack, submitNodeCollector, light);
        submitWatch(controller, poseStack, submitNodeCollector, color, light);

        // Popped before the anchors are placed: placeAnchors applies the basis and origin by hand,
        // so the later stages draw in outer pose space.
        poseStack.popPose();

        placeAnchors();
        // The beam fades out as the watch closes and as charge builds, and it is gone at full
        // charge.
        submitProjector(poseStack, submitNodeCollector, color, openness * (1f - charge));
        submitHologram(controller, poseStack, submitNodeCollector, color, openness, charge);
        submitShockwave(poseStack, submitNodeCollector, color, charge);
        submitFlash(controller, poseStack, submitNodeCollector, color);
        return true;
    }

    /**
     * Orthonormal wrist frame for the current openness, blended between the rest and open poses.
     */
    private void buildWrist(float openness) {
        forearm.set(
            lerp(REST_FOREARM[0], OPEN_FOREARM[0], openness),
            lerp(REST_FOREARM[1], OPEN_FOREARM[1], openness),
            lerp(REST_FOREARM[2], OPEN_FOREARM[2], openness)
        ).normalize();

        face.set(
            lerp(REST_FACE[0], OPEN_FACE[0], openness),
            lerp(REST_FACE[1], OPEN_FACE[1], openness),
            lerp(REST_FACE[2], OPEN_FACE[2], openness)
        );
        // Keep the face axis strictly out of the forearm axis so the frame is a true rotation.
        face.sub(forearm.x * forearm.dot(face), forearm.y * forearm.dot(face), forearm.z * forearm.dot(face)).normalize();

        // Side = forearm × face, which completes a right-handed frame.
        forearm.cross(face, side);
        // JOML takes these values column by column, so the columns are side, forearm and face and
        // the matrix has no translation.
        wristBasis.set(
            side.x, side.y, side.z, 0f,
            forearm.x, forearm.y, forearm.z, 0f,
            face.x, face.y, face.z, 0f,
            0f, 0f, 0f, 1f
        );
    }

    /**
     * Submits the player's own left hand as the bracer, in the active skin and with its sleeve respected.
     *
     * @param player      the local player whose skin and sleeve state should dress the arm
     * @param poseStack   the transform stack, currently in wrist space
     * @param collector   the render collector
     * @param light       packed light for the scene
     */
    private void submitArm(
        AbstractClientPlayer player,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int light
    ) {
        AvatarRenderer<AbstractClientPlayer> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(player);
        // Without a player renderer the hand is skipped, but the watch is still drawn.
        if (renderer == null) {
            return;
        }

        poseStack.pushPose();
        // Flip the hand over and line it up with the wrist.
        poseStack.mulPose(Axis.ZP.rotationDegrees(ARM_FLIP_DEGREES));
        poseStack.translate(ARM_ALIGN_X, ARM_ALIGN_Y, 0f);
        // Uses the skin's body texture and hides the sleeve layer when the player has turned it
        // off.
        renderer.renderLeftHand(
            poseStack,
            collector,
            light,
            player.getSkin().body().texturePath(),
            player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE)
        );
        poseStack.popPose();
    }

    private void submitWatch(
        WatchController controller,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Color color,
        int light
    ) {
        GeoModel model = WatchModel.definition();
        // Without a model neither layer is drawn, but the hologram and effects still run.
        if (model == null) {
            return;
        }

        // Both layers tint from the same theme. The base keeps its detail by lifting towards neutral; the
        // glow adds a brightened copy of the theme outright.
        tint(baseTint, color, BASE_NEUTRAL, BASE_TINT);
        // Glow is channel * 1.25 clamped to 1: red 200 gives 0.98 and green 240 clips to 1.
        tint(glowTint, color, 0f, GLOW_BOOST);

        float dialAngle = controller.dialAngle();
        float pressProgress = controller.pressProgress();
        // Dial and press are read once and captured, so both layers get the same pose.
        Runnable pose = () -> WatchModel.applyDial(dialAngle, pressProgress);

        poseStack.pushPose();
        // The same 0.15 forearm offset that placeAnchors uses for the hologram and emitter.
        poseStack.translate(0f, 0.15f, 0f);
        poseStack.mulPose(Axis.YP.rotationDegrees(MODEL_YAW));
        // Into the model's own space.
        poseStack.translate(6f * PIXEL, -15.25f * PIXEL, 0f);

        // The base takes the scene light, and the glow layer below uses FULL_BRIGHT so it looks
        // lit in darkness.
        CosmeticModelRenderer.getInstance().submitRoots(
            model, poseStack, collector, RenderTypes.entityTranslucent(WatchModel.BASE_TEXTURE), light, baseTint, pose);

        poseStack.pushPose();
        // Offset the glow layer slightly so it doesn't z-fight the base.
        poseStack.translate(-PIXEL, 0f, 0f);
        CosmeticModelRenderer.getInstance().submitRoots(
            model, poseStack, collector, RenderTypes.entityTranslucentEmissive(WatchModel.GLOW_TEXTURE), FULL_BRIGHT, glowTint, pose);
        poseStack.popPose();
        poseStack.popPose();
    }

    /**
     * Each channel is neutral + channel/255 * glow, clamped at 1 but not at 0; out[3] is left as
     * it is.
     */
    private static void tint(float[] out, Color color, float neutral, float glow) {
        out[0] = Math.min(neutral + color.getRed() / 255f * glow, 1f);
        out[1] = Math.min(neutral + color.getGreen() / 255f * glow, 1f);
        out[2] = Math.min(neutral + color.getBlue() / 255f * glow, 1f);
    }

    /**
     * Places the per-frame anchors from the wrist frame: the hologram's centre and the beam's launch
     * point on the case. Run after {@link #buildWrist} and before any stage uses them.
     */
    private void placeAnchors() {
        // The local point sits 0.15 along the forearm and 0.40625 along the face; the basis only
        // rotates it, then the lift and the wrist origin are added.
        anchor.set(0f, 0.15f, HOLOGRAM_OUT * PIXEL);
        wristBasis.transformPosition(anchor);
        anchor.y += HOLOGRAM_LIFT;
        anchor.add(origin);

        // The emitter gets no extra lift, so the beam climbs to the hologram.
        beamOrigin.set(0f, 0.15f, 0.26875f);
        wristBasis.transformPosition(beamOrigin);
        beamOrigin.add(origin);
    }

    /**
     * Light travelling from the case to the hologram: a wide dim ribbon and a narrower bright core, each
     * widening from the emitter to the anchor. Faded by the given level.
     */
    private void submitProjector(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Color color,
        float level
    ) {
        // Side vector perpendicular to both the beam and the line of sight, so the ribbon faces the camera.
        anchor.sub(beamOrigin, beamAxis);
        // The beam axis is crossed with the emitter's position vector; when they are parallel the
        // side is zero and no beam is drawn.
        beamAxis.cross(beamOrigin, beamSide);
        if (beamSide.lengthSquared() <= 0f) {
            return;
        }
        beamSide.normalize();

        // Channels are scaled by 1.35 and clamped, so a red of 200 gives 1.059 and is capped at 1.
        float red = Math.min(color.getRed() / 255f * BEAM_BRIGHTNESS, 1f);
        float green = Math.min(color.getGreen() / 255f * BEAM_BRIGHTNESS, 1f);
        float blue = Math.min(color.getBlue() / 255f * BEAM_BRIGHTNESS, 1f);

        submitBeamQuad(poseStack, collector, red, green, blue, BEAM_ALPHA * level, BEAM_BOTTOM_HALF, BEAM_TOP_HALF);
        submitBeamQuad(poseStack, collector, red, green, blue, BEAM_CORE_ALPHA * level,
            BEAM_BOTTOM_HALF * BEAM_CORE_SCALE, BEAM_TOP_HALF * BEAM_CORE_SCALE);
    }

    private void submitBeamQuad(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        float red,
        float green,
        float blue,
        float alpha,
        float originHalfWidth,
        float anchorHalfWidth
    ) {
        // The quad is a trapezoid, narrow at the emitter and wide at the anchor, spread along
        // beamSide.
        beamCorners[0] = beamOrigin.x - beamSide.x * originHalfWidth;
        beamCorners[1] = beamOrigin.y - beamSide.y * originHalfWidth;
        beamCorners[2] = beamOrigin.z - beamSide.z * originHalfWidth;
        beamCorners[3] = beamOrigin.x + beamSide.x * originHalfWidth;
        beamCorners[4] = beamOrigin.y + beamSide.y * originHalfWidth;
        beamCorners[5] = beamOrigin.z + beamSide.z * originHalfWidth;
        beamCorners[6] = anchor.x + beamSide.x * anchorHalfWidth;
        beamCorners[7] = anchor.y + beamSide.y * anchorHalfWidth;
        beamCorners[8] = anchor.z + beamSide.z * anchorHalfWidth;
        beamCorners[9] = anchor.x - beamSide.x * anchorHalfWidth;
        beamCorners[10] = anchor.y - beamSide.y * anchorHalfWidth;
        beamCorners[11] = anchor.z - beamSide.z * anchorHalfWidth;

        // Each stage gets its own colours, and the beam its own corners, because the collector
        // runs their geometry only after every stage has submitted.
        WatchColors beamColors = new WatchColors();
        beamColors.override(red, green, blue, alpha, FULL_BRIGHT);
        float[] corners = beamCorners.clone();
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(SOLID),
            (pose, consumer) -> WatchGeometry.submitPolygon(
                pose, consumer, beamColors, corners, 0f, 0f, 1f));
    }

    /**
     * The discharge pulse: a ring launched from the emitter that grows and fades as the charge builds.
     */
    private void submitShockwave(PoseStack poseStack, SubmitNodeCollector collector, Color color, float charge) {
        // Drawn only while charge is strictly between 0 and 1, so nothing shows at rest or after
        // discharge.
        if (charge <= 0f || charge >= 1f) {
            return;
        }

        float radius = lerp(SHOCKWAVE_START, SHOCKWAVE_END, charge);
        float alpha = SHOCKWAVE_ALPHA * (float) Math.pow(1f - charge, SHOCKWAVE_FADE_POWER);

        WatchColors ringColors = new WatchColors();
        ringColors.override(
            Math.min(color.getRed() / 255f * GLOW_BOOST, 1f),
            Math.min(color.getGreen() / 255f * GLOW_BOOST, 1f),
            Math.min(color.getBlue() / 255f * GLOW_BOOST, 1f),
            alpha,
            FULL_BRIGHT
        );

        poseStack.pushPose();
        // Centred on the emitter.
        poseStack.translate(beamOrigin.x, beamOrigin.y, beamOrigin.z);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(RING),
            (pose, consumer) -> WatchGeometry.submitSprite(
                pose, consumer, ringColors, radius, radius * SHOCKWAVE_THICKNESS));
        poseStack.popPose();
    }

    private void submitHologram(
        WatchController controller,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Color color,
        float openness,
        float charge
    ) {
        float appear = controller.swapProgress();
        // Example: openness 1, swap 0.5, charge 0 gives 0.78 * 0.25 = 0.195; full charge gives 0
        // and returns.
        float alpha = Math.min(HOLOGRAM_ALPHA * openness * (float) Math.pow(appear, HOLOGRAM_FADE_POWER) * (1f - charge), 1f);
        if (alpha <= 0f) {
            return;
        }

        // Spins continuously off the wall clock, with an extra swing while the swap plays in.
        float spin = Util.getMillis() % 7_999L * HOLOGRAM_SPIN_PER_MILLI
            + (1f - appear) * HOLOGRAM_SWAP_SPIN * controller.spinDirection();

        poseStack.pushPose();
        poseStack.translate(this.anchor.x, this.anchor.y, this.anchor.z);
        // It rises from the case as it appears, and is pulled inward by the charge.
        poseStack.translate(0f, (1f - appear) * HOLOGRAM_SWAP_LIFT, charge * ABSORB_PULL);
        // The spin is about world y through the anchor, so the hologram turns in place.
        poseStack.mulPose(Axis.YP.rotationDegrees(spin));

        SkinCatalog.Skin skin = controller.selectedSkin();
        GeoModel model = skin == null ? null : SkinCatalog.model(skin);
        // No skin selected, or no model for it: show the empty marker instead.
        if (model == null) {
            submitEmptyMarker(poseStack, collector, color, alpha);
        } else {
            // A white tint keeps the skin texture's own colours and fades it only through alpha.
            hologramTint[0] = 1f;
            hologramTint[1] = 1f;
            hologramTint[2] = 1f;
            hologramTint[3] = alpha;
            float scale = HOLOGRAM_SCALE * (1f + charge * ABSORB_SCALE);
            poseStack.scale(scale, scale, scale);

            // Passes no pose callback, so the cosmetic model uses its default pose.
            CosmeticModelRenderer.getInstance().submitRoots(model, poseStack, collector,
                RenderTypes.entityTranslucentEmissive(skin.getTexture()), FULL_BRIGHT, hologramTint, null);
        }
        poseStack.popPose();
    }

    private void submitEmptyMarker(PoseStack poseStack, SubmitNodeCollector collector, Color color, float alpha) {
        // The marker uses the theme colour at the hologram's alpha, always at full brightness.
        WatchColors markerColors = new WatchColors();
        markerColors.configure(color, alpha, FULL_BRIGHT);

        poseStack.pushPose();
        poseStack.translate(0f, EMPTY_LIFT, 0f);
        // A fixed tilt about x, applied after the hologram's spin about y.
        poseStack.mulPose(Axis.XP.rotationDegrees(EMPTY_SPIN_TILT));
        poseStack.scale(EMPTY_SCALE, EMPTY_SCALE, EMPTY_SCALE);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(SOLID),
            (pose, consumer) -> WatchGeometry.submitMarker(pose, consumer, markerColors));
        poseStack.popPose();
    }

    private void submitFlash(
        WatchController controller,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        Color color
    ) {
        float flash = controller.flashAmount();
        // With no flash nothing is submitted.
        if (flash <= 0f) {
            return;
        }

        // A flash is light, not paint: bleed the theme hard towards pure white.
        float red = Mth.lerp(FLASH_WHITE_MIX, color.getRed() / 255f, 1f);
        float green = Mth.lerp(FLASH_WHITE_MIX, color.getGreen() / 255f, 1f);
        float blue = Mth.lerp(FLASH_WHITE_MIX, color.getBlue() / 255f, 1f);
        WatchColors flashColors = new WatchColors();
        flashColors.override(red, green, blue, flash, FULL_BRIGHT);

        poseStack.pushPose();
        poseStack.translate(0f, 0f, -FLASH_DISTANCE);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(SOLID),
            (pose, consumer) -> WatchGeometry.submitQuad(pose, consumer, flashColors, FLASH_HALF_SIZE, FLASH_HALF_SIZE, 0f));
        poseStack.popPose();
    }

    private static float lerp(float start, float end, float t) {
        // Not clamped: t outside 0..1 extrapolates past the end values.
        return start + (end - start) * t;
    }
}
