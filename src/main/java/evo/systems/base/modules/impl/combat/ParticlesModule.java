/*
 * Spawns and draws short-lived client-side effect particles around entities. A burst starts when
 * the player attacks, when a critical-hit animation packet arrives, or when an entity-event packet
 * with id 35 is received. Event handlers call spawnBurst, which reads the current settings, picks
 * a colour per particle and appends Particle objects to one shared copy-on-write list.
 * onWorldRender advances every particle at most once per game tick and drops those whose tick
 * reports removal. It then submits the survivors as camera-relative coloured vertices,
 * interpolated by the partial tick. Each Particle keeps its motion and effect names, and those
 * exact strings select both its physics step and its drawing routine.
 */
package evo.systems.base.modules.impl.combat;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.entity.EntityActionEvent;
import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Singleton module: the private constructor and the INSTANCE field mean all mutable state below
 * belongs to one shared object. onEnable and onDisable empty the particle list, so nothing from an
 * earlier session is ticked or drawn.
 */
@ModuleInfo(
        name = "Particles",
        description = "Spawns particles on hit and totem pop",
        category = Category.COMBAT
)
public final class ParticlesModule extends Module {

    // ── Settings ────────────────────────────────────────────────────────────

    public final ModeSetting shapeSetting = (ModeSetting) new ModeSetting("Physics",
            "Realistic", "Gravity", "Linear", "Magnet")
            .describe("Realistic", "Bounces and decelerates over time")
            .describe("Gravity", "Falls straight down")
            .describe("Linear", "Moves in a straight line")
            .describe("Magnet", "Attracted towards nearest targets")
            .description("Physical behavior of the particles");

    /**
     * The option strings here and in the Physics setting are matched with equals in spawnBurst,
     * tick and render. Shatter, Rift, MagicCircle and Shockwave take their own paths, any effect
     * name not matched falls through to the Orbs drawing, and an unknown motion name uses the
     * Realistic step. Renaming an option must be mirrored in those comparisons.
     */
    public final ModeSetting effectSetting = (ModeSetting) new ModeSetting("Effect",
            "Orbs", "Stars", "Hearts", "Sparkles", "Rings", "Lava", "Shatter", "Rift", "MagicCircle", "Shockwave")
            .describe("Orbs", "Standard glowing circles")
            .describe("Stars", "Glowing 4-pointed stars")
            .describe("Hearts", "Cute floating hearts")
            .describe("Sparkles", "Shining thin lens flare crosses")
            .describe("Rings", "Expanding energy rings")
            .describe("Lava", "Dynamic burning embers")
            .describe("Shatter", "3D mirror space shards explosion")
            .describe("Rift", "Dimensional katana slashes")
            .describe("MagicCircle", "Rotating 3D runic astrolabe array")
            .describe("Shockwave", "True 3D spherical sonic boom")
            .description("Visual style of the hit particles");

    /**
     * Truncated to an int when read. A burst spawns this many particles for most effects, twice as
     * many for Shatter and exactly one for area effects. A totem event spawns three times this
     * value.
     */
    private final NumberSetting countSetting = (NumberSetting) new NumberSetting("Count", 8.0f, 1.0f, 40.0f, 1.0f)
            .description("Number of particles spawned per event");
    /**
     * Copied into each particle at spawn, so a change affects only later bursts. It scales every
     * drawn radius and also sets the embedding margin used by insideBlock.
     */
    private final NumberSetting sizeSetting = (NumberSetting) new NumberSetting("Size", 0.30f, 0.05f, 1.0f, 0.05f)
            .description("Visual size of the particles");
    /**
     * Truncated to whole ticks and raised to at least 10 in the Particle constructor. With the
     * default 25, a particle exists for 25 ticks, fading in over the first 4 and out over the last
     * 4.
     */
    private final NumberSetting lifeSetting = (NumberSetting) new NumberSetting("Lifetime", 25.0f, 10.0f, 60.0f, 1.0f)
            .description("How long particles last before fading");
    /**
     * Sets the random launch speed: [speed/2, speed) for ordinary bursts and [speed/2, 2*speed)
     * for Shatter. At the default 0.30 that is 0.15 to 0.30 or 0.15 to 0.60 blocks per tick.
     */
    private final NumberSetting speedSetting = (NumberSetting) new NumberSetting("Speed", 0.30f, 0.05f, 1.0f, 0.05f)
            .description("Initial velocity of the spawned particles");
    /**
     * Shown only for Realistic and Gravity motion, the two steps that apply it. Those steps read
     * this setting live each tick, so a change also alters particles already in flight.
     */
    private final NumberSetting gravitySetting = (NumberSetting) new NumberSetting("Gravity", 0.02f, 0.0f, 0.1f, 0.005f,
            () -> shapeSetting.is("Realistic") || shapeSetting.is("Gravity"))
            .description("Downward pull applied to particles");

