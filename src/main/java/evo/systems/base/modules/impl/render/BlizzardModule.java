/*
 * Runs a client-side snowstorm: it simulates up to 12,000 snowflakes around the camera, draws them
 * as camera-facing streaks, thickens and tints the world fog, grows a ground snow layer and frosts
 * the screen edges. Each world frame, onWorldRender eases the shared storm strength and sky
 * exposure towards their targets, advances the snow cover, steers the wind, steps the flakes and
 * submits their geometry. applyFog, onWorldDraw and onRender2D are driven by other callbacks and
 * only read that shared state, so they follow whatever onWorldRender last computed. The flake data
 * lives in parallel arrays whose first flakeCount slots are live.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.EvoGraphics;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShapeRenderer;
import evo.render.world.FogSnapshot;
import evo.render.world.SnowAccumulation;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Only the static INSTANCE exists because the constructor is private, so every caller shares one
 * flake simulation and one strength value.
 */
@ModuleInfo(name = "Blizzard",
        description = "High-altitude snowstorm with wind-driven flakes, whiteout fog and frosted edges",
        category = Category.RENDER)
public final class BlizzardModule extends Module {

    /**
     * Peak number of simultaneously simulated snowflakes.
     */
    private static final int MAX_FLAKES = 12_000;
    /**
     * Flakes per square block at a density of one.
     */
    private static final float FLAKE_AREA_FACTOR = 9.0f;
    /**
     * Base fall speed in blocks per second.
     */
    private static final float FALL_SPEED_BASE = 1.6f;
    /**
     * Per-flake multipliers drawn once in respawn: fall speed ends up between 0.96 and 2.4 blocks
     * per second, and size and alpha vary around their bases.
     */
    private static final float FALL_JITTER_MIN = 0.6f;
    private static final float FALL_JITTER_MAX = 1.5f;
    private static final float SIZE_JITTER_MIN = 0.55f;
    private static final float SIZE_JITTER_MAX = 1.45f;
    private static final float ALPHA_JITTER_MIN = 0.45f;
    private static final float ALPHA_JITTER_MAX = 1.0f;
    /**
     * Average flake radius in blocks at unit size.
     */
    private static final float FLAKE_RADIUS = 0.028f;
    /**
     * Minimum flake radius per block of distance, so distant flakes do not shrink
     * into invisible specks.
     */
    private static final float FLAKE_MIN_ANGULAR_RADIUS = 0.0024f;
    /**
     * Streak length in seconds of travel — the motion-blur look.
     */
    private static final float STREAK_TIME = 0.022f;
    /**
     * Share of the streak length used for the front point of the flake; the rest
     * comes from the flake's width.
     */
    private static final float STREAK_FRONT_SHARE = 0.3f;
    /**
     * Seconds a flake takes to fade in after it spawns.
     */
    private static final float FADE_IN_SECONDS = 0.45f;
    /**
     * Flakes spawn at most this many blocks above the camera.
     */
    private static final double SPAWN_CEILING = 8.0;
    /**
     * Flakes spawn at most this many blocks below the camera.
     */
    private static final double SPAWN_FLOOR_MARGIN = 6.0;
    /**
     * Recycle radius relative to the render radius.
     */
    private static final double RECYCLE_RADIUS_GAIN = 1.25;
    /**
     * Distance to the camera where flakes begin to fade in.
     */
    private static final double NEAR_FADE_START = 0.25;
    /**
     * Together with NEAR_FADE_START this gives a linear ramp: a flake 0.25 blocks from the eye is
     * invisible and one 0.9 blocks away is fully opaque.
     */
    private static final double NEAR_FADE_END = 0.9;
    /**
     * Attempts to find a valid spawn point for a single flake.
     */
    private static final int SPAWN_ATTEMPTS = 3;
    /**
     * Wind speed in blocks per second at wind setting 1.
     */
    private static final float WIND_SPEED_MAX = 16.0f;
    /**
     * Sine rates are in radians per second of the seconds clock; the two gust amplitudes keep the
     * gust multiplier between 0.5 and 1.5.
     */
    private static final double WIND_GUST_RATE = 0.9;
    private static final double WIND_GUST_SECONDARY_RATE = 2.3;
    private static final float WIND_GUST_AMPLITUDE = 0.35f;
    private static final float WIND_GUST_SECONDARY_AMPLITUDE = 0.15f;
    private static final double WIND_TURN_RATE = 0.02;
    private static final double WIND_TURN_SWING = 0.35;
    private static final float WIND_LIFT = 0.12f;
    /**
     * Swirl speed in blocks per second at turbulence setting 1; each flake gets its own swirl rate
     * from the range below.
     */
    private static final float TURBULENCE_AMPLITUDE = 1.1f;
    private static final float TURBULENCE_RATE_MIN = 1.2f;
    private static final float TURBULENCE_RATE_MAX = 3.4f;
    /**
     * How quickly the storm grows and fades, per second.
     */
    private static final float STRENGTH_RISE_PER_SECOND = 0.45f;
    /**
     * Fading is faster than growing, so a storm clears quicker than it builds.
     */
    private static final float STRENGTH_FALL_PER_SECOND = 0.6f;
    /**
     * How quickly sky exposure follows its target, per second.
     */
    private static final float EXPOSURE_RATE_PER_SECOND = 1.4f;
    /**
     * Below this strength nothing is spawned and the storm is reported inactive.
     */
    private static final float STRENGTH_MIN_VISIBLE = 0.01f;
    /**
     * Below this snowfall level the "only in snowfall" mode stays quiet.
     */
    private static final float SNOWFALL_MIN_VISIBLE = 0.02f;
    /**
     * Where whiteout fog starts as a share of its end distance.
     */
    private static final float FOG_START_SHARE = 0.05f;
    /**
     * Sky fog end as a share of the regular fog end.
     */
    private static final float FOG_SKY_SHARE = 0.6f;
    /**
     * The whiteout colour is scaled by a brightness taken from the existing fog, and blended in by
     * up to 90 percent at full denseness.
     */
    private static final float FOG_BRIGHTNESS_GAIN = 1.6f;
    private static final float FOG_BRIGHTNESS_FLOOR = 0.15f;
    private static final float FOG_COLOR_BLEND = 0.9f;
    /**
     * Frost is built from this many overlapping translucent frames whose depth is a share of the
     * shorter screen side.
     */
    private static final int FROST_BANDS = 32;
    private static final float FROST_DEPTH_SHARE = 0.2f;
    private static final float FROST_EDGE_ALPHA = 0.55f;
    private static final float HAZE_ALPHA = 0.12f;
    /**
     * Caps one step so a stall or pause does not throw every flake far along its path.
     */
    private static final double MAX_FRAME_SECONDS = 0.1;
    /**
     * The seconds clock wraps every 600 seconds, so it stays small enough for float sine
     * arguments.
     */
    private static final long TIME_PERIOD_MS = 600_000L;
    private static final double MILLIS_PER_SECOND = 1000.0;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Cosine threshold: flakes whose direction from the eye is more than about 110 degrees off the
     * view direction are culled.
     */
    private static final float BEHIND_CAMERA_DOT = -0.35f;
    private static final double BEHIND_CAMERA_MIN_DISTANCE = 3.0;
    /**
     * Converts a 0 to 1 value into a 0 to 255 colour channel.
     */
    private static final float COLOR_SCALE = 255.0f;

