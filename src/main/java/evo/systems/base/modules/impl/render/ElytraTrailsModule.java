/*
 * Tracks both elytra wingtips of every gliding player and draws each wingtip's recent path as a
 * glowing ribbon in the world. Each render frame, onWorldRender samples the tips into one ring
 * buffer per wing and drops samples older than the duration setting. It then submits a solid fill
 * and/or edge lines through the frame's SubmitNodeCollector. When the fill type is Shader,
 * onWorldDraw instead draws the same ribbons directly with a ShaderProgram, reusing the trails
 * that onWorldRender last updated. Every drawing path first calls computeFrame for one ribbon,
 * which fills shared scratch arrays, and then emits that ribbon's vertices straight away.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Singleton module reached through INSTANCE. The private constructor keeps it to that one object,
 * which also owns the trail map and all the scratch buffers.
 */
@ModuleInfo(
    name = "ElytraTrails",
    description = "Draws glowing contrails from the elytra wingtips while gliding",
    category = Category.RENDER
)


public final class ElytraTrailsModule extends evo.systems.base.modules.Module {

    
    /**
     * Mode names are compared with ModeSetting.is and in switch cases, so each string must match
     * the option passed to its ModeSetting exactly.
     */
    private static final String FILL_NORMAL = "Normal";
    private static final String FILL_SHADER = "Shader";

    private static final String SHADER_NEBULA = "Nebula";
    private static final String SHADER_COSMOS = "Cosmos";
    private static final String SHADER_WEB = "Web";
    private static final String SHADER_PLASMA = "Plasma";
    private static final String SHADER_GLASS = "LiquidGlass";
    private static final String SHADER_MATRIX = "Matrix";
    private static final String SHADER_ARMOR = "LivingArmor";
    private static final String SHADER_ALIEN = "AlienNebula";

    private static final String COLOR_CLIENT = "Client";
    private static final String COLOR_RAINBOW = "Rainbow";
    private static final String COLOR_CUSTOM = "Custom";

    private static final String MOTION_STRAIGHT = "Straight";
    private static final String MOTION_WAVE = "Wave";
    private static final String MOTION_HELIX = "Helix";

    private static final String TAPER_UNIFORM = "Uniform";
    private static final String TAPER_GROW = "Grow";
    private static final String TAPER_SHRINK = "Shrink";

    /**
     * Capacity of each wing's ring buffer and of the per-frame scratch arrays, so a ribbon never
     * holds more than 256 samples.
     */
    private static final int MAX_POINTS = 256;
    private static final int WING_LEFT = 0;
    private static final int WING_RIGHT = 1;

    /**
     * Squared distance. A new sample closer than about 0.35 blocks to the newest stored one is
     * dropped rather than appended.
     */
    private static final double MIN_STEP_SQ = 0.12;

    /**
     * Squared distance. A jump of more than 8 blocks between samples, such as a teleport, clears
     * the ribbon and starts it again at the new point.
     */
    private static final double MAX_STEP_SQ = 64.0;

    /**
     * Players more than 128 blocks from the camera are not sampled. Their existing samples still
     * age out.
     */
    private static final double MAX_TRACK_DISTANCE_SQ = 128.0 * 128.0;

    /**
     * If more than this many milliseconds pass between push calls, the ribbon restarts instead of
     * joining the old path to the new one.
     */
    private static final long CONTINUITY_MS = 300L; 
    /**
     * Squared length below which a direction vector in computeSideFrame counts as zero and is
     * replaced by a fallback axis.
     */
    private static final float DEGENERATE_SQ = 1.0E-7f;

    /**
     * The glow halo is drawn 2.4 times as wide as the core, with a peak alpha of 0.85 * 0.35 ≈
     * 0.30.
     */
    private static final float FILL_ALPHA = 0.85f;
    private static final float GLOW_WIDTH_SCALE = 2.4f;
    private static final float GLOW_ALPHA = 0.35f;
    private static final float LINE_ALPHA = 1.0f;

    /**
     * With Fade start on, the newest sample gets alpha 0, the next 1/3, then 2/3, and the fourth
     * newest and older get full alpha.
     */
    private static final float HEAD_RAMP_POINTS = 3.0f;
    /**
     * Points within 0.75 blocks of the camera are invisible, and alpha reaches 1 at 0.75 + 1.5 =
     * 2.25 blocks.
     */
    private static final float NEAR_FADE_START = 0.75f;
    private static final float NEAR_FADE_RANGE = 1.5f;
    /**
     * Speed in blocks per tick is mapped linearly from 0.35..1.6 to 0..1. The floors keep slow
     * trails at 25% alpha and 45% width rather than hiding them.
     */
    private static final float SPEED_MIN = 0.35f;     
    private static final float SPEED_MAX = 1.6f;     
    private static final float SPEED_ALPHA_FLOOR = 0.25f;
    private static final float SPEED_WIDTH_FLOOR = 0.45f;

