/*
 * Simulates and draws rain as individual droplets plus optional splash rings and wet-surface
 * effects. onWorldRender runs once per frame. It reads the level's rain strength, derives a
 * clamped frame delta, and eases the sensed rain coverage, the wetness and the wind. It then moves
 * the fixed-capacity droplet pool and the splash ring buffer, and submits both as camera-relative
 * geometry. onWorldDraw uses the wetness computed there to draw decal quads from a throttled
 * column cache, and the public accessors hand the same state to the reflection shading.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.EvoRenderTypes;
import evo.render.post.WetWorld;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/**
 * Replaces the vanilla rain sheets with simulated droplets: short streaks that fall at a
 * jittered speed and drift with a slowly turning, gusting wind. Optionally impacts spawn
 * expanding splash rings, and surfaces turn wet – either as a glossy decal film on the ground
 * or as screen-space reflections on the world itself.
 */
@ModuleInfo(
        name = "BetterRain",
        description = "Realistic rain with single droplets, splash rings and wet ground",
        category = Category.RENDER)
public final class BetterRainModule extends Module {

    /** Safety cap on simultaneously simulated droplets. */
    private static final int MAX_DROPS = 9_000;

    // ---- droplet look & motion ----

    /** Droplets per square block of spawn area at density 1 and full rain. */
    private static final float DROP_AREA_FACTOR = 4.0F;
    /** Fall speed in blocks per second. */
    private static final float FALL_SPEED_BASE = 9.0F;
    /** Per-droplet fall-speed jitter. */
    private static final float SPEED_JITTER_MIN = 0.82F, SPEED_JITTER_MAX = 1.18F;
    /** Streak length in seconds of fall (about 0.29 blocks at the base speed). */
    private static final float STREAK_TIME = 0.032F;
    /** Half width of a droplet in blocks, scaled by the droplet-size setting. */
    private static final float STREAK_WIDTH = 0.025F;
    /** Minimum half width per block of distance, so far droplets stay visible. */
    private static final float STREAK_MIN_ANGULAR_WIDTH = 0.002F;
    /** Fraction of the streak length, measured from the head, where the brightest point sits. */
    private static final float STREAK_BODY_SPLIT = 0.45F;
    /** Relative alpha at the head of the streak. */
    private static final float STREAK_HEAD_ALPHA = 0.45F;
    /** Per-droplet brightness jitter (multiplied on top of the opacity setting). */
    private static final float ALPHA_JITTER_MIN = 0.55F, ALPHA_JITTER_MAX = 1.15F;
    // ---- spawning & culling ----

    /** Spawn height above the player, its random span, and how far below the player the spawn floor may lie. */
    private static final double SPAWN_CEILING = 9.0, SPAWN_CEILING_SPAN = 3.0, SPAWN_FLOOR_MARGIN = 6.0;
    /** Droplets recycle a little beyond the configured radius, so the edge stays full. */
    private static final double RECYCLE_RADIUS_GAIN = 1.3;
    /** Distance band in which droplets fade out before the camera (blocks). */
    private static final double NEAR_FADE_START = 0.35, NEAR_FADE_END = 1.4;
    /** Respawn attempts per droplet when a random spot has no rain column. */
    private static final int SPAWN_ATTEMPTS = 3;
    /** Wind model: max speed (blocks/s), gust depth, gust rate and turn rate (radians per second). */
    private static final float WIND_SPEED_MAX = 3.2F;
    /**
     * Gust depth: the wind speed swings between 0.78 and 1.22 times its base value.
     */
    private static final float WIND_GUST_AMPLITUDE = 0.22F;
    /**
     * Gust and turn rates are in radians per second of the wall clock, so one gust cycle lasts
     * about 11.4 s and a full turn of the wind direction about 180 s.
     */
    private static final double WIND_GUST_RATE = 0.55, WIND_TURN_RATE = 0.035;

    // ---- splashes ----

    private static final int SPLASH_CAPACITY = 128;
    /**
     * Each ring is built from 16 quads, so a ring costs 64 vertices and a full buffer of 128 rings
     * costs 8192.
     */
    private static final int SPLASH_SEGMENTS = 16;
    /**
     * Over this lifetime the ring grows from SPLASH_START_RADIUS to SPLASH_END_RADIUS while its
     * alpha falls with the square of the remaining time.
     */
    private static final long SPLASH_LIFETIME_MS = 360L;
    private static final float SPLASH_START_RADIUS = 0.05F, SPLASH_END_RADIUS = 0.26F;
    /** Ring thickness in blocks. */
    private static final float SPLASH_RING_WIDTH = 0.032F;
    /**
     * Multiplied by the opacity setting and by the larger of rain level and wetness, so rings
     * still show while the ground dries.
     */
    private static final float SPLASH_ALPHA = 0.5F;
    /** Impacts farther away horizontally than this spawn no splash. */
    private static final double SPLASH_MAX_DISTANCE = 16.0;
    /** Only every n-th impact is materialized into a splash ring. */
    private static final int SPLASH_IMPACT_DIVISOR = 2;
    /**
     * Splash rings and wet quads are raised this far above the computed surface height so they do
     * not lie exactly in the block face.
     */
    private static final float SURFACE_LIFT = 0.012F;

    // ---- wet surfaces ----

    /** Rescan interval of the wet-surface cache while the player stays in the same block. */
    private static final long SCAN_INTERVAL_MS = 700L;
    /** Fluid surfaces are placed this far below the top of their block. */
    private static final float FLUID_SURFACE_INSET = 0.12F;
    /** Fraction of the wet radius where the film starts fading out. */
    private static final float WET_EDGE_FADE_START = 0.62F;
    /** Wrap distance of the camera position passed to the wet-ground shader. */
    private static final float WET_WRAP = 1024.0F;
    /** Range passed to the wet-ground shader. */
    private static final float WET_RIPPLE_SCALE = 0.85F;
    /** Wetness change per second while rising and while drying. */
    private static final float WETNESS_RISE_PER_SECOND = 0.22F;
    /**
     * At these rates full wetness builds up in about 4.5 s and dries back to zero in 12.5 s.
     */
    private static final float WETNESS_DRY_PER_SECOND = 0.08F;
    /** Below this the surfaces are considered dry again and no longer rendered wet. */
    private static final float WETNESS_MIN_VISIBLE = 0.02F;
    /** Below this rain strength new droplets stop spawning. */
    private static final float RAIN_MIN_VISIBLE = 0.02F;
    /** Random columns probed per frame to estimate the rain coverage. */
    private static final int COVERAGE_PROBES = 12;
    /** How fast the sensed coverage chases its measured value (per second). */
    private static final float COVERAGE_RESPONSE_PER_SECOND = 1.5F;