    private final NumberSetting intensitySetting = (NumberSetting) new NumberSetting("Intensity", 0.85f, 0.1f, 1.0f, 0.05f)
            .description("Overall strength of the storm");
    private final NumberSetting densitySetting = (NumberSetting) new NumberSetting("Density", 1.0f, 0.2f, 3.0f, 0.1f)
            .description("How many snowflakes swirl around you");
    private final NumberSetting windSetting = (NumberSetting) new NumberSetting("Wind", 0.7f, 0.0f, 1.0f, 0.05f)
            .description("How hard the wind drives the snow sideways");
    private final NumberSetting turbulenceSetting = (NumberSetting) new NumberSetting("Turbulence", 0.6f, 0.0f, 1.0f, 0.05f)
            .description("How chaotically the flakes swirl");
    private final NumberSetting sizeSetting = (NumberSetting) new NumberSetting("Flake size", 1.0f, 0.5f, 2.5f, 0.1f)
            .description("Size of a single snowflake");
    private final NumberSetting radiusSetting = (NumberSetting) new NumberSetting("Radius", 12.0f, 6.0f, 24.0f, 1.0f)
            .description("Distance around you the flakes spawn in");
    private final NumberSetting opacitySetting = (NumberSetting) new NumberSetting("Opacity", 0.80f, 0.1f, 1.0f, 0.05f)
            .description("Transparency of the snowflakes");

    private final BooleanSetting whiteoutSetting = (BooleanSetting) new BooleanSetting("Whiteout", true)
            .description("Thick snow fog that swallows the distance");
    /**
     * Used in applyWhiteout as the fog end at full denseness; weaker storms push the fog further
     * out by dividing by the denseness.
     */
    private final NumberSetting visibilitySetting = (NumberSetting) new NumberSetting("Visibility", 28.0f, 8.0f, 128.0f, 1.0f,
            () -> whiteoutSetting.isEnabled())
            .description("How far you can see through the storm");
    private final BooleanSetting coverSetting = (BooleanSetting) new BooleanSetting("Snow cover", true)
            .description("Snow piles up on the ground and melts away afterwards");
    private final NumberSetting coverDepthSetting = (NumberSetting) new NumberSetting("Snow depth", 0.20f, 0.05f, 0.50f, 0.01f,
            () -> coverSetting.isEnabled())
            .description("How deep the snow layer grows");
    private final NumberSetting coverTimeSetting = (NumberSetting) new NumberSetting("Cover time", 45.0f, 5.0f, 180.0f, 5.0f,
            () -> coverSetting.isEnabled())
            .description("Seconds until the ground is fully covered");
    private final NumberSetting coverRadiusSetting = (NumberSetting) new NumberSetting("Cover radius", 18.0f, 8.0f, 32.0f, 1.0f,
            () -> coverSetting.isEnabled())
            .description("Distance around you the snow is drawn");
    private final BooleanSetting frostSetting = (BooleanSetting) new BooleanSetting("Frosted screen", true)
            .description("Frost creeping in from the screen edges");
    private final BooleanSetting snowfallOnlySetting = (BooleanSetting) new BooleanSetting("Only in snowfall", false)
            .description("Storm appears only while it snows where you stand");
    private final BooleanSetting hideVanillaSetting = (BooleanSetting) new BooleanSetting("Hide vanilla weather", true)
            .description("Removes the vanilla snow and rain sheets during the storm");