    /**
     * Three strips span the four offsets across the half-width. Edge alpha is 0 at both outer
     * offsets and 1 at the inner ones, so a ribbon fades out at its sides.
     */
    private static final int RIBBON_STRIPS = 3;
    private static final float[] RIBBON_OFFSETS = {-1.0f, -0.44f, 0.44f, 1.0f};
    private static final float[] RIBBON_EDGE_ALPHA = {0.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Across-ribbon coordinates for the glass shader, passed as the u value to glassColor.
     */
    private static final float[] RIBBON_V = {0.0f, 0.22f, 0.78f, 1.0f};

    private static final long RAINBOW_CYCLE_MS = 3000L;
    private static final float RAINBOW_SPREAD = 0.5f;
    private static final float RAINBOW_SATURATION = 0.85f;
    /**
     * The client theme colour is asked for at index k * 2, so neighbouring samples are two steps
     * apart.
     */
    private static final int CLIENT_COLOR_STEP = 2;

    /**
     * Degrees of extra yaw per tick while the player is in an auto spin attack.
     */
    private static final float SPIN_ATTACK_DEGREES = -75.0f;
    private static final float TAU = (float) (Math.PI * 2.0);
    private static final double MILLIS_TO_SECONDS = 0.001;
    /**
     * Fixed at class load. The wave phase is taken from a sample's birth time relative to this
     * value, so a stored point keeps the same displacement on every frame.
     */
    private static final long EPOCH_MS = System.currentTimeMillis();

    /**
     * The shader clock wraps every 100 000 ms and is fed to the shader in seconds (0 to 100).
     */
    private static final float SHADER_TIME_SCALE = 1000.0f;
    private static final long SHADER_TIME_PERIOD = 100_000L;

    /**
     * Model-space constants for the body and wing transforms that place the tip point in
     * sampleWingTips and pushWingTip.
     */
    private static final float MODEL_SCALE = 0.9375f;
    private static final float BODY_OFFSET_Y = -1.501f;
    private static final float WINGS_OFFSET_Z = 0.125f;
    private static final float WING_PIVOT_X = 0.3125f;
    private static final float WING_CROUCH_Y = 0.1875f;
    private static final float TIP_X = 0.6875f;
    private static final float TIP_Y = 1.3125f;
    private static final float TIP_Z = 0.1875f;

    private static final float FLIGHT_ROT_EPSILON = 1.0E-5f;

    /**
     * The glide pitch is blended in over the first 10 ticks of fall flying, because (ticks²)/100
     * reaches 1 at 10 ticks.
     */
    private static final float FALL_FLYING_DIVISOR = 100.0f;
    private static final float FALL_FLYING_PITCH_OFFSET = -90.0f;

    private static final float BODY_ROT_OFFSET = 180.0f;

    /**
     * Used both as the maximum sample age in expire and as the divisor of the life fade in
     * pointAlpha, so a point fades linearly to zero just as it is removed.
     */
    private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Duration", 1200f, 200f, 4000f, 50f)
            .description("How long the contrail stays in the air in milliseconds");

    /**
     * Full ribbon width. pointWidth halves it, because vertices are offset by that amount on each
     * side of the centre line.
     */
    private final NumberSetting widthSetting = (NumberSetting) new NumberSetting("Width", 0.22f, 0.02f, 1.5f, 0.01f)
            .description("Width of the contrail ribbon in blocks");

    private final ModeSetting taperSetting = (ModeSetting) new ModeSetting("Taper", TAPER_GROW, TAPER_UNIFORM, TAPER_SHRINK)
            .describe(TAPER_GROW, "Widens like a jet plume as it drifts away")
            .describe(TAPER_UNIFORM, "Keeps a constant width")
            .describe(TAPER_SHRINK, "Narrows into a needle")
            .description("How the ribbon width changes along the contrail");

    private final NumberSetting taperAmount = (NumberSetting) new NumberSetting("Taper amount", 1.8f, 1.25f, 8.0f, 0.25f,
            () -> !taperSetting.is(TAPER_UNIFORM))
            .description("Strength of the width change along the contrail");

    private final ModeSetting motionSetting = (ModeSetting) new ModeSetting("Motion", MOTION_STRAIGHT, MOTION_WAVE, MOTION_HELIX)
            .describe(MOTION_STRAIGHT, "Follows the flight path exactly")
            .describe(MOTION_WAVE, "Sways sideways like a banner")
            .describe(MOTION_HELIX, "Corkscrews around the flight path")
            .description("Shape the contrail is woven into");

    private final NumberSetting waveAmplitude = (NumberSetting) new NumberSetting("Wave size", 0.35f, 0.05f, 2.0f, 0.05f,
            () -> !motionSetting.is(MOTION_STRAIGHT))
            .description("How far the contrail swings away from the flight path in blocks");

    private final NumberSetting waveFrequency = (NumberSetting) new NumberSetting("Wave speed", 3.0f, 0.5f, 12.0f, 0.5f,
            () -> !motionSetting.is(MOTION_STRAIGHT))
            .description("How many swings the contrail makes each second of flight");

    private final BooleanSetting fadeStartSetting = (BooleanSetting) new BooleanSetting("Fade start", true)
            .description("Fade the contrail in behind the wingtip instead of starting at full strength");

    private final BooleanSetting speedReactiveSetting = (BooleanSetting) new BooleanSetting("Speed reactive", true)
            .description("Scale width and opacity with flight speed");

    private final BooleanSetting glowSetting = (BooleanSetting) new BooleanSetting("Glow", true)
            .description("Wrap the contrail in a soft halo");

    private final BooleanSetting softEdgesSetting = (BooleanSetting) new BooleanSetting("Soft edges", true)
            .description("Fade the ribbon out towards its edges instead of drawing a flat band");

    private final BooleanSetting selfSetting = (BooleanSetting) new BooleanSetting("Own trail", true)
            .description("Draw the contrail of your own elytra");

    private final BooleanSetting othersSetting = (BooleanSetting) new BooleanSetting("Other players", true)
            .description("Draw contrails of other gliding players");

    private final BooleanSetting fillSetting = (BooleanSetting) new BooleanSetting("Fill", true)
            .description("Fill the inside of the contrail");

    private final ModeSetting fillType = (ModeSetting) new ModeSetting("Fill type", fillSetting::isEnabled, FILL_NORMAL, FILL_SHADER)
            .describe(FILL_NORMAL, "Solid color fill")
            .describe(FILL_SHADER, "Animated shader fill")
            .description("Type of fill applied to the contrail");

    private final ModeSetting shaderType = (ModeSetting) new ModeSetting("Shader", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
            SHADER_NEBULA, SHADER_COSMOS, SHADER_WEB, SHADER_PLASMA, SHADER_GLASS, SHADER_MATRIX, SHADER_ARMOR, SHADER_ALIEN)
            .describe(SHADER_NEBULA, "Purple nebula effect")
            .describe(SHADER_COSMOS, "Starry cosmos effect")
            .describe(SHADER_WEB, "Intertwined web effect")
            .describe(SHADER_PLASMA, "Flowing plasma effect")
            .describe(SHADER_GLASS, "Shiny glass effect")
            .describe(SHADER_MATRIX, "Falling code effect")
            .describe(SHADER_ARMOR, "Enchanted armor glint")
            .describe(SHADER_ALIEN, "Alien-like distorted effect")
            .description("Shader effect for the contrail fill");

    private final NumberSetting shaderSpeed = (NumberSetting) new NumberSetting("Shader speed", 1.0f, 0.1f, 3.0f, 0.1f,
            () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
            .description("Animation speed for the shader fill");

    private final NumberSetting shaderAlpha = (NumberSetting) new NumberSetting("Shader opacity", 1.0f, 0.1f, 1.0f, 0.05f,
            () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
            .description("Transparency of the shader fill");

    private final ModeSetting shaderColorSetting = (ModeSetting) new ModeSetting("Shader color", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
            COLOR_CLIENT, COLOR_RAINBOW, COLOR_CUSTOM)
            .describe(COLOR_CLIENT, "Use the client theme color")
            .describe(COLOR_RAINBOW, "Rainbow shifting colors")
            .describe(COLOR_CUSTOM, "Use a custom chosen color")
            .description("Color mode for the shader");

    /**
     * The default colour is read from the theme current when this singleton is built, not updated
     * if the theme changes later.
     */
    private final ColorSetting shaderCustomColor = (ColorSetting) new ColorSetting("Shader custom color", Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER) && shaderColorSetting.is(COLOR_CUSTOM))
            .description("Custom color for the shader fill");

    private final BooleanSetting linesSetting = (BooleanSetting) new BooleanSetting("Lines", false)
            .description("Draw outlining lines on the edges of the contrail");

    private final NumberSetting lineWidthSetting = (NumberSetting) new NumberSetting("Line width", 2.0f, 1.0f, 5.0f, 0.5f,
            linesSetting::isEnabled)
            .description("Thickness of the contrail outline");

    private final ModeSetting colorSetting = (ModeSetting) new ModeSetting("Color", COLOR_CLIENT, COLOR_RAINBOW, COLOR_CUSTOM)
            .describe(COLOR_CLIENT, "Use the client theme color")
            .describe(COLOR_RAINBOW, "Rainbow shifting colors")
            .describe(COLOR_CUSTOM, "Use a custom chosen color")
            .description("Color mode for the contrail");

    private final ColorSetting customColorSetting = (ColorSetting) new ColorSetting("Custom color", Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> colorSetting.is(COLOR_CUSTOM))
            .description("Custom color for the contrail");

    /**
     * Only takes effect with Custom colour. The color method checks splitWingsSetting only inside
     * the Custom branch.
     */
    private final BooleanSetting splitWingsSetting = (BooleanSetting) new BooleanSetting("Split wings", false,
            () -> colorSetting.is(COLOR_CUSTOM))
            .description("Give the right wing its own color");

    private final ColorSetting rightColorSetting = (ColorSetting) new ColorSetting("Right wing color", Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> colorSetting.is(COLOR_CUSTOM) && splitWingsSetting.isEnabled())
            .description("Color of the right wing contrail");

    /**
     * Keyed by entity id. An entry is created the first time a player is sampled and removed once
     * both of its ribbons are empty.
     */
    private final Map<Integer, PlayerTrail> trails = new HashMap<>();

    /**
     * Scratch state for the ribbon being drawn, indexed by logical point k (oldest first), with
     * xyz triples at k * 3. Positions are camera-relative. Each call to computeFrame overwrites
     * the arrays, so emission must follow framing for the same ribbon.
     */
    private final float[] frameCenter = new float[MAX_POINTS * 3];
    private final float[] frameSide = new float[MAX_POINTS * 3];
    private final float[] frameTangent = new float[MAX_POINTS * 3];
    private final float[] frameAlpha = new float[MAX_POINTS];
    private final float[] frameWidth = new float[MAX_POINTS];

    /**
     * Reused for every sample. sampleWingTips must finish bodyMatrix before either pushWingTip
     * call copies it into wingMatrix.
     */
    private final Matrix4f bodyMatrix = new Matrix4f();
    private final Matrix4f wingMatrix = new Matrix4f();
    private final Vector4f wingTip = new Vector4f();

    public static final ElytraTrailsModule INSTANCE = new ElytraTrailsModule();

    private ElytraTrailsModule() {
    }

    /**
     * Clearing on enable and disable means samples from before a toggle are never drawn or joined
     * to new ones.
     */
    @Override
    public void onEnable() {
        super.onEnable();
        trails.clear();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        trails.clear();
    }

    /**
     * Per-frame entry point. It updates all trails even when nothing is drawn this frame, so ages
     * and expiry advance every frame. It then submits non-shader geometry.
     */
    public void onWorldRender(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }

        PoseStack poseStack = context.poseStack();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (poseStack == null || camera == null) {
            return;
        }

        // One timestamp is shared by sampling, expiry and alpha, so the same frame sees consistent
        // ages.
        long now = System.currentTimeMillis();
        long duration = (long) durationSetting.getCurrent();
        Vec3 cameraPos = camera.position();

        updateTrails(cameraPos, now, duration);

        if (trails.isEmpty()) {
            return;
        }

        SubmitNodeCollector collector = context.submitNodeCollector();
        if (collector == null) {
            return;
        }

        // Shader fill is drawn by onWorldDraw. Normal fill and lines are both skipped while it is
        // active, so the Lines setting has no visible effect with a shader fill.
        boolean shader = fillSetting.isEnabled() && fillType.is(FILL_SHADER);

        if (fillSetting.isEnabled() && !shader) {
            renderNormalFill(collector, poseStack, cameraPos, now, duration);
        }

        if (linesSetting.isEnabled() && !shader) {
            renderLines(collector, poseStack, cameraPos, now, duration);
        }
    }

    /**
     * Draws the shader fill without sampling. It relies on the trails that onWorldRender updated
     * earlier and returns when there are none.
     */
    public void onWorldDraw(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }
        if (!fillSetting.isEnabled() || !fillType.is(FILL_SHADER)) {
            return;
        }
        if (trails.isEmpty()) {
            return;
        }

        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (camera == null) {
            return;
        }

        renderShaderFill(camera.position(), System.currentTimeMillis(), (long) durationSetting.getCurrent());
    }