    /**
     * When on, critical-hit animation packets are cancelled and a burst is spawned in their place,
     * through replaceCriticalParticles.
     */
    private final BooleanSetting replaceCritsSetting = (BooleanSetting) new BooleanSetting("Replace crits", true)
            .description("Replace vanilla critical hit particles with these particles");
    /**
     * Also gates the duplicate check in alreadySpawnedAttackBurst. With it off, no attack bursts
     * are recorded as duplicates, and every critical-hit packet spawns its own burst.
     */
    private final BooleanSetting onAttackSetting = (BooleanSetting) new BooleanSetting("On attack", false)
            .description("Spawn particles when you hit an entity, even if it is not a critical hit");
    private final BooleanSetting onTotemSetting = (BooleanSetting) new BooleanSetting("On totem pop", true)
            .description("Spawn particles when an entity pops a totem");
    /**
     * pickColor checks colour sources in the order random palette, client theme, then custom
     * colour. The visibility suppliers below hide each setting that a higher-priority source
     * overrides.
     */
    private final BooleanSetting randomColorSetting = (BooleanSetting) new BooleanSetting("Random color", false)
            .description("Assign a random color to each particle");
    private final BooleanSetting clientColorSetting = (BooleanSetting) new BooleanSetting("Client color", true,
            () -> !randomColorSetting.isEnabled())
            .description("Use the global client color");
    /**
     * The default is read from the current theme while INSTANCE is built during class
     * initialisation. The theme manager must therefore already be reachable when this class first
     * loads.
     */
    private final ColorSetting colorSetting = (ColorSetting) new ColorSetting("Color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> !randomColorSetting.isEnabled() && !clientColorSetting.isEnabled())
            .description("Custom color for the particles");

    /**
     * Fixed colours used by Random color. pickColor draws one uniformly for each particle, so a
     * single burst mixes them.
     */
    private static final int PALETTE_GREEN = 0x4FFF50;
    private static final int PALETTE_YELLOW = 0xFFE647;
    private static final int PALETTE_BLUE = 0x66CCFF;
    private static final int PALETTE_PINK = 0xFF6688;
    private static final int[] PALETTE = {PALETTE_GREEN, PALETTE_YELLOW, PALETTE_BLUE, PALETTE_PINK};

    // ── Rendering & physics constants ──────────────────────────────────────────

    private static final int RGB_MASK = 0x00FFFFFF;
    /**
     * withAlpha places a 0 to 255 alpha in the top byte and ORs it with the colour. Colours passed
     * in must have that byte clear, which pickColor ensures by masking with RGB_MASK.
     */
    private static final int ALPHA_SHIFT = 24;
    private static final int ALPHA_MAX = 255;

    /**
     * Number of ticks spent fading in and fading out in Particle.tick. Shatter shards use their
     * own five-tick fade instead.
     */
    private static final float FADE_OUT_DURATION = 4.0f;
    /**
     * Used as a general factor of two: the full-circle multiplier for segment angles, the doubled
     * dot product in reflection, and the upper speed bound for Shatter.
     */
    private static final float DOUBLE_ANGLE_FACTOR = 2.0f;
    /**
     * Upper bound, in degrees, of each particle's random starting spin; render converts it with
     * Math.toRadians.
     */
    private static final float DEGREE_TO_RAD_FACTOR = 360.0f;
    /**
     * Half-width of the random velocity nudge added per tick in the Realistic and Gravity steps.
     */
    private static final float PHYSICS_JITTER_SCALE = 0.01f;
    /**
     * Serves two roles. It is the minimum speed after a bounce, below which a Realistic particle
     * stops at the hit point. It is also the distance to the player's eye below which the Magnet
     * pull is skipped.
     */
    private static final double PHYSICS_COLLIDER_MIN_VELOCITY = 0.1;
    /**
     * After a bounce, the reflected velocity is scaled by this value, so each bounce keeps half
     * its speed.
     */
    private static final double PHYSICS_COLLISION_DECEL = 0.5;
    /**
     * After a bounce, the particle is placed this far beyond the hit point along its new
     * direction, so the next ray cast does not start exactly on the surface.
     */
    private static final double PHYSICS_REFLECTION_OFFSET = 0.001;
    /**
     * Magnet pull per tick, divided by the distance once that exceeds MAGNET_LIMIT. At 4 blocks,
     * the added speed is 0.02 / 4 = 0.005.
     */
    private static final double PHYSICS_MAGNET_ATTRACTION = 0.02;
    private static final float PHYSICS_MAGNET_JITTER_SCALE = 0.008f;
    /**
     * Per-tick velocity multiplier for Realistic, Gravity and Magnet. After 10 ticks with no other
     * forces, a velocity keeps 0.98^10, about 0.82, of its length.
     */
    private static final double PHYSICS_DECAY = 0.98;
    private static final double MAGNET_LIMIT = 1.0;

    private static final float HALF_FACTOR = 0.5f;
    /**
     * Star and sparkle shapes are built from four tips and four inner corners set at these
     * fractions of the radius. The small sparkle indent and longer tips make much thinner arms
     * than the star.
     */
    private static final float STAR_INDENT_FACTOR = 0.22f;
    private static final float SPARKLE_INDENT_FACTOR = 0.06f;
    private static final float SPARKLE_LENGTH_FACTOR = 1.3f;

    /**
     * Coefficients of the cosine series that gives the heart outline's y coordinate in
     * renderHearts; the x coordinate is sin³t. HEART_Y_OFFSET shifts both the outline and its fan
     * centre by the same amount.
     */
    private static final float HEART_A = 0.85f;
    private static final float HEART_B = 0.30f;
    private static final float HEART_C = 0.10f;
    private static final float HEART_D = 0.05f;
    private static final float HEART_Y_OFFSET = 0.15f;
    private static final float HEART_EDGE_ALPHA_FACTOR = 0.2f;
    private static final int HEART_SEGMENTS = 36;

    /**
     * Ring geometry: the inner radius is 70% of the outer radius, and the bright band lies halfway
     * between them.
     */
    private static final float RING_INNER_FACTOR = 0.7f;
    private static final float RING_MIDDLE_FACTOR = 0.5f;
    private static final int RING_SEGMENTS = 32;
    private static final int ORB_SEGMENTS = 32;

    /**
     * Points along lifetime progress (age/life) where getLavaColor moves on to its next pair of
     * colour stops.
     */
    private static final float LAVA_STAGE_WHITE = 0.25f;
    private static final float LAVA_STAGE_YELLOW = 0.60f;
    private static final float LAVA_STAGE_RED = 0.85f;

    /**
     * Channel values for the five lava colour stops, blended pairwise by getLavaColor.
     */
    private static final int LAVA_WHITE_R = 0xFF, LAVA_WHITE_G = 0xFF, LAVA_WHITE_B = 0xFF;
    private static final int LAVA_YELLOW_R = 0xFF, LAVA_YELLOW_G = 0xE6, LAVA_YELLOW_B = 0x46;
    private static final int LAVA_RED_R = 0xFF, LAVA_RED_G = 0x33, LAVA_RED_B = 0x00;
    private static final int LAVA_BROWN_R = 0x22, LAVA_BROWN_G = 0x11, LAVA_BROWN_B = 0x11;
    private static final int LAVA_GRAY_R = 0x10, LAVA_GRAY_G = 0x10, LAVA_GRAY_B = 0x10;

    public static final ParticlesModule INSTANCE = new ParticlesModule();

    /**
     * Shared by the event handlers, which add to it, and onWorldRender, which ticks, removes and
     * draws. The copy-on-write list lets a particle be removed during a for-each over the same
     * list, because each iteration walks a snapshot.
     */
    private final CopyOnWriteArrayList<Particle> particles = new CopyOnWriteArrayList<>();
    /**
     * Game time of the last applied tick. Long.MIN_VALUE ensures the first rendered frame after
     * enabling runs a tick.
     */
    private long lastTickTime = Long.MIN_VALUE;
    /**
     * Entity id and game time of the most recent on-attack burst. alreadySpawnedAttackBurst
     * compares against them so a critical-hit packet for the same hit does not add a second burst.
     */
    private int lastAttackBurstEntityId = Integer.MIN_VALUE;
    private long lastAttackBurstTick = Long.MIN_VALUE;

    private ParticlesModule() {
    }

    /**
     * Resets all per-session state, so a burst recorded before disabling cannot suppress a crit
     * burst later.
     */
    @Override
    public void onEnable() {
        super.onEnable();
        particles.clear();
        lastTickTime = Long.MIN_VALUE;
        lastAttackBurstEntityId = Integer.MIN_VALUE;
        lastAttackBurstTick = Long.MIN_VALUE;
    }

    /**
     * Particles are dropped rather than frozen. The tick clock and the attack record are reset on
     * the next enable.
     */
    @Override
    public void onDisable() {
        super.onDisable();
        particles.clear();
    }

    /**
     * Acts only on the POST phase of an attack action, so each attack spawns at most one burst.
     * The burst is recorded afterwards so that a matching critical-hit packet within 10 ticks is
     * absorbed.
     */
    @EventTarget
    public void onAttack(EntityActionEvent event) {
        Entity target = null;
        if (!onAttackSetting.isEnabled() || event.getAction() != EntityActionEvent.Action.POST) {
            return;
        }

        target = event.getTarget();
        // Without a local player nothing is spawned, and attacking the player's own entity
        // produces no burst.
        if (mc.player == null || target == mc.player) {
            return;
        }

        spawnBurst(target, (int) countSetting.getCurrent());
        rememberAttackBurst(target);
    }

    /**
     * Handles only incoming packets, and only while a level exists, because entity ids are
     * resolved through it.
     */
    @EventTarget
    public void onPacket(PacketEvent event) {
        if (!event.isReceive() || mc.level == null) {
            return;
        }

        Packet<?> packet = event.getPacket();
        // Critical-hit animations are handled before the totem check, so crit replacement works
        // even with On totem pop off. Any other animate packet is left untouched and returns here.
        if (packet instanceof ClientboundAnimatePacket animatePacket) {
            if (animatePacket.getAction() == ClientboundAnimatePacket.CRITICAL_HIT) {
                // Cancelling the event stops the packet from reaching the game, so the vanilla
                // crit particles are not shown. When replaceCriticalParticles returns false, for
                // example with the setting off or an unknown entity id, the packet passes through.
                if (replaceCriticalParticles(mc.level.getEntity(animatePacket.getId()))) {
                    event.cancel();
                }
            }
            return;
        }

        if (!onTotemSetting.isEnabled()) {
            return;
        }

        // Entity event 35 is the totem of undying activation
        if (packet instanceof ClientboundEntityEventPacket entityEventPacket) {
            if (entityEventPacket.getEventId() == 35) {
                // Resolves the entity id through the current level. An unknown id fails the
                // instanceof test, so nothing spawns; a totem pop spawns three times the normal
                // count, for example 24 at the default of 8.
                var entity = entityEventPacket.getEntity(mc.level);
                if (entity instanceof LivingEntity living) {
                    spawnBurst(living, (int) countSetting.getCurrent() * 3);
                }
            }
        }
    }

    /**
     * Returns whether the vanilla crit effect should be suppressed. It returns true even when no
     * burst is spawned because an on-attack burst for the same entity was recorded within 10
     * ticks, so one hit never yields two bursts. A null entity, or a missing player or level,
     * yields false.
     */
    public boolean replaceCriticalParticles(Entity entity) {
        if (!isEnabled() || !replaceCritsSetting.isEnabled() || mc.player == null || mc.level == null || entity == null) {
            return false;
        }

        if (!alreadySpawnedAttackBurst(entity)) {
            spawnBurst(entity, (int) countSetting.getCurrent());
        }
        return true;
    }

    /**
     * Centres the burst at half the entity's bounding-box height and passes the entity on, so area
     * effects can follow it and take its size.
     */
    public void spawnBurst(Entity entity, int count) {
        spawnBurst(
                entity,
                new Vec3(
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() / 2.0,
                        entity.getZ()
                ),
                count
        );
    }

    /**
     * Burst at a fixed point with no entity. Area effects then stay at origin and use the default
     * 1 by 2 block size instead of an entity's box.
     */
    public void spawnBurst(Vec3 origin, int count) {
        spawnBurst(null, origin, count);
    }

    /**
     * All settings are read once here and copied into each particle, except gravity, which the
     * motion steps reread every tick.
     */
    private void spawnBurst(Entity entity, Vec3 origin, int count) {
        float size = sizeSetting.getCurrent();
        int lifeTicks = (int) lifeSetting.getCurrent();
        float speed = speedSetting.getCurrent();
        double gravity = gravitySetting.getCurrent();
        String shape = shapeSetting.get();
        String effect = effectSetting.get();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Shatter spawns count*2 shards flying in every direction, including downward. Math.max
        // keeps at least one shard even when count is 0 or negative.
        if (effect.equals("Shatter")) {
            int max = Math.max(1, count * 2);
            for (int i = 0; i < max; i++) {
                Vec3 direction;
                // Rejection sampling: points in the cube are redrawn until one lies inside the
                // unit ball and is not the origin. This keeps directions uniform and means
                // normalize never sees a zero vector.
                do {
                    direction = new Vec3(random.nextDouble(-1.0, 1.0), random.nextDouble(-1.0, 1.0), random.nextDouble(-1.0, 1.0));
                } while (direction.lengthSqr() > 1.0 || direction.lengthSqr() == 0.0);

                // Speed is drawn from [speed/2, speed*2); for example, 0.30 gives 0.15 to 0.60
                // blocks per tick.
                Vec3 velocity = direction.normalize().scale(random.nextDouble(speed * HALF_FACTOR, speed * DOUBLE_ANGLE_FACTOR));
                Particle particle = new Particle(
                        origin,
                        velocity,
                        lifeTicks,
                        size,
                        gravity,
                        shape,
                        effect,
                        entity,
                        pickColor(random)
                );
                particles.add(particle);
            }
        } else if (effect.equals("Rift") || effect.equals("MagicCircle") || effect.equals("Shockwave")) {
            // Area effects are drawn as a single particle centered on the origin
            Particle particle = new Particle(
                    origin,
                    Vec3.ZERO,
                    lifeTicks,
                    size,
                    gravity,
                    shape,
                    effect,
                    entity,
                    pickColor(random)
            );
            particles.add(particle);
        } else {
            // Ordinary effects spawn count particles, and a count of 0 spawns none. Because y is
            // drawn from [0, 1), particles never launch downward.
            for (int i = 0; i < count; i++) {
                Vec3 direction;
                do {
                    direction = new Vec3(random.nextDouble(-1.0, 1.0), random.nextDouble(0.0, 1.0), random.nextDouble(-1.0, 1.0));
                } while (direction.lengthSqr() > 1.0 || direction.lengthSqr() == 0.0);

                // Speed lies in [speed/2, speed). nextDouble needs its origin below its bound,
                // which holds whenever speed is positive.
                Vec3 velocity = direction.normalize().scale(random.nextDouble(speed * HALF_FACTOR, speed));
                Particle particle = new Particle(
                        origin,
                        velocity,
                        lifeTicks,
                        size,
                        gravity,
                        shape,
                        effect,
                        entity,
                        pickColor(random)
                );
                particles.add(particle);
            }
        }
    }

    private void rememberAttackBurst(Entity entity) {
        if (mc.level == null) {
            return;
        }

        lastAttackBurstEntityId = entity.getId();
        // Stores level game time, so the duplicate window is measured in ticks rather than frames.
        lastAttackBurstTick = mc.level.getGameTime();
    }

    // True if an on-attack burst was spawned for this entity within the last 10 ticks
    private boolean alreadySpawnedAttackBurst(Entity entity) {
        // Requires On attack to be enabled. Math.abs lets a game time that moved backwards also
        // count as recent. An attack recorded at game time 500 suppresses crit bursts for that
        // entity up to time 510.
        return onAttackSetting.isEnabled()
                && mc.level != null
                && entity.getId() == lastAttackBurstEntityId
                && Math.abs(mc.level.getGameTime() - lastAttackBurstTick) <= 10L;
    }

    /**
     * Called once per particle. The final mask clears any alpha byte a source carries, so
     * withAlpha can OR in its own.
     */
    private int pickColor(ThreadLocalRandom random) {
        int color;
        if (randomColorSetting.isEnabled()) {
            color = PALETTE[random.nextInt(PALETTE.length)];
        } else if (clientColorSetting.isEnabled()) {
            color = Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
        } else {
            color = colorSetting.getIntColor();
        }
        return color & RGB_MASK;
    }

    /**
     * Both advances the simulation and draws, so particles progress only while this is called each
     * frame with a render context.
     */
    public void onWorldRender(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }

        // With an empty list the rest is skipped, including the tick step; lastTickTime stays as
        // it was.
        if (particles.isEmpty()) {
            return;
        }

        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        // The entity render dispatcher's camera supplies the viewpoint, and every vertex is placed
        // relative to its position.
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (stack == null || collector == null || camera == null) {
            return;
        }

        // Ticking is keyed to game time, not frames. Several frames within one tick apply tick()
        // only once. A frame after a gap of several ticks also applies only one tick, so motion
        // does not catch up.
        long gameTime = mc.level.getGameTime();
        if (gameTime != lastTickTime) {
            for (Particle particle : particles) {
                if (particle.tick()) {
                    // Removing by object during the loop is allowed because the loop walks a
                    // snapshot of the copy-on-write list.
                    particles.remove(particle);
                }
            }
            lastTickTime = gameTime;
        }

        // Fraction of the way from the last tick to the next. Every particle uses it to
        // interpolate position, spin and age-based animation.
        float gameTimeDeltaPartialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = camera.position();
        Quaternionf cameraRotation = camera.rotation();

        // All particles go into one custom-geometry submission with the position-colour render
        // type, using camera-relative coordinates.
        collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, consumer) -> {
            for (Particle particle : particles) {
                particle.render(consumer, pose, cameraPos, cameraRotation, gameTimeDeltaPartialTick);
            }
        });
    }

    /**
     * Example: alpha 0.5 gives round(127.5) = 128 in the top byte. Values outside 0 to 1 are
     * clamped, so alpha 1.3 still gives 255.
     */
    private static int withAlpha(int color, float alpha) {
        return Mth.clamp(Math.round(alpha * ALPHA_MAX), 0, ALPHA_MAX) << ALPHA_SHIFT | color;
    }

    /**
     * One particle of a burst. As an inner class it reads mc and gravitySetting directly.
     * onWorldRender calls tick() at most once per game tick and render() once per frame.
     */
    private final class Particle {

        /**
         * Positions at the previous and the current tick; render interpolates between them with
         * the partial tick.
         */
        private Vec3 prevPos;
        private Vec3 pos;
        private Vec3 velocity;
        /**
         * Lifetime in ticks, at least 10. The age field counts ticks since spawn, and alpha holds
         * the fade value that tick() sets.
         */
        private final int life;
        private final float size;
        private final double gravity;
        private final String shape;
        private final String effect;
        private final int rgb;
        /**
         * Starting angle in degrees and spin rate in degrees per tick, in [-5, 5). render turns
         * these into the in-plane rotation for Orbs and Rings.
         */
        private final float spin;
        private final float spinSpeed;
        private int age;
        private float alpha;
        /**
         * Centre used by area effects. It starts at the spawn origin and is moved to follow a
         * living target.
         */
        private Vec3 centerPos;
        private Entity target;
        /**
         * Shatter only: three corner offsets, a rotation axis, and a spin rate and start angle in
         * degrees. These stay null or zero for other effects.
         */
        private Vector3f[] shardVerts;
        private Vector3f shardAxis;
        private float shardSpinSpeed;
        private float shardSpin;
        /**
         * Rift only: one random orientation and one start delay per slash.
         */
        private Quaternionf[] slashRotations;
        private float[] slashDelays;
        /**
         * Shockwave only: three random ring orientations.
         */
        private Quaternionf[] ringRotations;
        /**
         * The target's box size at spawn, or 1 by 2 when there is no target. MagicCircle uses them
         * to size its disc and wall.
         */
        private float targetWidth;
        private float targetHeight;

        private Particle(Vec3 origin, Vec3 velocity, int life, float size, double gravity, String shape, String effect, Entity target, int rgb) {
            this.prevPos = origin;
            this.pos = origin;
            this.centerPos = origin;
            this.velocity = velocity;
            // Raises any lifetime below 10 to 10, so the fade-in and fade-out windows always fit
            // inside the life.
            this.life = Math.max(10, life);
            this.size = size;
            this.gravity = gravity;
            this.shape = shape;
            this.effect = effect;
            this.target = target;
            this.rgb = rgb;
            // The starting spin is a random angle in [0, 360) degrees, and the spin rate is a
            // random value in [-5, 5) degrees per tick.
            this.spin = ThreadLocalRandom.current().nextFloat() * DEGREE_TO_RAD_FACTOR;
            this.spinSpeed = (ThreadLocalRandom.current().nextFloat() - HALF_FACTOR) * 10.0f;
            this.targetWidth = target != null ? target.getBbWidth() : 1.0f;
            this.targetHeight = target != null ? target.getBbHeight() : 2.0f;

            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Each corner points in a random direction at 0.2 to 1.0 times size*1.5. With size
            // 0.3, corners sit 0.09 to 0.45 blocks from the centre.
            if (effect.equals("Shatter")) {
                this.shardVerts = new Vector3f[3];
                for (int i = 0; i < 3; i++) {
                    this.shardVerts[i] = new Vector3f(
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f)
                    ).normalize().mul(random.nextFloat(0.2f, 1.0f) * size * 1.5f);
                }
                this.shardAxis = new Vector3f(random.nextFloat(-1.0f, 1.0f), random.nextFloat(-1.0f, 1.0f), random.nextFloat(-1.0f, 1.0f)).normalize();
                // Spins 10 to 40 degrees per tick, with the sign chosen at random.
                this.shardSpinSpeed = random.nextFloat(10.0f, 40.0f) * (random.nextBoolean() ? 1 : -1);
                this.shardSpin = random.nextFloat(0.0f, 360.0f);
            }

            if (effect.equals("Rift")) {
                // nextInt's upper bound is exclusive, so there are 4 to 6 slashes. Each slash
                // starts after 0 to 40% of the lifetime.
                int slashCount = random.nextInt(4, 7);
                this.slashRotations = new Quaternionf[slashCount];
                this.slashDelays = new float[slashCount];
                for (int i = 0; i < slashCount; i++) {
                    Vector3f axis = new Vector3f(
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f)
                    ).normalize();
                    float angle = random.nextFloat(0.0f, (float) (2.0 * Math.PI));
                    this.slashRotations[i] = new Quaternionf().fromAxisAngleRad(axis.x(), axis.y(), axis.z(), angle);
                    this.slashDelays[i] = random.nextFloat(0.0f, 0.4f);
                }
            }

            if (effect.equals("Shockwave")) {
                int ringCount = 3;
                this.ringRotations = new Quaternionf[ringCount];
                for (int i = 0; i < ringCount; i++) {
                    Vector3f axis = new Vector3f(
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f),
                            random.nextFloat(-1.0f, 1.0f)
                    ).normalize();
                    float angle = random.nextFloat(0.0f, (float) (2.0 * Math.PI));
                    this.ringRotations[i] = new Quaternionf().fromAxisAngleRad(axis.x(), axis.y(), axis.z(), angle);
                }
            }
        }

        // Returns true when the particle should be removed
        private boolean tick() {
            // Fade example for life 25: ages 1 to 4 give alpha 0.25 to 1.0, and ages 5 to 20 stay
            // at 1. Ages 21 to 25 give 1.0, 0.75, down to 0. At age 26 tick returns true and the
            // particle is removed.
            age++;
            if (age > life) {
                return true;
            }

            if (age <= FADE_OUT_DURATION) {
                alpha = age / FADE_OUT_DURATION;
            } else if (age < life - FADE_OUT_DURATION) {
                alpha = 1.0f;
            } else {
                alpha = (life - age) / FADE_OUT_DURATION;
            }

            // Area effects never move and are removed only by age; their centre is updated in
            // render instead.
            if (effect.equals("Rift") || effect.equals("MagicCircle") || effect.equals("Shockwave")) {
                return false;
            }

            if (target != null && target.isAlive()) {
                centerPos = new Vec3(target.getX(), target.getY() + target.getBbHeight() * HALF_FACTOR, target.getZ());
            }

            // prevPos is saved before the step so render can interpolate from it. The chosen
            // step's result is the removal flag, and any unmatched shape runs the Realistic step.
            prevPos = pos;
            return switch (shape) {
                case "Gravity" -> tickGravity();
                case "Linear" -> tickLinear();
                case "Magnet" -> tickMagnet();
                default -> tickRealistic();
            };
        }

        /**
         * Independent uniform offset in [-amount, amount) on each axis.
         */
        private Vec3 jitter(double amount) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            return new Vec3(
                    random.nextDouble(-amount, amount),
                    random.nextDouble(-amount, amount),
                    random.nextDouble(-amount, amount)
            );
        }

        /**
         * Integrates one tick with decay, live gravity and jitter. It then ray-casts from pos to
         * next against block collision shapes, ignoring fluids. This step never removes the
         * particle; only age ends it.
         */
        private boolean tickRealistic() {
            velocity = velocity.scale(PHYSICS_DECAY).add(0.0, -gravitySetting.getCurrent(), 0.0).add(jitter(PHYSICS_JITTER_SCALE));
            Vec3 next = pos.add(velocity);

            BlockHitResult result = mc.level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (result.getType() == HitResult.Type.BLOCK) {
                // Reflect the velocity around the hit face normal
                Direction direction = result.getDirection();
                Vec3 normal = new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                // Reflection is r = v - 2(v·n)n. Example: v = (0.1, -0.2, 0) hits a floor with n =
                // (0, 1, 0), so v·n = -0.2 and r = (0.1, 0.2, 0), length about 0.22. That is at
                // least 0.1, so the new velocity is (0.05, 0.1, 0).
                Vec3 reflected = velocity.subtract(normal.scale(DOUBLE_ANGLE_FACTOR * velocity.dot(normal)));

                if (reflected.length() >= PHYSICS_COLLIDER_MIN_VELOCITY) {
                    velocity = reflected.scale(PHYSICS_COLLISION_DECEL);
                    next = result.getLocation().add(velocity.normalize().scale(PHYSICS_REFLECTION_OFFSET));
                } else {
                    // Too slow after reflection, so the particle rests at the hit point. Gravity
                    // adds speed again next tick, so it keeps colliding in place.
                    velocity = Vec3.ZERO;
                    next = result.getLocation();
                }
            }

            pos = next;
            return false;
        }

        /**
         * Same integration as Realistic but with no collision test. The particle passes through
         * blocks and is removed once it sits inside a solid one, or by age.
         */
        private boolean tickGravity() {
            velocity = velocity.scale(PHYSICS_DECAY).add(0.0, -gravitySetting.getCurrent(), 0.0).add(jitter(PHYSICS_JITTER_SCALE));
            pos = pos.add(velocity);
            return insideBlock();
        }

        /**
         * Constant velocity: no decay, gravity or jitter is applied.
         */
        private boolean tickLinear() {
            pos = pos.add(velocity);
            return insideBlock();
        }

        /**
         * Pulls toward the local player's eye with strength 0.02 / max(distance, 1). The pull is
         * skipped within 0.1 block so normalize is never applied to a near-zero vector. This step
         * never removes the particle; mc.player must be non-null, which onWorldRender checks
         * before ticking.
         */
        private boolean tickMagnet() {
            Vec3 toEye = mc.player.getEyePosition().subtract(pos);
            double length = toEye.length();
            if (length > PHYSICS_COLLIDER_MIN_VELOCITY) {
                velocity = velocity.add(toEye.normalize().scale(PHYSICS_MAGNET_ATTRACTION * (MAGNET_LIMIT / Math.max(length, 1.0))));
            }

            velocity = velocity.scale(PHYSICS_DECAY).add(jitter(PHYSICS_MAGNET_JITTER_SCALE));
            pos = pos.add(velocity);
            return false;
        }

        // True when the particle is fully embedded in a solid block
        private boolean insideBlock() {
            // Uses isRedstoneConductor as the solidity test. It then requires the fractional
            // position to be more than size/2 from every face of the block. With size 0.3 the
            // margin is 0.15, so fx, fy and fz must each lie in (0.15, 0.85).
            BlockPos blockPos = BlockPos.containing(pos);
            if (!mc.level.getBlockState(blockPos).isRedstoneConductor(mc.level, blockPos)) {
                return false;
            }

            double margin = size * (double) HALF_FACTOR;
            double fx = pos.x - blockPos.getX();
            double fy = pos.y - blockPos.getY();
            double fz = pos.z - blockPos.getZ();
            return fx > margin && fx < 1.0 - margin && fy > margin && fy < 1.0 - margin && fz > margin && fz < 1.0 - margin;
        }

        /**
         * Piecewise linear blend over four segments of progress = age/life. Example: progress 0.4
         * is in the second segment, with t = (0.4 - 0.25) / (0.60 - 0.25), about 0.43, so the
         * result lies 43% of the way from the yellow stop to the red stop.
         */
        private int getLavaColor(float progress) {
            int fromR, fromG, fromB;
            int toR, toG, toB;
            float t;

            if (progress < LAVA_STAGE_WHITE) {
                fromR = LAVA_WHITE_R;
                fromG = LAVA_WHITE_G;
                fromB = LAVA_WHITE_B;
                toR = LAVA_YELLOW_R;
                toG = LAVA_YELLOW_G;
                toB = LAVA_YELLOW_B;
                t = progress / LAVA_STAGE_WHITE;
            } else if (progress < LAVA_STAGE_YELLOW) {
                fromR = LAVA_YELLOW_R;
                fromG = LAVA_YELLOW_G;
                fromB = LAVA_YELLOW_B;
                toR = LAVA_RED_R;
                toG = LAVA_RED_G;
                toB = LAVA_RED_B;
                t = (progress - LAVA_STAGE_WHITE) / (LAVA_STAGE_YELLOW - LAVA_STAGE_WHITE);
            } else if (progress < LAVA_STAGE_RED) {
                fromR = LAVA_RED_R;
                fromG = LAVA_RED_G;
                fromB = LAVA_RED_B;
                toR = LAVA_BROWN_R;
                toG = LAVA_BROWN_G;
                toB = LAVA_BROWN_B;
                t = (progress - LAVA_STAGE_YELLOW) / (LAVA_STAGE_RED - LAVA_STAGE_YELLOW);
            } else {
                fromR = LAVA_BROWN_R;
                fromG = LAVA_BROWN_G;
                fromB = LAVA_BROWN_B;
                toR = LAVA_GRAY_R;
                toG = LAVA_GRAY_G;
                toB = LAVA_GRAY_B;
                t = (progress - LAVA_STAGE_RED) / (1.0f - LAVA_STAGE_RED);
            }

            // Each channel is rounded separately and packed as 24-bit RGB with no alpha byte.
            int r = Math.round(fromR + (toR - fromR) * t);
            int g = Math.round(fromG + (toG - fromG) * t);
            int b = Math.round(fromB + (toB - fromB) * t);
            return (r << 16) | (g << 8) | b;
        }

        /**
         * Skips drawing when alpha is 0, which includes the final tick of life. Area effects
         * re-anchor to the target's interpolated position every frame: MagicCircle sits 0.05 above
         * the feet, Rift and Shockwave at half height.
         */
        private void render(VertexConsumer consumer, PoseStack.Pose pose, Vec3 cameraPos, Quaternionf cameraRotation, float partialTick) {
            if (alpha <= 0.0f) {
                return;
            }

            if ((effect.equals("Rift") || effect.equals("MagicCircle") || effect.equals("Shockwave")) && target != null && target.isAlive()) {
                Vec3 position = target.getPosition(partialTick);
                double height = effect.equals("MagicCircle") ? 0.05 : target.getBbHeight() * HALF_FACTOR;
                centerPos = new Vec3(position.x, position.y + height, position.z);
            }

            if (effect.equals("Shatter")) {
                renderShatter(consumer, pose, cameraPos, partialTick);
                return;
            }

            if (effect.equals("Rift")) {
                renderVoidTear(consumer, pose, cameraPos, partialTick);
                return;
            }

            if (effect.equals("MagicCircle")) {
                renderHexSeal(consumer, pose, cameraPos, partialTick);
                return;
            }

            if (effect.equals("Shockwave")) {
                renderCrystallineStarburst(consumer, pose, cameraPos, partialTick);
                return;
            }

            // Interpolated position relative to the camera. For example, prevPos.x 10, pos.x 10.4
            // and partial 0.25 give 10.1 before the camera x is subtracted.
            double x = prevPos.x + (pos.x - prevPos.x) * partialTick - cameraPos.x;
            double y = prevPos.y + (pos.y - prevPos.y) * partialTick - cameraPos.y;
            double z = prevPos.z + (pos.z - prevPos.z) * partialTick - cameraPos.z;
            // Start angle plus (age + partial) ticks of spin. For example, spin 90, spinSpeed 4,
            // age 10 and partial 0.5 give 132 degrees.
            float angle = (float) Math.toRadians(spin + (age + partialTick) * spinSpeed);

            // These effects receive the camera rotation, so their local x-y plane is turned to
            // face the viewer.
            switch (effect) {
                case "Stars" -> renderStars(consumer, pose, x, y, z, cameraRotation);
                case "Hearts" -> renderHearts(consumer, pose, x, y, z, cameraRotation);
                case "Sparkles" -> renderSparkles(consumer, pose, x, y, z, cameraRotation);
                case "Rings" -> renderRings(consumer, pose, x, y, z, cameraRotation, angle);
                case "Lava" -> renderLava(consumer, pose, x, y, z, cameraRotation);
                default -> renderOrbs(consumer, pose, x, y, z, cameraRotation, angle);
            }
        }

        /**
         * Uses its own fade over the last 5 ticks instead of alpha. For example, life 25, age 21
         * and partial 0.5 give (25 - 21 - 0.5) / 5 = 0.7.
         */
        private void renderShatter(VertexConsumer consumer, PoseStack.Pose pose, Vec3 cameraPos, float partialTick) {
            float fade = 1.0f;
            if (age > life - 5) {
                fade = (life - age - partialTick) / 5.0f;
            }
            if (fade < 0.0f) {
                fade = 0.0f;
            }

            int colorFull = withAlpha(rgb, fade);
            int colorFaint = withAlpha(rgb, fade * 0.3f);

            float currentShardSpin = shardSpin + (age + partialTick) * shardSpinSpeed;
            // The shard spins about its fixed random axis; the angle is in degrees and converted
            // for fromAxisAngleRad.
            Quaternionf q = new Quaternionf().fromAxisAngleRad(shardAxis.x(), shardAxis.y(), shardAxis.z(), (float) Math.toRadians(currentShardSpin));

            double x = prevPos.x + (pos.x - prevPos.x) * partialTick - cameraPos.x;
            double y = prevPos.y + (pos.y - prevPos.y) * partialTick - cameraPos.y;
            double z = prevPos.z + (pos.z - prevPos.z) * partialTick - cameraPos.z;

            Vector3f v0 = new Vector3f(shardVerts[0]).rotate(q);
            Vector3f v1 = new Vector3f(shardVerts[1]).rotate(q);
            Vector3f v2 = new Vector3f(shardVerts[2]).rotate(q);
            // Centroid of the three corners, with 0.3333 approximating one third. The triangle is
            // drawn as three fan triangles from it, bright at the centroid and faint at the
            // corners. The back faces repeat them with corners in reverse order, so the shard also
            // shows from behind when faces are culled by winding.
            Vector3f cPos = new Vector3f(v0).add(v1).add(v2).mul(0.3333f);

            // Front faces
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            // Each group of four vertices starts and ends on the centroid, so the group spans only
            // a triangle.
            consumer.addVertex(pose, (float) (x + v0.x()), (float) (y + v0.y()), (float) (z + v0.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v1.x()), (float) (y + v1.y()), (float) (z + v1.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);

            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + v1.x()), (float) (y + v1.y()), (float) (z + v1.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v2.x()), (float) (y + v2.y()), (float) (z + v2.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);

            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + v2.x()), (float) (y + v2.y()), (float) (z + v2.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v0.x()), (float) (y + v0.y()), (float) (z + v0.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);

            // Back faces
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + v1.x()), (float) (y + v1.y()), (float) (z + v1.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v0.x()), (float) (y + v0.y()), (float) (z + v0.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);

            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + v2.x()), (float) (y + v2.y()), (float) (z + v2.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v1.x()), (float) (y + v1.y()), (float) (z + v1.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);

            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + v0.x()), (float) (y + v0.y()), (float) (z + v0.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + v2.x()), (float) (y + v2.y()), (float) (z + v2.z())).setColor(colorFaint);
            consumer.addVertex(pose, (float) (x + cPos.x()), (float) (y + cPos.y()), (float) (z + cPos.z())).setColor(colorFull);
        }

        /**
         * Draws a spinning icosahedron core plus several curved slashes around centerPos. progress
         * runs from 0 to 1 over the lifetime.
         */
        private void renderVoidTear(VertexConsumer consumer, PoseStack.Pose pose, Vec3 cameraPos, float partialTick) {
            float ageTicks = age + partialTick;
            float progress = ageTicks / life;

            // Core size follows sin(progress·π): zero at spawn and at the end, largest at
            // mid-life. With size 0.3 it peaks at 0.9.
            float baseSize = size * 3.0f * (float) Math.sin(progress * Math.PI);
            // Opaque black centre fading to half-transparent particle colour at the corners.
            int coreColor = withAlpha(0x000000, 1.0f);
            int borderColor = withAlpha(rgb, 0.5f);

            double x = centerPos.x - cameraPos.x;
            double y = centerPos.y - cameraPos.y;
            double z = centerPos.z - cameraPos.z;

            // Icosahedron core
            float phi = (1.0f + (float) Math.sqrt(5.0)) / 2.0f;
            // The twelve vertices (±1, ±φ, 0) and their cyclic permutations are normalised onto
            // the unit sphere. They form a regular icosahedron, with its 20 triangular faces
            // indexed below; both arrays are rebuilt every frame.
            Vector3f[] icoVerts = {
                new Vector3f(-1, phi, 0).normalize(), new Vector3f(1, phi, 0).normalize(), new Vector3f(-1, -phi, 0).normalize(), new Vector3f(1, -phi, 0).normalize(),
                new Vector3f(0, -1, phi).normalize(), new Vector3f(0, 1, phi).normalize(), new Vector3f(0, -1, -phi).normalize(), new Vector3f(0, 1, -phi).normalize(),
                new Vector3f(phi, 0, -1).normalize(), new Vector3f(phi, 0, 1).normalize(), new Vector3f(-phi, 0, -1).normalize(), new Vector3f(-phi, 0, 1).normalize()
            };
            int[][] icoFaces = {
                {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
                {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
                {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
            };
            // The core turns 0.1 rad per tick about Y and 0.05 rad per tick about X, smoothly with
            // the partial tick.
            Quaternionf rot = new Quaternionf().rotateY(ageTicks * 0.1f).rotateX(ageTicks * 0.05f);
            for (int[] face : icoFaces) {
                Vector3f v0 = new Vector3f(icoVerts[face[0]]).rotate(rot).mul(baseSize);
                Vector3f v1 = new Vector3f(icoVerts[face[1]]).rotate(rot).mul(baseSize);
                Vector3f v2 = new Vector3f(icoVerts[face[2]]).rotate(rot).mul(baseSize);
                Vector3f cPos = new Vector3f(v0).add(v1).add(v2).mul(0.3333f);

                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);
                consumer.addVertex(pose, (float) x + v0.x(), (float) y + v0.y(), (float) z + v0.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + v1.x(), (float) y + v1.y(), (float) z + v1.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);

                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);
                consumer.addVertex(pose, (float) x + v1.x(), (float) y + v1.y(), (float) z + v1.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + v2.x(), (float) y + v2.y(), (float) z + v2.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);

                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);
                consumer.addVertex(pose, (float) x + v2.x(), (float) y + v2.y(), (float) z + v2.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + v0.x(), (float) y + v0.y(), (float) z + v0.z()).setColor(borderColor);
                consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(coreColor);
            }

            // Curved slashes, each starting after its own delay
            for (int i = 0; i < slashRotations.length; i++) {
                // Slash progress is rescaled to start after its delay. Delay 0.2 at progress 0.6
                // gives (0.6 - 0.2) / 0.8 = 0.5. Before the delay the value is negative and the
                // slash is skipped.
                float slashProgress = (progress - slashDelays[i]) / (1.0f - slashDelays[i]);
                if (slashProgress < 0.0f) continue;

                // The radius grows fast early, with exponent 0.2, toward 6×size, while the
                // thickness shrinks linearly to zero. With size 0.3 and slash progress 0.5, the
                // radius is about 1.8 × 0.87 ≈ 1.57 and the thickness 0.12.
                float radius = size * 6.0f * (float) Math.pow(slashProgress, 0.2);
                float thickness = size * 0.8f * (1.0f - slashProgress);
                int bladeTipColor = withAlpha(0xFFFFFF, (1.0f - slashProgress) * 0.5f);
                int bladeEdgeColor = withAlpha(rgb, 0.0f);

                int segments = 24;
                // Each slash is a 270-degree arc centred on angle 0 in its own plane, split into
                // 24 segments.
                float arcLen = (float) (Math.PI * 1.5);
                for (int j = 0; j < segments; j++) {
                    float a0 = -arcLen / 2.0f + (float) j / segments * arcLen;
                    float a1 = -arcLen / 2.0f + (float) (j + 1) / segments * arcLen;

                    // wave is the cosine of the angle scaled so the arc ends map to ±π/2. It is 1
                    // at the arc's centre and 0 at both ends, so the blade tapers to a point.
                    float wave0 = (float) Math.cos(a0 / arcLen * Math.PI);
                    float wave1 = (float) Math.cos(a1 / arcLen * Math.PI);

                    // Inner, middle and outer blade points at each angle, rotated into this
                    // slash's random plane.
                    Vector3f inner0 = new Vector3f((float) Math.cos(a0) * (radius - thickness * wave0), (float) Math.sin(a0) * (radius - thickness * wave0), 0).rotate(slashRotations[i]);
                    Vector3f outer0 = new Vector3f((float) Math.cos(a0) * (radius + thickness * wave0), (float) Math.sin(a0) * (radius + thickness * wave0), 0).rotate(slashRotations[i]);
                    Vector3f mid0 = new Vector3f((float) Math.cos(a0) * radius, (float) Math.sin(a0) * radius, 0).rotate(slashRotations[i]);

                    Vector3f inner1 = new Vector3f((float) Math.cos(a1) * (radius - thickness * wave1), (float) Math.sin(a1) * (radius - thickness * wave1), 0).rotate(slashRotations[i]);
                    Vector3f outer1 = new Vector3f((float) Math.cos(a1) * (radius + thickness * wave1), (float) Math.sin(a1) * (radius + thickness * wave1), 0).rotate(slashRotations[i]);
                    Vector3f mid1 = new Vector3f((float) Math.cos(a1) * radius, (float) Math.sin(a1) * radius, 0).rotate(slashRotations[i]);

                    // Two strips per segment, inner edge to middle and middle to outer edge.
                    // Colour peaks on the middle line and falls to transparent at both edges.
                    consumer.addVertex(pose, (float) x + inner0.x(), (float) y + inner0.y(), (float) z + inner0.z()).setColor(bladeEdgeColor);
                    consumer.addVertex(pose, (float) x + mid0.x(), (float) y + mid0.y(), (float) z + mid0.z()).setColor(bladeTipColor);
                    consumer.addVertex(pose, (float) x + mid1.x(), (float) y + mid1.y(), (float) z + mid1.z()).setColor(bladeTipColor);
                    consumer.addVertex(pose, (float) x + inner1.x(), (float) y + inner1.y(), (float) z + inner1.z()).setColor(bladeEdgeColor);

                    consumer.addVertex(pose, (float) x + mid0.x(), (float) y + mid0.y(), (float) z + mid0.z()).setColor(bladeTipColor);
                    consumer.addVertex(pose, (float) x + outer0.x(), (float) y + outer0.y(), (float) z + outer0.z()).setColor(bladeEdgeColor);
                    consumer.addVertex(pose, (float) x + outer1.x(), (float) y + outer1.y(), (float) z + outer1.z()).setColor(bladeEdgeColor);
                    consumer.addVertex(pose, (float) x + mid1.x(), (float) y + mid1.y(), (float) z + mid1.z()).setColor(bladeTipColor);
                }
            }
        }

        /**
         * Draws a ground disc, a fading cylindrical wall, a rotating ring and a five-pointed star,
         * all anchored at centerPos.
         */
        private void renderHexSeal(VertexConsumer consumer, PoseStack.Pose pose, Vec3 cameraPos, float partialTick) {
            float ageTicks = age + partialTick;
            float progress = ageTicks / life;

            // alphaAttack ramps from 0 to 1 over the first 15% of life and drives the radius.
            // alphaDecay rises over the first 10%, then falls linearly to 0; for example, it is
            // 0.5 at progress 0.55.
            float alphaAttack = Math.min(1.0f, progress / 0.15f);
            float alphaDecay = progress < 0.1f ? progress / 0.1f : 1.0f - (progress - 0.1f) / 0.9f;
            // This local shadows the field for the rest of the method, so the seal fades by
            // alphaDecay rather than by tick()'s value.
            float alpha = alphaDecay;

            int sigilFillCol = withAlpha(rgb, alpha * 0.8f);
            int sigilEdgeCol = withAlpha(rgb, 0.0f);
            // The radius is at least 0.7 and otherwise scales with the target width, grown in by
            // sqrt(alphaAttack). Example: width 0.6 gives max(0.7, 0.72) = 0.72. At progress
            // 0.0375, alphaAttack is 0.25, giving a radius of 0.36.
            float baseRadius = Math.max(0.7f, targetWidth * 1.2f) * (float) Math.pow(alphaAttack, 0.5);
            double x = centerPos.x - cameraPos.x;
            double y = centerPos.y - cameraPos.y;
            double z = centerPos.z - cameraPos.z;

            // Filled disc on the ground
            int fillColor = withAlpha(rgb, alpha * 0.3f);
            // 64-segment horizontal fan, tinted at the centre and transparent at the rim.
            for (int i = 0; i < 64; i++) {
                double a0 = Math.PI * 2 * i / 64.0;
                double a1 = Math.PI * 2 * (i + 1) / 64.0;
                float dx0 = (float) Math.cos(a0) * baseRadius;
                float dz0 = (float) Math.sin(a0) * baseRadius;
                float dx1 = (float) Math.cos(a1) * baseRadius;
                float dz1 = (float) Math.sin(a1) * baseRadius;

                consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(fillColor);
                consumer.addVertex(pose, (float) x + dx0, (float) y, (float) z + dz0).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + dx1, (float) y, (float) z + dz1).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(fillColor);
            }

            // Fading cylindrical wall
            int wallSegments = 32;
            // The wall is 1.5 times the target height, or 3 blocks without a target. It is tinted
            // at the bottom and transparent at the top.
            float wallHeight = targetHeight * 1.5f;
            int wallFillColor = withAlpha(rgb, alpha * 0.4f);
            for (int i = 0; i < wallSegments; i++) {
                double a0 = Math.PI * 2 * i / wallSegments;
                double a1 = Math.PI * 2 * (i + 1) / wallSegments;
                float dx0 = (float) Math.cos(a0) * baseRadius;
                float dz0 = (float) Math.sin(a0) * baseRadius;
                float dx1 = (float) Math.cos(a1) * baseRadius;
                float dz1 = (float) Math.sin(a1) * baseRadius;

                consumer.addVertex(pose, (float) x + dx0, (float) y, (float) z + dz0).setColor(wallFillColor);
                consumer.addVertex(pose, (float) x + dx1, (float) y, (float) z + dz1).setColor(wallFillColor);
                consumer.addVertex(pose, (float) x + dx1, (float) y + wallHeight, (float) z + dz1).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + dx0, (float) y + wallHeight, (float) z + dz0).setColor(sigilEdgeCol);
            }

            // Rotating outer ring
            Quaternionf spinRot = new Quaternionf().rotateY((float) Math.toRadians(ageTicks * 5.0f));
            // The ring turns 5 degrees per tick about the vertical axis. Rotating about Y keeps y
            // at 0, so only x and z of the rotated points are used.
            float ringRadius = baseRadius;
            // Half-width of the ring band; with size 0.3 it is 0.0075 on each side of the radius.
            float thickness = size * 0.025f;
            int segments = 96;
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2 * i / segments;
                double a1 = Math.PI * 2 * (i + 1) / segments;

                Vector3f in0 = new Vector3f((float) Math.cos(a0) * (ringRadius - thickness), 0, (float) Math.sin(a0) * (ringRadius - thickness)).rotate(spinRot);
                Vector3f mid0 = new Vector3f((float) Math.cos(a0) * ringRadius, 0, (float) Math.sin(a0) * ringRadius).rotate(spinRot);
                Vector3f out0 = new Vector3f((float) Math.cos(a0) * (ringRadius + thickness), 0, (float) Math.sin(a0) * (ringRadius + thickness)).rotate(spinRot);

                Vector3f in1 = new Vector3f((float) Math.cos(a1) * (ringRadius - thickness), 0, (float) Math.sin(a1) * (ringRadius - thickness)).rotate(spinRot);
                Vector3f mid1 = new Vector3f((float) Math.cos(a1) * ringRadius, 0, (float) Math.sin(a1) * ringRadius).rotate(spinRot);
                Vector3f out1 = new Vector3f((float) Math.cos(a1) * (ringRadius + thickness), 0, (float) Math.sin(a1) * (ringRadius + thickness)).rotate(spinRot);

                consumer.addVertex(pose, (float) x + in0.x(), (float) y, (float) z + in0.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + mid0.x(), (float) y, (float) z + mid0.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + mid1.x(), (float) y, (float) z + mid1.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + in1.x(), (float) y, (float) z + in1.z()).setColor(sigilEdgeCol);

                consumer.addVertex(pose, (float) x + mid0.x(), (float) y, (float) z + mid0.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + out0.x(), (float) y, (float) z + out0.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + out1.x(), (float) y, (float) z + out1.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + mid1.x(), (float) y, (float) z + mid1.z()).setColor(sigilFillCol);
            }

            // Pentagram lines connecting every second point on the ring
            for (int i = 0; i < 5; i++) {
                // Joining point i to point i+2 of five evenly spaced points traces the star.
                // Indices past 4 simply wrap around in angle.
                double a0 = Math.PI * 2 * i / 5.0;
                double a1 = Math.PI * 2 * (i + 2) / 5.0;

                Vector3f start = new Vector3f((float) Math.cos(a0) * ringRadius, 0, (float) Math.sin(a0) * ringRadius).rotate(spinRot);
                Vector3f end = new Vector3f((float) Math.cos(a1) * ringRadius, 0, (float) Math.sin(a1) * ringRadius).rotate(spinRot);

                Vector3f dir = new Vector3f(end).sub(start).normalize();
                // Horizontal perpendicular to the line (up × direction), of length size×0.02. It
                // gives each line a width that fades to transparent on both sides.
                Vector3f normal = new Vector3f(0, 1, 0).cross(dir).normalize().mul(size * 0.02f);

                consumer.addVertex(pose, (float) x + start.x() - normal.x(), (float) y, (float) z + start.z() - normal.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + start.x(), (float) y, (float) z + start.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + end.x(), (float) y, (float) z + end.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + end.x() - normal.x(), (float) y, (float) z + end.z() - normal.z()).setColor(sigilEdgeCol);

                consumer.addVertex(pose, (float) x + start.x(), (float) y, (float) z + start.z()).setColor(sigilFillCol);
                consumer.addVertex(pose, (float) x + start.x() + normal.x(), (float) y, (float) z + start.z() + normal.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + end.x() + normal.x(), (float) y, (float) z + end.z() + normal.z()).setColor(sigilEdgeCol);
                consumer.addVertex(pose, (float) x + end.x(), (float) y, (float) z + end.z()).setColor(sigilFillCol);
            }
        }

        /**
         * Draws three nested rotating icosahedral shells and three expanding rings, all fading by
         * (1 - progress)². For example, progress 0.5 gives alpha 0.25; this fade is computed here,
         * not taken from tick().
         */
        private void renderCrystallineStarburst(VertexConsumer consumer, PoseStack.Pose pose, Vec3 cameraPos, float partialTick) {

            float ageTicks = age + partialTick;
            float progress = ageTicks / life;
            float alpha = 1.0f - progress;
            alpha *= alpha;

            int plasmaColor = withAlpha(rgb, alpha * 0.8f);
            int vacuumEdge = withAlpha(rgb, 0.0f);
            int coreColor = withAlpha(0xFFFFFF, alpha);

            double x = centerPos.x - cameraPos.x;
            double y = centerPos.y - cameraPos.y;
            double z = centerPos.z - cameraPos.z;

            float phi = (1.0f + (float) Math.sqrt(5.0)) / 2.0f;
            Vector3f[] shellVerts = {
                new Vector3f(-1, phi, 0).normalize(), new Vector3f(1, phi, 0).normalize(), new Vector3f(-1, -phi, 0).normalize(), new Vector3f(1, -phi, 0).normalize(),
                new Vector3f(0, -1, phi).normalize(), new Vector3f(0, 1, phi).normalize(), new Vector3f(0, -1, -phi).normalize(), new Vector3f(0, 1, -phi).normalize(),
                new Vector3f(phi, 0, -1).normalize(), new Vector3f(phi, 0, 1).normalize(), new Vector3f(-phi, 0, -1).normalize(), new Vector3f(-phi, 0, 1).normalize()
            };
            int[][] shellFaces = {
                {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
                {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
                {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
                {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
            };

            // Three expanding icosahedral shells
            for (int s = 0; s < 3; s++) {

                // Shell s has scale 2×size×(s+1)×progress^0.4. With size 0.3 at progress 0.5, the
                // scales are about 0.45, 0.91 and 1.36, and outer shells also spin faster.
                float currentScale = size * 2.0f * (s + 1) * (float) Math.pow(progress, 0.4);
                Quaternionf rot = new Quaternionf().rotateX(ageTicks * 0.05f * (s + 1)).rotateY(ageTicks * 0.07f * (s + 1));

                for (int i = 0; i < shellFaces.length; i++) {
                    Vector3f v0 = new Vector3f(shellVerts[shellFaces[i][0]]).rotate(rot).mul(currentScale);
                    Vector3f v1 = new Vector3f(shellVerts[shellFaces[i][1]]).rotate(rot).mul(currentScale);
                    Vector3f v2 = new Vector3f(shellVerts[shellFaces[i][2]]).rotate(rot).mul(currentScale);
                    Vector3f cPos = new Vector3f(v0).add(v1).add(v2).mul(0.3333f);

                    // Alternate faces have a white or a coloured centre, each fading to
                    // transparent at its corners.
                    int faceColor = (i % 2 == 0) ? coreColor : plasmaColor;

                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);
                    consumer.addVertex(pose, (float) x + v0.x(), (float) y + v0.y(), (float) z + v0.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + v1.x(), (float) y + v1.y(), (float) z + v1.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);

                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);
                    consumer.addVertex(pose, (float) x + v1.x(), (float) y + v1.y(), (float) z + v1.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + v2.x(), (float) y + v2.y(), (float) z + v2.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);

                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);
                    consumer.addVertex(pose, (float) x + v2.x(), (float) y + v2.y(), (float) z + v2.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + v0.x(), (float) y + v0.y(), (float) z + v0.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + cPos.x(), (float) y + cPos.y(), (float) z + cPos.z()).setColor(faceColor);
                }
            }

            // Expanding rings in random orientations
            for (int i = 0; i < ringRotations.length; i++) {
                // Ring radius is 5×size×sqrt(progress), the same for all three rings. The band
                // spans 0.9 to 1.1 of that radius, with the bright line in the middle.
                float ringRadius = size * 5.0f * (float) Math.pow(progress, 0.5);
                int shatterColor = withAlpha(0xFFFFFF, alpha * 0.8f);

                for (int j = 0; j < 48; j++) {
                    double a0 = Math.PI * 2 * j / 48.0;
                    double a1 = Math.PI * 2 * (j + 1) / 48.0;

                    Vector3f p0_in = new Vector3f((float) Math.cos(a0) * ringRadius * 0.9f, (float) Math.sin(a0) * ringRadius * 0.9f, 0).rotate(ringRotations[i]);
                    Vector3f p0_out = new Vector3f((float) Math.cos(a0) * ringRadius * 1.1f, (float) Math.sin(a0) * ringRadius * 1.1f, 0).rotate(ringRotations[i]);
                    Vector3f p0_mid = new Vector3f((float) Math.cos(a0) * ringRadius, (float) Math.sin(a0) * ringRadius, 0).rotate(ringRotations[i]);

                    Vector3f p1_in = new Vector3f((float) Math.cos(a1) * ringRadius * 0.9f, (float) Math.sin(a1) * ringRadius * 0.9f, 0).rotate(ringRotations[i]);
                    Vector3f p1_out = new Vector3f((float) Math.cos(a1) * ringRadius * 1.1f, (float) Math.sin(a1) * ringRadius * 1.1f, 0).rotate(ringRotations[i]);
                    Vector3f p1_mid = new Vector3f((float) Math.cos(a1) * ringRadius, (float) Math.sin(a1) * ringRadius, 0).rotate(ringRotations[i]);

                    consumer.addVertex(pose, (float) x + p0_in.x(), (float) y + p0_in.y(), (float) z + p0_in.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + p0_mid.x(), (float) y + p0_mid.y(), (float) z + p0_mid.z()).setColor(shatterColor);
                    consumer.addVertex(pose, (float) x + p1_mid.x(), (float) y + p1_mid.y(), (float) z + p1_mid.z()).setColor(shatterColor);
                    consumer.addVertex(pose, (float) x + p1_in.x(), (float) y + p1_in.y(), (float) z + p1_in.z()).setColor(vacuumEdge);

                    consumer.addVertex(pose, (float) x + p0_mid.x(), (float) y + p0_mid.y(), (float) z + p0_mid.z()).setColor(shatterColor);
                    consumer.addVertex(pose, (float) x + p0_out.x(), (float) y + p0_out.y(), (float) z + p0_out.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + p1_out.x(), (float) y + p1_out.y(), (float) z + p1_out.z()).setColor(vacuumEdge);
                    consumer.addVertex(pose, (float) x + p1_mid.x(), (float) y + p1_mid.y(), (float) z + p1_mid.z()).setColor(shatterColor);
                }
            }
        }

        /**
         * Flat disc facing the camera, drawn as a 32-segment fan bright at the centre and
         * transparent at the rim. The radius is size/2 times alpha, so the orb grows in and
         * shrinks out with the fade.
         */
        private void renderOrbs(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf, float phase) {
            float radius = size * HALF_FACTOR * alpha;
            int colorFull = withAlpha(rgb, alpha);
            int colorEdge = withAlpha(rgb, 0.0f);

            for (int i = 0; i < ORB_SEGMENTS; i++) {
                // phase, in radians, offsets every segment angle, so the fan visibly turns as the
                // particle spins.
                double a0 = (double) i / ORB_SEGMENTS * Math.PI * DOUBLE_ANGLE_FACTOR + phase;
                double a1 = (double) (i + 1) / ORB_SEGMENTS * Math.PI * DOUBLE_ANGLE_FACTOR + phase;
                Vector3f rim0 = new Vector3f((float) Math.cos(a0) * radius, (float) Math.sin(a0) * radius, 0).rotate(quaternionf);
                Vector3f rim1 = new Vector3f((float) Math.cos(a1) * radius, (float) Math.sin(a1) * radius, 0).rotate(quaternionf);

                consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
                consumer.addVertex(pose, (float) (x + rim0.x), (float) (y + rim0.y), (float) (z + rim0.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + rim1.x), (float) (y + rim1.y), (float) (z + rim1.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            }
        }

        /**
         * Four kites around the centre, each running from the centre through two inner corners at
         * 0.22 of the radius to one tip. The tips are transparent, so the arms taper to soft
         * points.
         */
        private void renderStars(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf) {
            float radius = size * HALF_FACTOR * alpha;
            float inner = radius * STAR_INDENT_FACTOR;
            int colorFull = withAlpha(rgb, alpha);
            int colorEdge = withAlpha(rgb, 0.0f);

            Vector3f top = new Vector3f(0.0f, radius, 0.0f).rotate(quaternionf);
            Vector3f right = new Vector3f(radius, 0.0f, 0.0f).rotate(quaternionf);
            Vector3f bottom = new Vector3f(0.0f, -radius, 0.0f).rotate(quaternionf);
            Vector3f left = new Vector3f(-radius, 0.0f, 0.0f).rotate(quaternionf);
            Vector3f innerTopRight = new Vector3f(inner, inner, 0.0f).rotate(quaternionf);
            Vector3f innerBottomRight = new Vector3f(inner, -inner, 0.0f).rotate(quaternionf);
            Vector3f innerBottomLeft = new Vector3f(-inner, -inner, 0.0f).rotate(quaternionf);
            Vector3f innerTopLeft = new Vector3f(-inner, inner, 0.0f).rotate(quaternionf);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerTopRight.x), (float) (y + innerTopRight.y), (float) (z + innerTopRight.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + top.x), (float) (y + top.y), (float) (z + top.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerTopLeft.x), (float) (y + innerTopLeft.y), (float) (z + innerTopLeft.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerBottomRight.x), (float) (y + innerBottomRight.y), (float) (z + innerBottomRight.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + right.x), (float) (y + right.y), (float) (z + right.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerTopRight.x), (float) (y + innerTopRight.y), (float) (z + innerTopRight.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerBottomLeft.x), (float) (y + innerBottomLeft.y), (float) (z + innerBottomLeft.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + bottom.x), (float) (y + bottom.y), (float) (z + bottom.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerBottomRight.x), (float) (y + innerBottomRight.y), (float) (z + innerBottomRight.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerTopLeft.x), (float) (y + innerTopLeft.y), (float) (z + innerTopLeft.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + left.x), (float) (y + left.y), (float) (z + left.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerBottomLeft.x), (float) (y + innerBottomLeft.y), (float) (z + innerBottomLeft.z)).setColor(colorFull);
        }

        /**
         * Outline points come from x = sin³t and a cosine series for y, at 36 evenly spaced t in
         * [0, 2π). They are scaled by the fading radius, and the fan closes by wrapping index 35
         * back to 0.
         */
        private void renderHearts(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf) {
            float radius = size * HALF_FACTOR * alpha;
            int colorFull = withAlpha(rgb, alpha);
            int colorEdge = withAlpha(rgb, alpha * HEART_EDGE_ALPHA_FACTOR);

            // Parametric heart outline
            Vector3f[] outline = new Vector3f[HEART_SEGMENTS];
            for (int i = 0; i < HEART_SEGMENTS; i++) {
                double t = (double) i / HEART_SEGMENTS * Math.PI * DOUBLE_ANGLE_FACTOR;
                double px = Math.sin(t) * Math.sin(t) * Math.sin(t);
                double py = HEART_A * Math.cos(t) - HEART_B * Math.cos(DOUBLE_ANGLE_FACTOR * t)
                        - HEART_C * Math.cos(3 * t) - HEART_D * Math.cos(4 * t) + HEART_Y_OFFSET;
                outline[i] = new Vector3f((float) px * radius, (float) py * radius, 0.0f).rotate(quaternionf);
            }

            // The fan centre sits at the same y offset added to the outline, keeping it inside the
            // shape.
            Vector3f center = new Vector3f(0.0f, HEART_Y_OFFSET * radius, 0.0f).rotate(quaternionf);
            for (int i = 0; i < HEART_SEGMENTS; i++) {
                Vector3f point = outline[i];
                Vector3f nextPoint = outline[(i + 1) % HEART_SEGMENTS];

                consumer.addVertex(pose, (float) (x + center.x), (float) (y + center.y), (float) (z + center.z)).setColor(colorFull);
                consumer.addVertex(pose, (float) (x + point.x), (float) (y + point.y), (float) (z + point.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + nextPoint.x), (float) (y + nextPoint.y), (float) (z + nextPoint.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + center.x), (float) (y + center.y), (float) (z + center.z)).setColor(colorFull);
            }
        }

        /**
         * Same kite layout as renderStars, but with tips at 1.3 times the radius and inner corners
         * at 0.06 times, giving a thin four-armed cross.
         */
        private void renderSparkles(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf) {
            float radius = size * HALF_FACTOR * alpha;
            float inner = radius * SPARKLE_INDENT_FACTOR;
            float length = radius * SPARKLE_LENGTH_FACTOR;
            int colorFull = withAlpha(rgb, alpha);
            int colorEdge = withAlpha(rgb, 0.0f);

            Vector3f top = new Vector3f(0.0f, length, 0.0f).rotate(quaternionf);
            Vector3f right = new Vector3f(length, 0.0f, 0.0f).rotate(quaternionf);
            Vector3f bottom = new Vector3f(0.0f, -length, 0.0f).rotate(quaternionf);
            Vector3f left = new Vector3f(-length, 0.0f, 0.0f).rotate(quaternionf);
            Vector3f innerTopRight = new Vector3f(inner, inner, 0.0f).rotate(quaternionf);
            Vector3f innerBottomRight = new Vector3f(inner, -inner, 0.0f).rotate(quaternionf);
            Vector3f innerBottomLeft = new Vector3f(-inner, -inner, 0.0f).rotate(quaternionf);
            Vector3f innerTopLeft = new Vector3f(-inner, inner, 0.0f).rotate(quaternionf);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerTopRight.x), (float) (y + innerTopRight.y), (float) (z + innerTopRight.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + top.x), (float) (y + top.y), (float) (z + top.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerTopLeft.x), (float) (y + innerTopLeft.y), (float) (z + innerTopLeft.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerBottomRight.x), (float) (y + innerBottomRight.y), (float) (z + innerBottomRight.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + right.x), (float) (y + right.y), (float) (z + right.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerTopRight.x), (float) (y + innerTopRight.y), (float) (z + innerTopRight.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerBottomLeft.x), (float) (y + innerBottomLeft.y), (float) (z + innerBottomLeft.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + bottom.x), (float) (y + bottom.y), (float) (z + bottom.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerBottomRight.x), (float) (y + innerBottomRight.y), (float) (z + innerBottomRight.z)).setColor(colorFull);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + innerTopLeft.x), (float) (y + innerTopLeft.y), (float) (z + innerTopLeft.z)).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + left.x), (float) (y + left.y), (float) (z + left.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + innerBottomLeft.x), (float) (y + innerBottomLeft.y), (float) (z + innerBottomLeft.z)).setColor(colorFull);
        }

        /**
         * The radius grows linearly with age/life and is not scaled by alpha. Example: size 0.3 at
         * half life gives outer 0.15, inner 0.105 and middle 0.1275. Each segment draws an inner
         * and an outer strip that meet at the bright middle circle.
         */
        private void renderRings(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf, float phase) {
            float factor = (float) age / life;
            float outerRadius = size * factor;
            float innerRadius = outerRadius * RING_INNER_FACTOR;
            float middleRadius = (innerRadius + outerRadius) * RING_MIDDLE_FACTOR;

            int colorFull = withAlpha(rgb, alpha);
            int colorEdge = withAlpha(rgb, 0.0f);

            for (int i = 0; i < RING_SEGMENTS; i++) {
                double a0 = (double) i / RING_SEGMENTS * Math.PI * DOUBLE_ANGLE_FACTOR + phase;
                double a1 = (double) (i + 1) / RING_SEGMENTS * Math.PI * DOUBLE_ANGLE_FACTOR + phase;

                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);

                Vector3f v0Inner = new Vector3f(c0 * innerRadius, s0 * innerRadius, 0.0f).rotate(quaternionf);
                Vector3f v0Middle = new Vector3f(c0 * middleRadius, s0 * middleRadius, 0.0f).rotate(quaternionf);
                Vector3f v1Middle = new Vector3f(c1 * middleRadius, s1 * middleRadius, 0.0f).rotate(quaternionf);
                Vector3f v1Inner = new Vector3f(c1 * innerRadius, s1 * innerRadius, 0.0f).rotate(quaternionf);

                consumer.addVertex(pose, (float) (x + v0Inner.x), (float) (y + v0Inner.y), (float) (z + v0Inner.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + v0Middle.x), (float) (y + v0Middle.y), (float) (z + v0Middle.z)).setColor(colorFull);
                consumer.addVertex(pose, (float) (x + v1Middle.x), (float) (y + v1Middle.y), (float) (z + v1Middle.z)).setColor(colorFull);
                consumer.addVertex(pose, (float) (x + v1Inner.x), (float) (y + v1Inner.y), (float) (z + v1Inner.z)).setColor(colorEdge);

                Vector3f v0Outer = new Vector3f(c0 * outerRadius, s0 * outerRadius, 0.0f).rotate(quaternionf);
                Vector3f v1Outer = new Vector3f(c1 * outerRadius, s1 * outerRadius, 0.0f).rotate(quaternionf);

                consumer.addVertex(pose, (float) (x + v0Middle.x), (float) (y + v0Middle.y), (float) (z + v0Middle.z)).setColor(colorFull);
                consumer.addVertex(pose, (float) (x + v0Outer.x), (float) (y + v0Outer.y), (float) (z + v0Outer.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + v1Outer.x), (float) (y + v1Outer.y), (float) (z + v1Outer.z)).setColor(colorEdge);
                consumer.addVertex(pose, (float) (x + v1Middle.x), (float) (y + v1Middle.y), (float) (z + v1Middle.z)).setColor(colorFull);
            }
        }

        /**
         * A diamond of four triangles from the centre to four tips. It is coloured by getLavaColor
         * at age/life, so the ember changes colour as it ages while shrinking with alpha.
         */
        private void renderLava(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, Quaternionf quaternionf) {
            float radius = size * HALF_FACTOR * alpha;
            int baseRgb = getLavaColor((float) age / life);
            int colorFull = withAlpha(baseRgb, alpha);
            int colorEdge = withAlpha(baseRgb, 0.0f);

            Vector3f top = new Vector3f(0.0f, radius, 0.0f).rotate(quaternionf);
            Vector3f right = new Vector3f(radius, 0.0f, 0.0f).rotate(quaternionf);
            Vector3f bottom = new Vector3f(0.0f, -radius, 0.0f).rotate(quaternionf);
            Vector3f left = new Vector3f(-radius, 0.0f, 0.0f).rotate(quaternionf);

            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + top.x), (float) (y + top.y), (float) (z + top.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + right.x), (float) (y + right.y), (float) (z + right.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + right.x), (float) (y + right.y), (float) (z + right.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + bottom.x), (float) (y + bottom.y), (float) (z + bottom.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + bottom.x), (float) (y + bottom.y), (float) (z + bottom.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + left.x), (float) (y + left.y), (float) (z + left.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
            consumer.addVertex(pose, (float) (x + left.x), (float) (y + left.y), (float) (z + left.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) (x + top.x), (float) (y + top.y), (float) (z + top.z)).setColor(colorEdge);
            consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(colorFull);
        }
    }
}