    private final ColorSetting tintSetting = (ColorSetting) new ColorSetting("Tint", new Color(236, 243, 255))
            .description("Color of the snow, fog and frost");

    // Simulation state

    private final double[] flakeX = new double[MAX_FLAKES];
    /**
     * Slot i across all these arrays describes one flake; removal moves the last live slot into
     * the freed one, so the order carries no meaning.
     */
    private final double[] flakeY = new double[MAX_FLAKES];
    private final double[] flakeZ = new double[MAX_FLAKES];
    private final float[] flakeFall = new float[MAX_FLAKES];
    private final float[] flakeSize = new float[MAX_FLAKES];
    private final float[] flakeAlpha = new float[MAX_FLAKES];
    private final float[] flakePhase = new float[MAX_FLAKES];
    private final float[] flakeRate = new float[MAX_FLAKES];
    private final float[] flakeAge = new float[MAX_FLAKES];
    private final float[] flakeVelX = new float[MAX_FLAKES];
    private final float[] flakeVelY = new float[MAX_FLAKES];
    private final float[] flakeVelZ = new float[MAX_FLAKES];
    private final float[] flakeGround = new float[MAX_FLAKES];
    private final int[] flakeColumnX = new int[MAX_FLAKES];
    private final int[] flakeColumnZ = new int[MAX_FLAKES];
    /**
     * Number of live flakes; slots from flakeCount up to MAX_FLAKES hold stale data and are never
     * read.
     */
    private int flakeCount;

    // Accumulated ground snow cover; its renderer lives in evo.render.world.

    private final SnowAccumulation snowCover = new SnowAccumulation();
    // The fog of the current frame, captured after the whiteout and handed to the snow cover renderer.
    private final FogSnapshot snowFog = new FogSnapshot();
    // Frame state shared between simulation, submission and the fog callbacks.
    private long lastFrameNanos;
    /**
     * Eased storm level, from 0 up to the Intensity setting, that scales flake count, wind, fog
     * and frost.
     */
    private float strength;
    /**
     * Eased 0 to 1 open-sky factor; multiplying strength by it is what weakens fog and frost under
     * a roof.
     */
    private float exposure;
    /**
     * Written each frame by onWorldRender and read by hidesVanillaWeather and the snow cover
     * update.
     */
    private boolean frameActive;
    /**
     * Wind velocity in blocks per second, rebuilt by updateWind before each simulate call.
     */
    private double windX;
    private double windY;
    private double windZ;
    /**
     * Wall-clock seconds within the 600 second period, read by the flake swirl.
     */
    private double seconds;
    /**
     * Seconds of simulated time that never wrap, so the wind keeps turning smoothly.
     */
    private double windSeconds;

    public static final BlizzardModule INSTANCE = new BlizzardModule();

    private BlizzardModule() {
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Starting from zero strength and no flakes makes a re-enabled storm build up again rather
        // than resume.
        reset();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Clearing lastFrameNanos here means the next first frame gets a zero step rather than the
        // whole time the module was off.
        reset();
    }

    private void reset() {
        flakeCount = 0;
        strength = 0.0f;
        exposure = 0.0f;
        frameActive = false;
        lastFrameNanos = 0L;
        snowCover.reset();
    }

    /**
     * True on a frame where the storm renders and vanilla weather should be hidden.
     */
    public boolean hidesVanillaWeather() {
        return isEnabled() && hideVanillaSetting.isEnabled() && frameActive;
    }

    // Simulation