    /**
     * Samples every eligible player, then expires every trail, including trails of players who
     * stopped gliding or left range. Their ribbons keep fading until their last sample is older
     * than the duration.
     */
    private void updateTrails(Vec3 cameraPos, long now, long durationMs) {
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        for (AbstractClientPlayer player : mc.level.players()) {
            if (!player.isFallFlying() || player.isInvisible()) {
                continue;
            }
            boolean isSelf = player == mc.player;
            if (isSelf ? !selfSetting.isEnabled() : !othersSetting.isEnabled()) {
                continue;
            }
            if (player.distanceToSqr(cameraPos) > MAX_TRACK_DISTANCE_SQ) {
                continue;
            }

            // The Ribbon pair persists across frames by entity id, so a returning player continues
            // an existing trail if it hasn't expired.
            PlayerTrail trail = trails.computeIfAbsent(player.getId(), id -> new PlayerTrail());
            sampleWingTips(player, trail, now, partialTick);
        }

        Iterator<PlayerTrail> it = trails.values().iterator();
        while (it.hasNext()) {
            PlayerTrail trail = it.next();
            trail.left.expire(now, durationMs);
            trail.right.expire(now, durationMs);
            // An entry is dropped only when both wings are empty, which keeps the map from growing
            // with stale players.
            if (trail.left.size == 0 && trail.right.size == 0) {
                it.remove();
            }
        }
    }