    /** Wet-surface style selector options. */
    private static final String STYLE_REFLECTIONS = "Reflections";
    /**
     * Selects the onWorldDraw decal path, while STYLE_REFLECTIONS enables usesWetReflections.
     */
    private static final String STYLE_DECALS = "Decals";
    /** Reflection quality tiers. */
    private static final String QUALITY_LOW = "Low";
    /**
     * Tier names compared by reflectionQualityIndex.
     */
    private static final String QUALITY_MEDIUM = "Medium";
    private static final String QUALITY_HIGH = "High";
    private static final String QUALITY_ULTRA = "Ultra";
    /**
     * Numeric tier indices returned by reflectionQualityIndex, ordered from cheapest to heaviest.
     */
    private static final float QUALITY_INDEX_LOW = 0F, QUALITY_INDEX_MEDIUM = 1F;
    private static final float QUALITY_INDEX_HIGH = 2F, QUALITY_INDEX_ULTRA = 3F;
    /** Ground darkening at full wet-strength. */
    private static final float REFLECTION_DARKENING_SCALE = 0.4F;

    /** Frame deltas are clamped so a stall (world load, breakpoint) cannot teleport the rain. */
    private static final double MAX_FRAME_SECONDS = 0.1;

    /** Simulation/shader clock period (wraps every ten minutes, so float precision never degrades). */
    private static final long TIME_PERIOD_MS = 600_000L;
    /**
     * Divisor that turns milliseconds into seconds for the wrapped shader clock and the wind
     * model.
     */
    private static final float MILLIS_PER_SECOND = 1000F;
    /**
     * One full turn in radians, used for spawn angles, coverage probes and the ring segments.
     */
    private static final double TAU = Math.PI * 2.0;

    /** Geometry farther than the distance and behind the camera by more than the dot threshold is culled. */
    private static final float BEHIND_CAMERA_DOT = -0.35F;
    /**
     * Geometry within this distance is never culled by the behind-camera test, so nearby streaks,
     * rings and quads at the screen edge do not pop.
     */
    private static final double BEHIND_CAMERA_MIN_DISTANCE = 3.0;

    /**
     * Linear multiplier in targetDropCount, so doubling it doubles the number of simulated
     * droplets up to MAX_DROPS.
     */
    private final NumberSetting densitySetting = (NumberSetting) new NumberSetting("Density", 0.8F, 0.1F, 3.0F, 0.1F)
            .description("How many droplets fall around you");
    /**
     * Scales FALL_SPEED_BASE both for movement in simulate and for the streak length in
     * submitDroplets.
     */
    private final NumberSetting speedSetting = (NumberSetting) new NumberSetting("Fall speed", 1.0F, 0.4F, 2.0F, 0.05F)
            .description("How fast the droplets fall");
    /**
     * Scales streak length and world half width alike.
     */
    private final NumberSetting sizeSetting = (NumberSetting) new NumberSetting("Drop size", 1.0F, 0.5F, 2.5F, 0.1F)
            .description("Length and width of a single droplet");
    /**
     * Radius of the spawn disc and of the coverage probes; it also sets the recycle distance and
     * enters targetDropCount squared.
     */
    private final NumberSetting radiusSetting = (NumberSetting) new NumberSetting("Radius", 16.0F, 8.0F, 32.0F, 1.0F)
            .description("Distance around you the droplets spawn in");
    /**
     * Multiplies WIND_SPEED_MAX, so 0 gives perfectly vertical rain and no drift.
     */
    private final NumberSetting windSetting = (NumberSetting) new NumberSetting("Wind", 0.2F, 0.0F, 1.0F, 0.05F)
            .description("Sideways drift of the droplets");
    /**
     * Applied to both droplet and splash alpha.
     */
    private final NumberSetting opacitySetting = (NumberSetting) new NumberSetting("Opacity", 0.5F, 0.1F, 1.0F, 0.05F)
            .description("Transparency of the droplets");
    /**
     * Only gates new splashes in simulate; rings already in the buffer still finish their
     * lifetime.
     */
    private final BooleanSetting splashSetting = (BooleanSetting) new BooleanSetting("Splashes", true)
            .description("Expanding rings where droplets hit a surface");
    /**
     * Master switch for both wet styles; the dependent settings below refer to it in their
     * suppliers.
     */
    private final BooleanSetting wetSetting = (BooleanSetting) new BooleanSetting("Wet ground", true)
            .description("Makes surfaces look soaked while it rains");
    /**
     * Picks which path renders wetness: usesWetReflections for Reflections, onWorldDraw for
     * Decals.
     */
    private final ModeSetting wetStyleSetting = (ModeSetting) new ModeSetting(
            "Wet style", () -> wetSetting.isEnabled(), STYLE_REFLECTIONS, STYLE_DECALS)
            .describe(STYLE_REFLECTIONS, "Screen-space reflections on every wet surface")
            .describe(STYLE_DECALS, "Cheap glossy film with ripple rings on the ground")
            .description("How the wet surfaces are rendered");
    /**
     * Feeds both the decal fade in onWorldDraw and wetDarkening, where the default 0.75 gives a
     * darkening of 0.3.
     */
    private final NumberSetting wetStrengthSetting = (NumberSetting) new NumberSetting(
            "Wet strength", 0.75F, 0.1F, 1.0F, 0.05F, () -> wetSetting.isEnabled())
            .description("How wet and dark the surfaces look");
    /**
     * Mapped to a number by reflectionQualityIndex; the constructor preselects Medium.
     */
    private final ModeSetting reflectionQualitySetting = (ModeSetting) new ModeSetting(
            "Reflection quality",
            () -> wetSetting.isEnabled() && wetStyleSetting.is(STYLE_REFLECTIONS),
            QUALITY_LOW, QUALITY_MEDIUM, QUALITY_HIGH, QUALITY_ULTRA)
            .describe(QUALITY_LOW, "Short rays, cheapest")
            .describe(QUALITY_MEDIUM, "Balanced ray budget")
            .describe(QUALITY_HIGH, "Long rays, sharper reflections")
            .describe(QUALITY_ULTRA, "Longest rays, heaviest")
            .description("Ray budget of the screen-space reflections");
    /**
     * Returned unchanged by reflectionStrength.
     */
    private final NumberSetting reflectionStrengthSetting = (NumberSetting) new NumberSetting(
            "Reflection strength", 0.75F, 0.1F, 1.5F, 0.05F,
            () -> wetSetting.isEnabled() && wetStyleSetting.is(STYLE_REFLECTIONS))
            .description("How strongly surfaces mirror the world");
    /**
     * Read by usesWetRipples on its own, without checking the module, wet or style settings.
     */
    private final BooleanSetting surfaceRippleSetting = (BooleanSetting) new BooleanSetting(
            "Surface ripples", true,
            () -> wetSetting.isEnabled() && wetStyleSetting.is(STYLE_REFLECTIONS))
            .description("Distorts the reflections with raindrop ripples");
    /**
     * Returned unchanged by rippleSpeed.
     */
    private final NumberSetting rippleSpeedSetting = (NumberSetting) new NumberSetting(
            "Ripple speed", 1.0F, 0.1F, 3.0F, 0.1F,
            () -> wetSetting.isEnabled() && wetStyleSetting.is(STYLE_REFLECTIONS)
                    && surfaceRippleSetting.isEnabled())
            .description("Speed of the reflected ripples");
    /**
     * Truncated to whole blocks in rebuildSurfaceCache, where it bounds the column scan and the
     * edge fade.
     */
    private final NumberSetting wetRadiusSetting = (NumberSetting) new NumberSetting(
            "Wet radius", 14.0F, 6.0F, 24.0F, 1.0F,
            () -> wetSetting.isEnabled() && wetStyleSetting.is(STYLE_DECALS))
            .description("Distance the wet film is drawn around you");
    /**
     * Takes effect through hidesVanillaRain, which also requires a frame with visible rain.
     */
    private final BooleanSetting hideVanillaSetting = (BooleanSetting) new BooleanSetting("Hide vanilla rain", true)
            .description("Replaces the vanilla rain sheets with the custom droplets");
    /**
     * Takes effect through hidesVanillaSplashes, with the same frameActive condition as the rain
     * sheets.
     */
    private final BooleanSetting hideVanillaSplashSetting = (BooleanSetting) new BooleanSetting("Hide vanilla splashes", true)
            .description("Removes the blocky vanilla splash particles on the ground");
    /**
     * Its alpha channel is always stripped (& 0xFFFFFF); all alpha comes from withAlpha.
     */
    private final ColorSetting tintSetting = (ColorSetting) new ColorSetting("Tint", new Color(196, 214, 238))
            .description("Color of the droplets and the wet sheen");