    /**
     * Simulates and submits the snowflakes while the world is rendering.
     */
    public void onWorldRender(LevelRenderContext context) {
        // Clearing frameActive here lets vanilla weather come back as soon as the storm cannot
        // run.
        if (!isEnabled() || mc.player == null || mc.level == null) {
            frameActive = false;
            return;
        }

        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (poseStack == null || collector == null || camera == null) {
            return;
        }

        ClientLevel level = mc.level;
        Vec3 cameraPosition = camera.position();
        // Must run exactly once per frame, since it advances lastFrameNanos.
        float deltaSeconds = frameDelta();
        windSeconds += deltaSeconds;
        seconds = (System.currentTimeMillis() % TIME_PERIOD_MS) / MILLIS_PER_SECOND;

        // Partial tick keeps the rain level in step with the rendered frame.
        float target = targetStrength(level, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // Example: from strength 0 towards 0.85 at a 0.016 s frame, the rise rate gives a step of
        // 0.0072, so the full 0.85 takes about 1.9 seconds.
        strength = approach(strength, target,
                target > strength ? STRENGTH_RISE_PER_SECOND : STRENGTH_FALL_PER_SECOND, deltaSeconds);
        exposure = approach(exposure, skyExposure(level, cameraPosition), EXPOSURE_RATE_PER_SECOND, deltaSeconds);
        // Set before updateSnowCover, which reads it to decide whether snow is still falling.
        frameActive = strength > STRENGTH_MIN_VISIBLE;
        // Alpha is stripped so withAlpha can put each flake's own alpha into the top byte.
        int tint = tintSetting.getIntColor() & 0xFFFFFF;

        // The snow cover keeps growing or melting even when no flakes are alive.
        updateSnowCover(deltaSeconds);

        // When the storm is fading out but flakes remain, the code below still runs so simulate
        // can drop them with a target of zero.
        if (!frameActive && flakeCount == 0) {
            return;
        }

        // Order matters: simulate reads the wind computed here, and submitFlakes reads the
        // positions simulate just wrote.
        updateWind();
        simulate(level, cameraPosition, deltaSeconds);
        submitFlakes(collector, poseStack, camera, cameraPosition, tint);
    }

    // Draws the accumulated snow layer on the ground around the camera.
    public void onWorldDraw(LevelRenderContext context) {
        if (!isEnabled() || !coverSetting.isEnabled() || mc.level == null) {
            return;
        }

        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (camera == null) {
            return;
        }
        // Same wrapped clock as seconds, taken fresh because this callback runs apart from
        // onWorldRender.
        float time = (float) ((System.currentTimeMillis() % TIME_PERIOD_MS) / MILLIS_PER_SECOND);
        // snowFog holds the fog captured by the latest applyFog call, so the cover fades with the
        // whiteout.
        snowCover.draw(ShapeRenderer.worldSnowCoverProgram, camera, mc.level,
                (int) coverRadiusSetting.getCurrent(), coverDepthSetting.getCurrent(),
                tintSetting.getIntColor() & 0xFFFFFF, snowFog, time,
                mc.getWindow().getWidth(), mc.getWindow().getHeight());
    }

    private void updateSnowCover(float deltaSeconds) {
        if (!coverSetting.isEnabled()) {
            // Switching cover off clears the accumulated layer, so turning it back on starts from
            // bare ground.
            snowCover.reset();
            return;
        }
        // The second argument is strength per second of cover time: a full-strength storm with
        // Cover time 45 passes 1/45, about 0.022.
        snowCover.update(deltaSeconds, strength / coverTimeSetting.getCurrent(), frameActive);
    }

    /**
     * Thick, local snow-fog. Rewrites the shared {@link FogData} in place and
     * collapses the visible range towards {@link #visibilitySetting}.
     */
    public void applyFog(Camera camera, FogData data) {
        if (!isEnabled() || data == null || camera == null) {
            return;
        }
        // Runs before the capture below, so the snapshot holds the whiteout's distances and
        // colour.
        applyWhiteout(camera, data);
        // Captured after the whiteout so the snow cover fades with the storm's fog.
        snowFog.capture(data);
    }

    private void applyWhiteout(Camera camera, FogData data) {
        if (!whiteoutSetting.isEnabled()) {
            return;
        }
        FogType mode = camera.getFluidInCamera();
        // Only air fog is changed; fog inside water, lava or other fluids keeps its own values.
        if (mode != FogType.ATMOSPHERIC && mode != FogType.NONE) {
            return;
        }

        // Under a roof exposure falls towards 0, so the whiteout thins out indoors.
        float denseness = strength * exposure;
        if (denseness <= STRENGTH_MIN_VISIBLE) {
            return;
        }

        // Example: Visibility 28, strength 0.85 and exposure 1 give a fog end of about 32.9
        // blocks, a start of about 1.65 and a sky end of about 19.8.
        float dense = visibilitySetting.getCurrent() / denseness;
        float start = dense * FOG_START_SHARE;
        // Math.min only ever brings the fog closer, so an already denser vanilla fog is kept.
        data.environmentalStart = Math.min(data.environmentalStart, start);
        data.environmentalEnd = Math.min(data.environmentalEnd, dense);
        data.renderDistanceStart = Math.min(data.renderDistanceStart, start);
        data.renderDistanceEnd = Math.min(data.renderDistanceEnd, dense);
        data.skyEnd = Math.min(data.skyEnd, dense * FOG_SKY_SHARE);
        data.cloudEnd = Math.min(data.cloudEnd, dense);

        int tint = tintSetting.getIntColor();
        // Brightness follows the brightest channel of the current fog: a channel of 0.5 gives 0.5
        // * 1.6 + 0.15 = 0.95, so the tint darkens at night.
        float brightness = Mth.clamp(
                Math.max(data.color.x, Math.max(data.color.y, data.color.z)) * FOG_BRIGHTNESS_GAIN + FOG_BRIGHTNESS_FLOOR,
                0.0f, 1.0f);
        // At full denseness the fog colour moves 90 percent of the way to the scaled tint.
        float blend = denseness * FOG_COLOR_BLEND;
        data.color.x = Mth.lerp(blend, data.color.x, (tint >> 16 & 0xFF) / COLOR_SCALE * brightness);
        data.color.y = Mth.lerp(blend, data.color.y, (tint >> 8 & 0xFF) / COLOR_SCALE * brightness);
        data.color.z = Mth.lerp(blend, data.color.z, (tint & 0xFF) / COLOR_SCALE * brightness);
    }

    // Screen frost

    @EventTarget
    public void onRender2D(RenderOverlayEvent event) {
        // Reads strength and exposure last set by onWorldRender; if the world stops rendering the
        // frost keeps its last level.
        if (!frostSetting.isEnabled() || mc.player == null) {
            return;
        }

        // Intensity is multiplied in again here on top of strength, which already scales with it.
        float presence = strength * exposure * intensitySetting.getCurrent();
        if (presence <= STRENGTH_MIN_VISIBLE) {
            return;
        }

        EvoGraphics context = event.getContext();
        float width = mc.getWindow().getGuiScaledWidth();
        float height = mc.getWindow().getGuiScaledHeight();
        int tint = tintSetting.getIntColor();
        int red = tint >> 16 & 0xFF;
        int green = tint >> 8 & 0xFF;
        int blue = tint & 0xFF;

        // A faint full-screen haze: at presence 0.85, 0.12 * 0.85 * 255 rounds to an alpha of 26.
        context.drawRect(0.0f, 0.0f, width, height, new Color(red, green, blue, alphaByte(HAZE_ALPHA * presence)));

        float depth = Math.min(width, height) * FROST_DEPTH_SHARE;
        // Each band is very faint, since edges get their opacity from overlapping bands: at
        // presence 0.85 each band has alpha 4, so the outermost pixels, covered by all 32 bands,
        // build up far more.
        Color edge = new Color(red, green, blue, alphaByte(FROST_EDGE_ALPHA * presence / FROST_BANDS));
        for (int band = 0; band < FROST_BANDS; band++) {
            // The square root bunches the insets near the edge: band 0 spans the full depth and
            // band 31 only about 1.6 percent of it, which makes the frost densest at the border.
            float inset = depth * (1.0f - Mth.sqrt(band / (float) FROST_BANDS));
            // Only happens when the window has no size, since band / 32 is always below 1.
            if (inset <= 0.0f) {
                continue;
            }
            // The side strips fit between the top and bottom strips, so no pixel gets one band
            // twice.
            float innerHeight = height - inset * 2.0f;
            context.drawRect(0.0f, 0.0f, width, inset, edge);
            context.drawRect(0.0f, height - inset, width, inset, edge);
            context.drawRect(0.0f, inset, inset, innerHeight, edge);
            context.drawRect(width - inset, inset, inset, innerHeight, edge);
        }
    }

    // Environment

    private float targetStrength(ClientLevel level, float partialTick) {
        float intensity = intensitySetting.getCurrent();
        // Without the snowfall mode the storm runs at full intensity whatever the weather.
        if (!snowfallOnlySetting.isEnabled()) {
            return intensity;
        }
        float snowLevel = level.getRainLevel(partialTick);
        if (snowLevel <= SNOWFALL_MIN_VISIBLE) {
            return 0.0f;
        }
        // Precipitation is checked at the player's block, so standing in a rain or dry biome
        // silences the storm even while it snows elsewhere.
        BlockPos position = mc.player.blockPosition();
        Biome biome = level.getBiome(position).value();
        if (biome.getPrecipitationAt(position, level.getSeaLevel()) != Biome.Precipitation.SNOW) {
            return 0.0f;
        }
        // Example: intensity 0.85 with a rain level of 0.5 targets 0.425.
        return intensity * Mth.clamp(snowLevel, 0.0f, 1.0f);
    }

    /**
     * 1 outdoors, 0 inside a closed column; change is smoothed by the caller so
     * walking under a roof fades the storm instead of snapping it off.
     */
    private float skyExposure(ClientLevel level, Vec3 position) {
        // The MOTION_BLOCKING heightmap gives the height just above the top blocking block of the
        // column, so an eye at or above it sees open sky.
        int roof = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(position.x), Mth.floor(position.z));
        return position.y >= roof ? 1.0f : 0.0f;
    }