    /**
     * Builds a body transform from the interpolated body yaw, the glide pitch and a flight yaw
     * correction. It then places the left and right wingtip points in world space and appends them
     * to their ribbons.
     */
    private void sampleWingTips(AbstractClientPlayer player, PlayerTrail trail, long now, float partialTick) {
        Vec3 pos = MathUtil.interpolate(player);

        // rotLerp interpolates across the ±180° wrap, so a turn through 180 does not swing the
        // long way round.
        float yRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float flightScale = fallFlyingScale(player, partialTick);

        bodyMatrix.identity();
        bodyMatrix.scale(player.getScale());
        bodyMatrix.rotateY((BODY_ROT_OFFSET - yRot) * Mth.DEG_TO_RAD);

        if (player.isAutoSpinAttack()) {
            bodyMatrix.rotateX((FALL_FLYING_PITCH_OFFSET - player.getXRot(partialTick)) * Mth.DEG_TO_RAD);
            bodyMatrix.rotateY((player.tickCount + partialTick) * SPIN_ATTACK_DEGREES * Mth.DEG_TO_RAD);
        } else {
            // The glide pitch is scaled by fallFlyingScale. For example, after 5 ticks the scale
            // is 0.25, so a level look (xRot 0) gives 0.25 * -90 = -22.5 degrees.
            float rotX = flightScale * (FALL_FLYING_PITCH_OFFSET - player.getXRot(partialTick));
            bodyMatrix.rotateX(rotX * Mth.DEG_TO_RAD);
        }

        // flyingYRot already returns radians, so no DEG_TO_RAD conversion is applied here.
        float yRotFlight = flyingYRot(player, partialTick);
        if (yRotFlight != 0.0f) {
            bodyMatrix.rotateY(yRotFlight);
        }

        bodyMatrix.scale(-1.0f, -1.0f, 1.0f);
        bodyMatrix.scale(MODEL_SCALE);
        bodyMatrix.translate(0.0f, BODY_OFFSET_Y, WINGS_OFFSET_Z);

        // Crouching lowers both wing pivots by WING_CROUCH_Y in model space.
        float crouch = player.isCrouching() ? WING_CROUCH_Y : 0.0f;

        float rotX = player.elytraAnimationState.getRotX(partialTick);
        float rotY = player.elytraAnimationState.getRotY(partialTick);
        float rotZ = player.elytraAnimationState.getRotZ(partialTick);
        // The length of the delta movement vector, in blocks per tick, is stored with each sample
        // for the speed-reactive width and alpha.
        float speed = (float) player.getDeltaMovement().length();

        // The right wing mirrors the left: its pivot x, z and y rotations and tip x are negated,
        // while the x rotation is shared.
        pushWingTip(trail.left, pos, WING_PIVOT_X, crouch, rotZ, rotY, rotX, -TIP_X, now, speed);
        pushWingTip(trail.right, pos, -WING_PIVOT_X, crouch, -rotZ, -rotY, rotX, TIP_X, now, speed);
    }

    /**
     * Copies bodyMatrix, moves to the wing pivot and applies the wing rotations. It then
     * transforms the tip point (w = 1, so translations apply) and adds the result to the player's
     * interpolated position.
     */
    private void pushWingTip(Ribbon ribbon, Vec3 pos, float pivotX, float pivotY,
                             float rotZ, float rotY, float rotX, float tipX, long now, float speed) {
        wingMatrix.set(bodyMatrix).translate(pivotX, pivotY, 0.0f).rotateZYX(rotZ, rotY, rotX);
        wingTip.set(tipX, TIP_Y, TIP_Z, 1.0f);
        wingMatrix.transform(wingTip);
        ribbon.push(pos.x + wingTip.x(), pos.y + wingTip.y(), pos.z + wingTip.z(), now, speed);
    }

    /**
     * For example, 3 fall-flying ticks plus a partial tick of 0.5 gives 3.5² / 100 = 0.1225. From
     * 10 ticks on, the result is clamped to 1.
     */
    private static float fallFlyingScale(AbstractClientPlayer player, float partialTick) {
        float value = player.getFallFlyingTicks() + partialTick;
        return Mth.clamp(value * value / FALL_FLYING_DIVISOR, 0.0f, 1.0f);
    }

    /**
     * Signed angle in radians between horizontal velocity and horizontal view direction. The sign
     * comes from the 2D cross product and the size from acos of |cos|, so it lies between -π/2 and
     * π/2. Example: velocity (1,0,0) with forward (0,0,1) gives a cross of 1 and a cosine of 0, so
     * +π/2.
     */
    private static float flyingYRot(AbstractClientPlayer player, float partialTick) {
        Vec3 forward = player.getViewVector(partialTick);
        Vec3 velocity = player.avatarState().deltaMovementOnPreviousTick().lerp(player.getDeltaMovement(), partialTick);

        // Nearly vertical motion or view gives no usable horizontal direction, so no correction is
        // applied.
        if (velocity.horizontalDistanceSqr() <= FLIGHT_ROT_EPSILON
            || forward.horizontalDistanceSqr() <= FLIGHT_ROT_EPSILON) {
            return 0.0f;
        }

        double cosine = velocity.horizontal().normalize().dot(forward.horizontal().normalize());
        // Math.min keeps acos inside its domain when rounding pushes the dot product just above 1.
        return (float) (Math.signum(velocity.x * forward.z - velocity.z * forward.x)
            * Math.acos(Math.min(1.0, Math.abs(cosine))));
    }

    /**
     * Fills the scratch arrays for one ribbon and returns its point count. It returns 0 for fewer
     * than two samples, which makes every emitter's segment loop draw nothing.
     */
    private int computeFrame(Ribbon ribbon, Vec3 cameraPos, long now, long durationMs) {
        int n = ribbon.size;
        if (n < 2) {
            return 0;
        }

        // Subtracting the camera in double precision before narrowing to float keeps vertex
        // coordinates small and precise far from the world origin.
        for (int k = 0; k < n; k++) {
            int s = ribbon.slot(k);
            int o = k * 3;
            frameCenter[o] = (float) (ribbon.x[s] - cameraPos.x);
            frameCenter[o + 1] = (float) (ribbon.y[s] - cameraPos.y);
            frameCenter[o + 2] = (float) (ribbon.z[s] - cameraPos.z);
        }

        // The first side frame gives the directions that applyMotion displaces along. After
        // displacement the frame is rebuilt so widths follow the new curved path.
        computeSideFrame(n);

        if (!motionSetting.is(MOTION_STRAIGHT)) {
            applyMotion(ribbon, n);
            computeSideFrame(n);
        }

        // Distance is measured from the displaced centre, so near fading matches where the point
        // is actually drawn.
        for (int k = 0; k < n; k++) {
            int o = k * 3;
            float distance = Mth.sqrt(frameCenter[o] * frameCenter[o]
                + frameCenter[o + 1] * frameCenter[o + 1]
                + frameCenter[o + 2] * frameCenter[o + 2]);

            frameAlpha[k] = pointAlpha(ribbon, k, n, now, durationMs, distance);
            frameWidth[k] = pointWidth(ribbon, k, n);
        }

        return n;
    }

