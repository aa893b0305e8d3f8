/*
 * Draws short-lived ground effects where the local player jumps, in one of four styles chosen by
 * the mode setting. Each frame onWorldRender detects the moment the player leaves the ground
 * moving upward. It then records an Effect with the last ground height and the current time, and
 * appends it to the list for the active mode. Next it runs all four renderers, each of which drops
 * its expired effects, derives size, color and alpha from elapsed milliseconds, and submits
 * camera-relative geometry. Effects already in another mode's list keep animating until they
 * expire after a mode switch, and enabling or disabling the module empties every list.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.anim.EasingCurve;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;

/**
 * Spawns client-only visual effects where the player leaves the ground.
 */
@ModuleInfo(
        name = "JumpCircles",
        description = "Renders a splash effect on jump",
        category = Category.RENDER
)
public final class JumpCirclesModule extends evo.systems.base.modules.Module {
    /**
     * One full turn in radians, used for circle segment angles and texture spin.
     */
    private static final double TAU = Math.PI * 2.0d;
    /**
     * Fraction of a texture effect's lifetime after which its alpha falls linearly to zero; e.g.
     * at progress 0.775 the fade is 1 - 0.225 / 0.45 = 0.5.
     */
    private static final float FADE_PHASE_START = 0.55f;

    /**
     * Mode names; targetList and every visibility supplier compare against these same strings, so
     * they must stay identical to the ModeSetting options built from them.
     */
    private static final String MODE_CIRCLE = "Circle";
    private static final String MODE_BLOCK_WAVE = "Block wave";
    private static final String MODE_TEXTURE = "Texture";
    private static final String MODE_GLOW_RING = "Glow ring";

    private static final String TEXTURE_STORM = "Storm";
    private static final String TEXTURE_POOL = "Pool";
    private static final String TEXTURE_RINGS = "Rings";
    private static final String TEXTURE_EXPLOSION = "Explosion";

    /**
     * Immutable map from texture preset name to its layers; renderTextures draws every layer of
     * the chosen preset as its own textured pass, in array order.
     */
    private static final Map<String, Identifier[]> TEXTURE_PRESETS = Map.of(
            TEXTURE_STORM, layers("shtorm1", "shtorm2", "glow"),
            TEXTURE_POOL, layers("glow", "omut2", "omut3"),
            TEXTURE_RINGS, layers("colso1", "omut2", "colso3"),
            TEXTURE_EXPLOSION, layers("boom1", "boom2", "glow")
    );

    /**
     * Single texture drawn for every glow ring quad, including its glow column layers.
     */
    private static final Identifier RING_TEXTURE = Identifier.fromNamespaceAndPath("evolution", "textures/jumpcircles/ring.png");

    /**
     * Times are measured from the effect's start: growth ends at 500 ms, the hold lasts until 800
     * ms, then the fade runs another 500 ms, ending exactly at the 1300 ms lifetime when
     * renderRings discards the effect.
     */
    private static final long RING_GROW_MS = 500L;
    private static final long RING_HOLD_MS = 800L;
    private static final long RING_FADE_MS = 500L;
    private static final long RING_LIFETIME_MS = 1300L;
    /**
     * Size multiplier the ring reaches at the end of its fade, growing from 1 while it disappears.
     */
    private static final float RING_EXIT_SCALE = 2f;

    /**
     * Glow column tuning: number of stacked quads, column height and extra width as fractions of
     * the ring size, starting alpha, and the alpha at or below which a layer is skipped.
     */
    private static final int RING_GLOW_LAYERS = 20;
    private static final float RING_GLOW_HEIGHT = 0.15f;
    private static final float RING_GLOW_EXPAND = 0.25f;
    private static final float RING_GLOW_ALPHA = 0.15f;
    private static final float RING_GLOW_ALPHA_CUTOFF = 0.004f;
    /**
     * Corner color pulse: the dimmed color is 75% of the base brightness, and the pulse phase
     * advances one unit per 10 ms, so a full 360-unit cycle takes 3.6 seconds; each corner starts
     * a quarter cycle after the previous one.
     */
    private static final float RING_PULSE_DIM = 0.75f;
    private static final long RING_PULSE_STEP_MS = 10L;
    private static final int RING_PULSE_HALF_TURN = 180;
    private static final int RING_PULSE_FULL_TURN = 360;
    private static final int[] RING_CORNER_PHASES = {0, 90, 180, 270};
    private static final int RING_CORNERS = RING_CORNER_PHASES.length;