    private float frameDelta() {
        long now = System.nanoTime();
        // The first frame after a reset only records the time and steps nothing.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 0.0f;
        }
        double delta = (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;
        return (float) Math.min(delta, MAX_FRAME_SECONDS);
    }

    /**
     * Moves value towards target by at most perSecond * deltaSeconds and lands exactly on target
     * once within one step, so it never overshoots.
     */
    private static float approach(float value, float target, float perSecond, float deltaSeconds) {
        float step = perSecond * deltaSeconds;
        if (Math.abs(target - value) <= step) {
            return target;
        }
        return value + (target > value ? step : -step);
    }

    // Simulation

    private void updateWind() {
        // A slowly turning heading: a long swell plus a shorter wave, so the wind
        // drifts instead of snapping to a new direction.
        double heading = windSeconds * WIND_TURN_RATE + Math.sin(windSeconds * WIND_GUST_RATE * 0.5) * WIND_TURN_SWING;
        // Two sines at unrelated rates keep the gust from repeating in an obvious rhythm.
        double gust = 1.0
                + Math.sin(windSeconds * WIND_GUST_RATE) * WIND_GUST_AMPLITUDE
                + Math.sin(windSeconds * WIND_GUST_SECONDARY_RATE) * WIND_GUST_SECONDARY_AMPLITUDE;
        // Multiplying by strength makes the wind die down together with the storm.
        double speed = windSetting.getCurrent() * WIND_SPEED_MAX * gust * strength;
        windX = Math.cos(heading) * speed;
        windZ = Math.sin(heading) * speed;
        // Reuses the secondary gust wave, so the gentle updraft peaks with that gust.
        windY = Math.sin(windSeconds * WIND_GUST_SECONDARY_RATE) * speed * WIND_LIFT;
    }