    /**
     * Offsets each centre sideways by sin(phase) * amplitude. For a helix it also moves the centre
     * by cos(phase) * amplitude along side × tangent, so the point circles the path. The phase
     * comes from the sample's birth time since EPOCH_MS. For example, with frequency 3 and a birth
     * 1.25 s after EPOCH_MS, phase = (3.75 % 1) * 2π = 1.5π, so sin is -1 and the point moves a
     * full amplitude to the negative side.
     */
    private void applyMotion(Ribbon ribbon, int n) {
        int started = 0;
        long elapsed = 0L;
        double seconds = 0.0;
        float sway = 0.0f;
        float swayY = 0.0f;
        float controlX = 0.0f;
        float controlY = 0.0f;
        float controlZ = 0.0f;

        float amplitude = waveAmplitude.getCurrent();
        float freq = waveFrequency.getCurrent();
        boolean helix = motionSetting.is(MOTION_HELIX);

        for (int k = 0; k < n; k++) {
            int o = k * 3;
            started = ribbon.slot(k);
            elapsed = ribbon.birth[started] - EPOCH_MS;
            seconds = elapsed * MILLIS_TO_SECONDS;
            float cyclePosition = (float) (seconds * freq % 1.0) * TAU;
            
            sway = Mth.sin(cyclePosition) * amplitude;
            frameCenter[o] += frameSide[o] * sway;
            frameCenter[o + 1] += frameSide[o + 1] * sway;
            frameCenter[o + 2] += frameSide[o + 2] * sway;

            if (helix) {
                swayY = Mth.cos(cyclePosition) * amplitude;
                controlX = frameSide[o + 1] * frameTangent[o + 2] - frameSide[o + 2] * frameTangent[o + 1];
                controlY = frameSide[o + 2] * frameTangent[o] - frameSide[o] * frameTangent[o + 2];
                controlZ = frameSide[o] * frameTangent[o + 1] - frameSide[o + 1] * frameTangent[o];
                frameCenter[o] += controlX * swayY;
                frameCenter[o + 1] += controlY * swayY;
                frameCenter[o + 2] += controlZ * swayY;
            }
        }
    }

    /**
     * Builds a unit tangent and a unit side vector per point. The tangent is a central difference,
     * one-sided at the ends. The side is tangent × the camera-relative position, so the ribbon
     * faces the camera. Example: forward (1,0,0) with the point at (0,0,5) gives side (0,-5,0),
     * which normalises to (0,-1,0).
     */
    private void computeSideFrame(int n) {
        float forwardX = 0.0f;
        float forwardY = 0.0f;
        float forwardZ = 0.0f;
        int index = 0;
        int left = 0;
        int right = 0;

        for (int k = 0; k < n; k++) {
            int o = k * 3;
            left = Math.max(0, k - 1) * 3;
            right = Math.min(n - 1, k + 1) * 3;

            forwardX = frameCenter[right] - frameCenter[left];
            forwardY = frameCenter[right + 1] - frameCenter[left + 1];
            forwardZ = frameCenter[right + 2] - frameCenter[left + 2];
            // Repeated samples give a zero difference. Falling back to +Z keeps the later
            // normalisation free of division by zero.
            if (forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ < DEGENERATE_SQ) {
                forwardX = 0.0f;
                forwardY = 0.0f;
                forwardZ = 1.0f;
            }

            index = o;
            float upX = frameCenter[index];
            float upY = frameCenter[index + 1];
            float upZ = frameCenter[index + 2];
            // A point exactly at the camera has no view direction, so +Z is used instead.
            if (upX * upX + upY * upY + upZ * upZ < DEGENERATE_SQ) {
                upX = 0.0f;
                upY = 0.0f;
                upZ = 1.0f;
            }

            float sideX = forwardY * upZ - forwardZ * upY;
            float sideY = forwardZ * upX - forwardX * upZ;
            float sideZ = forwardX * upY - forwardY * upX;
            float lengthSq = sideX * sideX + sideY * sideY + sideZ * sideZ;
            // When the tangent points straight at the camera, the cross product vanishes. The code
            // first tries a horizontal perpendicular (-fz, 0, fx), and if the tangent is vertical
            // it uses the X axis.
            if (lengthSq < DEGENERATE_SQ) {
                sideX = -forwardZ;
                sideY = 0.0f;
                sideZ = forwardX;
                lengthSq = sideX * sideX + sideZ * sideZ;
                if (lengthSq < DEGENERATE_SQ) {
                    sideX = 1.0f;
                    sideY = 0.0f;
                    sideZ = 0.0f;
                    lengthSq = 1.0f;
                }
            }

            float invSide = Mth.invSqrt(lengthSq);
            frameSide[index] = sideX * invSide;
            frameSide[index + 1] = sideY * invSide;
            frameSide[index + 2] = sideZ * invSide;

            // The tangent length is non-zero here because the degenerate case was replaced by +Z
            // above.
            float invForward = Mth.invSqrt(forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ);
            frameTangent[index] = forwardX * invForward;
            frameTangent[index + 1] = forwardY * invForward;
            frameTangent[index + 2] = forwardZ * invForward;
        }
    }

    /**
     * Multiplies four factors in 0..1: remaining life, head fade-in, near-camera fade and speed.
     * Example: duration 1200 and age 300 give a life of 0.75. At k = n-2 the head ramp is 1/3. At
     * 1.5 blocks the near fade is (1.5 - 0.75) / 1.5 = 0.5. With speed off, alpha = 0.75 * 1/3 *
     * 0.5 = 0.125.
     */
    private float pointAlpha(Ribbon ribbon, int k, int n, long now, long durationMs, float distance) {
        int s = 0;
        float life = 0.0f;
        float diminishingStart = 0.0f;
        float nearDimming = 0.0f;
        float normalizedSpeed = 0.0f;

        s = ribbon.slot(k);
        life = 1.0f - (float) (now - ribbon.birth[s]) / durationMs;

        diminishingStart = fadeStartSetting.isEnabled() ? Math.min(1.0f, (n - 1 - k) / HEAD_RAMP_POINTS) : 1.0f;
        
        nearDimming = Mth.clamp((distance - NEAR_FADE_START) / NEAR_FADE_RANGE, 0.0f, 1.0f);

        normalizedSpeed = speedReactiveSetting.isEnabled() ? SPEED_ALPHA_FLOOR + (1.0f - SPEED_ALPHA_FLOOR) * speedFactor(ribbon.speed[s]) : 1.0f;

        return Mth.clamp(life, 0.0f, 1.0f) * diminishingStart * nearDimming * normalizedSpeed;
    }