    // ---- droplet pool (struct-of-arrays, fixed capacity; SoA avoids per-droplet objects) ----
    private final double[] dropX = new double[MAX_DROPS], dropY = new double[MAX_DROPS], dropZ = new double[MAX_DROPS];
    /**
     * dropSpeed is a per-droplet multiplier on the fall speed; dropAlpha is a per-droplet
     * multiplier on the brightness.
     */
    private final float[] dropSpeed = new float[MAX_DROPS], dropAlpha = new float[MAX_DROPS];
    /**
     * Heightmap Y of the droplet's current column; the droplet counts as impacted once its Y
     * reaches this value.
     */
    private final float[] dropGround = new float[MAX_DROPS];
    /**
     * Block column the droplet was last checked in, so the heightmap and biome are only queried
     * again when it drifts across a block boundary.
     */
    private final int[] dropColumnX = new int[MAX_DROPS], dropColumnZ = new int[MAX_DROPS];
    /**
     * Slots 0 to dropCount-1 are live; removal swaps the last live slot into the freed one, so
     * there are never holes.
     */
    private int dropCount;

    // ---- splash rings (struct-of-arrays ring buffer) ----
    private final double[] splashX = new double[SPLASH_CAPACITY], splashY = new double[SPLASH_CAPACITY],
            splashZ = new double[SPLASH_CAPACITY];
    /**
     * Creation time in wall-clock milliseconds, which drives expiry and ring animation.
     */
    private final long[] splashStart = new long[SPLASH_CAPACITY];
    /**
     * splashHead is the oldest ring's slot and splashSize the number of live rings. impactCounter
     * counts qualifying impacts so only every SPLASH_IMPACT_DIVISOR-th one spawns a ring.
     */
    private int splashHead, splashSize, impactCounter;

    // ---- wet-surface cache (rebuilt while drawing the decals) ----
    private int[] columnX = new int[0], columnZ = new int[0];
    /**
     * Surface heights of the cached columns, parallel to columnX/columnZ; the arrays only grow.
     */
    private float[] columnY = new float[0];
    /**
     * Number of valid entries in the column cache.
     */
    private int columnCount;
    /**
     * Parameters of the last scan; the sentinel values never match a real scan, which forces a
     * rebuild on the next draw.
     */
    private int scanBlockX = Integer.MIN_VALUE, scanBlockZ = Integer.MIN_VALUE, scanRadius = -1;
    /**
     * Time of the last scan in milliseconds, compared against SCAN_INTERVAL_MS.
     */
    private long scanTime;
    /**
     * Reused by rebuildSurfaceCache so scanning many columns allocates no positions.
     */
    private final BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();

    /**
     * Reused by isRainColumn for every probe, respawn and column change.
     */
    private final BlockPos.MutableBlockPos precipitationPos = new BlockPos.MutableBlockPos();

    /**
     * Zero means no previous frame, so the next frameDelta returns 0.
     */
    private long lastFrameNanos;
    /**
     * Eased wetness in 0..1, shared by the decal fade, splash alpha and the reflection accessors.
     */
    private float wetness;
    /** Precipitation strength of the current frame (0..1). */
    private float frameRainLevel;
    /** Eased fraction of the player's surroundings where it rains (0..1). */
    private float rainCoverage;
    /** Whether a coverage sample was taken (the first sample is an immediate lock-on). */
    private boolean coverageSampled;
    /**
     * Recomputed at the start of each onWorldRender; true only while the rain level exceeds
     * RAIN_MIN_VISIBLE.
     */
    private boolean frameActive;
    /**
     * Horizontal wind velocity in blocks per second, rewritten every frame by updateWind.
     */
    private double windX, windZ;

    /**
     * Single shared instance; all callers reach the module state through it.
     */
    public static final BetterRainModule INSTANCE = new BetterRainModule();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private BetterRainModule() {
        super();
        // Without this the quality setting would start at its first option, Low.
        reflectionQualitySetting.set(QUALITY_MEDIUM);
    }

    // ---- accessors ----

    /** Whether blocks render their screen-space reflections right now. */
    public boolean usesWetReflections() {
        // True only with the module on, wet ground enabled, the Reflections style chosen and
        // wetness above the visibility threshold, so reflections stop once the ground has dried.
        return isEnabled() && wetSetting.isEnabled() && wetStyleSetting.is(STYLE_REFLECTIONS)
                && wetness > WETNESS_MIN_VISIBLE;
    }

    /**
     * Reports only the ripple toggle; callers combine it with usesWetReflections themselves.
     */
    public boolean usesWetRipples() {
        return surfaceRippleSetting.isEnabled();
    }

    /**
     * Raw setting value, which may exceed 1 because the setting allows up to 1.5.
     */
    public float reflectionStrength() {
        return reflectionStrengthSetting.getCurrent();
    }

    /**
     * For example, a wet strength of 0.75 gives 0.75 × 0.4 = 0.3.
     */
    public float wetDarkening() {
        return wetStrengthSetting.getCurrent() * REFLECTION_DARKENING_SCALE;
    }

    /**
     * The eased wetness; it stays above zero for several seconds after the rain stops.
     */
    public float wetAmount() {
        return wetness;
    }

    /**
     * Raw ripple speed multiplier.
     */
    public float rippleSpeed() {
        return rippleSpeedSetting.getCurrent();
    }

    /**
     * The rain strength a wetness consumer should apply (0..1): the precipitation strength of the
     * current frame multiplied by the rain coverage sensed around the player.
     */
    public float rainStrength() {
        // Delegates to localRainLevel, so it is only current after onWorldRender has run this
        // frame.
        return localRainLevel();
    }

    /**
     * For example, a rain level of 0.8 with half the probes rainy gives 0.8 × 0.5 = 0.4.
     */
    private float localRainLevel() {
        return frameRainLevel * rainCoverage;
    }

    /**
     * Any unmatched value falls through to the Medium index.
     */
    public float reflectionQualityIndex() {
        if (reflectionQualitySetting.is(QUALITY_LOW)) return QUALITY_INDEX_LOW;
        if (reflectionQualitySetting.is(QUALITY_HIGH)) return QUALITY_INDEX_HIGH;
        if (reflectionQualitySetting.is(QUALITY_ULTRA)) return QUALITY_INDEX_ULTRA;
        return QUALITY_INDEX_MEDIUM;
    }