    /**
     * Steps every live flake, recycles those that land, drift out of range or rise too high, trims
     * the set down to the target count, then tops it back up with new flakes.
     */
    private void simulate(ClientLevel level, Vec3 camera, float deltaSeconds) {
        float render = radiusSetting.getCurrent();
        // An inactive frame targets zero, which removes every remaining flake in this one pass.
        int target = frameActive ? targetFlakeCount(render) : 0;
        // Flakes are recycled a little outside the spawn disc so they don't vanish at its edge: a
        // radius of 12 recycles at 15 blocks, 225 squared.
        double recycle = render * RECYCLE_RADIUS_GAIN;
        double recycleSq = recycle * recycle;
        float turbulence = turbulenceSetting.getCurrent() * TURBULENCE_AMPLITUDE;
        float time = (float) seconds;

        // Walking down means a slot filled from the end during removal has already been stepped
        // this frame and isn't stepped twice.
        for (int flake = flakeCount - 1; flake >= 0; flake--) {
            float phase = flakePhase[flake];
            float rate = flakeRate[flake];
            // Each flake's phase and rate desynchronise its swirl, and the 0.83 and 1.7 factors
            // keep the Z swirl apart from the X swirl.
            float swirlX = Mth.sin(time * rate + phase) * turbulence;
            float swirlZ = Mth.cos(time * rate * 0.83f + phase * 1.7f) * turbulence;
            float velX = (float) windX + swirlX;
            float velY = (float) windY - FALL_SPEED_BASE * flakeFall[flake];
            float velZ = (float) windZ + swirlZ;

            double nextX = flakeX[flake] + velX * deltaSeconds;
            double nextY = flakeY[flake] + velY * deltaSeconds;
            double nextZ = flakeZ[flake] + velZ * deltaSeconds;

            // Ground height is only looked up again when a flake crosses into a new block column,
            // which saves a heightmap query per flake per frame.
            int columnX = Mth.floor(nextX);
            int columnZ = Mth.floor(nextZ);
            if (columnX != flakeColumnX[flake] || columnZ != flakeColumnZ[flake]) {
                flakeColumnX[flake] = columnX;
                flakeColumnZ[flake] = columnZ;
                flakeGround[flake] = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
            }

            double offsetX = nextX - camera.x;
            double offsetZ = nextZ - camera.z;
            boolean dead = nextY <= flakeGround[flake]
                    || offsetX * offsetX + offsetZ * offsetZ > recycleSq
                    || nextY > camera.y + 16.0;

            // Slots at or above the target are dropped while the storm shrinks; a dead flake that
            // finds no spawn point is dropped by moving the last flake into its slot.
            if (flake >= target || (dead && !respawn(level, camera, render, flake))) {
                flakeCount--;
                moveFlake(flakeCount, flake);
                continue;
            }
            // A respawned flake keeps its fresh spawn data and does not also take this frame's
            // step.
            if (!dead) {
                flakeX[flake] = nextX;
                flakeY[flake] = nextY;
                flakeZ[flake] = nextZ;
                flakeVelX[flake] = velX;
                flakeVelY[flake] = velY;
                flakeVelZ[flake] = velZ;
                flakeAge[flake] += deltaSeconds;
            }
        }

        // Stops early when respawn fails, so a frame may fill fewer slots than the target.
        while (flakeCount < target && respawn(level, camera, render, flakeCount)) {
            flakeCount++;
        }
    }

