/*
 * Plays client-side death animations for other players in place of the vanilla death. Each
 * world-render frame scans the level for players in their first dying ticks and snapshots each one
 * into a Disintegration record in the active map, keyed by entity id. The mode at capture time
 * picks the record's Kind; onWorldRender then advances that record's physics and sends it to the
 * matching render method until the Duration setting has elapsed. Other code reads the same map
 * through shouldHideEntity, charredBodyTint, the camera-shake getters and the HUD flash, so an
 * effect runs from the moment its entry is put until it is removed. A local-only RemotePlayer
 * dummy can be spawned and killed to preview the chosen mode.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.render.shader.UniformRef;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@ModuleInfo(name = "DeathEffects", description = "Players shatter into body parts on death", category = Category.RENDER)
public final class DeathEffectsModule extends evo.systems.base.modules.Module {

    /**
     * Mode names are both the options of modeSetting and the keys tested with is(). Shatter and
     * Ascend both become Kind.PARTS and differ only by the shatter flag, which is read again every
     * frame.
     */
    private static final String MODE_SHATTER = "Shatter";
    private static final String MODE_ASCEND = "Ascend";
    private static final String MODE_EXPLOSION = "Explosion";
    private static final String MODE_LIGHTNING = "Lightning";
    private static final String MODE_DISINTEGRATE = "Disintegrate";

    /**
     * Values of blastColorSetting matched in blastTint. Natural resolves to FIRE_TINT for
     * explosions and ELECTRIC_TINT for lightning.
     */
    private static final String BLAST_COLOR_NATURAL = "Natural";
    private static final String BLAST_COLOR_CLIENT = "Client";
    private static final String BLAST_COLOR_CUSTOM = "Custom";

    /**
     * Plain 24-bit RGB with no alpha byte. Callers add the alpha themselves through withAlphaTint
     * or blendSparkColor.
     */
    private static final int FIRE_TINT = 0xFF7320;
    private static final int ELECTRIC_TINT = 0x9FC8FF;

    /**
     * renderExplosion multiplies this by Power, so at Power 3.0 the shader card spans 6.9 blocks
     * from centre to edge.
     */
    private static final float BLAST_QUAD_HALF_SIZE = 2.3f; // metade do tamanho do card da explosão visual.
    private static final float BLAST_CENTER_HEIGHT_FACTOR = 0.55f; // faz a explosão subir ate o meio do corpo da pessoa.

    /**
     * The bolt begins at centerY plus this height, and centerY for lightning is already half the
     * body height.
     */
    private static final float BOLT_HEIGHT = 26f; // altura que o raio cai acima da entidade
    private static final float BOLT_START_DRIFT = 7f; // quanto o inicio do raio deriva em x/z
    /**
     * Used as the recursion depth of buildBolt: the trunk gets 1 << 6 = 64 segments and 65 points.
     * First-level branches get depth 4 (16 segments) and second-level branches depth 2 (4
     * segments), which stop branching.
     */
    private static final int BOLT_SUBDIVISIONS = 6; // quanto mais, mais zigzag
    /**
     * With no start drift the trunk is about 26 blocks long, so the first midpoint moves by up to
     * ±4.16 horizontally and ±1.66 vertically. Each deeper level of displaceMidpoints multiplies
     * the range by 0.55.
     */
    private static final float BOLT_JITTER = 0.16f; // força do zigzag, relativa ao comprimento do raio
    /**
     * Three independent bolt shapes are built per kill. renderBolt picks one by the index of the
     * latest strobe, so each re-flash can show a different shape.
     */
    private static final int BOLT_VARIANTS = 3;
    /**
     * The trunk draws 1 to 5 branches. Each branch is built with budget 3 and depth 4, so it may
     * add 1 to 3 sub-branches of depth 2, and those never branch.
     */
    private static final int BOLT_BRANCHES = 5; // limite de ramificações do raio
    private static final float BOLT_CORE_WIDTH = 0.045f; //largura do nucleo branco do raio
    private static final float BOLT_GLOW_WIDTH = 0.3f; // largura do glow do raio

    /**
     * Scaled by Power in renderLightning, in the same way as the explosion card.
     */
    private static final float IMPACT_CARD_HALF_SIZE = 1.7f; // metade do tamanho do card do impacto do raio

    private static final float IMPACT_HEIGHT_FACTOR = 0.5f; // altura do impacto em relação à altura da pessoa

    /**
     * Parallel to STROBE_AMPLITUDES: index i of both arrays describes one flash, so the two arrays
     * must stay the same length.
     */
    private static final long[] STROBE_STARTS_MS = {0L, 110L, 240L}; // tempos dos strobes do raio, em ms
    private static final float[] STROBE_AMPLITUDES = {1.0f, 0.75f, 0.5f}; // forca de cada strobe do raio

    /**
     * Each strobe contributes amplitude * exp(-(age - start) / 55). For example, at age 110 ms the
     * first gives about 0.135 and the second 0.75, a sum of 0.885 before the clamp to 1.
     */
    private static final float STROBE_DECAY_MS = 55f;  // quanto menor, mais rapido o clarão seca
    /**
     * Passed straight to playLocalSound together with a randomized pitch for each of the two
     * sounds.
     */
    private static final float THUNDER_VOLUME = 1.8f;

    /**
     * renderSoul maps the remaining 78% of progress onto a soul fraction from 0 to 1.
     */
    private static final float SOUL_START_PROGRESS = 0.22f; // progresso em que a alma aparece
    /**
     * The full rise is reached only at fraction 1, through the quadratic ease-out in renderSoul.
     */
    private static final float SOUL_RISE_HEIGHT = 3.5f;
    private static final float SOUL_MAX_ALPHA = 0.38f; // alpha maximo
    private static final int SOUL_TINT = 0xA9CFFF;
    private static final float SOUL_FADE_IN = 0.18f; // duração do fade-in, em fração do progresso da alma
    private static final float SOUL_FADE_OUT_START = 0.60f; // quando comeca o fade-out
    private static final float SOUL_END_SCALE = 0.85f; // escala final do corpo
    /**
     * renderSoul scales about a point this many blocks above the feet, so the ghost body shrinks
     * toward its middle rather than toward the ground.
     */
    private static final float SOUL_PIVOT_Y = 0.9f;

    private static final int WISP_COUNT = 10; // quantidade de fios da alma
    /**
     * Wisps orbit 1.6 full turns while the soul fraction goes from 0 to 1.
     */
    private static final float WISP_SPIN_TURNS = 1.6f;
    private static final float WISP_WIDTH = 0.045f; // largura dos fios da alma

    private static final long SHAKE_DURATION_MS = 650L; // duração do screenshake em ms
    private static final float SHAKE_MAX_DEGREES = 1.6f; // força máxima do screenshake, em graus
    private static final float SHAKE_FALLOFF_DISTANCE = 20f; //distancia em blocos da kill onde o screenshake chega a zero.
    private static final float SHAKE_YAW_FREQUENCY = 0.055f; //frequência em rad/ms no plano horizontal
    private static final float SHAKE_PITCH_FREQUENCY = 0.041f; //frequencia em rad/ms no plano vertical

    private static final long CHAR_DURATION_MS = 350L; // duracao da transição até ficar completamente carbonizado
    private static final float CHAR_MIN_BRIGHTNESS = 0.12f; //qnt menor, mais escuro fica

    private static final int SKY_FLASH_TICKS = 2; // quantos ticks dura o flash do céu
    private static final float SCREEN_FLASH_MAX_ALPHA = 0.22f; // quanto mais alto, mais clara a tela fica.
    private static final float SCREEN_FLASH_FALLOFF_DISTANCE = 40f; // distancia máxima, em blocos da kill, onde ainda aparece o clarão
    private static final int SCREEN_FLASH_RGB = 0xEAF2FF; // cor do clarão

    /**
     * A part face is cut into 2×2-pixel cells with ceiling division. An 8×12 body face gives 4×6 =
     * 24 cubes, and a whole classic or slim model gives 88 cubes in total.
     */
    private static final float ASH_CELL_PX = 2f; // tamanho da célula em pixels de textura
    /**
     * renderDisintegrate divides progress by this value, so every cube has detached by 55% of the
     * duration. The rest of the duration is left for the grains to drift and fade.
     */
    private static final float ASH_SWEEP_END_PROGRESS = 0.55f; // progresso (0-1) em que a onda atravessa o corpo todo
    private static final float ASH_DETACH_JITTER = 0.12f; // irregularidade da linha de desprendimento
    private static final float ASH_EDGE_TINT_WINDOW = 0.07f; // largura, em progresso, da borda incandescente
    private static final int ASH_EDGE_TINT = 0xC98F62; // cor da borda incandescente
    private static final float ASH_WIND_SPEED = 1.3f; //velocidade lateral do vento
    private static final float ASH_LIFT_SPEED = 0.45f; // velocidade de subida dos grãos
    private static final float ASH_TURBULENCE = 0.5f; // amplitude da turbulência horizontal
    private static final float ASH_DRAG = 0.995f; // atrito do ar por frame
    /**
     * Used as the bounds of nextLong, whose upper bound is exclusive.
     */
    private static final long ASH_LIFE_MIN_MS = 800L; // vida mínima de um grão (ms)
    private static final long ASH_LIFE_MAX_MS = 1700L; // vida máxima de um grão (ms)
    private static final float ASH_FADE_START = 0.45f; // quando começa o desaparecimento de cada grao

    /**
     * Each consumed AshCube adds exactly this many SandGrains, so 88 cubes yield 352 grains per
     * kill.
     */
    private static final int GRAINS_PER_CUBE = 4; // grãos por cubinho quebrado
    private static final float GRAIN_MIN_SIZE = 0.015f; // tamanho minimo dos grãos em blocos
    private static final float GRAIN_MAX_SIZE = 0.045f; // tamanho maximo dos grãos em blocos
    private static final int GRAIN_COLOR_LIGHT = 0xD9BC94; // cor mais clara do pó
    private static final int GRAIN_COLOR_DARK = 0x7E6A52; // cor escura do pó
    private static final float GRAIN_SPAWN_JITTER = 0.08f; // dispersão dos grãos ao nascer, em blocos

    private static final float SPARK_GRAVITY = 9.0f; // aceleração p/ baixo
    private static final float SPARK_DRAG = 0.985f; // amortecimento por frame
    private static final float SPARK_STREAK_SECONDS = 0.045f; // quanto mais alto, maior o "rastro"

    private static final int BLOOD_PER_BLAST = 48;
    private static final float BLOOD_GRAVITY = 16f;
    private static final float BLOOD_DRAG = 0.99f;
    private static final float BLOOD_MIN_SPEED = 1.5f;
    private static final float BLOOD_MAX_SPEED = 7.0f;
    /**
     * The upward component is drawn from [-0.35, 1), so drops leave anywhere from slightly below
     * horizontal to nearly straight up. The horizontal part is scaled so the direction stays unit
     * length.
     */
    private static final double BLOOD_UP_MIN = -0.35D; // limite inferior do cone
    private static final float BLOOD_MIN_SIZE = 0.030f; // tamanho mínimo da gota
    private static final float BLOOD_MAX_SIZE = 0.085f; // tamanho máximo da gota
    private static final int BLOOD_COLOR_BRIGHT = 0x9E0B0B; // mais claro, escarlate
    private static final int BLOOD_COLOR_DARK = 0x4C0202; // mais escuro
    private static final long BLOOD_LIFE_MIN_MS = 900L; // vida mínima da gota
    private static final long BLOOD_LIFE_MAX_MS = 2200L;
    private static final float BLOOD_FADE_START = 0.55f; // quando começa sumir (0-1)
    /**
     * A landed drop is drawn as a flat square whose half-side is size × 2.4. A 0.05-block drop
     * leaves a splat 0.24 blocks wide.
     */
    private static final float BLOOD_SPLAT_SCALE = 2.4f; // tamanho da mancha no chão
    private static final float BLOOD_SPLAT_Y_OFFSET = 0.02f; // altura da mancha acima do chao
    private static final float BLOOD_STREAK_SECONDS = 0.030f; // rastro da gota (quanto maior, mais comprido)


    /**
     * quad divides pixel UVs by this value, which matches the 64×64 player skin layout that
     * PartDef u/v values point into.
     */
    private static final float TEXTURE_SIZE = 64f; // não alterar

    /**
     * One model pixel is 1/16 of a block, so an 8-pixel head is 0.5 blocks wide.
     */
    private static final float PIXEL = 1f / 16f; // não alterar
    /**
     * The outer skin layer is drawn as a box 0.25 px larger on every side, so it sits just outside
     * the base layer instead of z-fighting with it.
     */
    private static final float OVERLAY_DILATION_PX = 0.25f; // não alterar
    /**
     * Applies only to Shatter fragments; Ascend fragments never receive gravity in simulate.
     */
    private static final float GRAVITY = 14f;
    /**
     * Vertical speed kept after a bounce. BOUNCE_FRICTION scales horizontal speed on the same
     * contact.
     */
    private static final float BOUNCE_RESTITUTION = 0.45f;
    private static final float BOUNCE_FRICTION = 0.6f;
    /**
     * Caps the frame delta at 50 ms. The first call sees lastFrameNanos at 0 and would otherwise
     * produce a huge step.
     */
    private static final float MAX_FRAME_DELTA = 0.05f;

    /**
     * Shatter fragments stay opaque until 60% of the duration. Ascend fragments start fading at
     * 30% and also shrink by up to 35%.
     */
    private static final float SHATTER_FADE_START = 0.6f;
    private static final float ASCEND_FADE_START = 0.3f;
    private static final float ASCEND_SHRINK = 0.35f;

    /**
     * Only players within their first three death ticks are captured. Together with the
     * containsKey test, this stops a body that is still dying after its effect ended from being
     * captured a second time.
     */
    private static final int MAX_CAPTURE_DEATH_TICKS = 3;

    /**
     * Each spawnDummy call adds the running counter to this base, so consecutive dummies get
     * different entity ids.
     */
    private static final int DUMMY_ID_BASE = 0x7F000000; // não alterar
    private static final long DUMMY_KILL_DELAY_MS = 1500L; //o bot "morre" sozinho depois desse tempo
    private static final double DUMMY_SPAWN_DISTANCE = 8.0D; //distancia em blocos na frente do player onde o boneco nasce
    private static final String DUMMY_NAME = "DeadBot";
    /**
     * TINT_WHITE is brightness 1.0 for charredBodyTint. WHITE is opaque ARGB white. OPAQUE_WHITE
     * is 24-bit RGB white that callers combine with their own alpha byte.
     */
    private static final float TINT_WHITE = 1.0f;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int OPAQUE_WHITE = 0xFFFFFF;

    /**
     * One box of the player model, measured in skin pixels. u/v and overlayU/overlayV are the
     * top-left corners of the base-layer and outer-layer box unwraps. centerXPx/centerYPx place
     * the box centre relative to the feet, with x across the body and y up.
     */
    private record PartDef(float widthPx, float heightPx, float depthPx, int u, int v, int overlayU, int overlayV, float centerXPx, float centerYPx) {
    }

    /**
     * The head centre sits at 28 px: 24 px of legs and torso plus half the 8 px head.
     */
    private static final PartDef HEAD = new PartDef(8f, 8f, 8f, 0, 0, 32, 0, 0f, 28f);
    private static final PartDef BODY = new PartDef(8f, 12f, 4f, 16, 16, 16, 32, 0f, 18f);
    private static final PartDef RIGHT_LEG = new PartDef(4f, 12f, 4f, 0, 16, 0, 32, -2f, 6f);
    private static final PartDef LEFT_LEG = new PartDef(4f, 12f, 4f, 16, 48, 0, 48, 2f, 6f);

    /**
     * One body part flying freely in world coordinates. Velocities are in blocks per second, the
     * rotation axis is normalized at capture, and angle is in radians and grows by angularSpeed ×
     * dt.
     */
    private static final class Fragment {
        double x;
        double y;
        double z;
        double velX;
        double velY;
        double velZ;
        float axisX;
        float axisY;
        float axisZ;
        float angle;
        float angularSpeed;
        final PartDef part;

        Fragment(PartDef part) {
            this.part = part;
        }
    }

    /**
     * PARTS covers both Shatter and Ascend. The other kinds each have their own capture and render
     * methods.
     */
    private enum Kind {PARTS, EXPLOSION, LIGHTNING, DISINTEGRATE}

    /**
     * A 2×2-pixel cell cut from a body part's front face, positioned in world space at capture.
     * detachThreshold is compared with the sweep progress. consumed is set once the cell has
     * turned into grains and is never cleared, so each cube spawns grains only once.
     */
    private static final class AshCube {
        final double baseX;
        final double baseY;
        final double baseZ;
        final float halfX;
        final float halfY;
        final float halfZ;
        final float u0;
        final float v0;
        final float u1;
        final float v1;
        final float overlayU0;
        final float overlayV0;
        final float overlayU1;
        final float overlayV1;
        final float detachThreshold;
        final float phase;
        final long lifeMs;
        boolean consumed;

        AshCube(double baseX, double baseY, double baseZ,
                float halfX, float halfY, float halfZ,
                float u0, float v0, float u1, float v1,
                float overlayU0, float overlayV0, float overlayU1, float overlayV1,
                float detachThreshold, float phase, long lifeMs) {
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.halfX = halfX;
            this.halfY = halfY;
            this.halfZ = halfZ;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.overlayU0 = overlayU0;
            this.overlayV0 = overlayV0;
            this.overlayU1 = overlayU1;
            this.overlayV1 = overlayV1;
            this.detachThreshold = detachThreshold;
            this.phase = phase;
            this.lifeMs = lifeMs;
        }
    }

    /**
     * A bolt polyline stored as flat x, y, z triples in world coordinates. intensity is 1 for the
     * trunk and is multiplied by 0.45 for each branch level.
     */
    private static final class BoltLine {
        final float[] points;
        final float intensity;

        BoltLine(float[] points, float intensity) {
            this.points = points;
            this.intensity = intensity;
        }
    }

    /**
     * lifeFactor is the fraction of effect progress at which the spark has fully faded. dead is
     * set when it falls to the ground.
     */
    private static final class Spark {
        double x;
        double y;
        double z;
        double velX;
        double velY;
        double velZ;
        float size;
        float lifeFactor;
        boolean dead;
    }

    /**
     * A landed drop is frozen at splat height and drawn flat. A dead drop has passed its lifeMs
     * and is skipped but stays in the list.
     */
    private static final class BloodDrop {
        double x;
        double y;
        double z;
        double velX;
        double velY;
        double velZ;
        float size;
        int rgb;
        long bornMs;
        long lifeMs;
        boolean landed;
        boolean dead;
    }

    /**
     * Grains are created only by spawnGrains and integrated inside renderDisintegrate. Dead grains
     * stay in the list and are skipped.
     */
    private static final class SandGrain {
        double x;
        double y;
        double z;
        double velX;
        double velY;
        double velZ;
        float size;
        int rgb;
        float phase;
        long bornMs;
        long lifeMs;
        boolean dead;
    }

    /**
     * Per-victim state for one effect. The centre is at the feet for PARTS and DISINTEGRATE and
     * higher up the body for EXPLOSION and LIGHTNING, while groundY is always the feet height.
     * seed offsets shader time and wisp angles. finished is set once progress reaches 1, but the
     * entry stays in the map until the entity is gone.
     */
    private static final class Disintegration {
        final int entityId;
        final Identifier skin;
        final double groundY;
        final long startMillis;
        final List<Fragment> fragments;
        final List<Spark> sparks;
        final Kind kind;
        final double centerX;
        final double centerY;
        final double centerZ;
        final float seed;
        final List<List<BoltLine>> boltVariants;
        final boolean slim;
        final float bodyYaw;
        /**
         * These default to empty immutable lists, so the loops for kinds that never fill them do
         * nothing. captureDisintegrate swaps grains for an ArrayList because spawnGrains adds to
         * it later.
         */
        List<AshCube> ashCubes = List.of();
        List<SandGrain> grains = List.of();
        List<BloodDrop> blood = List.of();
        double windX;
        double windZ;
        boolean finished;

        Disintegration(int entityId, Identifier skin, double groundY, long startMillis,
                       List<Fragment> fragments, List<Spark> sparks, Kind kind,
                       double centerX, double centerY, double centerZ, float seed,
                       List<List<BoltLine>> boltVariants, boolean slim, float bodyYaw) {
            this.entityId = entityId;
            this.skin = skin;
            this.groundY = groundY;
            this.startMillis = startMillis;
            this.fragments = fragments;
            this.sparks = sparks;
            this.kind = kind;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.seed = seed;
            this.boltVariants = boltVariants;
            this.slim = slim;
            this.bodyYaw = bodyYaw;
        }
    }

    /**
     * Read at capture to choose the Kind. Shatter versus Ascend is also read every frame, so
     * switching between those two changes running PARTS effects.
     */
    private final ModeSetting modeSetting = (ModeSetting) new ModeSetting("Mode", MODE_SHATTER, MODE_ASCEND, MODE_EXPLOSION, MODE_LIGHTNING, MODE_DISINTEGRATE)
            .describe(MODE_SHATTER, "Entity shatters into pieces")
            .describe(MODE_ASCEND, "Entity floats upwards")
            .describe(MODE_EXPLOSION, "Entity explodes visually")
            .describe(MODE_LIGHTNING, "Lightning strikes the entity")
            .describe(MODE_DISINTEGRATE, "Entity fades away")
            .description("Type of effect played on death");

    /**
     * Multiplies fragment, spark, blood and grain speeds and the blast card size. Explosion and
     * lightning cards read it each frame, so changes apply to running effects.
     */
    private final NumberSetting powerSetting = (NumberSetting) new NumberSetting("Power", 1.0f, 0.3f, 3.0f, 0.1f)
            .description("Intensity of the death effect");

    /**
     * In seconds. It is converted to milliseconds every frame, so changing it stretches or
     * shortens effects that are already running.
     */
    private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Duration", 2.5f, 1.0f, 6.0f, 0.5f)
            .description("How long the effect lasts");

    private final NumberSetting spinSetting = (NumberSetting) new NumberSetting("Spin", 1.0f, 0.2f, 3.0f, 0.1f,
            () -> modeSetting.is(MODE_SHATTER) || modeSetting.is(MODE_ASCEND))
            .description("Rotation speed of the effect particles");

    private final BooleanSetting bounceSetting = (BooleanSetting) new BooleanSetting("Bounce", true, () -> modeSetting.is(MODE_SHATTER))
            .description("Make shattered particles bounce on the ground");

    /**
     * Lightning uses 70% of this count, so the default 70 gives 49 sparks.
     */
    private final NumberSetting sparkCountSetting = (NumberSetting) new NumberSetting("Sparks", 70.0f, 20.0f, 150.0f, 5.0f,
            this::isBlastMode)
            .description("Number of sparks emitted on death");

    private final ModeSetting blastColorSetting = (ModeSetting) new ModeSetting("Blast color", this::isBlastMode,
            BLAST_COLOR_NATURAL, BLAST_COLOR_CLIENT, BLAST_COLOR_CUSTOM)
            .describe(BLAST_COLOR_NATURAL, "Use default explosion colors")
            .describe(BLAST_COLOR_CLIENT, "Use client theme color")
            .describe(BLAST_COLOR_CUSTOM, "Use a custom chosen color")
            .description("Color mode for the explosion effect");

    /**
     * The default colour is taken from the theme active when the module instance is created.
     */
    private final ColorSetting blastCustomColor = (ColorSetting) new ColorSetting("Blast custom color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> isBlastMode() && blastColorSetting.is(BLAST_COLOR_CUSTOM))
            .description("Custom color for the explosion effect");

    private final BooleanSetting thunderSetting = (BooleanSetting) new BooleanSetting("Thunder sound", true,
            () -> modeSetting.is(MODE_LIGHTNING))
            .description("Play a thunder sound upon death");

    /**
     * Read only in captureExplosion, so toggling it affects later kills only.
     */
    private final BooleanSetting bloodSetting = (BooleanSetting) new BooleanSetting("Blood", true,
            () -> modeSetting.is(MODE_EXPLOSION))
            .description("Emit blood particles when an entity dies");

    /**
     * One entry per victim entity id. An entry stays after its effect finishes for as long as the
     * entity exists, and that is what prevents recapture and keeps the body hidden.
     */
    private final Map<Integer, Disintegration> active = new HashMap<>();

    /**
     * When the client level changes, onWorldRender clears all effects and forgets the dummy,
     * because both belong to the old level.
     */
    private ClientLevel trackedWorld;
    private RemotePlayer dummy;
    /**
     * A value of 0 means no automatic kill is pending; otherwise it is the wall-clock time at
     * which killDummy runs.
     */
    private long dummyKillAtMillis;
    /**
     * Updated on every onWorldRender call, even when the method returns early, so the next delta
     * is measured from the latest call.
     */
    private long lastFrameNanos;
    private int dummyIdCounter;
    /**
     * Scratch objects shared by several render paths. Each path reads the transformed components
     * before another transform overwrites them, so they must not be held across calls.
     */
    private final Vector3f scratchRight = new Vector3f();
    private final Vector3f scratchUp = new Vector3f();
    private final Quaternionf scratchQuat = new Quaternionf();

    /**
     * Uniform handles are looked up again only when ShapeRenderer.deathBlastProgram points to a
     * different program object.
     */
    private ShaderProgram cachedBlastProgram;
    private UniformRef blastResolution;
    private UniformRef blastTime;
    private UniformRef blastProgress;
    private UniformRef blastTintColor;
    private UniformRef blastFade;

    public static final DeathEffectsModule INSTANCE = new DeathEffectsModule();

    /**
     * Private constructor: the module is used only through INSTANCE.
     */
    private DeathEffectsModule() {
    }

    @Override
    public void onDisable() {
        // Drops every running effect and the preview dummy, so re-enabling the module starts with
        // nothing in flight.
        super.onDisable();
        active.clear();
        discardDummy();
    }

    /**
     * Tells the entity renderer to hide the real body while a replacement effect plays. Lightning
     * is excluded because that body stays visible and is charred instead. An entry that has
     * finished but not been removed still returns true, so the corpse stays hidden.
     */
    public boolean shouldHideEntity(int entityId) {
        Disintegration data = null;
        if (!isEnabled()) {
            return false;
        }
        data = active.get(entityId);
        return data != null && data.kind != Kind.LIGHTNING;
    }

    private boolean isBlastMode() {
        return modeSetting.is(MODE_EXPLOSION) || modeSetting.is(MODE_LIGHTNING);
    }

    /**
     * Darkens each RGB channel of a lightning victim's body colour over CHAR_DURATION_MS and keeps
     * its alpha. For example, at 175 ms progress is 0.5, brightness is lerp(0.5, 1.0, 0.12) =
     * 0.56, and a channel of 200 becomes 112.
     */
    public int charredBodyTint(int entityId, int rgb) {
        Disintegration data = null;
        float progress = 0f;
        float brightness = 0f;
        int r = 0;
        int g = 0;
        int b = 0;
        if (!isEnabled() || active.isEmpty()) {
            return rgb;
        }
        data = active.get(entityId);
        if (data == null || data.kind != Kind.LIGHTNING) {
            return rgb;
        }
        // The clamp keeps progress at 1 after the char time, leaving the body at minimum
        // brightness for the rest of the effect.
        progress = Mth.clamp((System.currentTimeMillis() - data.startMillis) / (float) CHAR_DURATION_MS, 0f, 1f);
        brightness = Mth.lerp(progress, TINT_WHITE, CHAR_MIN_BRIGHTNESS);
        r = (int) (((rgb >> 16) & 0xFF) * brightness);
        g = (int) (((rgb >> 8) & 0xFF) * brightness);
        b = (int) ((rgb & 0xFF) * brightness);
        return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Yaw offset in degrees. A sine of wall-clock milliseconds with a period of about 114 ms is
     * scaled by the strongest current shake.
     */
    public float cameraShakeYaw() {
        float amplitude = 0f;
        amplitude = shakeAmplitude();
        return amplitude == 0f ? 0f : amplitude * (float) Math.sin(System.currentTimeMillis() * (double) SHAKE_YAW_FREQUENCY);
    }

    /**
     * Uses cosine and a slower frequency, about a 153 ms period, so pitch does not move in step
     * with yaw.
     */
    public float cameraShakePitch() {
        float amplitude = 0f;
        amplitude = shakeAmplitude();
        return amplitude == 0f ? 0f : amplitude * (float) Math.cos(System.currentTimeMillis() * (double) SHAKE_PITCH_FREQUENCY);
    }

    /**
     * Draws a full-screen flash for lightning strikes. Each strike's strobe sum is clamped to 1
     * and scaled by the player's distance, and the strongest strike sets the alpha, so overlapping
     * strikes do not stack.
     */
    @EventTarget
    public void onHudRender(RenderOverlayEvent event) {
        long now = 0L;
        float intensity = 0f;
        float strobeSum = 0f;
        float proximity = 0f;
        int alpha = 0;
        if (!isEnabled() || active.isEmpty() || mc.player == null || mc.level == null) {
            return;
        }
        now = System.currentTimeMillis();
        for (Disintegration data : active.values()) {
            if (data.kind != Kind.LIGHTNING) {
                continue;
            }
            long age = now - data.startMillis;
            strobeSum = 0f;
            for (int i = 0; i < STROBE_STARTS_MS.length; i++) {
                if (age < STROBE_STARTS_MS[i]) {
                    continue;
                }
                strobeSum += STROBE_AMPLITUDES[i] * (float) Math.exp(-(age - STROBE_STARTS_MS[i]) / STROBE_DECAY_MS);
            }
            // At 10 blocks from the strike the proximity is 1 − 10/40 = 0.75; at 40 blocks or more
            // it is 0.
            proximity = Mth.clamp(1f - (float) mc.player.position().distanceTo(new Vec3(data.centerX, data.centerY, data.centerZ))
                    / SCREEN_FLASH_FALLOFF_DISTANCE, 0f, 1f);
            intensity = Math.max(intensity, Math.min(1f, strobeSum) * proximity);
        }
        // Near-invisible flashes are skipped rather than drawn as an almost transparent rectangle.
        if (intensity <= 0.02f) {
            return;
        }
        // At full intensity alpha is 0.22 × 255 ≈ 56 of 255, so the flash only lightens the
        // screen.
        alpha = Mth.clamp((int) (intensity * SCREEN_FLASH_MAX_ALPHA * 255f), 0, 255);
        event.getContext().drawRect(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                new Color((alpha << 24) | SCREEN_FLASH_RGB));
    }

    /**
     * Strongest shake among lightning strikes in their first 650 ms. The time falloff is squared
     * and multiplied by proximity. For example, at age 325 ms and 5 blocks away: 1.6 × 0.5² × 0.75
     * = 0.3 degrees.
     */
    private float shakeAmplitude() {
        long now = 0L;
        float amplitude = 0f;
        Vec3 closest = null;
        long age = 0L;
        float falloff = 0f;
        double distance = 0.0D;
        float proximity = 0f;
        if (!isEnabled() || active.isEmpty() || mc.player == null) {
            return 0f;
        }
        now = System.currentTimeMillis();
        amplitude = 0f;
        for (Disintegration data : active.values()) {
            if (data.kind != Kind.LIGHTNING) {
                continue;
            }
            age = now - data.startMillis;
            // A negative age is skipped as well as an expired one, so the shake never exceeds its
            // starting value.
            if (age < 0L || age >= SHAKE_DURATION_MS) {
                continue;
            }
            falloff = 1f - age / (float) SHAKE_DURATION_MS;
            closest = mc.player.position();
            distance = closest.distanceTo(new Vec3(data.centerX, data.centerY, data.centerZ));
            proximity = Mth.clamp(1f - (float) distance / SHAKE_FALLOFF_DISTANCE, 0f, 1f);
            amplitude = Math.max(amplitude, SHAKE_MAX_DEGREES * falloff * falloff * proximity);
        }
        return amplitude;
    }

    /**
     * Creates a preview player in the client level only and replaces any earlier dummy. It is
     * placed along the horizontal part of the look vector, which is not normalized, so looking 60°
     * down puts it 4 blocks away instead of 8.
     */
    public void spawnDummy(boolean autoKill) {
        RemotePlayer bot = null;
        Vec3 spawnAt = null;
        float botYaw = 0f;
        if (mc.level == null || mc.player == null) {
            return;
        }
        discardDummy();
        spawnAt = mc.player.getLookAngle();
        spawnAt = mc.player.position().add(spawnAt.x * DUMMY_SPAWN_DISTANCE, 0D, spawnAt.z * DUMMY_SPAWN_DISTANCE);
        bot = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), DUMMY_NAME));
        bot.setId(DUMMY_ID_BASE + dummyIdCounter++);
        // The dummy faces back toward the player, with head and body yaw set to match so it
        // renders squarely.
        botYaw = mc.player.getYRot() + 180f;
        bot.snapTo(spawnAt.x, spawnAt.y, spawnAt.z, botYaw, 0f);
        bot.setYHeadRot(botYaw);
        bot.yBodyRot = botYaw;
        bot.setHealth(bot.getMaxHealth());
        mc.level.addEntity(bot);
        dummy = bot;
        // With autoKill, onWorldRender calls killDummy once this time passes.
        dummyKillAtMillis = autoKill ? System.currentTimeMillis() + DUMMY_KILL_DELAY_MS : 0L;
    }

    /**
     * Sets health to zero and captures directly, because the per-frame scan skips the dummy. The
     * dummy is discarded later, when its effect finishes.
     */
    public void killDummy() {
        if (dummy == null || mc.level == null) {
            return;
        }
        dummy.setHealth(0f);
        capture(dummy);
        dummyKillAtMillis = 0L;
    }

    /**
     * Main per-frame driver: measures the frame delta, handles level changes and the dummy timer,
     * captures newly dying players, then steps and draws every active effect and prunes entries
     * whose effect is done and whose entity is gone.
     */
    public void onWorldRender(LevelRenderContext ctx) {
        long nowNanos = System.nanoTime();
        // Nanoseconds become seconds and are clamped to [0, 0.05]. A 100 ms frame therefore
        // advances physics by only 50 ms.
        float deltaTime = Mth.clamp((nowNanos - lastFrameNanos) / 1_000_000_000f, 0f, MAX_FRAME_DELTA);
        Vec3 camPos = null;
        Camera camera;
        long now = 0L;
        long durationMs = 0L;
        boolean shatter = false;
        boolean bounce = false;
        Iterator<Map.Entry<Integer, Disintegration>> iterator = null;
        Map.Entry<Integer, Disintegration> entry = null;
        Disintegration data = null;
        Entity entity = null;
        boolean entityGone = false;
        float progress = 0f;

        lastFrameNanos = nowNanos;
        if (!isEnabled() || mc.level == null || mc.player == null) {
            return;
        }

        if (trackedWorld != mc.level) {
            trackedWorld = mc.level;
            // The dummy reference is dropped without discard because its entity lived in the
            // previous level.
            active.clear();
            dummy = null;
            dummyKillAtMillis = 0L;
        }

        if (dummy != null && dummyKillAtMillis != 0L && System.currentTimeMillis() >= dummyKillAtMillis) {
            killDummy();
        }

        // The local player and the dummy are skipped: the dummy is captured only through
        // killDummy.
        for (AbstractClientPlayer player : (List<AbstractClientPlayer>) (List) mc.level.players()) {
            if (player == mc.player || player == dummy) {
                continue;
            }
            // Capture needs a dying player in its first death ticks and no existing entry, so each
            // death produces exactly one effect.
            if (player.isDeadOrDying() && player.deathTime <= MAX_CAPTURE_DEATH_TICKS && !active.containsKey(player.getId())) {
                capture(player);
            }
        }

        // Capture has already happened at this point. Only drawing, and the physics done alongside
        // it, needs the pose stack, collector and camera.
        if (ctx.poseStack() == null || ctx.submitNodeCollector() == null || mc.getEntityRenderDispatcher().camera == null) {
            return;
        }

        now = System.currentTimeMillis();
        durationMs = (long) (durationSetting.getCurrent() * 1000f);
        shatter = modeSetting.is(MODE_SHATTER);
        bounce = bounceSetting.isEnabled();
        camera = mc.getEntityRenderDispatcher().camera;
        camPos = camera.position();

        iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            data = entry.getValue();
            entity = mc.level.getEntity(data.entityId);
            // The entity counts as gone when it is missing, removed, or a player who is no longer
            // dying, for example after respawning.
            entityGone = entity == null || entity.isRemoved() || (entity instanceof AbstractClientPlayer player && !player.isDeadOrDying());

            // Elapsed time over the current duration, clamped to [0, 1]. At 1.25 s into a 2.5 s
            // effect progress is 0.5.
            progress = Mth.clamp((float) (now - data.startMillis) / durationMs, 0f, 1f);
            if (progress >= 1f) {
                data.finished = true;
            }

            // Finished effects are no longer drawn. The dummy's entry is removed together with the
            // dummy. Other entries wait until their entity is gone, so a corpse that is still
            // present stays hidden and cannot be recaptured.
            if (data.finished) {
                if (dummy != null && data.entityId == dummy.getId()) {
                    discardDummy();
                    iterator.remove();
                    continue;
                }
                if (entityGone) {
                    iterator.remove();
                }
                continue;
            }
            // Explosion steps sparks and blood, lightning steps only sparks, disintegrate
            // integrates its grains inside its own render method, and PARTS uses simulate and
            // render.
            switch (data.kind) {
                case EXPLOSION -> {
                    simulateSparks(data, deltaTime);
                    simulateBlood(data, deltaTime, now);
                    renderExplosion(data, ctx.poseStack(), ctx.submitNodeCollector(), camera, camPos, progress, durationMs, now);
                }
                case LIGHTNING -> {
                    simulateSparks(data, deltaTime);
                    renderLightning(data, ctx.poseStack(), ctx.submitNodeCollector(), camera, camPos, progress, durationMs, now);
                }
                case DISINTEGRATE -> renderDisintegrate(data, ctx.poseStack(), ctx.submitNodeCollector(), camera, camPos, progress, deltaTime, now);
                default -> {
                    simulate(data, deltaTime, shatter, bounce);
                    render(data, ctx.poseStack(), ctx.submitNodeCollector(), camPos, progress, shatter);
                }
            }

            if (data.finished && entityGone) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the record for the current mode. Explosion, Lightning and Disintegrate are handed
     * off. Shatter and Ascend produce one Fragment per body part, placed where that part stood and
     * given a launch velocity and spin.
     */
    private void capture(AbstractClientPlayer player) {
        PartDef[] parts = null;
        ThreadLocalRandom random = null;
        Disintegration data = null;
        PlayerSkin skin = null;
        boolean shatter = false;
        float power = 0f;
        float spinBase = 0f;
        float yawRadians = 0f;
        float sinYaw = 0f;
        float cosYaw = 0f;
        List<Fragment> fragments = List.of();
        Fragment fragment = null;
        float localX = 0f;
        float localY = 0f;
        double dirX = 0.0D;
        double dirZ = 0.0D;
        double length = 0.0D;
        double randomAngle = 0.0D;
        double speed = 0.0D;
        float angularBase = 0f;
        float axisLength = 0f;
        float vecX = 0f;
        float vecY = 0f;
        float vecZ = 0f;

        if (modeSetting.is(MODE_EXPLOSION)) {
            captureExplosion(player);
            return;
        }
        if (modeSetting.is(MODE_LIGHTNING)) {
            captureLightning(player);
            return;
        }
        if (modeSetting.is(MODE_DISINTEGRATE)) {
            captureDisintegrate(player);
            return;
        }

        skin = player.getSkin();
        PlayerModelType modelType = skin.model();
        boolean slim = modelType == PlayerModelType.SLIM;
        // Six parts: head, body, two arms sized for slim or classic skins, and two legs.
        parts = bodyParts(slim);
        random = ThreadLocalRandom.current();
        shatter = modeSetting.is(MODE_SHATTER);
        power = powerSetting.getCurrent();
        spinBase = spinSetting.getCurrent();
        yawRadians = (float) Math.toRadians(player.yBodyRot);
        sinYaw = Mth.sin(yawRadians);
        cosYaw = Mth.cos(yawRadians);
        fragments = new ArrayList<>(parts.length);

        for (PartDef localPart : parts) {
            fragment = new Fragment(localPart);
            localX = localPart.centerXPx() * PIXEL;
            localY = localPart.centerYPx() * PIXEL;
            // The part's sideways offset is rotated by body yaw into world x/z. Example: the
            // classic right arm at −6 px gives localX −0.375, so at yaw 0 the fragment starts
            // 0.375 blocks along +x.
            dirX = -(localX * cosYaw);
            dirZ = -(localX * sinYaw);
            fragment.x = player.getX() + dirX;
            fragment.y = player.getY() + localY;
            fragment.z = player.getZ() + dirZ;

            // Jitter gives centred parts such as the head and body an outward direction too. If
            // the result is near zero, a random unit direction replaces it to avoid dividing by
            // zero.
            dirX += random.nextDouble(-0.35D, 0.35D);
            dirZ += random.nextDouble(-0.35D, 0.35D);
            length = Math.sqrt(dirX * dirX + dirZ * dirZ);
            if (length < 0.0001D) {
                randomAngle = random.nextDouble(Math.PI * 2D);
                dirX = Math.cos(randomAngle);
                dirZ = Math.sin(randomAngle);
                length = 1D;
            }

            // Shatter launches parts outward at 1.2 to 2.5 × Power and upward at 2.2 to 3.8 ×
            // Power. Ascend only drifts outward at 0.25 × Power and rises slowly, with no gravity.
            if (shatter) {
                speed = power * random.nextDouble(1.2D, 2.5D);
                fragment.velX = (dirX / length) * speed;
                fragment.velZ = (dirZ / length) * speed;
                fragment.velY = power * random.nextDouble(2.2D, 3.8D);
            } else {
                fragment.velX = (dirX / length) * power * 0.25D;
                fragment.velZ = (dirZ / length) * power * 0.25D;
                fragment.velY = power * random.nextDouble(0.8D, 1.4D);
            }

            // A random rotation axis, normalized. The max guards against a near-zero vector.
            vecX = (float) random.nextDouble(-1D, 1D);
            vecY = (float) random.nextDouble(-1D, 1D);
            vecZ = (float) random.nextDouble(-1D, 1D);
            axisLength = Math.max(0.0001f, (float) Math.sqrt(vecX * vecX + vecY * vecY + vecZ * vecZ));
            fragment.axisX = vecX / axisLength;
            fragment.axisY = vecY / axisLength;
            fragment.axisZ = vecZ / axisLength;
            fragment.angle = (float) random.nextDouble(Math.PI * 2D);
            // Shatter spins up to four times faster than Ascend. Speed is scaled by Spin, a random
            // factor from 0.5 to 1, and a random sign.
            angularBase = shatter ? 6f : 1.5f;
            fragment.angularSpeed = spinBase * (float) random.nextDouble(0.5D, 1.0D) * angularBase * (random.nextBoolean() ? 1f : -1f);

            fragments.add(fragment);
        }

        // groundY is the feet height, used by simulate as the floor for bouncing.
        data = new Disintegration(player.getId(), skin.body().texturePath(), player.getY(),
                System.currentTimeMillis(), fragments, List.<Spark>of(), Kind.PARTS, player.getX(), player.getY(), player.getZ(), 0f, List.of(), slim, player.yBodyRot);
        active.put(player.getId(), data);
    }

    /**
     * Cuts the front area of every body part into 2-pixel cells, each becoming an AshCube with its
     * own world position, skin UVs and a detach threshold that rises with height. The sweep then
     * turns cubes into grains from the feet upward, blown along a wind direction taken from the
     * viewer's look.
     */
    private void captureDisintegrate(AbstractClientPlayer player) {
        PlayerSkin skin = null;
        float yawRadians = 0f;
        float sinYaw = 0f;
        float cosYaw = 0f;
        double centerX = 0.0D;
        double centerY = 0.0D;
        double centerZ = 0.0D;
        float localX = 0f;
        float localY = 0f;
        List<AshCube> cubes = new ArrayList<>();
        Disintegration data = null;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        boolean slim = false;
        float span = 32f; // altura do modelo em pixels

        skin = player.getSkin();
        slim = skin.model() == PlayerModelType.SLIM;

        yawRadians = (float) Math.toRadians(player.yBodyRot);
        sinYaw = Mth.sin(yawRadians);
        cosYaw = Mth.cos(yawRadians);
        centerX = player.getX();
        centerY = player.getY();
        centerZ = player.getZ();

        for (PartDef part : bodyParts(slim)) {
            // Ceiling division keeps edge cells that are narrower than 2 px. A 3 px slim arm gives
            // two columns, 2 px and 1 px wide.
            int cols = (int) Math.ceil(part.widthPx() / ASH_CELL_PX);
            int rows = (int) Math.ceil(part.heightPx() / ASH_CELL_PX);
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    float cellWidth = Math.min(ASH_CELL_PX, part.widthPx() - col * ASH_CELL_PX);
                    float cellHeight = Math.min(ASH_CELL_PX, part.heightPx() - row * ASH_CELL_PX);
                    // Centre of the cell in model pixels, relative to the feet, using the cell's
                    // actual width and height.
                    localX = part.centerXPx() - part.widthPx() * 0.5f + col * ASH_CELL_PX + cellWidth * 0.5f;
                    localY = part.centerYPx() - part.heightPx() * 0.5f + row * ASH_CELL_PX + cellHeight * 0.5f;
                    // Adding depth skips the side strip of the box unwrap and lands on the front
                    // face. v is counted from the bottom, so row 0 samples the lowest pixels. For
                    // the body row 0: v0 = 16 + 4 + (12 − 2 − 0) = 30.
                    float u0 = part.u() + part.depthPx() + col * ASH_CELL_PX;
                    float v0 = part.v() + part.depthPx() + (part.heightPx() - cellHeight - row * ASH_CELL_PX);
                    float o0 = part.overlayU() + part.depthPx() + col * ASH_CELL_PX;
                    float oV0 = part.overlayV() + part.depthPx() + (part.heightPx() - cellHeight - row * ASH_CELL_PX);
                    // Height over the 32 px model plus jitter. Feet cells get about 0.03, the top
                    // of the head about 0.97, so with the 0.55 sweep the head goes last, near 53%
                    // of the duration.
                    float threshold = Mth.clamp(localY / span
                            + (random.nextFloat() - 0.5f) * ASH_DETACH_JITTER, 0f, 1f);
                    // Depth is capped at 4 px so cells from deep parts stay roughly cube-shaped.
                    cubes.add(new AshCube(
                            centerX - (localX * PIXEL * cosYaw), centerY + localY * PIXEL, centerZ - (localX * PIXEL * sinYaw),
                            cellWidth * PIXEL * 0.5f, cellHeight * PIXEL * 0.5f, Math.min(part.depthPx(), ASH_CELL_PX * 2f) * PIXEL * 0.5f,
                            u0, v0, u0 + cellWidth, v0 + cellHeight,
                            o0, oV0, o0 + cellWidth, oV0 + cellHeight,
                            threshold, random.nextFloat() * (float) (Math.PI * 2D),
                            random.nextLong(ASH_LIFE_MIN_MS, ASH_LIFE_MAX_MS)));
                }
            }
        }

        // vento na direção do olhar do player, com desvio de até 20 graus
        Vec3 windSource = mc.player != null ? mc.player.getLookAngle() : new Vec3(0.0D, 0.0D, 1.0D);
        double windAngle = Math.atan2(windSource.z, windSource.x) + random.nextDouble(-0.3490658503988659D, 0.3490658503988659D);
        data = new Disintegration(player.getId(), skin.body().texturePath(), player.getY(),
                System.currentTimeMillis(), List.<Fragment>of(), List.<Spark>of(), Kind.DISINTEGRATE, centerX, centerY, centerZ, random.nextFloat() * 100f, List.of(), slim, player.yBodyRot);
        data.ashCubes = cubes;
        // Must be mutable because spawnGrains appends to it during rendering.
        data.grains = new ArrayList<>();
        data.windX = Math.cos(windAngle);
        data.windZ = Math.sin(windAngle);
        active.put(player.getId(), data);
    }

    /**
     * Releases every cube whose threshold the sweep has passed into grains, then draws the
     * remaining cubes with a glowing edge tint near the detach line. After that it integrates the
     * grains with wind turbulence and drag and draws them as camera-facing squares that fade and
     * shrink.
     */
    private void renderDisintegrate(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Camera camera, Vec3 camPos, float progress, float dt, long now) {
        float power = 0f;
        double time = 0D;
        power = powerSetting.getCurrent();
        float detachProgress = Mth.clamp(progress / ASH_SWEEP_END_PROGRESS, 0f, 1f);

        // Light is sampled once, one block above the feet, and shared by all cubes of this effect.
        int light = LightCoordsUtil.getLightCoords(mc.level,
                BlockPos.containing(data.centerX, data.centerY + 1.0D, data.centerZ));

        ThreadLocalRandom random = ThreadLocalRandom.current();
        time = now / 1_000D;
        for (AshCube ashCube : data.ashCubes) {
            // A cube is released once the sweep passes its threshold and is marked consumed so it
            // never spawns grains again.
            if (ashCube.consumed || detachProgress < ashCube.detachThreshold) {
                continue;
            }
            ashCube.consumed = true;
            spawnGrains(data, ashCube, power, random, now);
        }

        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(data.skin), (pose, vc) -> {
            float remaining = 0f;
            int tint = 0;
            float localX = 0f;
            float localY = 0f;
            float localZ = 0f;
            for (AshCube ashCube : data.ashCubes) {
                if (ashCube.consumed) {
                    continue;
                }
                // Only unconsumed cubes are drawn here, so remaining is positive. Within 0.07 of
                // detaching the colour moves from white toward the ember tint: remaining 0.035
                // mixes halfway.
                remaining = ashCube.detachThreshold - detachProgress;
                tint = WHITE;
                if (remaining < ASH_EDGE_TINT_WINDOW) {
                    int edgeTint = mixRgb(OPAQUE_WHITE, ASH_EDGE_TINT,
                            1f - Mth.clamp(remaining / ASH_EDGE_TINT_WINDOW, 0f, 1f));
                    tint = edgeTint | 0xFF000000;
                }
                localX = (float) (ashCube.baseX - camPos.x);
                localY = (float) (ashCube.baseY - camPos.y);
                localZ = (float) (ashCube.baseZ - camPos.z);
                // Each cube is drawn twice: the skin's base layer, then the slightly larger outer
                // layer.
                drawTexturedCube(vc, pose, ashCube, tint, light, false, localX, localY, localZ);
                drawTexturedCube(vc, pose, ashCube, tint, light, true, localX, localY, localZ);
            }
        });

        if (data.grains.isEmpty()) {
            return;
        }

        // Camera right and up vectors are copied into locals before the grain lambda, because the
        // scratch vectors are shared with other render paths.
        Quaternionf camQuat = camera.rotation();
        Vector3f billRight = camQuat.transform(1f, 0f, 0f, scratchRight);
        Vector3f billUp = camQuat.transform(0f, 1f, 0f, scratchUp);
        float rightX = billRight.x;
        float rightY = billRight.y;
        float rightZ = billRight.z;
        float upX = billUp.x;
        float upY = billUp.y;
        float upZ = billUp.z;
        for (SandGrain grain : data.grains) {
            if (grain.dead) {
                continue;
            }
            // Grains past their lifetime are flagged dead and stay in the list without further
            // updates.
            if (now - grain.bornMs >= grain.lifeMs) {
                grain.dead = true;
                continue;
            }
            // Turbulence follows wall-clock time with a per-grain phase, so neighbouring grains
            // sway differently.
            grain.velX += Math.sin(time * 3.1D + grain.phase) * ASH_TURBULENCE * dt;
            grain.velZ += Math.cos(time * 2.7D + grain.phase) * ASH_TURBULENCE * dt;
            grain.velX *= ASH_DRAG;
            grain.velY *= ASH_DRAG;
            grain.velZ *= ASH_DRAG;
            grain.x += grain.velX * dt;
            grain.y += grain.velY * dt;
            grain.z += grain.velZ * dt;
        }

        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColor(), (pose, vc) -> {
            float age = 0f;
            float alphaFactor = 0f;
            int alpha = 0;
            int color = 0;
            float size = 0f;
            float cx = 0f;
            float cy = 0f;
            float cz = 0f;
            float rx = 0f;
            float ry = 0f;
            float rz = 0f;
            float ux = 0f;
            float uy = 0f;
            float uz = 0f;
            for (SandGrain grain : data.grains) {
                if (grain.dead) {
                    continue;
                }
                // Age is the fraction of the grain's life. Alpha stays full until 45% and then
                // falls linearly, reaching half at about 72%.
                age = (float) (now - grain.bornMs) / grain.lifeMs;
                alphaFactor = age <= ASH_FADE_START
                        ? 1f : 1f - (age - ASH_FADE_START) / (1f - ASH_FADE_START);
                alpha = Mth.clamp((int) (alphaFactor * 255f), 0, 255);
                if (alpha == 0) {
                    continue;
                }
                color = (alpha << 24) | grain.rgb;
                // Size shrinks linearly to half by the end of life.
                size = grain.size * (1f - age * 0.5f);
                cx = (float) (grain.x - camPos.x);
                cy = (float) (grain.y - camPos.y);
                cz = (float) (grain.z - camPos.z);
                rx = rightX * size;
                ry = rightY * size;
                rz = rightZ * size;
                ux = upX * size;
                uy = upY * size;
                uz = upZ * size;
                // Each square is emitted twice with opposite winding, so it is visible from both
                // sides.
                vc.addVertex(cx - rx - ux, cy - ry - uy, cz - rz - uz).setColor(color);
                vc.addVertex(cx + rx - ux, cy + ry - uy, cz + rz - uz).setColor(color);
                vc.addVertex(cx + rx + ux, cy + ry + uy, cz + rz + uz).setColor(color);
                vc.addVertex(cx - rx + ux, cy - ry + uy, cz - rz + uz).setColor(color);
                vc.addVertex(cx - rx + ux, cy - ry + uy, cz - rz + uz).setColor(color);
                vc.addVertex(cx + rx + ux, cy + ry + uy, cz + rz + uz).setColor(color);
                vc.addVertex(cx + rx - ux, cy + ry - uy, cz + rz - uz).setColor(color);
                vc.addVertex(cx - rx - ux, cy - ry - uy, cz - rz - uz).setColor(color);
            }
        });
    }

    /**
     * Turns one cube into four grains scattered around its centre. Their speed along the wind
     * direction is scaled by Power, they get a small sideways spread and upward lift, and each
     * picks a random colour between the light and dark dust tones.
     */
    private void spawnGrains(Disintegration data, AshCube cube, float power, ThreadLocalRandom random, long now) {
        SandGrain grain = null;
        double speed = 0.0D;
        for (int i = 0; i < GRAINS_PER_CUBE; i++) {
            grain = new SandGrain();
            grain.x = cube.baseX + random.nextDouble(-GRAIN_SPAWN_JITTER, GRAIN_SPAWN_JITTER);
            grain.y = cube.baseY + random.nextDouble(-GRAIN_SPAWN_JITTER, GRAIN_SPAWN_JITTER);
            grain.z = cube.baseZ + random.nextDouble(-GRAIN_SPAWN_JITTER, GRAIN_SPAWN_JITTER);
            speed = ASH_WIND_SPEED * power * random.nextDouble(0.7D, 1.6D);
            grain.velX = data.windX * speed + random.nextDouble(-0.3D, 0.3D);
            grain.velY = ASH_LIFT_SPEED * power * random.nextDouble(0.5D, 1.5D);
            grain.velZ = data.windZ * speed + random.nextDouble(-0.3D, 0.3D);
            grain.size = (float) random.nextDouble(GRAIN_MIN_SIZE, GRAIN_MAX_SIZE);
            grain.rgb = mixRgb(GRAIN_COLOR_LIGHT, GRAIN_COLOR_DARK, random.nextFloat());
            grain.phase = random.nextFloat() * (float) (Math.PI * 2D);
            grain.bornMs = now;
            grain.lifeMs = random.nextLong(ASH_LIFE_MIN_MS, ASH_LIFE_MAX_MS);
            data.grains.add(grain);
        }
    }

    /**
     * Axis-aligned box around the given camera-relative centre. The same UV rectangle is applied
     * to all six faces. The overlay pass grows every half-extent by 0.25 px and switches to the
     * outer-layer UVs.
     */
    private void drawTexturedCube(VertexConsumer consumer, PoseStack.Pose pose, AshCube cube, int tint, int light,
                                  boolean overlayLayer, float baseX, float baseY, float baseZ) {
        float dilation = 0f;
        float half0 = 0f;
        float half1 = 0f;
        float half2 = 0f;
        float minX = 0f;
        float minY = 0f;
        float minZ = 0f;
        float maxX = 0f;
        float maxY = 0f;
        float maxZ = 0f;
        float u0 = 0f;
        float v0 = 0f;
        float u1 = 0f;
        float v1 = 0f;

        dilation = overlayLayer ? PIXEL * OVERLAY_DILATION_PX : 0f;
        half0 = cube.halfX + dilation;
        half1 = cube.halfY + dilation;
        half2 = cube.halfZ + dilation;
        u0 = overlayLayer ? cube.overlayU0 : cube.u0;
        v0 = overlayLayer ? cube.overlayV0 : cube.v0;
        u1 = overlayLayer ? cube.overlayU1 : cube.u1;
        v1 = overlayLayer ? cube.overlayV1 : cube.v1;

        minX = baseX - half0;
        maxX = baseX + half0;
        minY = baseY - half1;
        maxY = baseY + half1;
        minZ = baseZ - half2;
        maxZ = baseZ + half2;

        quad(consumer, pose, tint, light, 0f, 0f, 1f, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, u0, v0, u1, v1);
        quad(consumer, pose, tint, light, 0f, 0f, -1f, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, u0, v0, u1, v1);
        quad(consumer, pose, tint, light, 1f, 0f, 0f, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, u0, v0, u1, v1);
        quad(consumer, pose, tint, light, -1f, 0f, 0f, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, u0, v0, u1, v1);
        quad(consumer, pose, tint, light, 0f, 1f, 0f, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, u0, v0, u1, v1);
        quad(consumer, pose, tint, light, 0f, -1f, 0f, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, u0, v0, u1, v1);
    }

    /**
     * Channel-wise interpolation: t = 0 gives from, t = 1 gives to. The result carries no alpha
     * byte.
     */
    private static int mixRgb(int from, int to, float t) {
        int red = Mth.lerpInt(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int green = Mth.lerpInt(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int blue = Mth.lerpInt(t, from & 0xFF, to & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The arm width depends on the skin model. Each arm centre sits 4 px plus half its width from
     * the middle, 6 px for classic and 5.5 px for slim, so it touches the 8 px-wide body.
     */
    private static PartDef[] bodyParts(boolean slim) {

        float armWidth = 0f;
        float armAttachGap = 0f;
        PartDef rightArm = null;
        PartDef leftArm = null;
        armWidth = slim ? 3f : 4f;
        armAttachGap = 4f + armWidth * 0.5f;
        rightArm = new PartDef(armWidth, 12f, 4f, 40, 16, 40, 32, -armAttachGap, 18f);
        leftArm = new PartDef(armWidth, 12f, 4f, 32, 48, 48, 48, armAttachGap, 18f);
        return new PartDef[]{HEAD, BODY, rightArm, leftArm, RIGHT_LEG, LEFT_LEG};
    }

    /**
     * Records an explosion at 55% of body height (0.99 blocks for a 1.8-tall player). It launches
     * Sparks count sparks and, if enabled, the blood drops from that point.
     */
    private void captureExplosion(AbstractClientPlayer player) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float power = powerSetting.getCurrent();
        double centerX = 0.0D;
        double centerY = 0.0D;
        double centerZ = 0.0D;
        centerX = player.getX();
        centerY = player.getY() + player.getBbHeight() * BLAST_CENTER_HEIGHT_FACTOR;
        centerZ = player.getZ();
        int sparkCount = 0;
        sparkCount = (int) sparkCountSetting.getCurrent();
        List<Spark> state = new ArrayList<>(sparkCount);
        for (int i = 0; i < sparkCount; i++) {
            Spark spark = new Spark();
            double yawAngle = 0.0D;
            double upwardBias = 0.0D;
            double horizontalScale = 0.0D;
            double speed = 0.0D;
            yawAngle = random.nextDouble(Math.PI * 2D);
            // The vertical component is drawn from [-0.25, 1), so most sparks go up.
            // horizontalScale keeps each direction unit length before speed is applied.
            upwardBias = random.nextDouble(-0.25D, 1.0D);
            horizontalScale = Math.sqrt(Math.max(0.0D, 1.0D - upwardBias * upwardBias));
            speed = power * random.nextDouble(2.5D, 9.0D);

            spark.x = centerX;
            spark.y = centerY;
            spark.z = centerZ;
            spark.velX = Math.cos(yawAngle) * horizontalScale * speed;
            spark.velY = upwardBias * speed;
            spark.velZ = Math.sin(yawAngle) * horizontalScale * speed;
            spark.size = (float) random.nextDouble(0.012D, 0.035D);
            spark.lifeFactor = (float) random.nextDouble(0.35D, 1.0D);

            state.add(spark);
        }
        long startMillis = System.currentTimeMillis();
        // slim and bodyYaw are placeholders here because the explosion path never draws a body.
        Disintegration data = new Disintegration(player.getId(), player.getSkin().body().texturePath(), player.getY(),
                startMillis, List.<Fragment>of(), state, Kind.EXPLOSION,
                centerX, centerY, centerZ, random.nextFloat() * 100f, List.of(), false, 0f);
        if (bloodSetting.isEnabled()) {
            data.blood = spawnBlood(centerX, centerY, centerZ, power, random, startMillis);
        }
        active.put(player.getId(), data);
    }

    /**
     * Same cone sampling as the sparks but with a lower floor, producing a fixed 48 drops whose
     * darkness and lifetime are randomized.
     */
    private static List<BloodDrop> spawnBlood(double centerX, double centerY, double centerZ, float power,
                                              ThreadLocalRandom random, long startMillis) {
        BloodDrop drop = null;
        double yawAngle = 0.0D;
        double upwardBias = 0.0D;
        double horizontalScale = 0.0D;
        double speed = 0.0D;
        List<BloodDrop> drops = new ArrayList<>(BLOOD_PER_BLAST);

        for (int i = 0; i < BLOOD_PER_BLAST; i++) {
            drop = new BloodDrop();
            yawAngle = random.nextDouble(Math.PI * 2D);
            upwardBias = random.nextDouble(BLOOD_UP_MIN, 1.0D);
            horizontalScale = Math.sqrt(Math.max(0.0D, 1.0D - upwardBias * upwardBias));
            speed = power * random.nextDouble(BLOOD_MIN_SPEED, BLOOD_MAX_SPEED);

            drop.x = centerX;
            drop.y = centerY;
            drop.z = centerZ;
            drop.velX = Math.cos(yawAngle) * horizontalScale * speed;
            drop.velY = upwardBias * speed;
            drop.velZ = Math.sin(yawAngle) * horizontalScale * speed;
            drop.size = (float) random.nextDouble(BLOOD_MIN_SIZE, BLOOD_MAX_SIZE);
            drop.rgb = mixRgb(BLOOD_COLOR_BRIGHT, BLOOD_COLOR_DARK, random.nextFloat());
            drop.bornMs = startMillis;
            drop.lifeMs = random.nextLong(BLOOD_LIFE_MIN_MS, BLOOD_LIFE_MAX_MS);
            drops.add(drop);
        }
        return drops;
    }

    /**
     * Records a lightning strike at half body height. It builds three bolt shapes from drifting
     * points 26 blocks above, launches sparks that are fewer and shorter-lived than explosion
     * sparks, flashes the sky and, if enabled, plays thunder and impact sounds at the strike.
     */
    private void captureLightning(AbstractClientPlayer player) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        float power = powerSetting.getCurrent();
        double centerX = 0.0D;
        double centerY = 0.0D;
        double centerZ = 0.0D;
        centerX = player.getX();
        centerY = player.getY() + player.getBbHeight() * IMPACT_HEIGHT_FACTOR;
        centerZ = player.getZ();

        List<List<BoltLine>> boltVariants = new ArrayList<>(BOLT_VARIANTS);
        List<BoltLine> boltLines = null;
        for (int i = 0; i < BOLT_VARIANTS; i++) {
            boltLines = new ArrayList<>();
            buildBolt(boltLines, random,
                    centerX + random.nextDouble(-BOLT_START_DRIFT, BOLT_START_DRIFT), centerY + BOLT_HEIGHT,
                    centerZ + random.nextDouble(-BOLT_START_DRIFT, BOLT_START_DRIFT),
                    centerX, centerY, centerZ, BOLT_SUBDIVISIONS, 1f, BOLT_BRANCHES);
            boltVariants.add(boltLines);
        }

        int sparkCount = 0;
        // 70% of the Sparks setting, truncated: 75 becomes 52.
        sparkCount = (int) (sparkCountSetting.getCurrent() * 0.7f);
        List<Spark> sparks = new ArrayList<>(sparkCount);
        for (int i = 0; i < sparkCount; i++) {
            Spark spark = new Spark();
            double yawAngle = 0.0D;
            double upwardBias = 0.0D;
            double horizontalScale = 0.0D;
            double speed = 0.0D;
            yawAngle = random.nextDouble(Math.PI * 2D);
            upwardBias = random.nextDouble(0.0D, 1.0D);
            horizontalScale = Math.sqrt(Math.max(0.0D, 1.0D - upwardBias * upwardBias));
            speed = power * random.nextDouble(1.5D, 6.0D);

            spark.x = centerX;
            spark.y = centerY;
            spark.z = centerZ;
            spark.velX = Math.cos(yawAngle) * horizontalScale * speed;
            spark.velY = upwardBias * speed;
            spark.velZ = Math.sin(yawAngle) * horizontalScale * speed;
            spark.size = (float) random.nextDouble(0.01D, 0.03D);
            spark.lifeFactor = (float) random.nextDouble(0.2D, 0.6D);

            sparks.add(spark);
        }

        if (mc.level != null) {
            mc.level.setSkyFlashTime(SKY_FLASH_TICKS);
        }
        if (thunderSetting.isEnabled() && mc.level != null) {
            mc.level.playLocalSound(centerX, centerY, centerZ, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.WEATHER, THUNDER_VOLUME, 0.8f + random.nextFloat() * 0.2f, false);
            mc.level.playLocalSound(centerX, centerY, centerZ, SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.WEATHER, THUNDER_VOLUME, 0.5f + random.nextFloat() * 0.2f, false);
        }

        active.put(player.getId(), new Disintegration(player.getId(), player.getSkin().body().texturePath(),
                player.getY(), System.currentTimeMillis(), List.<Fragment>of(), sparks,
                Kind.LIGHTNING, centerX, centerY, centerZ, random.nextFloat() * 100f, boltVariants, player.getSkin().model() == PlayerModelType.SLIM, player.yBodyRot));
    }

    /**
     * Recursive bolt builder. It fixes the two endpoints, fills the midpoints with
     * displaceMidpoints and adds the line, then grows branches from random points in the middle
     * half that head sideways and down at 0.45 times the parent intensity.
     */
    private static void buildBolt(List<BoltLine> lines, ThreadLocalRandom random,
                                  double x0, double y0, double z0, double x1, double y1, double z1,
                                  int depth, float intensity, int branchBudget) {
        int segments = 0;
        float[] points = null;
        int last = 0;
        double length = 0D;
        // depth is a power of two exponent: depth 6 gives 64 segments and a float array of 65 × 3.
        segments = 1 << depth;
        points = new float[(segments + 1) * 3];
        points[0] = (float) x0;
        points[1] = (float) y0;
        points[2] = (float) z0;
        last = segments * 3;
        points[last] = (float) x1;
        points[last + 1] = (float) y1;
        points[last + 2] = (float) z1;
        displaceMidpoints(points, 0, segments, random, (float) Math.sqrt(squaredDistance(x0, y0, z0, x1, y1, z1)) * BOLT_JITTER);
        lines.add(new BoltLine(points, intensity));

        // Depth below 3 stops branching. With fewer than 8 segments the middle-half index range
        // would be too small to pick from.
        if (branchBudget <= 0 || depth < 3) {
            return;
        }
        int branchCount = 1 + random.nextInt(branchBudget);
        for (int i = 0; i < branchCount; i++) {
            // For 64 segments this picks a point index from 16 to 47, keeping branches away from
            // both ends.
            int segmentIndex = segments / 4 + random.nextInt(segments / 2);
            double startX = points[segmentIndex * 3];
            double startY = points[segmentIndex * 3 + 1];
            double startZ = points[segmentIndex * 3 + 2];
            // Branch length is 25 to 50% of the distance from the branch point to the strike
            // centre. The branch drops by 50 to 100% of that length while moving 0.8 of it
            // sideways.
            length = Math.sqrt(squaredDistance(startX, startY, startZ, x1, y1, z1)) * random.nextDouble(0.25D, 0.5D);
            double yawAngle = random.nextDouble(Math.PI * 2D);
            buildBolt(lines, random, startX, startY, startZ,
                    startX + Math.cos(yawAngle) * length * 0.8D,
                    startY - length * random.nextDouble(0.5D, 1.0D),
                    startZ + Math.sin(yawAngle) * length * 0.8D,
                    depth - 2, intensity * 0.45f, branchBudget - 2);
        }
    }

    /**
     * Midpoint displacement: the point halfway between start and end is set to their average plus
     * random jitter (vertical jitter scaled by 0.4), then both halves recurse with 0.55 of the
     * jitter until the gap is a single segment.
     */
    private static void displaceMidpoints(float[] points, int start, int end, ThreadLocalRandom random, float jitter) {
        int middle = 0;
        if (end - start < 2) {
            return;
        }
        middle = (start + end) / 2;
        points[middle * 3] = (points[start * 3] + points[end * 3]) * 0.5f
                + (float) random.nextDouble(-jitter, jitter);
        points[middle * 3 + 1] = (points[start * 3 + 1] + points[end * 3 + 1]) * 0.5f
                + (float) random.nextDouble(-jitter, jitter) * 0.4f;
        points[middle * 3 + 2] = (points[start * 3 + 2] + points[end * 3 + 2]) * 0.5f
                + (float) random.nextDouble(-jitter, jitter);
        displaceMidpoints(points, start, middle, random, jitter * 0.55f);
        displaceMidpoints(points, middle, end, random, jitter * 0.55f);
    }

    private static double squaredDistance(double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Steps PARTS fragments by dt. Shatter adds gravity and floor contact; Ascend fragments just
     * move and spin at constant velocity.
     */
    private void simulate(Disintegration data, float dt, boolean shatter, boolean bounce) {
        float half = 0f;
        double minY = 0.0D;
        for (Fragment fragment : data.fragments) {
            if (shatter) {
                fragment.velY -= GRAVITY * dt;
            }
            fragment.x += fragment.velX * dt;
            fragment.y += fragment.velY * dt;
            fragment.z += fragment.velZ * dt;
            fragment.angle += fragment.angularSpeed * dt;

            if (!shatter) {
                continue;
            }

            // Half of the part's smallest dimension is used as the contact radius, 0.25 blocks for
            // the head. Fragments then rest near the floor however they are rotated.
            half = Math.min(fragment.part.heightPx(), Math.min(fragment.part.widthPx(), fragment.part.depthPx())) * PIXEL * 0.5f;
            minY = data.groundY + half;
            // Only downward motion below the floor counts as contact, so a fragment already moving
            // up after a bounce is not caught again.
            if (fragment.y < minY && fragment.velY < 0D) {
                fragment.y = minY;
                if (bounce) {
                    fragment.velY = -fragment.velY * BOUNCE_RESTITUTION;
                    fragment.velX *= BOUNCE_FRICTION;
                    fragment.velZ *= BOUNCE_FRICTION;
                    fragment.angularSpeed *= 0.6f;
                } else {
                    fragment.velX = 0D;
                    fragment.velY = 0D;
                    fragment.velZ = 0D;
                    fragment.angularSpeed = 0f;
                }
            }
        }
    }

    /**
     * Draws each fragment as a base box and a slightly larger outer-layer box, translated to its
     * camera-relative position, rotated about its axis and shrunk for Ascend. All fragments share
     * one alpha for the effect.
     */
    private void render(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Vec3 camPos, float progress, boolean shatter) {
        float fadeStart = 0f;
        float alphaFactor = 0f;
        int alpha = 0;
        float shrink = 0f;
        RenderType renderType = null;
        BlockPos sampleAt = null;
        float radianAngle = 0f;

        fadeStart = shatter ? SHATTER_FADE_START : ASCEND_FADE_START;
        // Shatter at progress 0.8: 1 − 0.2/0.4 = 0.5, so alpha is 127.
        alphaFactor = progress <= fadeStart ? 1f : 1f - (progress - fadeStart) / (1f - fadeStart);
        alpha = Mth.clamp((int) (alphaFactor * 255f), 0, 255);
        if (alpha == 0) {
            return;
        }
        int argb = (alpha << 24) | OPAQUE_WHITE;
        // Ascend fragments shrink to 0.65 of full size at the end; Shatter keeps full size.
        shrink = shatter ? 1f : 1f - progress * ASCEND_SHRINK;
        renderType = RenderTypes.entityTranslucent(data.skin);

        for (Fragment fragment : data.fragments) {
            // Light is sampled at each fragment's own block, so parts that fly into shade darken.
            sampleAt = BlockPos.containing(fragment.x, fragment.y, fragment.z);
            int light = LightCoordsUtil.getLightCoords(mc.level, sampleAt);
            poseStack.pushPose();
            poseStack.translate(fragment.x - camPos.x, fragment.y - camPos.y, fragment.z - camPos.z);
            radianAngle = fragment.angle;
            poseStack.mulPose(scratchQuat.rotationAxis(radianAngle, fragment.axisX, fragment.axisY, fragment.axisZ));
            poseStack.scale(shrink, shrink, shrink);

            PartDef part = fragment.part;
            float halfW = part.widthPx() * PIXEL * 0.5f;
            float halfH = part.heightPx() * PIXEL * 0.5f;
            float halfD = part.depthPx() * PIXEL * 0.5f;
            collector.submitCustomGeometry(poseStack, renderType, (pose, consumer) -> {
                drawBox(consumer, pose, halfW, halfH, halfD, part.u(), part.v(),
                        part.widthPx(), part.heightPx(), part.depthPx(), argb, light);
                drawBox(consumer, pose, halfW + PIXEL * OVERLAY_DILATION_PX, halfH + PIXEL * OVERLAY_DILATION_PX, halfD + PIXEL * OVERLAY_DILATION_PX,
                        part.overlayU(), part.overlayV(), part.widthPx(), part.heightPx(), part.depthPx(), argb, light);
            });
            poseStack.popPose();
        }
    }

    /**
     * Box centred on the current pose. u0..u4 are the column edges and v0..v2 the row edges of the
     * standard box unwrap, which starts at (u, v) and is depth + width + depth + width wide and
     * depth + height tall. The top and bottom faces take the two width-wide cells in the top row.
     */
    private void drawBox(VertexConsumer consumer, PoseStack.Pose pose, float halfW, float halfH, float halfD,
                         int u, int v, float width, float height, float depth, int argb, int light) {
        float u0 = 0f;
        float u1 = 0f;
        float u2 = 0f;
        float u3 = 0f;
        float u4 = 0f;
        float v0 = 0f;
        float v1 = 0f;
        float v2 = 0f;

        u0 = u;
        u1 = u + depth;
        u2 = u + depth + width;
        u3 = u + depth + width + depth;
        u4 = u + depth + width + depth + width;

        v0 = v;
        v1 = v + depth;
        v2 = v + depth + height;

        quad(consumer, pose, argb, light, 0f, 0f, 1f, -halfW, -halfH, halfD, halfW, -halfH, halfD, halfW, halfH, halfD, -halfW, halfH, halfD, u3, v1, u4, v2);
        quad(consumer, pose, argb, light, 0f, 0f, -1f, halfW, -halfH, -halfD, -halfW, -halfH, -halfD, -halfW, halfH, -halfD, halfW, halfH, -halfD, u1, v1, u2, v2);
        quad(consumer, pose, argb, light, 1f, 0f, 0f, halfW, -halfH, halfD, halfW, -halfH, -halfD, halfW, halfH, -halfD, halfW, halfH, halfD, u2, v1, u3, v2);
        quad(consumer, pose, argb, light, -1f, 0f, 0f, -halfW, -halfH, -halfD, -halfW, -halfH, halfD, -halfW, halfH, halfD, -halfW, halfH, -halfD, u0, v1, u1, v2);
        quad(consumer, pose, argb, light, 0f, 1f, 0f, -halfW, halfH, halfD, halfW, halfH, halfD, halfW, halfH, -halfD, -halfW, halfH, -halfD, u1, v0, u1 + width, v1);
        quad(consumer, pose, argb, light, 0f, -1f, 0f, -halfW, -halfH, -halfD, halfW, -halfH, -halfD, halfW, -halfH, halfD, -halfW, -halfH, halfD, u1 + width, v0, u1 + width * 2f, v1);
    }

    /**
     * Emits one textured, lit quad. Pixel UVs are divided by 64. The first two vertices receive
     * maxV, so callers list the lower edge first to keep the texture upright.
     */
    private void quad(VertexConsumer consumer, PoseStack.Pose pose, int argb, int light,
                      float normalX, float normalY, float normalZ,
                      float x0, float y0, float z0,
                      float x1, float y1, float z1,
                      float x2, float y2, float z2,
                      float x3, float y3, float z3,
                      float u0, float v0, float u1, float v1) {
        float minU = 0f;
        float minV = 0f;
        float maxU = 0f;
        float maxV = 0f;
        minU = u0 / TEXTURE_SIZE;
        minV = v0 / TEXTURE_SIZE;
        maxU = u1 / TEXTURE_SIZE;
        maxV = v1 / TEXTURE_SIZE;

        consumer.addVertex(pose, x0, y0, z0).setColor(argb).setUv(minU, maxV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, x1, y1, z1).setColor(argb).setUv(maxU, maxV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, x2, y2, z2).setColor(argb).setUv(maxU, minV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(pose, x3, y3, z3).setColor(argb).setUv(minU, minV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Sparks fall, lose speed, and die the first time they move downward within 0.02 blocks of the
     * victim's feet height.
     */
    private void simulateSparks(Disintegration data, float dt) {
        float damp = 0f;
        for (Spark spark : data.sparks) {
            if (spark.dead) {
                continue;
            }
            spark.velY -= SPARK_GRAVITY * dt;
            damp = SPARK_DRAG;
            spark.velX *= damp;
            spark.velY *= damp;
            spark.velZ *= damp;
            spark.x += spark.velX * dt;
            spark.y += spark.velY * dt;
            spark.z += spark.velZ * dt;
            if (spark.y < data.groundY + 0.02D && spark.velY < 0D) {
                spark.dead = true;
            }
        }
    }

    /**
     * Blood and spark geometry go to the collector, while the shader card is drawn immediately
     * inside renderBlastCard.
     */
    private void renderExplosion(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Camera camera, Vec3 camPos, float progress, long durationMs, long now) {
        float blastPower = 0f;

        blastPower = powerSetting.getCurrent();
        int blastTint = blastTint(Kind.EXPLOSION);
        renderBlood(data, poseStack, collector, camera, camPos, now);
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.glow(), (pose, consumer) -> renderSparks(data, consumer, camPos, progress, blastTint));
        renderBlastCard(data, camera, camPos, progress, durationMs, BLAST_QUAD_HALF_SIZE * blastPower, blastTint);
    }

    /**
     * Airborne drops get gravity and drag. A drop that comes down to splat height freezes there
     * and is skipped from then on.
     */
    private void simulateBlood(Disintegration data, float dt, long now) {
        float damp = 0f;
        for (BloodDrop drop : data.blood) {
            if (drop.dead || drop.landed) {
                continue;
            }
            drop.velY -= BLOOD_GRAVITY * dt;
            damp = BLOOD_DRAG;
            drop.velX *= damp;
            drop.velY *= damp;
            drop.velZ *= damp;
            drop.x += drop.velX * dt;
            drop.y += drop.velY * dt;
            drop.z += drop.velZ * dt;
            if (drop.y <= data.groundY + BLOOD_SPLAT_Y_OFFSET && drop.velY < 0D) {
                drop.landed = true;
                drop.y = data.groundY + BLOOD_SPLAT_Y_OFFSET;
                drop.velX = 0D;
                drop.velY = 0D;
                drop.velZ = 0D;
            }
        }
    }

    /**
     * Expiry is checked before geometry is submitted. Inside the lambda, landed drops become flat
     * splats and airborne drops become camera-facing quads stretched along their velocity.
     */
    private void renderBlood(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Camera camera, Vec3 camPos, long now) {
        if (data.blood.isEmpty()) {
            return;
        }
        Quaternionf quaternionf = camera.rotation();
        Vector3f vector3f = quaternionf.transform(1f, 0f, 0f, scratchRight);
        Vector3f vector3f1 = quaternionf.transform(0f, 1f, 0f, scratchUp);
        float ax = vector3f.x;
        float ay = vector3f.y;
        float az = vector3f.z;
        float ox = vector3f1.x;
        float oy = vector3f1.y;
        float oz = vector3f1.z;

        for (BloodDrop drop : data.blood) {
            if (!drop.dead && now - drop.bornMs >= drop.lifeMs) {
                drop.dead = true;
            }
        }

        collector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColor(), (pose, consumer) -> {
            float cx = 0f;
            float cy = 0f;
            float cz = 0f;
            float streakX = 0f;
            float streakY = 0f;
            float streakZ = 0f;
            float rx = 0f;
            float ry = 0f;
            float rz = 0f;
            float ux = 0f;
            float uy = 0f;
            float uz = 0f;

            for (BloodDrop drop : data.blood) {
                if (drop.dead) {
                    continue;
                }
                float lifeFactorAlt = (float) (now - drop.bornMs) / drop.lifeMs;
                float fadeAlpha = lifeFactorAlt <= BLOOD_FADE_START
                        ? 1f : 1f - (lifeFactorAlt - BLOOD_FADE_START) / (1f - BLOOD_FADE_START);
                int alphaByteLocal = Mth.clamp((int) (fadeAlpha * 255f), 0, 255);
                if (alphaByteLocal == 0) {
                    continue;
                }
                int colorLocal = (alphaByteLocal << 24) | drop.rgb;

                cx = (float) (drop.x - camPos.x);
                cy = (float) (drop.y - camPos.y);
                cz = (float) (drop.z - camPos.z);

                // Splats are horizontal squares at the frozen drop height, facing up whatever the
                // camera angle.
                if (drop.landed) {
                    float patchRadius = drop.size * BLOOD_SPLAT_SCALE;
                    emitDoubleSidedQuad(consumer, colorLocal,
                            cx - patchRadius, cy, cz - patchRadius,
                            cx + patchRadius, cy, cz - patchRadius,
                            cx + patchRadius, cy, cz + patchRadius,
                            cx - patchRadius, cy, cz + patchRadius);
                    continue;
                }

                // The streak lengthens the up axis by the distance travelled in 0.03 s: a drop
                // moving at 7 blocks per second gets 0.21 blocks of tail.
                streakX = (float) (drop.velX * BLOOD_STREAK_SECONDS);
                streakY = (float) (drop.velY * BLOOD_STREAK_SECONDS);
                streakZ = (float) (drop.velZ * BLOOD_STREAK_SECONDS);
                rx = ax * drop.size;
                ry = ay * drop.size;
                rz = az * drop.size;
                ux = ox * drop.size + streakX;
                uy = oy * drop.size + streakY;
                uz = oz * drop.size + streakZ;

                emitDoubleSidedQuad(consumer, colorLocal,
                        cx - rx - ux, cy - ry - uy, cz - rz - uz,
                        cx + rx - ux, cy + ry - uy, cz + rz - uz,
                        cx + rx + ux, cy + ry + uy, cz + rz + uz,
                        cx - rx + ux, cy - ry + uy, cz - rz + uz);
            }
        });
    }

    /**
     * Writes the quad and then the same four vertices in reverse order, so it shows from both
     * sides.
     */
    private static void emitDoubleSidedQuad(VertexConsumer consumer, int color,
                                            float x0, float y0, float z0, float x1, float y1, float z1,
                                            float x2, float y2, float z2, float x3, float y3, float z3) {
        consumer.addVertex(x0, y0, z0).setColor(color);
        consumer.addVertex(x1, y1, z1).setColor(color);
        consumer.addVertex(x2, y2, z2).setColor(color);
        consumer.addVertex(x3, y3, z3).setColor(color);
        consumer.addVertex(x3, y3, z3).setColor(color);
        consumer.addVertex(x2, y2, z2).setColor(color);
        consumer.addVertex(x1, y1, z1).setColor(color);
        consumer.addVertex(x0, y0, z0).setColor(color);
    }

    /**
     * Sparks and the bolt share one glow submission. The ghost body follows, then the impact card,
     * whose progress is multiplied by 1.35 so its animation ends at about 74% of the duration.
     */
    private void renderLightning(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Camera camera, Vec3 camPos, float progress, long durationMs, long now) {
        float impactPower = 0f;

        impactPower = powerSetting.getCurrent();
        int blastTint = blastTint(Kind.LIGHTNING);
        collector.submitCustomGeometry(poseStack, EvoRenderTypes.glow(), (pose, consumer) -> {
            renderSparks(data, consumer, camPos, progress, blastTint);
            renderBolt(data, consumer, camPos, blastTint, now);
        });
        renderSoul(data, poseStack, collector, camPos, progress);
        renderBlastCard(data, camera, camPos, Math.min(1f, progress * 1.35f), durationMs, IMPACT_CARD_HALF_SIZE * impactPower, blastTint);
    }

    /**
     * Ghostly rising copy of the victim with orbiting wisps. Alpha fades in over the first 18% of
     * the soul fraction and out after 60%, peaking at 0.38. For example, fraction 0.8 gives 0.19,
     * about alpha 48.
     */
    private void renderSoul(Disintegration data, PoseStack poseStack, SubmitNodeCollector collector, Vec3 camPos, float progress) {
        if (progress <= SOUL_START_PROGRESS) {
            return;
        }
        float fraction = (progress - SOUL_START_PROGRESS) / (1f - SOUL_START_PROGRESS);

        float fadeIn = Mth.clamp(fraction / SOUL_FADE_IN, 0f, 1f);
        float fadeOut = 1f - Mth.clamp((fraction - SOUL_FADE_OUT_START) / (1f - SOUL_FADE_OUT_START), 0f, 1f);
        float intensity = SOUL_MAX_ALPHA * fadeIn * fadeOut;
        int alpha = Mth.clamp((int) (intensity * 255f), 0, 255);

        if (alpha == 0) {
            return;
        }
        // Quadratic ease-out: fraction 0.5 gives 0.75, so the body has risen 2.625 blocks halfway
        // through.
        float eased = 1f - (1f - fraction) * (1f - fraction);
        float rise = eased * SOUL_RISE_HEIGHT;
        float scale = Mth.lerp(fraction, 1f, SOUL_END_SCALE);
        int color = (alpha << 24) | SOUL_TINT;
        // A fixed light value for the ghost body, so it does not take on the lighting of the
        // blocks around it.
        int bodyLight = 0xF000F0;

        collector.submitCustomGeometry(poseStack, EvoRenderTypes.glow(), (pose, consumer) -> {
            for (int i = 0; i < WISP_COUNT; i++) {
                // Each wisp has a fixed base angle from the seed and its index. phase cycles from
                // 0 to 1 to raise it through 2.2 blocks, and it fades as phase grows.
                float baseAngle = data.seed + i * 2.399963f;
                float phase = (i / (float) WISP_COUNT + fraction * 0.8f) % 1f;
                float angle = baseAngle + fraction * WISP_SPIN_TURNS * (float) (Math.PI * 2D);
                float radius = 0.45f + 0.2f * Mth.sin(baseAngle * 3f + fraction * 4f);
                double px = data.centerX + Mth.cos(angle) * radius;
                double py = data.groundY + rise * 0.6f + phase * 2.2f;
                double pz = data.centerZ + Mth.sin(angle) * radius;
                // The wisp tail points along the orbit tangent, so each wisp is a short streak
                // trailing its motion.
                float dx = -Mth.sin(angle) * 0.25f;
                float dz = Mth.cos(angle) * 0.25f;
                float localAlpha = Mth.clamp(intensity * (1f - phase) * 1.6f, 0f, 1f);
                int headColor = withAlphaTint(SOUL_TINT, localAlpha);
                int tailColor = withAlphaTint(SOUL_TINT, localAlpha * 0.1f);
                emitBoltSegment(consumer, px - camPos.x, py - camPos.y, pz - camPos.z,
                        px + dx - camPos.x, py + 0.05D - camPos.y, pz + dz - camPos.z, WISP_WIDTH, headColor, tailColor);
            }
        });

        RenderType renderType = RenderTypes.entityTranslucent(data.skin);
        poseStack.pushPose();
        poseStack.translate(data.centerX - camPos.x, data.groundY + rise - camPos.y, data.centerZ - camPos.z);
        // The same yaw convention as the living body, so the ghost faces the way the victim faced.
        poseStack.mulPose(scratchQuat.rotationY((float) Math.toRadians(-data.bodyYaw) + Mth.PI));
        poseStack.translate(0f, SOUL_PIVOT_Y, 0f);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(0f, -SOUL_PIVOT_Y, 0f);

        // Only the base skin layer is drawn for the ghost, all parts in the soul colour and alpha.
        for (PartDef part : bodyParts(data.slim)) {
            poseStack.pushPose();
            poseStack.translate(part.centerXPx() * PIXEL, part.centerYPx() * PIXEL, 0f);
            collector.submitCustomGeometry(poseStack, renderType, (pose, consumer) ->
                    drawBox(consumer, pose, part.widthPx() * PIXEL * 0.5f, part.heightPx() * PIXEL * 0.5f, part.depthPx() * PIXEL * 0.5f,
                            part.u(), part.v(),
                            part.widthPx(), part.heightPx(), part.depthPx(), color, bodyLight));
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Draws one of the prebuilt bolt shapes only while the strobe sum is visible. The loop leaves
     * firstStroke at the latest strobe that has started, so the shape changes at 0, 110 and 240
     * ms. Each segment is a wide tinted glow ribbon under a thin white core.
     */
    private void renderBolt(Disintegration data, VertexConsumer consumer, Vec3 camPos, int mainTint, long now) {
        long age = now - data.startMillis;
        float strength = 0f;
        int firstStroke = 0;
        for (int i = 0; i < STROBE_STARTS_MS.length; i++) {
            if (age < STROBE_STARTS_MS[i]) {
                continue;
            }
            strength += STROBE_AMPLITUDES[i] * (float) Math.exp(-(age - STROBE_STARTS_MS[i]) / STROBE_DECAY_MS);
            firstStroke = i;
        }
        float flash = Math.min(1f, strength);
        if (flash < 0.02f || data.boltVariants.isEmpty()) {
            return;
        }
        List<BoltLine> lines = data.boltVariants.get(firstStroke % data.boltVariants.size());
        for (BoltLine line : lines) {
            // Trunk at full flash: glow width 0.3 and core 0.045. Branches at 0.45 intensity get a
            // glow of about 0.135, and their core width is floored at 0.4 of the base width.
            float glowWidth = BOLT_GLOW_WIDTH * line.intensity * (0.7f + 0.3f * flash);
            float coreWidth = BOLT_CORE_WIDTH * Math.max(0.4f, line.intensity);
            int glowTint = withAlphaTint(mainTint, 0.3f * flash * line.intensity);
            int coreTint = withAlphaTint(OPAQUE_WHITE, flash * Math.min(1f, line.intensity * 1.3f));
            int segments = line.points.length / 3 - 1;
            double ax = 0D;
            double ay = 0D;
            double az = 0D;
            double bx = 0D;
            double by = 0D;
            double bz = 0D;
            for (int i = 0; i < segments; i++) {
                ax = line.points[i * 3] - camPos.x;
                ay = line.points[i * 3 + 1] - camPos.y;
                az = line.points[i * 3 + 2] - camPos.z;
                bx = line.points[(i + 1) * 3] - camPos.x;
                by = line.points[(i + 1) * 3 + 1] - camPos.y;
                bz = line.points[(i + 1) * 3 + 2] - camPos.z;
                emitBoltSegment(consumer, ax, ay, az, bx, by, bz, glowWidth, glowTint, glowTint);
                emitBoltSegment(consumer, ax, ay, az, bx, by, bz, coreWidth, coreTint, coreTint);
            }
        }
    }

    /**
     * Camera-facing ribbon from a to b, with coordinates relative to the camera at the origin. The
     * side vector is the cross product of the segment and the direction from point a toward the
     * camera, so the ribbon faces the viewer. Both windings are emitted.
     */
    private static void emitBoltSegment(VertexConsumer consumer, double ax, double ay, double az, double bx, double by, double bz, float half, int capA, int capB) {
        double sideX = 0D;
        double sideY = 0D;
        double sideZ = 0D;
        double sideLen = 0D;
        double normalizedAx = 0D;
        double normalizedAy = 0D;
        double normalizedSz = 0D;
        double nx = bx - ax;
        double ny = by - ay;
        double nz = bz - az;
        // lado perpendicular ao segmento e à direção da câmera (câmera na origem)
        sideX = ny * -az - nz * -ay;
        sideY = nz * -ax - nx * -az;
        sideZ = nx * -ay - ny * -ax;
        sideLen = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // When the segment points straight at the camera the cross product vanishes, so a fixed x
        // offset is used instead.
        if (sideLen < 1.0E-6D) {
            normalizedAx = half;
            normalizedAy = 0D;
            normalizedSz = 0D;
        } else {
            normalizedAx = (sideX / sideLen) * half;
            normalizedAy = (sideY / sideLen) * half;
            normalizedSz = (sideZ / sideLen) * half;
        }
        consumer.addVertex((float) (ax + normalizedAx), (float) (ay + normalizedAy), (float) (az + normalizedSz)).setColor(capA);
        consumer.addVertex((float) (ax - normalizedAx), (float) (ay - normalizedAy), (float) (az - normalizedSz)).setColor(capA);
        consumer.addVertex((float) (bx - normalizedAx), (float) (by - normalizedAy), (float) (bz - normalizedSz)).setColor(capB);
        consumer.addVertex((float) (bx + normalizedAx), (float) (by + normalizedAy), (float) (bz + normalizedSz)).setColor(capB);
        consumer.addVertex((float) (bx + normalizedAx), (float) (by + normalizedAy), (float) (bz + normalizedSz)).setColor(capB);
        consumer.addVertex((float) (bx - normalizedAx), (float) (by - normalizedAy), (float) (bz - normalizedSz)).setColor(capB);
        consumer.addVertex((float) (ax - normalizedAx), (float) (ay - normalizedAy), (float) (az - normalizedSz)).setColor(capA);
        consumer.addVertex((float) (ax + normalizedAx), (float) (ay + normalizedAy), (float) (az + normalizedSz)).setColor(capA);
    }

    /**
     * Replaces the alpha byte with alpha × 255 clamped to [0, 255] and keeps the low 24 bits of
     * rgb.
     */
    private static int withAlphaTint(int rgb, float alpha) { return (Mth.clamp((int) (alpha * 0xFF), 0, 0xFF) << 24) | (rgb & 0xFFFFFF); }

    /**
     * Shader-driven billboard at the effect centre. It is skipped when no program is available.
     * Time is the effect's elapsed seconds offset by its seed, so simultaneous blasts animate
     * differently. Unlike the other geometry it is drawn immediately rather than submitted to the
     * collector.
     */
    private void renderBlastCard(Disintegration data, Camera camera, Vec3 camPos, float progress, long durationMs, float halfSize, int tintRgb) {
        ShaderProgram program = null;
        float time = 0f;
        float tintRed = 0f;
        float tintGreen = 0f;
        float tintBlue = 0f;
        Quaternionf quaternionf = null;
        Vector3f right = null;
        Vector3f up = null;
        float cx = 0f;
        float cy = 0f;
        float cz = 0f;
        BufferBuilder buffer = null;

        program = ShapeRenderer.deathBlastProgram;
        if (program == null) {
            return;
        }

        time = data.seed + progress * (durationMs / 1_000f);
        tintRed = ((tintRgb >> 16) & 0xFF) / 255f;
        tintGreen = ((tintRgb >> 8) & 0xFF) / 255f;
        tintBlue = (tintRgb & 0xFF) / 255f;

        program.use();
        // Uniform handles are cached per program object and looked up again only when the program
        // instance changes.
        if (program != cachedBlastProgram) {
            cachedBlastProgram = program;
            blastResolution = program.findUniform("Resolution");
            blastTime = program.findUniform("Time");
            blastProgress = program.findUniform("Progress");
            blastTintColor = program.findUniform("TintColor");
            blastFade = program.findUniform("Fade");
        }
        blastResolution.set(mc.getWindow().getWidth(), mc.getWindow().getHeight());
        blastTime.set(time);
        blastProgress.set(progress);
        blastTintColor.set(tintRed, tintGreen, tintBlue);
        blastFade.set(1f);

        quaternionf = camera.rotation();
        right = quaternionf.transform(1f, 0f, 0f, scratchRight).mul(halfSize);
        up = quaternionf.transform(0f, 1f, 0f, scratchUp).mul(halfSize);
        cx = (float) (data.centerX - camPos.x);
        cy = (float) (data.centerY - camPos.y);
        cz = (float) (data.centerZ - camPos.z);

        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        buffer = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Vertex colour is plain white; tint and animation come entirely from the uniforms set
        // above.
        buffer.addVertex(cx - right.x - up.x, cy - right.y - up.y, cz - right.z - up.z).setColor(-1);
        buffer.addVertex(cx - right.x + up.x, cy - right.y + up.y, cz - right.z + up.z).setColor(-1);
        buffer.addVertex(cx + right.x + up.x, cy + right.y + up.y, cz + right.z + up.z).setColor(-1);
        buffer.addVertex(cx + right.x - up.x, cy + right.y - up.y, cz + right.z - up.z).setColor(-1);
        EvoRenderTypes.drawCurrent(buffer);
    }

    /**
     * Each live spark becomes a double-sided streak from its position back along 0.045 s of
     * velocity, with a bright head and a faint tail. Example: lifeFactor 0.5 at progress 0.25
     * gives life 0.5 and fade 0.5^1.6 ≈ 0.33, about alpha 84.
     */
    private void renderSparks(Disintegration data, VertexConsumer consumer, Vec3 camPos, float progress, int tintRgb) {
        float life = 0f;
        float fade = 0f;
        int headColor = 0;
        int tailColor = 0;
        double stepX = 0D;
        double stepY = 0D;
        double stepZ = 0D;
        double px = 0D;
        double py = 0D;
        double pz = 0D;
        double tx = 0D;
        double ty = 0D;
        double tz = 0D;
        double sx = 0D;
        double sy = 0D;
        double sz = 0D;
        double alx = 0D;
        double aly = 0D;
        double alz = 0D;
        double alNOt = 0D;
        double alNum = 0D;

        for (Spark spark : data.sparks) {
            if (spark.dead) {
                continue;
            }
            life = Mth.clamp(progress / spark.lifeFactor, 0f, 1f);
            if (life >= 1f) {
                continue;
            }
            fade = (float) Math.pow(1f - life, 1.6D);
            headColor = blendSparkColor(tintRgb, life, fade);
            tailColor = blendSparkColor(tintRgb, Math.min(1f, life + 0.3f), fade * 0.15f);

            stepX = spark.velX * SPARK_STREAK_SECONDS;
            stepY = spark.velY * SPARK_STREAK_SECONDS;
            stepZ = spark.velZ * SPARK_STREAK_SECONDS;
            px = spark.x - camPos.x;
            py = spark.y - camPos.y;
            pz = spark.z - camPos.z;
            tx = px - stepX;
            ty = py - stepY;
            tz = pz - stepZ;

            // The cross product of the streak direction and the camera-relative position gives a
            // width axis facing the viewer, scaled to the spark size.
            sx = stepZ * py - stepY * pz;
            sy = stepX * pz - stepZ * px;
            sz = stepY * px - stepX * py;
            alx = stepX * stepX + stepY * stepY + stepZ * stepZ;
            alNOt = sx * sx + sy * sy + sz * sz;

            // A still spark or one moving straight along the view line falls back to a fixed
            // x-axis width.
            if (alx > 1.0E-8D && alNOt > 1.0E-16D) {
                alNum = spark.size / Math.sqrt(alNOt);
                alx = sx * alNum;
                aly = sy * alNum;
                alz = sz * alNum;
            } else {
                alx = spark.size;
                aly = 0D;
                alz = 0D;
            }

            consumer.addVertex((float) (px + alx), (float) (py + aly), (float) (pz + alz)).setColor(headColor);
            consumer.addVertex((float) (px - alx), (float) (py - aly), (float) (pz - alz)).setColor(headColor);
            consumer.addVertex((float) (tx - alx), (float) (ty - aly), (float) (tz - alz)).setColor(tailColor);
            consumer.addVertex((float) (tx + alx), (float) (ty + aly), (float) (tz + alz)).setColor(tailColor);

            consumer.addVertex((float) (tx + alx), (float) (ty + aly), (float) (tz + alz)).setColor(tailColor);
            consumer.addVertex((float) (tx - alx), (float) (ty - aly), (float) (tz - alz)).setColor(tailColor);
            consumer.addVertex((float) (px - alx), (float) (py - aly), (float) (pz - alz)).setColor(headColor);
            consumer.addVertex((float) (px + alx), (float) (py + aly), (float) (pz + alz)).setColor(headColor);
        }
    }

    /**
     * Starts at near-white (255, 250, 235) and reaches the tint by life 0.625. fade sets the alpha
     * byte.
     */
    private static int blendSparkColor(int tintRgb, float life, float fade) {
        float toWhite = 0f;
        int r = 0;
        int g = 0;
        int b = 0;

        toWhite = Mth.clamp(life * 1.6f, 0f, 1f);
        r = (int) Mth.lerp(toWhite, 255f, (tintRgb >> 16) & 0xFF);
        g = (int) Mth.lerp(toWhite, 250f, (tintRgb >> 8) & 0xFF);
        b = (int) Mth.lerp(toWhite, 235f, tintRgb & 0xFF);

        return (Mth.clamp((int) (fade * 255f), 0, 255) << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * The client option uses the current theme colour each call, and the custom option uses the
     * chosen colour. Any other value falls back to the kind's natural tint. Alpha is always
     * stripped.
     */
    private int blastTint(Kind kind) {
        int rgb = switch (blastColorSetting.get()) {
            case BLAST_COLOR_CLIENT ->
                    Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
            case BLAST_COLOR_CUSTOM -> blastCustomColor.getIntColor();
            default -> kind == Kind.LIGHTNING ? ELECTRIC_TINT : FIRE_TINT;
        };
        return rgb & 0xFFFFFF;
    }

    /**
     * Removes the preview entity and cancels any pending automatic kill.
     */
    private void discardDummy() {
        if (dummy != null) {
            dummy.discard();
            dummy = null;
        }
        dummyKillAtMillis = 0L;
    }
}