    /**
     * Clears all simulation state so enabling starts from an empty pool and a fresh coverage
     * lock-on.
     */
    @Override
    public void onEnable() {
        // The superclass hook runs before the local state is cleared.
        super.onEnable();
        // Dropping lastFrameNanos here keeps the first frame after enabling from using the time
        // elapsed while the module was off.
        reset();
    }

    /**
     * Clears the simulation and releases the reflection resources held by WetWorld.
     */
    @Override
    public void onDisable() {
        super.onDisable();
        reset();
        // Runs after reset so no wet state remains once the module is off.
        releaseReflections();
    }

    /**
     * Wraps the static WetWorld.release call used when disabling.
     */
    private void releaseReflections() {
        WetWorld.release();
    }

    /**
     * frameActive and the wind are not touched here; the next onWorldRender recomputes both.
     */
    private void reset() {
        dropCount = 0;
        splashHead = splashSize = 0;
        columnCount = 0;
        // -1 never equals a real radius, so the next onWorldDraw rescans the columns.
        scanRadius = -1;
        scanBlockX = scanBlockZ = Integer.MIN_VALUE;
        wetness = 0F;
        rainCoverage = 0F;
        // Makes the next coverage sample snap instead of easing from zero.
        coverageSampled = false;
        // Makes the next frameDelta return 0 instead of a long gap.
        lastFrameNanos = 0L;
    }

    /**
     * Because frameActive is false on frames without visible rain, vanilla rain is never hidden
     * unless the custom droplets are active.
     */
    public boolean hidesVanillaRain() {
        return isEnabled() && hideVanillaSetting.isEnabled() && frameActive;
    }

    /**
     * Same conditions as hidesVanillaRain, but for the vanilla splash particles.
     */
    public boolean hidesVanillaSplashes() {
        return isEnabled() && hideVanillaSplashSetting.isEnabled() && frameActive;
    }

    // ---- simulation + dynamic geometry (render thread, every frame with the module on) ----