    /**
     * Example: radius 12, density 1 and strength 0.85 give pi * 144 * 9 * 0.85, about 3460 flakes;
     * radius 24 with density 3 would reach about 48,900 and is capped at 12,000.
     */
    private int targetFlakeCount(float render) {
        double area = Math.PI * render * render;
        return (int) Math.min(MAX_FLAKES, area * densitySetting.getCurrent() * FLAKE_AREA_FACTOR * strength);
    }

    /**
     * Copies every per-flake array, so any new array must be added here and in respawn too.
     */
    private void moveFlake(int from, int to) {
        if (from == to) {
            return;
        }
        flakeX[to] = flakeX[from];
        flakeY[to] = flakeY[from];
        flakeZ[to] = flakeZ[from];
        flakeFall[to] = flakeFall[from];
        flakeSize[to] = flakeSize[from];
        flakeAlpha[to] = flakeAlpha[from];
        flakePhase[to] = flakePhase[from];
        flakeRate[to] = flakeRate[from];
        flakeAge[to] = flakeAge[from];
        flakeVelX[to] = flakeVelX[from];
        flakeVelY[to] = flakeVelY[from];
        flakeVelZ[to] = flakeVelZ[from];
        flakeGround[to] = flakeGround[from];
        flakeColumnX[to] = flakeColumnX[from];
        flakeColumnZ[to] = flakeColumnZ[from];
    }