    /**
     * Texture mode tuning: the half-width the quad grows from, the halo's size and alpha relative
     * to the main quad, the lift above the ground, and the small extra lift of the main quad above
     * the halo.
     */
    private static final float TEXTURE_START_SIZE = 0.15f;
    private static final float TEXTURE_HALO_SCALE = 1.22f;
    private static final float TEXTURE_HALO_ALPHA = 0.45f;
    private static final float TEXTURE_GROUND_OFFSET = 0.04f;
    private static final float TEXTURE_LAYER_OFFSET = 0.002f;

    /**
     * Blends as source times its alpha plus the existing color, so overlapping layers and effects
     * add up and brighten rather than cover each other.
     */
    private static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
    /**
     * Textured quad pipeline shared by texture and ring modes: culling is off so quads show from
     * both sides, depth is tested but not written so stacked layers don't hide one another, and
     * colors blend additively.
     */
    private static final RenderPipeline TEXTURE_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("evolution", "pipeline/jumpcircles_textured"))
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withColorTargetState(new ColorTargetState(ADDITIVE))
                    .build()
    );
    /**
     * Cache of one RenderType per texture, filled lazily by textureLayer.
     */
    private static final Map<Identifier, RenderType> TEXTURE_LAYERS = new HashMap<>();

    /**
     * Turns short names into texture ids under the evolution namespace; a name n becomes
     * textures/jumpcircles/n.png.
     */
    private static Identifier[] layers(String... names) {
        Identifier[] layers = new Identifier[names.length];
        for (int i = 0; i < names.length; i++) {
            layers[i] = Identifier.fromNamespaceAndPath("evolution", "textures/jumpcircles/" + names[i] + ".png");
        }
        return layers;
    }

    /**
     * Returns the cached RenderType for a texture, creating it on first use so later frames reuse
     * the same instance; every entry shares the pipeline and name and differs only in the Sampler0
     * texture.
     */
    private static RenderType textureLayer(Identifier texture) {
        return TEXTURE_LAYERS.computeIfAbsent(texture, id -> RenderType.create(
                "evolution_jumpcircles_textured",
                RenderSetup.builder(TEXTURE_PIPELINE).withTexture("Sampler0", id).createRenderSetup()
        ));
    }

    /**
     * One spawned effect: its ground-level position and the wall-clock millisecond it began; all
     * animation is derived from the difference to the current time.
     */
    private record Effect(Vec3 center, long start) {
    }

    /**
     * A block chosen for the current wave frame together with the alpha it is drawn with.
     */
    private record Highlight(BlockPos pos, float alpha) {
    }

    /**
     * Default style is the glow ring; each mode-specific setting below carries a supplier that
     * shows it only while its mode is selected.
     */
    private final ModeSetting modeSetting = (ModeSetting) new ModeSetting("Mode", MODE_GLOW_RING, MODE_CIRCLE, MODE_BLOCK_WAVE, MODE_TEXTURE)
            .describe(MODE_GLOW_RING, "Glowing ring with a light column")
            .describe(MODE_CIRCLE, "Expanding flat circle")
            .describe(MODE_BLOCK_WAVE, "Minecraft block-style wave")
            .describe(MODE_TEXTURE, "Spinning textured ground circle")
            .description("Visual style of the jump circles");

    private final NumberSetting ringSizeSetting = (NumberSetting) new NumberSetting("Ring size", 1f, 0.2f, 3f, 0.1f, () -> modeSetting.is(MODE_GLOW_RING))
            .description("Diameter the glow ring grows to");
    private final BooleanSetting ringGlowSetting = (BooleanSetting) new BooleanSetting("Ring glow", true, () -> modeSetting.is(MODE_GLOW_RING))
            .description("Stacks a soft light column above the ring");

    private final NumberSetting radiusSetting = (NumberSetting) new NumberSetting("Radius", 1f, 0.5f, 3f, 0.1f, () -> modeSetting.is(MODE_CIRCLE))
            .description("Maximum radius the circle expands to");
    private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Duration", 0.5f, 0.2f, 2f, 0.1f, () -> modeSetting.is(MODE_CIRCLE))
            .description("How long the circle animation lasts");
    private final NumberSetting ringWidthSetting = (NumberSetting) new NumberSetting("Ring width", 0.15f, 0.02f, 1f, 0.01f, () -> modeSetting.is(MODE_CIRCLE))
            .description("Thickness of the ring for circle mode");

    private final NumberSetting waveRadiusSetting = (NumberSetting) new NumberSetting("Wave radius", 10f, 4f, 30f, 1f, () -> modeSetting.is(MODE_BLOCK_WAVE))
            .description("Maximum radius of the block wave");
    private final NumberSetting waveSpeedSetting = (NumberSetting) new NumberSetting("Wave speed", 8f, 1f, 25f, 0.5f, () -> modeSetting.is(MODE_BLOCK_WAVE))
            .description("Expansion speed of the block wave");
    private final NumberSetting waveThicknessSetting = (NumberSetting) new NumberSetting("Ring thickness", 1.5f, 0.5f, 4f, 0.1f, () -> modeSetting.is(MODE_BLOCK_WAVE))
            .description("Thickness of the block wave ring");
    private final BooleanSetting fillSetting = (BooleanSetting) new BooleanSetting("Fill", true, () -> modeSetting.is(MODE_BLOCK_WAVE))
            .description("Fill the inside of the wave");
    /**
     * Shown only in block-wave mode and only while fill is enabled.
     */
    private final NumberSetting fillAlphaSetting = (NumberSetting) new NumberSetting("Fill opacity", 0.35f, 0.05f, 1f, 0.05f, () -> modeSetting.is(MODE_BLOCK_WAVE) && fillSetting.isEnabled())
            .description("Transparency of the wave fill");
    private final BooleanSetting outlineSetting = (BooleanSetting) new BooleanSetting("Outline", true, () -> modeSetting.is(MODE_BLOCK_WAVE))
            .description("Draw an outline on the block wave");
    private final NumberSetting lineWidthSetting = (NumberSetting) new NumberSetting("Line width", 2f, 0.5f, 5f, 0.5f, () -> modeSetting.is(MODE_BLOCK_WAVE) && outlineSetting.isEnabled())
            .description("Thickness of the wave outline");

    private final ModeSetting textureSetting = (ModeSetting) new ModeSetting("Texture", () -> modeSetting.is(MODE_TEXTURE), TEXTURE_STORM, TEXTURE_POOL, TEXTURE_RINGS, TEXTURE_EXPLOSION)
            .describe(TEXTURE_STORM, "Swirling storm vortex")
            .describe(TEXTURE_POOL, "Glowing whirlpool")
            .describe(TEXTURE_RINGS, "Concentric magic rings")
            .describe(TEXTURE_EXPLOSION, "Shockwave burst")
            .description("Texture set drawn on the ground");
    private final NumberSetting textureSizeSetting = (NumberSetting) new NumberSetting("Texture size", 1.4f, 0.5f, 3f, 0.1f, () -> modeSetting.is(MODE_TEXTURE))
            .description("Radius the textured circle grows to");
    private final NumberSetting textureSpinSetting = (NumberSetting) new NumberSetting("Texture spin", 4.8f, 0f, 8f, 0.1f, () -> modeSetting.is(MODE_TEXTURE))
            .description("Rotation speed of the textured circle");
    private final NumberSetting textureDurationSetting = (NumberSetting) new NumberSetting("Texture duration", 0.65f, 0.25f, 1.5f, 0.05f, () -> modeSetting.is(MODE_TEXTURE))
            .description("How long the textured circle lasts");

    private final BooleanSetting clientColorSetting = (BooleanSetting) new BooleanSetting("Client color", true)
            .description("Use the global client color");
    /**
     * The default custom color is taken from the theme when the module instance is built; the
     * setting is shown only while the client color is off.
     */
    private final ColorSetting colorSetting = (ColorSetting) new ColorSetting("Color", Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(), (Supplier<Boolean>) () -> !clientColorSetting.isEnabled())
            .description("Custom color for the jump circles");

    /**
     * Per-mode live effects. Copy-on-write lists iterate over a snapshot, so renderWaves can
     * remove from waves inside its own for-each loop without a ConcurrentModificationException.
     */
    private final List<Effect> circles = new CopyOnWriteArrayList<>();
    private final List<Effect> waves = new CopyOnWriteArrayList<>();
    private final List<Effect> textures = new CopyOnWriteArrayList<>();
    private final List<Effect> rings = new CopyOnWriteArrayList<>();

    /**
     * Per-frame corner colors shared by all ring quads; updateRingCornerColors must fill it before
     * addRingQuad reads it.
     */
    private final int[] ringCornerColors = new int[RING_CORNERS];

    /**
     * Whether the player was on the ground in the previous frame, and the Y last seen while on the
     * ground; together they mark the frame a jump starts.
     */
    private boolean wasOnGround;
    private double groundY;

    /**
     * Shared module instance; the constructor is private, so no other instances are made. Static
     * fields above are initialized first, and building this instance reads the current theme
     * color, so the theme manager must be reachable when this class is first loaded.
     */
    public static final JumpCirclesModule INSTANCE = new JumpCirclesModule();

    private JumpCirclesModule() {
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Drops effects left from a previous enable; clearing wasOnGround means no effect spawns
        // until the player has been on the ground at least once.
        clearEffects();
        wasOnGround = false;
    }

    @Override
    public void onDisable() {
        super.onDisable();
        clearEffects();
    }

    private void clearEffects() {
        circles.clear();
        waves.clear();
        textures.clear();
        rings.clear();
    }

    /**
     * Spawns and renders all active effects in the level.
     *
     * @param context world render context
     */
    public void onWorldRender(LevelRenderContext context) {
        // Nothing is spawned or drawn without a player and level; effects keep their start times
        // meanwhile, so they may have expired by the next drawn frame.
        if (!isEnabled() || mc.player == null || mc.level == null) {
            return;
        }
        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector submitNodeCollector = context.submitNodeCollector();
        if (poseStack == null || submitNodeCollector == null) {
            return;
        }

        boolean onGround = mc.player.onGround();
        // A jump is recognised only on the first airborne frame after a grounded one, and only
        // with upward velocity; leaving the ground without it spawns nothing. The effect sits at
        // the last grounded Y, not the player's current height.
        if (onGround) {
            groundY = mc.player.getY();
        } else if (wasOnGround && mc.player.getDeltaMovement().y > 0.0) {
            Vec3 pos = new Vec3(mc.player.getX(), groundY, mc.player.getZ());
            Effect effect = new Effect(pos, System.currentTimeMillis());
            targetList().add(effect);
        }
        // Updated every frame, so one takeoff produces only one effect however long the player
        // stays airborne.
        wasOnGround = onGround;

        // All renderers express vertex positions relative to this camera position.
        Vec3 camera = mc.getEntityRenderDispatcher().camera.position();
        renderCircles(poseStack, submitNodeCollector, camera);
        renderWaves(poseStack, submitNodeCollector, camera);
        renderTextures(submitNodeCollector, poseStack, camera);
        renderRings(submitNodeCollector, poseStack, camera);
    }

    /**
     * Picks the list for the current mode; any mode other than glow ring, texture or circle falls
     * through to the wave list.
     */
    private List<Effect> targetList() {
        if (modeSetting.is(MODE_GLOW_RING)) {
            return rings;
        }
        if (modeSetting.is(MODE_TEXTURE)) {
            return textures;
        }
        return modeSetting.is(MODE_CIRCLE) ? circles : waves;
    }

    /**
     * Theme or custom color with its alpha byte cleared, so withAlpha can OR a new alpha into it.
     */
    private int baseColor() {
        int rgb = clientColorSetting.isEnabled()
                ? Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB()
                : colorSetting.getIntColor();
        return rgb & 0xFFFFFF;
    }

    /**
     * In client-color mode the texture main quad uses the theme's second color; with a custom
     * color both quads share baseColor.
     */
    private int accentColor() {
        if (!clientColorSetting.isEnabled()) {
            return baseColor();
        }
        return Evolution.getInstance().getThemeManager().getCurrentTheme().getSecondColor().getRGB() & 0xFFFFFF;
    }

    /**
     * Puts alpha, scaled to 0..255 and clamped, into the top byte; e.g. 0.5 gives round(127.5) =
     * 128, so 0x80 over the RGB. Requires the RGB's top byte to be clear.
     */
    private static int withAlpha(int rgb, float alpha) {
        return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb;
    }

    private void renderCircles(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, Vec3 camera) {
        if (circles.isEmpty()) {
            return;
        }
        int color = baseColor();
        float maxRadius = radiusSetting.getCurrent();
        float ringWidth = ringWidthSetting.getCurrent();
        // Duration setting is in seconds; e.g. 0.5 becomes 500 ms. Its minimum of 0.2 keeps the
        // divisor above zero.
        long duration = (long) (durationSetting.getCurrent() * 1000f);
        long now = System.currentTimeMillis();
        int segments = 48;

        // Expired circles are removed before drawing, using the same now as the geometry below.
        circles.removeIf(effect -> (float) (now - effect.start()) / duration >= 1f);
        if (circles.isEmpty()) {
            return;
        }
        submitNodeCollector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColor(), (pose, consumer) -> {
            for (Effect effect : circles) {
                float phase = (float) (now - effect.start()) / duration;
                if (phase >= 1f) {
                    continue;
                }
                // Radius is maxRadius scaled by the EXPO_OUT curve of the phase, while alpha falls
                // linearly; e.g. 250 ms into a 500 ms circle the phase is 0.5 and alpha is 0.5.
                float radius = EasingCurve.EXPO_OUT.ease(phase, 0f, 1f, 1f) * maxRadius;
                // While the radius is below the ring width the inner edge is clamped to the
                // center, so the circle starts as a filled disc.
                float inner = Math.max(0f, radius - ringWidth);
                int c = withAlpha(color, 1f - phase);
                // Slightly lifted above the ground height so the ring doesn't coincide with the
                // block surface.
                double y = effect.center().y + 0.02 - camera.y;
                // Each of the 48 segments is one quad: inner and outer points at the start angle,
                // then outer and inner at the end angle.
                for (int i = 0; i < segments; i++) {
                    double a1 = (double) i / segments * TAU;
                    double a2 = (double) (i + 1) / segments * TAU;
                    ringVertex(consumer, pose, effect.center(), camera, a1, inner, y, c);
                    ringVertex(consumer, pose, effect.center(), camera, a1, radius, y, c);
                    ringVertex(consumer, pose, effect.center(), camera, a2, radius, y, c);
                    ringVertex(consumer, pose, effect.center(), camera, a2, inner, y, c);
                }
            }
        });
    }

    /**
     * Places one vertex on the circle of the given radius around the center, in camera-relative
     * coordinates, at the height already made relative.
     */
    private void ringVertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 center, Vec3 camera, double angle, double radius, double y, int color) {
        consumer.addVertex(pose,
                (float) (center.x + Math.cos(angle) * radius - camera.x),
                (float) y,
                (float) (center.z + Math.sin(angle) * radius - camera.z)
        ).setColor(color);
    }

    private void renderWaves(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, Vec3 camera) {
        if (waves.isEmpty()) {
            return;
        }
        int color = baseColor();
        float maxRadius = waveRadiusSetting.getCurrent();
        float speed = waveSpeedSetting.getCurrent();
        float thickness = waveThicknessSetting.getCurrent();
        boolean fill = fillSetting.isEnabled();
        boolean outline = outlineSetting.isEnabled();
        float fillAlpha = fillAlphaSetting.getCurrent();
        float lineWidth = lineWidthSetting.getCurrent();
        long now = System.currentTimeMillis();

        List<Highlight> highlights = new ArrayList<>();
        for (Effect effect : waves) {
            // The wave front moves at speed blocks per second and its alpha drops linearly with
            // distance; e.g. speed 8 and radius 10 give radius 8 and alpha 0.2 after one second.
            float elapsed = (now - effect.start()) / 1000f;
            float radius = elapsed * speed;
            float alpha = Mth.clamp(1f - radius / maxRadius, 0f, 1f);
            // With the defaults the alpha test usually ends a wave first: alpha reaches 0.01 at
            // radius 9.9, before the inner edge passes 10 at radius 11.5.
            if (radius - thickness > maxRadius || alpha <= 0.01f) {
                waves.remove(effect);
                continue;
            }
            float inner = Math.max(0f, radius - thickness);
            int centerX = Mth.floor(effect.center().x);
            int centerY = Mth.floor(effect.center().y);
            int centerZ = Mth.floor(effect.center().z);
            // Scans the square of block columns that covers the ring; e.g. radius 10 checks 21 by
            // 21 = 441 columns, each with up to seven heights.
            int scan = Mth.ceil(radius);
            for (int x = -scan; x <= scan; x++) {
                for (int z = -scan; z <= scan; z++) {
                    // Distance is measured to the column's block center, and only columns whose
                    // center lies within the band from inner to radius are kept.
                    double dx = (centerX + x) + 0.5 - effect.center().x;
                    double dz = (centerZ + z) + 0.5 - effect.center().z;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    if (dist < inner || dist > radius) {
                        continue;
                    }
                    // Topmost solid block with air above within three blocks of the jump height
                    for (int y = 3; y >= -3; y--) {
                        BlockPos pos = new BlockPos(centerX + x, centerY + y, centerZ + z);
                        BlockState state = mc.level.getBlockState(pos);
                        if (state.isAir() || !mc.level.getBlockState(pos.above()).isAir() || state.getCollisionShape(mc.level, pos).isEmpty()) {
                            continue;
                        }
                        // Position across the band, t = (dist - inner) / thickness, gives edge = 1
                        // - |t - 0.5| * 2: 1 in the middle of the band, 0 at its edges, floored at
                        // 0.1 below; e.g. t = 0.25 gives 0.5. The thickness test only avoids
                        // dividing by zero.
                        float edge = thickness > 0f ? 1f - Math.abs(((float) dist - inner) / thickness - 0.5f) * 2f : 1f;
                        highlights.add(new Highlight(pos, alpha * Math.max(0.1f, edge)));
                        // Stops at the first match from the top, so each wave highlights at most
                        // one block per column; overlapping waves can add the same block more than
                        // once.
                        break;
                    }
                }
            }
        }
        if (highlights.isEmpty()) {
            return;
        }
        // Fill quads for all highlights go into one custom geometry submission; outlines are
        // submitted one block at a time.
        if (fill) {
            submitNodeCollector.submitCustomGeometry(poseStack, EvoRenderTypes.positionColor(), (pose, consumer) -> {
                for (Highlight highlight : highlights) {
                    drawTopFace(consumer, pose, highlight.pos(), camera, withAlpha(color, fillAlpha * highlight.alpha()));
                }
            });
        }
        if (outline) {
            RenderType lines = EvoRenderTypes.lines();
            for (Highlight highlight : highlights) {
                poseStack.pushPose();
                // Moves the origin to the block's minimum corner relative to the camera so the
                // unit cube shape lines up with the block.
                poseStack.translate(highlight.pos().getX() - camera.x, highlight.pos().getY() - camera.y, highlight.pos().getZ() - camera.z);
                submitNodeCollector.submitShapeOutline(poseStack, Shapes.block(), lines, withAlpha(color, highlight.alpha()), lineWidth, false);
                poseStack.popPose();
            }
        }
    }

    /**
     * Quad covering the block's top face, lifted 0.01 above it so it doesn't coincide with the
     * block surface.
     */
    private void drawTopFace(VertexConsumer consumer, PoseStack.Pose pose, BlockPos pos, Vec3 camera, int color) {
        double minX = pos.getX() - camera.x;
        double maxX = pos.getX() + 1 - camera.x;
        double minZ = pos.getZ() - camera.z;
        double maxZ = pos.getZ() + 1 - camera.z;
        double y = pos.getY() + 1.01 - camera.y;
        consumer.addVertex(pose, (float) minX, (float) y, (float) minZ).setColor(color);
        consumer.addVertex(pose, (float) minX, (float) y, (float) maxZ).setColor(color);
        consumer.addVertex(pose, (float) maxX, (float) y, (float) maxZ).setColor(color);
        consumer.addVertex(pose, (float) maxX, (float) y, (float) minZ).setColor(color);
    }

    private void renderTextures(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, Vec3 camera) {
        if (textures.isEmpty()) {
            return;
        }
        // A preset name missing from the map yields null, and then nothing is drawn.
        Identifier[] layers = TEXTURE_PRESETS.get(textureSetting.get());
        if (layers == null) {
            return;
        }
        int color = baseColor();
        int accent = accentColor();
        float maxSize = textureSizeSetting.getCurrent();
        float spin = textureSpinSetting.getCurrent();
        // The minimum setting of 0.25 s keeps this at 250 ms or more, so the progress division has
        // a nonzero divisor.
        long duration = (long) (textureDurationSetting.getCurrent() * 1000f);
        long now = System.currentTimeMillis();

        textures.removeIf(effect -> now - effect.start() >= duration);
        if (textures.isEmpty()) {
            return;
        }
        // Each preset layer is a separate submission with its own texture, and every layer repeats
        // the same quads for each effect, so layers overlap exactly and combine additively.
        for (Identifier texture : layers) {
            submitNodeCollector.submitCustomGeometry(poseStack, textureLayer(texture), (pose, consumer) -> {
                Matrix4f matrix4f = pose.pose();
                for (Effect effect : textures) {
                    long elapsed = now - effect.start();
                    float progress = Mth.clamp((float) elapsed / duration, 0f, 1f);
                    float fade = progress < FADE_PHASE_START
                            ? 1f
                            : 1f - (progress - FADE_PHASE_START) / (1f - FADE_PHASE_START);
                    // Half-width goes from 0.15 toward the size setting along the EXPO_OUT curve,
                    // so the quad spans twice that across.
                    float size = Mth.lerp(EasingCurve.EXPO_OUT.ease(progress, 0f, 1f, 1f), TEXTURE_START_SIZE, maxSize);
                    // Spin is in turns per second; e.g. 4.8 gives 2.4 full turns after 500 ms.
                    float angle = (float) elapsed / 1000f * (float) TAU * spin;
                    float cos = Mth.cos(angle);
                    float sin = Mth.sin(angle);
                    float centerX = (float) (effect.center().x - camera.x);
                    float centerY = (float) (effect.center().y + TEXTURE_GROUND_OFFSET - camera.y);
                    float centerZ = (float) (effect.center().z - camera.z);

                    // A larger, dimmer halo in the base color goes first, then the main quad in
                    // the accent color, lifted just above it.
                    addTextureQuad(consumer, matrix4f, centerX, centerY, centerZ, size * TEXTURE_HALO_SCALE, cos, sin, withAlpha(color, fade * TEXTURE_HALO_ALPHA));
                    addTextureQuad(consumer, matrix4f, centerX, centerY + TEXTURE_LAYER_OFFSET, centerZ, size, cos, sin, withAlpha(accent, fade));
                }
            });
        }
    }

    /**
     * Quad from -size to size on both axes around the center, rotated by the given angle and lying
     * flat at centerY; UVs map the whole texture.
     */
    private void addTextureQuad(VertexConsumer consumer, Matrix4f matrix4f, float centerX, float centerY, float centerZ, float size, float cos, float sin, int color) {
        textureVertex(consumer, matrix4f, centerX, centerY, centerZ, -size, -size, cos, sin, 0f, 0f, color);
        textureVertex(consumer, matrix4f, centerX, centerY, centerZ, -size, size, cos, sin, 0f, 1f, color);
        textureVertex(consumer, matrix4f, centerX, centerY, centerZ, size, size, cos, sin, 1f, 1f, color);
        textureVertex(consumer, matrix4f, centerX, centerY, centerZ, size, -size, cos, sin, 1f, 0f, color);
    }

    /**
     * Rotates the local offset by the angle in the horizontal plane before adding the center.
     */
    private void textureVertex(VertexConsumer consumer, Matrix4f matrix4f, float centerX, float centerY, float centerZ, float x, float z, float cos, float sin, float u, float v, int color) {
        consumer.addVertex(matrix4f,
                centerX + x * cos - z * sin,
                centerY,
                centerZ + x * sin + z * cos
        ).setUv(u, v).setColor(color);
    }

    private void renderRings(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, Vec3 camera) {
        if (rings.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Effects that have reached the 1300 ms lifetime are dropped before drawing.
        rings.removeIf(effect -> now - effect.start() >= RING_LIFETIME_MS);
        if (rings.isEmpty()) {
            return;
        }
        // Corner colors are computed once per frame, so every ring shares the same pulse.
        updateRingCornerColors(baseColor(), now);
        float sizeMax = ringSizeSetting.getCurrent();
        boolean glow = ringGlowSetting.isEnabled();

        submitNodeCollector.submitCustomGeometry(poseStack, textureLayer(RING_TEXTURE), (pose, consumer) -> {
            Matrix4f matrix4f = pose.pose();
            for (Effect effect : rings) {
                long elapsed = now - effect.start();
                float alpha = ringAlpha(elapsed);
                if (alpha <= 0f) {
                    continue;
                }
                float size = sizeMax * ringScale(elapsed);
                float centerX = (float) (effect.center().x - camera.x);
                float centerY = (float) (effect.center().y + TEXTURE_GROUND_OFFSET - camera.y);
                float centerZ = (float) (effect.center().z - camera.z);
                // The ring setting is a diameter, so the quad's half-width is half the current
                // size.
                addRingQuad(consumer, matrix4f, centerX, centerY, centerZ, size * 0.5f, alpha);
                if (!glow) {
                    continue;
                }
                // Glow layer i at f = i / 20 rises to f times the column height, widens by f times
                // expand, and fades as alpha * (1 - f) * 0.15. E.g. at alpha 0.5 the last layer, f
                // = 0.95, gets 0.00375 and is skipped; layer 0 repeats the ring quad at 0.15 of
                // its alpha.
                float columnHeight = size * RING_GLOW_HEIGHT;
                float expand = size * RING_GLOW_EXPAND;
                for (int i = 0; i < RING_GLOW_LAYERS; i++) {
                    float f = i / (float) RING_GLOW_LAYERS;
                    float glowAlpha = alpha * (1f - f) * RING_GLOW_ALPHA;
                    if (glowAlpha <= RING_GLOW_ALPHA_CUTOFF) {
                        continue;
                    }
                    addRingQuad(consumer, matrix4f, centerX, centerY + f * columnHeight, centerZ, (size + f * expand) * 0.5f, glowAlpha);
                }
            }
        });
    }

    /**
     * 0 to 500 ms: SINE_OUT of elapsed / 500; 500 to 800 ms: 1; 800 to 1300 ms: 1 minus SINE_OUT
     * of the fade fraction. E.g. at 1050 ms the fade fraction is (1050 - 800) / 500 = 0.5.
     */
    private static float ringAlpha(long elapsed) {
        if (elapsed < RING_GROW_MS) {
            return EasingCurve.SINE_OUT.ease(elapsed / (float) RING_GROW_MS, 0f, 1f, 1f);
        }
        if (elapsed < RING_HOLD_MS) {
            return 1f;
        }
        return 1f - EasingCurve.SINE_OUT.ease((elapsed - RING_HOLD_MS) / (float) RING_FADE_MS, 0f, 1f, 1f);
    }

    /**
     * Same phases as ringAlpha, but the exit phase grows the scale from 1 toward RING_EXIT_SCALE
     * by the eased fade fraction instead of lowering it.
     */
    private static float ringScale(long elapsed) {
        if (elapsed < RING_GROW_MS) {
            return EasingCurve.SINE_OUT.ease(elapsed / (float) RING_GROW_MS, 0f, 1f, 1f);
        }
        if (elapsed < RING_HOLD_MS) {
            return 1f;
        }
        return 1f + (RING_EXIT_SCALE - 1f) * EasingCurve.SINE_OUT.ease((elapsed - RING_HOLD_MS) / (float) RING_FADE_MS, 0f, 1f, 1f);
    }

    private void updateRingCornerColors(int color, long now) {
        int dim = scaleBrightness(color, RING_PULSE_DIM);
        // Triangle wave per corner: phase runs 0..359 and is folded above 180, so t = phase / 180
        // rises 0 to 1 and back. E.g. when step is a multiple of 360, corner 0 has t = 0 (full
        // color) and corner 2, offset by 180, has t = 1 (dimmed).
        long step = now / RING_PULSE_STEP_MS;
        for (int i = 0; i < RING_CORNERS; i++) {
            int phase = (int) ((step + RING_CORNER_PHASES[i]) % RING_PULSE_FULL_TURN);
            if (phase >= RING_PULSE_HALF_TURN) {
                phase = RING_PULSE_FULL_TURN - phase;
            }
            ringCornerColors[i] = mixRgb(color, dim, phase / (float) RING_PULSE_HALF_TURN);
        }
    }

    /**
     * Multiplies each channel and clamps; e.g. 200 at 0.75 becomes 150. Alpha bits are dropped.
     */
    private static int scaleBrightness(int rgb, float factor) {
        int r = Mth.clamp(Math.round(((rgb >> 16) & 255) * factor), 0, 255);
        int g = Mth.clamp(Math.round(((rgb >> 8) & 255) * factor), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 255) * factor), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * Per-channel blend: t = 0 gives a, t = 1 gives b.
     */
    private static int mixRgb(int a, int b, float t) {
        int r = Mth.lerpInt(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = Mth.lerpInt(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = Mth.lerpInt(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    /**
     * Corner colors go around the quad in order, so the pulse appears to travel around the ring;
     * UVs map the whole ring texture.
     */
    private void addRingQuad(VertexConsumer consumer, Matrix4f matrix4f, float centerX, float centerY, float centerZ, float half, float alpha) {
        ringQuadVertex(consumer, matrix4f, centerX - half, centerY, centerZ - half, 0f, 0f, withAlpha(ringCornerColors[0], alpha));
        ringQuadVertex(consumer, matrix4f, centerX - half, centerY, centerZ + half, 0f, 1f, withAlpha(ringCornerColors[1], alpha));
        ringQuadVertex(consumer, matrix4f, centerX + half, centerY, centerZ + half, 1f, 1f, withAlpha(ringCornerColors[2], alpha));
        ringQuadVertex(consumer, matrix4f, centerX + half, centerY, centerZ - half, 1f, 0f, withAlpha(ringCornerColors[3], alpha));
    }

    private void ringQuadVertex(VertexConsumer consumer, Matrix4f matrix4f, float x, float y, float z, float u, float v, int color) {
        consumer.addVertex(matrix4f, x, y, z).setUv(u, v).setColor(color);
    }
}