    public void onWorldRender(LevelRenderContext context) {
        // Cleared before the early returns, so a frame that bails out reports inactive and vanilla
        // rain stays visible.
        frameActive = false;
        // Without a player or level nothing is simulated, and the state from the previous frame is
        // kept.
        if (!isEnabled() || mc.player == null || mc.level == null) return;

        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        // A missing pose stack, collector or camera skips the frame without touching the state.
        if (poseStack == null || collector == null || camera == null) return;

        ClientLevel level = mc.level;
        // Uses the partial tick so the rain level interpolates smoothly between game ticks.
        frameRainLevel = rainStrength(level, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // Rain below the threshold reads as 0 here, so frameActive is false.
        frameActive = frameRainLevel > RAIN_MIN_VISIBLE;

        // The order matters. The delta must come first, and coverage must be updated before
        // wetness because the wetness target reads localRainLevel, which uses rainCoverage.
        float delta = frameDelta();
        Vec3 camPos = camera.position();
        updateCoverage(level, camPos, delta);
        updateWetness(delta);
        updateWind();

        // Once the rain has stopped, frames keep simulating until droplets and splashes have
        // drained; only then does the work stop.
        if (!frameActive && dropCount == 0 && splashSize == 0) return;

        // When inactive the target count is 0, so this pass removes every droplet, while rings
        // still play out.
        simulate(level, camPos, delta);

        // Alpha is stripped so each vertex can set its own.
        int tint = tintSetting.getIntColor() & 0xFFFFFF;
        submitDroplets(collector, poseStack, camera, camPos, tint);
        submitSplashes(collector, poseStack, camera, camPos, tint);
    }

    /** Renders the wet-ground decals (world render, decal style only). */
    public void onWorldDraw(LevelRenderContext context) {
        // Decal path only: every condition must hold, otherwise nothing is drawn.
        if (!isEnabled() || !wetSetting.isEnabled() || !wetStyleSetting.is(STYLE_DECALS) || mc.level == null)
            return;
        // Dry ground draws nothing and skips the column rescan as well.
        if (wetness <= WETNESS_MIN_VISIBLE) return;

        Camera camera = mc.getEntityRenderDispatcher().camera;
        // The program is read from ShapeRenderer and may be null, in which case the draw is
        // skipped.
        ShaderProgram program = ShapeRenderer.worldWetGroundProgram;
        if (camera == null || program == null) return;

        Vec3 camPos = camera.position();
        // Rebuilt at most every SCAN_INTERVAL_MS unless the player changes block or the radius
        // changes.
        rebuildSurfaceCache(mc.level, camPos);
        // For example, a column with only air or non-colliding, non-fluid top blocks yields no
        // entries.
        if (columnCount == 0) return;

        int tint = tintSetting.getIntColor() & 0xFFFFFF;
        // Seconds on a ten-minute wrap, so the float time stays small.
        float time = (System.currentTimeMillis() % TIME_PERIOD_MS) / MILLIS_PER_SECOND;

        program.use();
        program.setResolution(mc.getWindow().getWidth(), mc.getWindow().getHeight());
        program.setTime(time);
        // Splits the packed RGB into 0..1 channels; for example, 0xC4 becomes 196/255 ≈ 0.77.
        program.setTintColor((tint >> 16 & 0xFF) / 255F, (tint >> 8 & 0xFF) / 255F, (tint & 0xFF) / 255F);
        // The film's overall strength is the eased wetness times the wet strength setting.
        program.setFade(wetness * wetStrengthSetting.getCurrent());
        // Local rain level, zero when the rain has stopped even if the ground is still wet.
        program.setProgress(localRainLevel());
        // Passes WET_RIPPLE_SCALE as the shader range.
        program.setRange(WET_RIPPLE_SCALE);
        // The camera position is wrapped so the shader works with small float coordinates.
        program.setCameraPos(wrapCoordinate(camPos.x), (float) camPos.y, wrapCoordinate(camPos.z));

        // The layer must be set before begin so that drawCurrent submits with the position-color
        // type.
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        // Uses QUADS topology because emitSurfaceQuads writes four vertices per column.
        BufferBuilder buffer = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        emitSurfaceQuads(buffer, camera, camPos);
        // Submits the quads while the wet-ground program set up above is in use.
        EvoRenderTypes.drawCurrent(buffer);
    }

    /**
     * Returns seconds since the previous call, clamped; for example, a 250 ms stall yields 0.1, so
     * droplets move at most 0.1 s worth per frame.
     */
    private float frameDelta() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            // The first frame after a reset reports zero elapsed time.
            return 0F;
        }
        double seconds = (now - lastFrameNanos) / 1e9;
        lastFrameNanos = now;
        return (float) Math.min(seconds, MAX_FRAME_SECONDS);
    }

    /**
     * The precipitation strength for the current frame (0..1): vanilla's rain level, or 0 when
     * it is too weak to be visible.
     */
    private float rainStrength(ClientLevel level, float partialTick) {
        // Vanilla's interpolated rain level for this partial tick.
        float rainLevel = level.getRainLevel(partialTick);
        // Weak drizzle is treated as no rain at all, which keeps frameActive off.
        if (rainLevel <= RAIN_MIN_VISIBLE) return 0F;
        // Clamped to 0..1 in case the level returns a value outside that range.
        return Mth.clamp(rainLevel, 0F, 1F);
    }

    /**
     * Asks the biome at the column's ground height for its precipitation type, so snowy or dry
     * biomes count as no rain.
     */
    private boolean isRainColumn(ClientLevel level, int x, int z, float groundY) {
        // Floors the ground height to a block Y, reusing precipitationPos.
        precipitationPos.set(x, Mth.floor(groundY), z);
        return level.getBiome(precipitationPos).value()
                .getPrecipitationAt(precipitationPos, level.getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    /**
     * Probes how much of the surroundings currently rains and eases the result toward the
     * measured value at a fixed rate. The probes are random columns within the radius around
     * the player. The first sample locks on instantly so an entered storm does not fade in
     * from zero.
     */
    private void updateCoverage(ClientLevel level, Vec3 camPos, float delta) {
        // Coverage is only measured while it rains, otherwise the last value is kept.
        if (!frameActive) return;
        float radius = radiusSetting.getCurrent();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int hits = 0;
        for (int i = 0; i < COVERAGE_PROBES; i++) {
            double angle = random.nextDouble() * TAU;
            // The square root of a uniform sample spreads the probes evenly over the disc area
            // rather than crowding them at the center.
            double distance = radius * Math.sqrt(random.nextDouble());
            int x = Mth.floor(camPos.x + Math.cos(angle) * distance);
            int z = Mth.floor(camPos.z + Math.sin(angle) * distance);
            // Probes at the top motion-blocking height, the same height droplets land on.
            float groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (isRainColumn(level, x, z, groundY))
                hits++;
        }
        // For example, 9 rainy probes out of 12 give a target of 0.75.
        float target = hits / (float) COVERAGE_PROBES;
        // The first sample after a reset adopts the target directly.
        if (!coverageSampled) {
            rainCoverage = target;
            coverageSampled = true;
            return;
        }
        // Exponential chase; at 60 fps the rate is about 0.0167 × 1.5 ≈ 0.025 of the remaining gap
        // per frame, capped at 1 after long deltas.
        float rate = Math.min(1F, delta * COVERAGE_RESPONSE_PER_SECOND);
        rainCoverage += (target - rainCoverage) * rate;
    }

    /** Rises to the local rain level quickly, dries out slowly once the rain stops. */
    private void updateWetness(float delta) {
        // The target is zero once frameActive is off, so wetness dries toward 0.
        float target = frameActive ? localRainLevel() : 0F;
        // Rising uses the faster rate and falling the slower one; both are scaled by the frame
        // delta.
        float rate = (target > wetness ? WETNESS_RISE_PER_SECOND : WETNESS_DRY_PER_SECOND) * delta;
        // Snaps to the target when within one step, so wetness never overshoots and oscillates.
        if (Math.abs(target - wetness) <= rate) {
            wetness = target;
        } else {
            wetness += (target > wetness ? rate : -rate);
        }
    }

    /** Slowly turning wind with a sine speed gust – direction and strength stay continuous. */
    private void updateWind() {
        // Uses the unwrapped wall clock in doubles, so angle and gust never jump at a wrap.
        double time = System.currentTimeMillis() / (double) MILLIS_PER_SECOND;
        double angle = time * WIND_TURN_RATE;
        // The sine gust scales the speed between 1 − 0.22 and 1 + 0.22.
        double gust = 1.0 + Math.sin(time * WIND_GUST_RATE) * WIND_GUST_AMPLITUDE;
        double speed = windSetting.getCurrent() * WIND_SPEED_MAX * gust;
        // The velocity is split along the slowly turning angle; at a wind setting of 0.2 the base
        // speed is 0.64 blocks/s.
        windX = Math.cos(angle) * speed;
        windZ = Math.sin(angle) * speed;
    }

    /** Moves the droplets, recycles or removes them and spawns splashes on impact. */
    private void simulate(ClientLevel level, Vec3 camPos, float delta) {
        // The radius is read once so every droplet in this pass uses the same value.
        float radius = radiusSetting.getCurrent();
        // A target of zero when the rain is inactive makes every slot exceed the target, draining
        // the pool.
        int targetCount = frameActive ? targetDropCount(radius) : 0;
        float fallSpeed = FALL_SPEED_BASE * speedSetting.getCurrent();
        // Squared recycle distance; for example, radius 16 gives 20.8 and a limit of 432.64.
        double recycleSq = radius * RECYCLE_RADIUS_GAIN;
        recycleSq *= recycleSq;
        // Read once; it only decides whether impacts create rings.
        boolean splashes = splashSetting.isEnabled();

        // Backwards so swap-removal never skips a droplet.
        for (int i = dropCount - 1; i >= 0; i--) {
            // Candidate position after one delta of wind drift and per-droplet fall speed; it is
            // committed only if the droplet survives.
            double nx = dropX[i] + windX * delta;
            double nz = dropZ[i] + windZ * delta;
            double ny = dropY[i] - fallSpeed * dropSpeed[i] * delta;

            // The column is recomputed from the candidate position to detect block crossings.
            int columnX = Mth.floor(nx), columnZ = Mth.floor(nz);
            // Heightmap and biome are queried only when the droplet enters a new column.
            if (columnX != dropColumnX[i] || columnZ != dropColumnZ[i]) {
                dropColumnX[i] = columnX;
                dropColumnZ[i] = columnZ;
                dropGround[i] = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
                // A droplet that drifts into a column without rain is moved to a new spot instead
                // of falling through, for example under a roof edge or into a snowy biome.
                if (!isRainColumn(level, columnX, columnZ, dropGround[i])) {
                    // The respawn overwrites slot i in place, so the candidate position must not
                    // be written back afterwards.
                    if (!respawn(level, camPos, radius, i, false)) {
                        // Drifted out of the rain and no new spot found: remove it.
                        dropCount--;
                        // Swaps the last live droplet into slot i. That droplet has a higher
                        // index, so the backward loop has already processed it this frame.
                        moveDrop(dropCount, i);
                    }
                    // Skips the impact and position steps because slot i now holds either a
                    // respawned or a removed droplet.
                    continue;
                }
            }

            // Horizontal distance to the camera, used for both the splash limit and the recycle
            // limit.
            double horizontalSq = ((nx - camPos.x) * (nx - camPos.x)) + ((nz - camPos.z) * (nz - camPos.z));
            // Impact means the candidate Y has reached the cached ground height of its column.
            boolean impact = ny <= dropGround[i];
            // The counter only advances when all earlier conditions hold, so every second
            // qualifying impact within 16 blocks becomes a ring.
            if (impact && splashes && horizontalSq < SPLASH_MAX_DISTANCE * SPLASH_MAX_DISTANCE
                    && (++impactCounter % SPLASH_IMPACT_DIVISOR) == 0) {
                addSplash(nx, dropGround[i], nz);
            }

            // For example, if the target drops from 1000 to 800, slots 999 to 800 are removed in
            // this pass, because i ≥ targetCount for each of them.
            if (impact || horizontalSq > recycleSq || i >= targetCount) {
                // On impact or beyond the recycle radius move to a fresh spot; slots above the
                // density target are removed instead.
                if (i >= targetCount) {
                    dropCount--;
                    moveDrop(dropCount, i);
                } else if (!respawn(level, camPos, radius, i, false)) {
                    // No rainy spot found: remove it.
                    dropCount--;
                    // A failed respawn after three tries removes the droplet; the top-up loop may
                    // refill it later.
                    moveDrop(dropCount, i);
                }
            } else {
                // Commits the candidate position only for droplets that neither hit the ground nor
                // left the recycle radius.
                dropX[i] = nx;
                dropY[i] = ny;
                dropZ[i] = nz;
            }
        }

        // Top up towards the target; only the very first fill scatters droplets over the whole height.
        boolean initial = dropCount == 0;
        // Respawn writes straight into the next free slot; the count only grows if a rainy spot
        // was found, and a failure stops the top-up until the next frame.
        while (dropCount < targetCount && respawn(level, camPos, radius, dropCount, initial)) {
            dropCount++;
        }
    }

    /** The number of simulated droplets for a radius, capped at {@link #MAX_DROPS}. */
    private int targetDropCount(float radius) {
        // For example, radius 16, density 0.8 and full local rain give π × 256 × 0.8 × 4 ≈ 2573
        // droplets, while radius 32 and density 3 would exceed 38000 and are capped at 9000.
        return (int) Math.min(MAX_DROPS, Math.PI * radius * radius
                * densitySetting.getCurrent() * DROP_AREA_FACTOR * localRainLevel());
    }

    /** Compacts the pool by one slot (a swap moves the last droplet into the freed slot). */
    private void moveDrop(int from, int to) {
        // from equals to when the removed droplet already is the last live slot.
        if (from == to) return;
        dropX[to] = dropX[from];
        dropY[to] = dropY[from];
        dropZ[to] = dropZ[from];
        dropSpeed[to] = dropSpeed[from];
        dropAlpha[to] = dropAlpha[from];
        dropGround[to] = dropGround[from];
        dropColumnX[to] = dropColumnX[from];
        dropColumnZ[to] = dropColumnZ[from];
    }

    /** Finds a random spot with rain (uniform area distribution) and respawns the droplet there. */
    private boolean respawn(ClientLevel level, Vec3 camPos, float radius, int i, boolean initial) {
        // Tries up to SPAWN_ATTEMPTS random disc positions and returns false if none of them is a
        // rain column above the spawn floor.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * TAU;
            // The square root sample gives a uniform density over the disc area, as in
            // updateCoverage.
            double distance = radius * Math.sqrt(random.nextDouble());
            double x = camPos.x + Math.cos(angle) * distance;
            double z = camPos.z + Math.sin(angle) * distance;
            int columnX = Mth.floor(x), columnZ = Mth.floor(z);
            float groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, columnX, columnZ);
            if (!isRainColumn(level, columnX, columnZ, groundY)) continue;

            // The ceiling lies 9 to 12 blocks above the camera.
            double spawnY = camPos.y + SPAWN_CEILING + random.nextDouble() * SPAWN_CEILING_SPAN;
            // The floor is the ground or six blocks below the camera, whichever is higher, so
            // columns deep below the player do not get tall spawn ranges.
            double floorLimit = Math.max(groundY, camPos.y - SPAWN_FLOOR_MARGIN);
            // Rejects columns whose ground is at or above the ceiling, for example a cliff top
            // well above the camera.
            if (spawnY <= floorLimit) continue;

            dropX[i] = x;
            dropZ[i] = z;
            // Only the initial fill scatters droplets over the whole height,
            // refills enter at the ceiling.
            dropY[i] = initial ? floorLimit + random.nextDouble() * (spawnY - floorLimit) : spawnY;
            // Each droplet gets its own speed and brightness factors for the whole life of the
            // slot.
            dropSpeed[i] = (float) random.nextDouble(SPEED_JITTER_MIN, SPEED_JITTER_MAX);
            dropAlpha[i] = (float) random.nextDouble(ALPHA_JITTER_MIN, ALPHA_JITTER_MAX);
            // The column and ground are stored so the next simulate step only re-queries after a
            // block crossing.
            dropGround[i] = groundY;
            dropColumnX[i] = columnX;
            dropColumnZ[i] = columnZ;
            return true;
        }
        return false;
    }

    /**
     * The ring buffer appends after the newest ring; once full, it overwrites the oldest by
     * advancing the head.
     */
    private void addSplash(double x, double y, double z) {
        // Slot of the next write; with a full buffer this equals splashHead, so the oldest ring is
        // replaced.
        int slot = (splashHead + splashSize) % SPLASH_CAPACITY;
        if (splashSize < SPLASH_CAPACITY) {
            splashSize++;
        } else {
            splashHead = (splashHead + 1) % SPLASH_CAPACITY;
        }
        splashX[slot] = x;
        splashY[slot] = y;
        splashZ[slot] = z;
        // Wall-clock time; submitSplashes ages the rings against the same clock.
        splashStart[slot] = System.currentTimeMillis();
    }

    // ---- droplet submission ----

    private void submitDroplets(SubmitNodeCollector collector, PoseStack poseStack,
                                Camera camera, Vec3 camPos, int tint) {
        // Nothing is submitted for an empty pool.
        if (dropCount == 0) return;

        float fallSpeed = FALL_SPEED_BASE * speedSetting.getCurrent();
        float sizeFactor = sizeSetting.getCurrent();
        // Streak length per unit of droplet speed; at the default settings this is 9 × 0.032 =
        // 0.288 blocks.
        float lengthPerSpeed = fallSpeed * STREAK_TIME * sizeFactor;
        float worldHalfWidth = STREAK_WIDTH * sizeFactor;
        // Scaling by the frame rain level thins the streaks as the rain fades out.
        float baseAlpha = opacitySetting.getCurrent() * frameRainLevel;
        Vector3fc forward = camera.forwardVector();
        float forwardX = forward.x(), forwardY = forward.y(), forwardZ = forward.z();
        // Snapshot of the live count that the geometry lambda iterates.
        int count = dropCount;

        // Submits all streaks as one custom geometry batch with a render type whose name indicates
        // no depth writes.
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepthNoWrite(),
                (pose, consumer) -> {
                    // Streaks point along the fall direction including the wind; their width is
                    // perpendicular to both that axis and the view ray.
                    float speedLength = Mth.sqrt((float) (windX * windX + fallSpeed * fallSpeed + windZ * windZ));
                    float axisX = (float) (windX / speedLength);
                    float axisY = -fallSpeed / speedLength;
                    float axisZ = (float) (windZ / speedLength);

                    for (int i = 0; i < count; i++) {
                        // Positions are converted to camera-relative floats, which keeps the
                        // vertex coordinates small.
                        float vx = (float) (dropX[i] - camPos.x);
                        float vy = (float) (dropY[i] - camPos.y);
                        float vz = (float) (dropZ[i] - camPos.z);
                        float distance = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                        // A droplet exactly at the camera has no direction and is skipped.
                        if (distance <= 0F) continue;
                        // Droplets farther than three blocks whose view direction points more than
                        // about 110° away from the camera's forward vector are culled.
                        if (distance > BEHIND_CAMERA_MIN_DISTANCE
                                && (vx * forwardX + vy * forwardY + vz * forwardZ) / distance < BEHIND_CAMERA_DOT)
                            continue;

                        // Fades streaks near the camera; 0.35 blocks gives 0, 1.4 blocks gives 1,
                        // and 0.875 blocks gives 0.5.
                        float fade = (float) Mth.clamp(
                                (distance - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START), 0.0, 1.0);
                        if (fade <= 0F) continue;

                        // The cross product of the fall axis and the view direction gives the
                        // width direction, so the ribbon faces the camera.
                        float px = axisY * (vz / distance) - axisZ * (vy / distance);
                        float py = axisZ * (vx / distance) - axisX * (vz / distance);
                        float pz = axisX * (vy / distance) - axisY * (vx / distance);
                        float perpLength = Mth.sqrt(px * px + py * py + pz * pz);
                        // Skips streaks seen almost exactly along their axis, where the cross
                        // product vanishes.
                        if (perpLength <= 0.0001F) continue;
                        px /= perpLength;
                        py /= perpLength;
                        pz /= perpLength;

                        // Far droplets keep a minimum width; at 40 blocks this is 0.08, wider than
                        // the default 0.025.
                        float halfWidth = Math.max(worldHalfWidth, distance * STREAK_MIN_ANGULAR_WIDTH);
                        // The jittered speed also lengthens faster droplets.
                        float length = lengthPerSpeed * dropSpeed[i];
                        float alpha = baseAlpha * fade * dropAlpha[i];
                        // The head gets 45 % of the peak alpha, the tail fades to zero and the
                        // brightest point lies between them.
                        int dark = withAlpha(tint, alpha * STREAK_HEAD_ALPHA);
                        int light = withAlpha(tint, alpha);
                        int transparent = withAlpha(tint, 0F);

                        // The brightest point sits 45 % of the streak length behind the head,
                        // which is at the droplet position.
                        float midX = vx - axisX * length * STREAK_BODY_SPLIT;
                        float midY = vy - axisY * length * STREAK_BODY_SPLIT;
                        float midZ = vz - axisZ * length * STREAK_BODY_SPLIT;
                        // Tail fades in towards the brightest point, the head is dimmer again.
                        emitStreakSegment(consumer, pose, vx - axisX * length, vy - axisY * length, vz - axisZ * length,
                                midX, midY, midZ, px, py, pz, halfWidth, transparent, light);
                        // The second segment runs from the bright midpoint to the dimmer head.
                        emitStreakSegment(consumer, pose, midX, midY, midZ, vx, vy, vz,
                                px, py, pz, halfWidth, light, dark);
                    }
                });
    }

    /** One ribbon segment between two points with a given half width; the outer edges are transparent. */
    private void emitStreakSegment(VertexConsumer consumer, PoseStack.Pose pose,
                                   float fromX, float fromY, float fromZ,
                                   float toX, float toY, float toZ,
                                   float crossX, float crossY, float crossZ, float halfWidth,
                                   int fromColor, int toColor) {
        // Edge vertices share the color but have alpha 0, so each half of the ribbon blends from
        // the center line to transparent.
        int edgeColor = withAlpha(fromColor, 0F);
        // First quad: the minus side, running from the edge at the start, along the center line,
        // back to the edge at the end.
        consumer.addVertex(pose, fromX - crossX * halfWidth, fromY - crossY * halfWidth, fromZ - crossZ * halfWidth).setColor(edgeColor);
        consumer.addVertex(pose, fromX, fromY, fromZ).setColor(fromColor);
        consumer.addVertex(pose, toX, toY, toZ).setColor(toColor);
        consumer.addVertex(pose, toX - crossX * halfWidth, toY - crossY * halfWidth, toZ - crossZ * halfWidth).setColor(edgeColor);
        // Second quad: the plus side, mirroring the first around the center line.
        consumer.addVertex(pose, fromX, fromY, fromZ).setColor(fromColor);
        consumer.addVertex(pose, fromX + crossX * halfWidth, fromY + crossY * halfWidth, fromZ + crossZ * halfWidth).setColor(edgeColor);
        consumer.addVertex(pose, toX + crossX * halfWidth, toY + crossY * halfWidth, toZ + crossZ * halfWidth).setColor(edgeColor);
        consumer.addVertex(pose, toX, toY, toZ).setColor(toColor);
    }

    // ---- splash submission ----

    private void submitSplashes(SubmitNodeCollector collector, PoseStack poseStack,
                                Camera camera, Vec3 camPos, int tint) {
        // Rings expire oldest first; this works because slots in head order are always in
        // creation-time order.
        long now = System.currentTimeMillis();
        // Stops at the first ring that is still alive, since every later ring is younger.
        while (splashSize > 0 && now - splashStart[splashHead] >= SPLASH_LIFETIME_MS) {
            splashHead = (splashHead + 1) % SPLASH_CAPACITY;
            splashSize--;
        }
        if (splashSize == 0) return;

        // Using the larger of rain level and wetness keeps the remaining rings visible while the
        // rain fades.
        float baseAlpha = SPLASH_ALPHA * opacitySetting.getCurrent() * Math.max(frameRainLevel, wetness);
        Vector3fc forward = camera.forwardVector();
        // Snapshot of head and count for the lambda, taken after the expiry pass.
        int count = splashSize, head = splashHead;
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColorDepthNoWrite(),
                (pose, consumer) -> {
                    for (int s = 0; s < count; s++) {
                        int slot = (head + s) % SPLASH_CAPACITY;
                        // Ring age as a fraction of the lifetime.
                        float progress = (now - splashStart[slot]) / (float) SPLASH_LIFETIME_MS;
                        // Guards against rings that are not yet started or already expired when
                        // the lambda runs, including clock steps backwards.
                        if (progress < 0F || progress >= 1F) continue;

                        double vx = splashX[slot] - camPos.x;
                        double vy = splashY[slot] + SURFACE_LIFT - camPos.y;
                        double vz = splashZ[slot] - camPos.z;
                        double distance = Math.sqrt(vx * vx + vy * vy + vz * vz);
                        // Same behind-camera cull as the droplets, computed in doubles.
                        if (distance > BEHIND_CAMERA_MIN_DISTANCE
                                && (vx * forward.x() + vy * forward.y() + vz * forward.z()) / distance
                                < BEHIND_CAMERA_DOT)
                            continue;

                        // Ease-out curve: a progress of 0.5 gives eased 0.75 and a radius of 0.05
                        // + 0.75 × 0.21 ≈ 0.21, with alpha at 0.25 of its base.
                        float eased = 1F - (1F - progress) * (1F - progress);
                        float radius = Mth.lerp(eased, SPLASH_START_RADIUS, SPLASH_END_RADIUS);
                        float alpha = baseAlpha * (1F - progress) * (1F - progress);
                        // The inner edge is clamped to zero; at the start it lies at 0.05 − 0.032
                        // = 0.018.
                        float innerRadius = Math.max(0F, radius - SPLASH_RING_WIDTH);
                        int color = withAlpha(tint, alpha);
                        // One quad per segment spans the band between the inner and outer radius
                        // from angle A to angle B.
                        for (int j = 0; j < SPLASH_SEGMENTS; j++) {
                            double angleA = j / (double) SPLASH_SEGMENTS * TAU;
                            double angleB = (j + 1) / (double) SPLASH_SEGMENTS * TAU;
                            float cosA = (float) Math.cos(angleA), sinA = (float) Math.sin(angleA);
                            float cosB = (float) Math.cos(angleB), sinB = (float) Math.sin(angleB);
                            ringVertex(consumer, pose, vx, vy, vz, cosA * innerRadius, sinA * innerRadius, color);
                            ringVertex(consumer, pose, vx, vy, vz, cosA * radius, sinA * radius, color);
                            ringVertex(consumer, pose, vx, vy, vz, cosB * radius, sinB * radius, color);
                            ringVertex(consumer, pose, vx, vy, vz, cosB * innerRadius, sinB * innerRadius, color);
                        }
                    }
                });
    }

    private void ringVertex(VertexConsumer consumer, PoseStack.Pose pose,
                            double centerX, double centerY, double centerZ,
                            float offsetX, float offsetZ, int color) {
        // Offsets apply in X and Z only, so the ring lies flat at the splash height.
        consumer.addVertex(pose, (float) (centerX + offsetX), (float) centerY, (float) (centerZ + offsetZ))
                .setColor(color);
    }

    // ---- wet surfaces ----

    /**
     * Rescans the top surface of every column within the wet radius around the player. The scan
     * is skipped while the radius and the player's block stay the same and the last scan is
     * younger than {@link #SCAN_INTERVAL_MS}.
     */
    private void rebuildSurfaceCache(ClientLevel level, Vec3 camPos) {
        // Fractional settings are truncated, for example 14.0 to 14 blocks.
        int radius = (int) wetRadiusSetting.getCurrent();
        int centerX = Mth.floor(camPos.x), centerZ = Mth.floor(camPos.z);
        long now = System.currentTimeMillis();
        // All four conditions must hold to reuse the cache; moving into another block forces an
        // immediate rescan.
        if (radius == scanRadius && centerX == scanBlockX && centerZ == scanBlockZ
                && now - scanTime < SCAN_INTERVAL_MS)
            return;

        scanRadius = radius;
        scanBlockX = centerX;
        scanBlockZ = centerZ;
        scanTime = now;

        // For example, radius 14 needs a 29 × 29 = 841 slot capacity; the arrays are only
        // reallocated to grow.
        int span = radius * 2 + 1;
        int capacity = span * span;
        if (columnX.length < capacity) {
            columnX = new int[capacity];
            columnZ = new int[capacity];
            columnY = new float[capacity];
        }

        int count = 0;
        // A heightmap value at or below the world's minimum Y means the column holds no blocks.
        int floorY = level.getMinY();
        int radiusSq = radius * radius;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Keeps only columns inside the circle, not the full square.
                if (x * x + z * z > radiusSq) continue;
                int blockX = centerX + x, blockZ = centerZ + z;
                int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
                if (topY <= floorY) continue;

                // The heightmap gives the first Y above the top motion-blocking block, so the
                // surface block is one below it.
                scanPos.set(blockX, topY - 1, blockZ);
                BlockState state = level.getBlockState(scanPos);
                if (state.isAir()) continue;

                // Uses the collision shape's top for partial blocks; for example, a bottom slab
                // with a shape max of 0.5 yields topY − 0.5.
                VoxelShape shape = state.getCollisionShape(level, scanPos);
                float surfaceY;
                if (!shape.isEmpty()) {
                    surfaceY = (topY - 1) + (float) shape.max(Direction.Axis.Y);
                } else if (!state.getFluidState().isEmpty()) {
                    // Blocks with no collision shape but a fluid get a fixed inset below their
                    // block top.
                    surfaceY = topY - FLUID_SURFACE_INSET;
                } else {
                    // Blocks with neither a collision shape nor a fluid get no film.
                    continue;
                }

                columnX[count] = blockX;
                columnZ[count] = blockZ;
                columnY[count] = surfaceY;
                count++;
            }
        }
        // Published only after the loop, so the count always matches fully written entries.
        columnCount = count;
    }

    /** One unit quad per cached column, positions relative to the camera. */
    private void emitSurfaceQuads(BufferBuilder buffer, Camera camera, Vec3 camPos) {
        // The film fades out between WET_EDGE_FADE_START of the radius and the radius itself.
        float outer = scanRadius;
        // With the default radius of 14, the fade starts at 8.68 blocks.
        float waveStart = outer * WET_EDGE_FADE_START;
        Vector3fc forward = camera.forwardVector();
        for (int i = 0; i < columnCount; i++) {
            double rx = columnX[i] - camPos.x;
            double ry = columnY[i] + SURFACE_LIFT - camPos.y;
            double rz = columnZ[i] - camPos.z;
            // Edge fade based on the horizontal distance to the block center.
            double cdx = rx + 0.5, cdz = rz + 0.5;
            float distance = (float) Math.sqrt(cdx * cdx + cdz * cdz);
            // For example, a distance of 11.34 gives (11.34 − 8.68) / 5.32 = 0.5. The max with 1
            // prevents division by a tiny span at small radii.
            float wavefront = Mth.clamp((distance - waveStart) / Math.max(outer - waveStart, 1F), 0F, 1F);
            float faceShade = 1F - wavefront;
            // Columns at or beyond the outer radius are skipped entirely.
            if (faceShade <= 0F) continue;

            // Cull quads behind the camera, except those close to it.
            double separation = Math.sqrt(cdx * cdx + ry * ry + cdz * cdz);
            if (separation > BEHIND_CAMERA_MIN_DISTANCE
                    && (cdx * forward.x() + ry * forward.y() + cdz * forward.z()) / separation
                    < BEHIND_CAMERA_DOT)
                continue;
            // White with the fade as alpha; the shader supplies the tint.
            int shade = withAlpha(0xFFFFFF, faceShade);
            // The quad covers the full block footprint, from the column corner to one block
            // further in X and Z.
            float x0 = (float) rx, z0 = (float) rz, x1 = (float) (rx + 1.0), z1 = (float) (rz + 1.0);
            float y = (float) ry;
            buffer.addVertex(x0, y, z0).setColor(shade);
            buffer.addVertex(x0, y, z1).setColor(shade);
            buffer.addVertex(x1, y, z1).setColor(shade);
            buffer.addVertex(x1, y, z0).setColor(shade);
        }
    }

    /**
     * Wraps into 0..1024; for example, −10 becomes 1014 and 2050 becomes 2.
     */
    private static float wrapCoordinate(double value) {
        return (float) (value - Math.floor(value / WET_WRAP) * WET_WRAP);
    }

    /**
     * Replaces the alpha byte; 0.5 rounds to 128, and values outside 0..1 clamp to 0 or 255.
     */
    private static int withAlpha(int color, float alpha) {
        return Mth.clamp(Math.round(alpha * 255F), 0, 255) << 24 | (color & 0xFFFFFF);
    }
}