    private boolean respawn(ClientLevel level, Vec3 camera, float render, int flake) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * TAU;
            // The square root spreads spawns evenly over the disc area instead of bunching them at
            // the centre.
            double distance = render * Math.sqrt(random.nextDouble());
            double spawnX = camera.x + Math.cos(angle) * distance;
            double spawnZ = camera.z + Math.sin(angle) * distance;
            int columnX = Mth.floor(spawnX);
            int columnZ = Mth.floor(spawnZ);
            float ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);

            double top = camera.y + SPAWN_CEILING;
            // Flakes spawn no lower than the ground and no more than six blocks below the eye.
            double bottom = Math.max(ground, camera.y - SPAWN_FLOOR_MARGIN);
            // Terrain reaching above the spawn ceiling leaves no room, so another point is tried;
            // after three failures the call returns false.
            if (top <= bottom) {
                continue;
            }

            flakeX[flake] = spawnX;
            flakeY[flake] = bottom + random.nextDouble() * (top - bottom);
            flakeZ[flake] = spawnZ;
            flakeFall[flake] = (float) random.nextDouble(FALL_JITTER_MIN, FALL_JITTER_MAX);
            flakeSize[flake] = (float) random.nextDouble(SIZE_JITTER_MIN, SIZE_JITTER_MAX);
            flakeAlpha[flake] = (float) random.nextDouble(ALPHA_JITTER_MIN, ALPHA_JITTER_MAX);
            flakePhase[flake] = (float) (random.nextDouble() * TAU);
            flakeRate[flake] = (float) random.nextDouble(TURBULENCE_RATE_MIN, TURBULENCE_RATE_MAX);
            // Age 0 means the flake starts fully transparent and fades in over FADE_IN_SECONDS.
            flakeAge[flake] = 0.0f;
            // Velocity is seeded so the streak already points the right way before the first step
            // overwrites it.
            flakeVelX[flake] = (float) windX;
            flakeVelY[flake] = -FALL_SPEED_BASE;
            flakeVelZ[flake] = (float) windZ;
            flakeGround[flake] = ground;
            flakeColumnX[flake] = columnX;
            flakeColumnZ[flake] = columnZ;
            return true;
        }
        return false;
    }

    // Submission

    private void submitFlakes(SubmitNodeCollector collector, PoseStack poseStack, Camera camera,
                              Vec3 cameraPosition, int tint) {
        if (flakeCount == 0) {
            return;
        }

        float baseRadius = FLAKE_RADIUS * sizeSetting.getCurrent();
        // Dividing strength by intensity gives how far the storm has grown; the floor of 0.01
        // keeps the divisor above zero.
        float fadeScale = opacitySetting.getCurrent()
                * Mth.clamp(strength / Math.max(intensitySetting.getCurrent(), STRENGTH_MIN_VISIBLE), 0.0f, 1.0f);
        Vector3fc forward = camera.forwardVector();
        Vector3fc up = camera.upVector();
        float forwardX = forward.x();
        float forwardY = forward.y();
        float forwardZ = forward.z();
        float upX = up.x();
        float upY = up.y();
        float upZ = up.z();
        // Copied into a local so the geometry callback draws the count of this frame.
        int count = flakeCount;

        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepthNoWrite(), (pose, consumer) -> {
            for (int flake = 0; flake < count; flake++) {
                // Positions are made relative to the camera so floats keep their precision far
                // from the world origin.
                float rx = (float) (flakeX[flake] - cameraPosition.x);
                float ry = (float) (flakeY[flake] - cameraPosition.y);
                float rz = (float) (flakeZ[flake] - cameraPosition.z);
                float distance = Mth.sqrt(rx * rx + ry * ry + rz * rz);
                if (distance <= 0.0f) {
                    continue;
                }
                float cx = rx / distance;
                float cy = ry / distance;
                float cz = rz / distance;

                // Skip flakes well behind the camera.
                if (distance > BEHIND_CAMERA_MIN_DISTANCE
                        && cx * forwardX + cy * forwardY + cz * forwardZ < BEHIND_CAMERA_DOT) {
                    continue;
                }

                // Example: a flake 0.575 blocks away gets a near fade of 0.5.
                float nearFade = (float) Mth.clamp(
                        (distance - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START), 0.0, 1.0);
                float ageFade = Math.min(flakeAge[flake] / FADE_IN_SECONDS, 1.0f);
                float exposureAlpha = nearFade * ageFade;
                if (exposureAlpha <= 0.0f) {
                    continue;
                }

                float streakX = flakeVelX[flake];
                float streakY = flakeVelY[flake];
                float streakZ = flakeVelZ[flake];
                float speed = Mth.sqrt(streakX * streakX + streakY * streakY + streakZ * streakZ);
                float streamX, streamY, streamZ;
                // A nearly still flake has no direction, so its streak falls back to the camera's
                // up vector.
                if (speed > 1.0e-4f) {
                    streamX = streakX / speed;
                    streamY = streakY / speed;
                    streamZ = streakZ / speed;
                } else {
                    streamX = upX;
                    streamY = upY;
                    streamZ = upZ;
                }

                // The cross product of the streak direction and the view ray gives a sideways
                // axis, so the streak is widened facing the camera.
                float sideX = streamY * cz - streamZ * cy;
                float sideY = streamZ * cx - streamX * cz;
                float sideZ = streamX * cy - streamY * cx;
                float sideLength = Mth.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
                if (sideLength <= 1.0e-4f) {
                    // Stream runs along the view ray: widen against the camera's up vector.
                    sideX = upY * cz - upZ * cy;
                    sideY = upZ * cx - upX * cz;
                    sideZ = upX * cy - upY * cx;
                    sideLength = Mth.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
                    if (sideLength <= 1.0e-4f) {
                        continue;
                    }
                }
                sideX /= sideLength;
                sideY /= sideLength;
                sideZ /= sideLength;

                // Distant flakes keep a minimum apparent size: at 20 blocks, 20 * 0.0024 = 0.048
                // beats a base width of 0.028.
                float width = Math.max(baseRadius * flakeSize[flake], distance * FLAKE_MIN_ANGULAR_RADIUS);
                // The tail grows with speed: at 12 blocks per second and size 1, length = 0.028 +
                // 12 * 0.022 = 0.292.
                float length = width + speed * STREAK_TIME * flakeSize[flake];
                // The front point lies between the width and the full length, so it is shorter
                // than the tail.
                float shoulder = length * STREAK_FRONT_SHARE + width * (1.0f - STREAK_FRONT_SHARE);
                // Only the centre vertex is opaque; the edge vertices have zero alpha, so each
                // quad fades out towards its rim.
                int centerColor = withAlpha(tint, fadeScale * exposureAlpha * flakeAlpha[flake]);
                int edgeColor = withAlpha(tint, 0.0f);

                // The side points are shared by both quads: the first runs centre, left, front
                // point, right; the second runs centre, right, tail end, left.
                float leftX = rx - sideX * width;
                float leftY = ry - sideY * width;
                float leftZ = rz - sideZ * width;
                float rightX = rx + sideX * width;
                float rightY = ry + sideY * width;
                float rightZ = rz + sideZ * width;

                // Two quads around the opaque center: a short front point and a long trailing tail.
                consumer.addVertex(pose, rx, ry, rz).setColor(centerColor);
                consumer.addVertex(pose, leftX, leftY, leftZ).setColor(edgeColor);
                consumer.addVertex(pose, rx + streamX * shoulder, ry + streamY * shoulder, rz + streamZ * shoulder)
                        .setColor(edgeColor);
                consumer.addVertex(pose, rightX, rightY, rightZ).setColor(edgeColor);
                consumer.addVertex(pose, rx, ry, rz).setColor(centerColor);
                consumer.addVertex(pose, rightX, rightY, rightZ).setColor(edgeColor);
                consumer.addVertex(pose, rx - streamX * length, ry - streamY * length, rz - streamZ * length)
                        .setColor(edgeColor);
                consumer.addVertex(pose, leftX, leftY, leftZ).setColor(edgeColor);
            }
        });
    }

    private static int alphaByte(float alpha) {
        // Rounds and clamps, so alpha outside 0 to 1 still yields a valid byte.
        return Mth.clamp(Math.round(alpha * COLOR_SCALE), 0, 255);
    }

    private static int withAlpha(int rgb, float alpha) {
        // Expects rgb to carry no meaningful alpha, since its top byte is masked off and replaced.
        return alphaByte(alpha) << 24 | rgb & 0xFFFFFF;
    }
}