    /**
     * Returns the half-width. taperFactor is 1 at the oldest point and 0 at the newest, so Grow
     * widens the oldest end to taper times the width and Shrink narrows it to 1/taper. Example:
     * taper 2, n = 5, k = 2 gives a factor of 0.5 and a Grow scale of 1.5. computeFrame only calls
     * this with n ≥ 2, so n - 1 is never zero.
     */
    private float pointWidth(Ribbon ribbon, int k, int n) {
        float taperFactor = 1.0f - (float) k / (n - 1);

        float taperScale;
        float taper = taperAmount.getCurrent();

        taperScale = switch (taperSetting.get()) {
            case TAPER_GROW -> Mth.lerp(taperFactor, 1.0f, taper);
            case TAPER_SHRINK -> Mth.lerp(taperFactor, 1.0f, 1.0f / taper);
            default -> 1.0f;
        };

        float speedScale = speedReactiveSetting.isEnabled() ? SPEED_WIDTH_FLOOR + (1.0f - SPEED_WIDTH_FLOOR) * speedFactor(ribbon.speed[ribbon.slot(k)]) : 1.0f;

        return widthSetting.getCurrent() * 0.5f * taperScale * speedScale;
    }

    /**
     * Example: 0.975 blocks per tick gives (0.975 - 0.35) / 1.25 = 0.5. Speeds at or below 0.35
     * give 0, and speeds at or above 1.6 give 1.
     */
    private static float speedFactor(float blocksPerTick) {
        return Mth.clamp((blocksPerTick - SPEED_MIN) / (SPEED_MAX - SPEED_MIN), 0.0f, 1.0f);
    }

    /**
     * The callback reads the trails map and frames each ribbon as it emits it, using the now and
     * duration captured from this frame.
     */
    private void renderNormalFill(SubmitNodeCollector collector, PoseStack poseStack,
                                  Vec3 cameraPos, long now, long durationMs) {
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepthNoWrite(),
                (pose, vertex) -> {
                    for (PlayerTrail trail : trails.values()) {
                        emitFill(vertex, pose, trail.left, WING_LEFT, cameraPos, now, durationMs);
                        emitFill(vertex, pose, trail.right, WING_RIGHT, cameraPos, now, durationMs);
                    }
                });
    }

    /**
     * Draws the optional glow first, so the core is emitted after it. With soft edges on, the core
     * is three fading strips and the method returns early. Otherwise each segment is one flat quad
     * whose four vertices run -w, +w at k and +w, -w at k+1 around the quad's edge.
     */
    private void emitFill(VertexConsumer vertex, PoseStack.Pose pose, Ribbon ribbon, int wing,
                          Vec3 cameraPos, long now, long durationMs) {
        int n = 0;
        int c1 = 0;
        int c2 = 0;
        n = computeFrame(ribbon, cameraPos, now, durationMs);
        if (n == 0) {
            return;
        }

        if (glowSetting.isEnabled()) {
            emitSoftStrips(vertex, pose, wing, n, GLOW_WIDTH_SCALE, FILL_ALPHA * GLOW_ALPHA);
        }

        if (softEdgesSetting.isEnabled()) {
            emitSoftStrips(vertex, pose, wing, n, 1.0f, FILL_ALPHA);
            return;
        }

        for (int k = 0; k < n - 1; k++) {
            c1 = color(k, n, wing, FILL_ALPHA);
            c2 = color(k + 1, n, wing, FILL_ALPHA);
            framedVertex(vertex, pose, k, -frameWidth[k], c1);
            framedVertex(vertex, pose, k, frameWidth[k], c1);
            framedVertex(vertex, pose, k + 1, frameWidth[k + 1], c2);
            framedVertex(vertex, pose, k + 1, -frameWidth[k + 1], c2);
        }
    }

    /**
     * Each segment is split across its width into three quads at RIBBON_OFFSETS times the
     * half-width times widthScale. The outer quads ramp alpha from 0 to the peak, and the middle
     * one stays at the peak. Example: half-width 0.11 and scale 1 give edges at -0.11, -0.0484,
     * 0.0484 and 0.11.
     */
    private void emitSoftStrips(VertexConsumer vertex, PoseStack.Pose pose, int wing, int n,
                                float widthScale, float peakAlpha) {
        int strip = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;

        for (int k = 0; k < n - 1; k++) {
            for (strip = 0; strip < RIBBON_STRIPS; strip++) {
                c1 = color(k, n, wing, peakAlpha * RIBBON_EDGE_ALPHA[strip]);
                c2 = color(k, n, wing, peakAlpha * RIBBON_EDGE_ALPHA[strip + 1]);
                c3 = color(k + 1, n, wing, peakAlpha * RIBBON_EDGE_ALPHA[strip + 1]);
                c4 = color(k + 1, n, wing, peakAlpha * RIBBON_EDGE_ALPHA[strip]);

                framedVertex(vertex, pose, k, RIBBON_OFFSETS[strip] * frameWidth[k] * widthScale, c1);
                framedVertex(vertex, pose, k, RIBBON_OFFSETS[strip + 1] * frameWidth[k] * widthScale, c2);
                framedVertex(vertex, pose, k + 1, RIBBON_OFFSETS[strip + 1] * frameWidth[k + 1] * widthScale, c3);
                framedVertex(vertex, pose, k + 1, RIBBON_OFFSETS[strip] * frameWidth[k + 1] * widthScale, c4);
            }
        }
    }

    /**
     * The line width is read once, outside the callback, and shared by every segment of every
     * trail.
     */
    private void renderLines(SubmitNodeCollector collector, PoseStack poseStack,
                             Vec3 cameraPos, long now, long durationMs) {
        float lineWidth = lineWidthSetting.getCurrent();
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.lines(),
                (pose, vertex) -> {
                    for (PlayerTrail trail : trails.values()) {
                        emitLines(vertex, pose, trail.left, WING_LEFT, cameraPos, now, durationMs, lineWidth);
                        emitLines(vertex, pose, trail.right, WING_RIGHT, cameraPos, now, durationMs, lineWidth);
                    }
                });
    }

    /**
     * Traces the two edges of the ribbon (side -1, then +1) as separate line segments. Each
     * segment's normal is its unit direction. A zero-length segment keeps a zero normal because
     * its difference is already zero.
     */
    private void emitLines(VertexConsumer vertex, PoseStack.Pose pose, Ribbon ribbon, int wing,
                           Vec3 cameraPos, long now, long durationMs, float lineWidth) {
        int n = 0;
        int k = 0;
        float side = 0.0f;
        int o1 = 0;
        int o2 = 0;
        float sx = 0.0f;
        float sy = 0.0f;
        float sz = 0.0f;
        float ex = 0.0f;
        float ey = 0.0f;
        float ez = 0.0f;
        float dx = 0.0f;
        float dy = 0.0f;
        float dz = 0.0f;
        float invLength = 0.0f;
        float lengthSq = 0.0f;
        n = computeFrame(ribbon, cameraPos, now, durationMs);
        for (int edge = 0; edge < 2; edge++) {
            side = edge == 0 ? -1.0f : 1.0f;
            for (k = 0; k < n - 1; k++) {
                o1 = k * 3;
                o2 = (k + 1) * 3;

                sx = frameCenter[o1] + frameSide[o1] * frameWidth[k] * side;
                sy = frameCenter[o1 + 1] + frameSide[o1 + 1] * frameWidth[k] * side;
                sz = frameCenter[o1 + 2] + frameSide[o1 + 2] * frameWidth[k] * side;
                ex = frameCenter[o2] + frameSide[o2] * frameWidth[k + 1] * side;
                ey = frameCenter[o2 + 1] + frameSide[o2 + 1] * frameWidth[k + 1] * side;
                ez = frameCenter[o2 + 2] + frameSide[o2 + 2] * frameWidth[k + 1] * side;

                dx = ex - sx;
                dy = ey - sy;
                dz = ez - sz;
                lengthSq = dx * dx + dy * dy + dz * dz;
                if (lengthSq > 0.0f) {
                    invLength = Mth.invSqrt(lengthSq);
                    dx *= invLength;
                    dy *= invLength;
                    dz *= invLength;
                }

                vertex.addVertex(pose, sx, sy, sz)
                        .setColor(color(k, n, wing, LINE_ALPHA))
                        .setNormal(pose, dx, dy, dz)
                        .setLineWidth(lineWidth);
                vertex.addVertex(pose, ex, ey, ez)
                        .setColor(color(k + 1, n, wing, LINE_ALPHA))
                        .setNormal(pose, dx, dy, dz)
                        .setLineWidth(lineWidth);
            }
        }
    }

    /**
     * Draws shader-filled ribbons directly rather than through the collector. The tint is unpacked
     * from RGB to 0..1 floats. The time is (now % 100000) / 1000 * speed: for example, a remainder
     * of 42500 at speed 1.5 gives 63.75.
     */
    private void renderShaderFill(Vec3 cameraPos, long now, long durationMs) {
        ShaderProgram shader = null;
        int tint = 0;
        float time = 0.0f;
        float alpha = 0.0f;
        GpuTextureView scene = null;
        int passes = 0;
        boolean glass = false;
        BufferBuilder builder = null;
        shader = shaderProgram();
        if (shader == null) {
            return;
        }

        glass = shaderType.is(SHADER_GLASS);
        tint = shaderTintColor();
        float redComponent = ((tint >> 16) & 0xFF) / 255.0f;
        float greenComponent = ((tint >> 8) & 0xFF) / 255.0f;
        float blueComponent = (tint & 0xFF) / 255.0f;
        time = (now % SHADER_TIME_PERIOD) / SHADER_TIME_SCALE * shaderSpeed.getCurrent();

        // Liquid glass samples a snapshot of the scene. Without one nothing is drawn, and glass
        // uses a single pass.
        scene = glass ? ShapeRenderer.sceneSnapshot() : null;
        if (glass && scene == null) {
            return;
        }

        // Non-glass shaders draw the identical geometry twice, so the fill blends over itself.
        passes = glass ? 1 : 2;

        for (int pass = 0; pass < passes; pass++) {
            // Uniforms are set after use() on every pass, so they apply to the bound program.
            shader.use();
            shader.setResolution(mc.getWindow().getWidth(), mc.getWindow().getHeight());
            shader.setTime(time);
            shader.setTintColor(redComponent, greenComponent, blueComponent);
            alpha = shaderAlpha.getCurrent();
            shader.setFade(alpha);
            if (shaderType.is(SHADER_ARMOR) || shaderType.is(SHADER_ALIEN)) {
                shader.setCameraPos((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
            }

            // The layer must be set before begin and drawCurrent, which build and draw with the
            // current layer.
            EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
            if (glass) {
                ShaderProgram.bindTexture(scene, true);
            }
            builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (PlayerTrail trail : trails.values()) {
                emitShaderRibbon(builder, trail.left, cameraPos, now, durationMs, glass);
                emitShaderRibbon(builder, trail.right, cameraPos, now, durationMs, glass);
            }
            EvoRenderTypes.drawCurrent(builder);
        }
    }

    /**
     * Emits camera-relative vertices without a pose, in the same three-strip layout as the soft
     * fill. Non-glass vertices are white with edge-faded alpha, leaving colour to the shader.
     * Glass vertices carry the across position, the along position (0 at the oldest point, 1 at
     * the newest) and alpha through glassColor.
     */
    private void emitShaderRibbon(BufferBuilder builder, Ribbon ribbon, Vec3 cameraPos,
                                  long now, long durationMs, boolean glass) {
        int n = 0;
        int k = 0;
        float v0 = 0.0f;
        float v1 = 0.0f;
        int strip = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;
        n = computeFrame(ribbon, cameraPos, now, durationMs);
        for (k = 0; k < n - 1; k++) {
            v0 = k / (float) (n - 1);
            v1 = (k + 1) / (float) (n - 1);

            for (strip = 0; strip < RIBBON_STRIPS; strip++) {
                c1 = glass ? glassColor(RIBBON_V[strip], v0, frameAlpha[k])
                        : whiteAlpha(frameAlpha[k] * RIBBON_EDGE_ALPHA[strip]);
                c2 = glass ? glassColor(RIBBON_V[strip + 1], v0, frameAlpha[k])
                        : whiteAlpha(frameAlpha[k] * RIBBON_EDGE_ALPHA[strip + 1]);
                c3 = glass ? glassColor(RIBBON_V[strip + 1], v1, frameAlpha[k + 1])
                        : whiteAlpha(frameAlpha[k + 1] * RIBBON_EDGE_ALPHA[strip + 1]);
                c4 = glass ? glassColor(RIBBON_V[strip], v1, frameAlpha[k + 1])
                        : whiteAlpha(frameAlpha[k + 1] * RIBBON_EDGE_ALPHA[strip]);

                ribbonVertex(builder, k, RIBBON_OFFSETS[strip] * frameWidth[k], c1);
                ribbonVertex(builder, k, RIBBON_OFFSETS[strip + 1] * frameWidth[k], c2);
                ribbonVertex(builder, k + 1, RIBBON_OFFSETS[strip + 1] * frameWidth[k + 1], c3);
                ribbonVertex(builder, k + 1, RIBBON_OFFSETS[strip] * frameWidth[k + 1], c4);
            }
        }
    }

    /**
     * Unlike framedVertex, this applies no pose matrix. Positions go to the builder as
     * camera-relative frame values.
     */
    private void ribbonVertex(BufferBuilder builder, int k, float side, int color) {
        int o = k * 3;
        builder.addVertex(frameCenter[o] + frameSide[o] * side,
                frameCenter[o + 1] + frameSide[o + 1] * side,
                frameCenter[o + 2] + frameSide[o + 2] * side)
                .setColor(color);
    }

    private void framedVertex(VertexConsumer vertex, PoseStack.Pose pose, int k, float side, int color) {
        int o = k * 3;
        vertex.addVertex(pose, frameCenter[o] + frameSide[o] * side,
                frameCenter[o + 1] + frameSide[o + 1] * side,
                frameCenter[o + 2] + frameSide[o + 2] * side)
                .setColor(color);
    }

    /**
     * Packs ARGB with u in red, v in green, alpha in the top byte and blue fixed at 255. Example:
     * u 0.22, v 0.5, alpha 1 give 0xFF3880FF.
     */
    private static int glassColor(float u, float v, float alpha) {
        int r = Mth.clamp(Math.round(u * 255.0f), 0, 255);
        int g = Mth.clamp(Math.round(v * 255.0f), 0, 255);
        int a = Mth.clamp(Math.round(alpha * 255.0f), 0, 255);
        return (a << 24) | (r << 16) | (g << 8) | 0xFF;
    }

    private static int whiteAlpha(float alpha) {
        return (Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24) | 0xFFFFFF;
    }

    /**
     * Anything not matched, including Nebula, uses the nebula program. The result may be null,
     * which renderShaderFill checks.
     */
    private ShaderProgram shaderProgram() {
        return switch (shaderType.get()) {
            case SHADER_COSMOS -> ShapeRenderer.worldStarfieldProgram;
            case SHADER_WEB -> ShapeRenderer.worldCobwebProgram;
            case SHADER_PLASMA -> ShapeRenderer.worldPlasmaProgram;
            case SHADER_GLASS -> ShapeRenderer.trailGlassProgram;
            case SHADER_MATRIX -> ShapeRenderer.worldMatrixProgram;
            case SHADER_ARMOR -> ShapeRenderer.worldLivingArmorProgram;
            case SHADER_ALIEN -> ShapeRenderer.worldAlienNebulaProgram;
            default -> ShapeRenderer.worldNebulaProgram;
        };
    }

    /**
     * Rainbow uses one hue for the whole fill, unlike color, which shifts the hue along the trail.
     * The alpha byte is masked off so only RGB reaches the tint uniform.
     */
    private int shaderTintColor() {
        int rgb = switch (shaderColorSetting.get()) {
            case COLOR_RAINBOW -> {
                float hue = (System.currentTimeMillis() % RAINBOW_CYCLE_MS) / (float) RAINBOW_CYCLE_MS;
                yield Color.fromHSB(hue, RAINBOW_SATURATION, 1.0f).getRGB();
            }
            case COLOR_CUSTOM -> shaderCustomColor.getIntColor();
            default -> Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
        };
        return rgb & 0xFFFFFF;
    }

    /**
     * Reads frameAlpha[k], so it must run after computeFrame for the same ribbon. Rainbow adds k/n
     * * 0.5 to the time-based hue. The final alpha is frameAlpha[k] * alpha, clamped: for example,
     * 0.5 * FILL_ALPHA gives 0.425.
     */
    private int color(int k, int n, int wing, float alpha) {
        Color base = switch (colorSetting.get()) {
            case COLOR_RAINBOW -> {
                float hue = (System.currentTimeMillis() % RAINBOW_CYCLE_MS) / (float) RAINBOW_CYCLE_MS
                        + k / (float) n * RAINBOW_SPREAD;
                yield Color.fromHSB(hue, RAINBOW_SATURATION, 1.0f);
            }
            case COLOR_CUSTOM -> wing == WING_RIGHT && splitWingsSetting.isEnabled()
                    ? rightColorSetting.getColor(1.0f)
                    : customColorSetting.getColor(1.0f);
            default -> Evolution.getInstance().getThemeManager().getClientColor(k * CLIENT_COLOR_STEP);
        };
        return base.mulAlpha(Mth.clamp(frameAlpha[k] * alpha, 0.0f, 1.0f)).getRGB();
    }

    private static final class PlayerTrail {
        private final Ribbon left = new Ribbon();
        private final Ribbon right = new Ribbon();
    }

    /**
     * Fixed-size circular buffer of samples. start is the slot of the oldest sample and size is
     * the count. Logical index k runs from oldest (0) to newest (size - 1).
     */
    private static final class Ribbon {
        private final double[] x = new double[MAX_POINTS];
        private final double[] y = new double[MAX_POINTS];
        private final double[] z = new double[MAX_POINTS];
        private final long[] birth = new long[MAX_POINTS];
        private final float[] speed = new float[MAX_POINTS];

        private int start;
        private int size;
        /**
         * The time of the last push call, whether or not that sample was kept. The continuity gap
         * therefore measures time between calls, not between stored points.
         */
        private long lastSample;

        /**
         * Example: start 250 and k 10 map to slot (250 + 10) % 256 = 4.
         */
        private int slot(int k) {
            return (start + k) % MAX_POINTS;
        }

        /**
         * Appends a sample in time order. A large jump or a long gap clears the buffer but still
         * stores the new point as its first sample. A point too close to the newest is skipped.
         * When the buffer is full, the oldest slot is overwritten and start advances.
         */
        private void push(double px, double py, double pz, long timestamp, float blocksPerTick) {
            int t = 0;
            double stepX = 0.0;
            double stepY = 0.0;
            double stepZ = 0.0;
            double stepSq = 0.0;
            int newest = 0;
            boolean reset = false;
            if (size > 0) {
                newest = slot(size - 1);
                stepX = x[newest] - px;
                stepY = y[newest] - py;
                stepZ = z[newest] - pz;
                stepSq = stepX * stepX + stepY * stepY + stepZ * stepZ;
                reset = stepSq > MAX_STEP_SQ || timestamp - lastSample > CONTINUITY_MS;
                lastSample = timestamp;
                if (reset) {
                    start = 0;
                    size = 0;
                } else if (stepSq < MIN_STEP_SQ) {
                    return;
                }
            } else {
                lastSample = timestamp;
            }

            if (size == MAX_POINTS) {
                t = start;
                start = (start + 1) % MAX_POINTS;
            } else {
                t = slot(size);
                size++;
            }

            x[t] = px;
            y[t] = py;
            z[t] = pz;
            birth[t] = timestamp;
            speed[t] = blocksPerTick;
        }

        /**
         * Removes samples from the oldest end while they are older than durationMs. This relies on
         * births increasing from start onward, as push appends them. An emptied buffer resets
         * start to 0.
         */
        private void expire(long now, long durationMs) {
            while (size > 0 && now - birth[start] > durationMs) {
                start = (start + 1) % MAX_POINTS;
                size--;
            }
            if (size == 0) {
                start = 0;
            }
        }
    }
}
