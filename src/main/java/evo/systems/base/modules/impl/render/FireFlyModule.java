/*
 * Keeps a pool of glowing particles drifting around the player and draws them as camera-facing
 * discs during world rendering. onWorldRender drives each frame in order: it drops expired or
 * distant particles and spawns new ones until the pool is full. It then writes the camera's right
 * and up axes into shared fields and steps every particle once. Finally it submits one geometry
 * callback that draws each particle's trail, sparkles, halo, body and core as fans built by
 * drawGlow. The pool is emptied on enable and disable, and the color mode is resolved once per
 * frame, before drawing.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.Render2D;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.awt.Color;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@ModuleInfo(name = "FireFly", description = "Glowing fireflies that fly around the player with trails", category = Category.RENDER)
public final class FireFlyModule extends evo.systems.base.modules.Module {
    private static final int TRAIL_SEGMENTS = 7;
    private static final int SPARK_SEGMENTS = 5;
    private static final int HALO_SEGMENTS = 12;
    private static final int BODY_SEGMENTS = 10;
    private static final int CORE_SEGMENTS = 8;
    /**
     * UNIT_CIRCLES is indexed directly by segment count, so this must equal the largest of the
     * five counts above.
     */
    private static final int MAX_SEGMENTS = HALO_SEGMENTS;
    /**
     * A 60-block radius, squared so it can be compared with distanceToSqr without a square root.
     */
    private static final double CULL_DISTANCE_SQ = 60.0 * 60.0;

    private static final float[][] UNIT_CIRCLES = buildUnitCircles();

    /**
     * Only the slots for the five segment counts are filled, and the others stay null. Each buffer
     * holds seg+1 cos/sin pairs, so the last point repeats the first and closes the fan:
     * SPARK_SEGMENTS gives 12 floats, and its point at s=5 is angle 2π, about (1, 0).
     */
    private static float[][] buildUnitCircles() {
        float[][] table = new float[MAX_SEGMENTS + 1][];
        for (int seg : new int[]{SPARK_SEGMENTS, TRAIL_SEGMENTS, CORE_SEGMENTS, BODY_SEGMENTS, HALO_SEGMENTS}) {
            float[] buf = new float[(seg + 1) * 2];
            for (int s = 0; s <= seg; s++) {
                double a = (s / (double) seg) * Math.PI * 2.0;
                buf[s * 2] = (float) Math.cos(a);
                buf[s * 2 + 1] = (float) Math.sin(a);
            }
            table[seg] = buf;
        }
        return table;
    }

    private final NumberSetting countSetting = (NumberSetting) new NumberSetting("Count", 80f, 10f, 300f, 10f)
            .description("Number of fireflies spawned");
    private final NumberSetting speedSetting = (NumberSetting) new NumberSetting("Speed", 0.15f, 0.05f, 0.5f, 0.05f)
            .description("Movement speed of the fireflies");
    private final NumberSetting radiusSetting = (NumberSetting) new NumberSetting("Spawn radius", 16f, 10f, 50f, 5f)
            .description("Distance around the player where fireflies spawn");
    /**
     * The maximum of this setting also sizes every particle's trail ring buffer, so trails can
     * never grow past it.
     */
    private final NumberSetting trailSetting = (NumberSetting) new NumberSetting("Trail length", 20f, 0f, 40f, 5f)
            .description("Length of the glowing trail behind fireflies");
    private final NumberSetting lifeSetting = (NumberSetting) new NumberSetting("Lifetime", 8f, 2f, 15f, 1f)
            .description("How long a firefly lives before despawning");
    private final NumberSetting sizeSetting = (NumberSetting) new NumberSetting("Size", 1f, 0.3f, 2.5f, 0.1f)
            .description("Visual size of the fireflies");
    /**
     * Hidden when the trail length is 0; onWorldRender applies the same condition, so sparkles
     * never draw without a trail.
     */
    private final BooleanSetting sparkSetting = (BooleanSetting) new BooleanSetting("Sparkles", true,
            () -> trailSetting.getCurrent() > 0f)
            .description("Emit small sparkles from the fireflies");
    private final BooleanSetting glowSetting = (BooleanSetting) new BooleanSetting("Glow", true)
            .description("Add a glowing halo around the fireflies");
    private final ModeSetting colorSetting = (ModeSetting) new ModeSetting("Color mode",
            "Random", "Client", "Rainbow", "Custom")
            .describe("Random", "Random colors for each firefly")
            .describe("Client", "Use the client theme color")
            .describe("Rainbow", "Rainbow shifting colors")
            .describe("Custom", "Use a custom specific color")
            .description("How firefly colors are determined");
    /**
     * The default color is taken from the theme current at the moment the singleton is built.
     */
    private final ColorSetting customColorSetting = (ColorSetting) new ColorSetting("Color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> colorSetting.is("Custom"))
            .description("Custom color for the fireflies");

    /**
     * Order is not meaningful: removal in onWorldRender swaps the last particle into the freed
     * slot.
     */
    private final ArrayList<Particle> particles = new ArrayList<>();
    /**
     * Camera right and up axes for the current frame, written by onWorldRender and read by
     * drawGlow for every disc.
     */
    private final float[] frameRight = new float[3];
    private final float[] frameUp = new float[3];

    public static final FireFlyModule INSTANCE = new FireFlyModule();

    private FireFlyModule() {
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Starting empty makes the first frame spawn a fresh pool around the player's current
        // position.
        particles.clear();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        particles.clear();
    }

    public void onWorldRender(LevelRenderContext context) {
        if (!isEnabled() || mc.player == null || mc.level == null) return;

        PoseStack matrices = context.poseStack();
        SubmitNodeCollector submit = context.submitNodeCollector();
        Camera camera = mc.getEntityRenderDispatcher().camera;
        if (matrices == null || submit == null || camera == null) return;

        Vec3 target = mc.player.position();
        long now = System.currentTimeMillis();
        long lifeMs = (long) (lifeSetting.getCurrent() * 1000f);

        // Iterates backwards because swap-removal moves the last element into slot i, and that
        // element has already been checked. For example, with size 5, removing i=2 moves element
        // 4, seen first, into slot 2.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            if (now - p.spawnTime > lifeMs || p.pos.distanceToSqr(target) > CULL_DISTANCE_SQ) {
                int last = particles.size() - 1;
                particles.set(i, particles.get(last));
                particles.remove(last);
            }
        }

        // Lowering Count never removes particles here: the loop below only adds, so a surplus
        // shrinks only as particles age out or fall behind.
        int desired = (int) countSetting.getCurrent();
        float speed = speedSetting.getCurrent();
        int trailLen = (int) trailSetting.getCurrent();
        while (particles.size() < desired) {
            spawnParticle(target, speed);
        }

        final Vec3 camPos = camera.position();
        Quaternionf rot = camera.rotation();
        // Rotating unit X by the camera rotation gives the billboard's right axis. The same vector
        // is then reused for unit Y to get the up axis.
        Vector3f right = rot.transform(new Vector3f(1f, 0f, 0f));
        frameRight[0] = right.x; frameRight[1] = right.y; frameRight[2] = right.z;
        rot.transform(right.set(0f, 1f, 0f));
        frameUp[0] = right.x; frameUp[1] = right.y; frameUp[2] = right.z;

        final boolean glow = glowSetting.isEnabled();
        final boolean sparks = sparkSetting.isEnabled() && trailLen > 0;
        final float shaderFactor = sizeSetting.getCurrent();
        final FrameColor frameColor = resolveFrameColor();

        final int n = particles.size();
        // Every particle moves before any is drawn, so all of them render at this frame's
        // positions.
        for (int i = 0; i < n; i++) {
            particles.get(i).update(speed, trailLen);
        }

        // The callback captures this frame's now, lifeMs and options, but reads the particle list
        // directly.
        submit.submitCustomGeometry(matrices, EvoRenderTypes.glow(), (pose, vc) -> {
            for (int i = 0; i < particles.size(); i++) {
                particles.get(i).render(vc, pose, camPos, now, lifeMs, glow, sparks, shaderFactor, frameColor);
            }
        });
    }

    /**
     * The horizontal distance is drawn between 5 and the spawn radius, whose minimum of 10 keeps
     * that range valid. Height runs from -4 to 10 blocks relative to the player. Pitch is limited
     * to ±30° and vertical speed is halved; with speed 0.15, yaw 0 and pitch 0 the velocity is (0,
     * 0, 0.15).
     */
    private void spawnParticle(Vec3 center, float speed) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        double r = rng.nextDouble(5.0, radiusSetting.getCurrent());
        double angle = Math.toRadians(rng.nextDouble(0.0, 360.0));

        Vec3 pos = center.add(
                -Math.sin(angle) * r,
                rng.nextDouble(-4.0, 10.0),
                Math.cos(angle) * r
        );

        double yaw = Math.toRadians(rng.nextDouble(0.0, 360.0));
        double pitch = Math.toRadians(rng.nextDouble(-30.0, 30.0));
        Vec3 vel = new Vec3(
                -Math.sin(yaw) * Math.cos(pitch) * speed,
                Math.sin(pitch) * speed * 0.5,
                Math.cos(yaw) * Math.cos(pitch) * speed
        );

        // Random HSB hue at full brightness, alpha bits stripped.
        int rgb = Color.getHSBColor(rng.nextFloat(), 0.65f, 1.0f).getRGB() & 0xFFFFFF;
        // The index is the pool size before adding. After swap-removals two particles can share an
        // index, which only affects twinkle phase and rainbow offset.
        particles.add(new Particle(pos, vel, particles.size(), rgb));
    }

    // Resolved once per frame and shared by all particles.
    private FrameColor resolveFrameColor() {
        return switch (colorSetting.get()) {
            case "Client" -> new FrameColor(Evolution.getInstance().getThemeManager()
                    .getCurrentTheme().getColor().getRGB() & 0xFFFFFF, false);
            case "Custom" -> new FrameColor(customColorSetting.getIntColor() & 0xFFFFFF, false);
            case "Rainbow" -> new FrameColor(0, true);
            default -> new FrameColor(-1, false);
        };
    }

    private record FrameColor(int rgb, boolean rainbow) {
        private int of(Particle p) {
            // Each particle's rainbow input is offset by index*40, which spreads hues across the
            // pool.
            if (rainbow) return Render2D.rainbow(p.index * 40, 0.6f, 1f).getRGB() & 0xFFFFFF;
            return rgb < 0 ? p.rgb : rgb;
        }
    }

    private static int withAlpha(int rgb, float alpha) {
        // An alpha of 0.5 rounds 127.5 to 128, giving 0x80 in the top byte. The clamp keeps any
        // alpha outside 0–1 inside one byte.
        return (Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Not static, so it can read trailSetting and the shared frameRight and frameUp axes.
     */
    private final class Particle {
        private final long spawnTime = System.currentTimeMillis();
        private Vec3 pos;
        private double velocityX;
        private double velocityY;
        private double velocityZ;
        private final int index;
        private final int rgb;

        // Ring buffer of xyz triples, sized for the maximum trail length.
        private final double[] trail;
        /**
         * trailStart is the slot of the oldest point and trailSize the number of stored points;
         * both count points, not doubles.
         */
        private int trailStart;
        private int trailSize;

        private Particle(Vec3 pos, Vec3 velocity, int index, int rgb) {
            this.pos = pos;
            this.velocityX = velocity.x;
            this.velocityY = velocity.y;
            this.velocityZ = velocity.z;
            this.index = index;
            this.rgb = rgb;
            this.trail = new double[(int) trailSetting.getMax() * 3];
            // Seeds the trail with the spawn position.
            pushTrail(pos);
        }

        /**
         * Writes just after the newest point. When the buffer is full this overwrites the oldest
         * point and advances the start. With 40 slots, start 0 and size 40, the write goes to slot
         * 0 and the start becomes 1.
         */
        private void pushTrail(Vec3 p) {
            int maxSize = trail.length / 3;
            int idx = ((trailStart + trailSize) % maxSize) * 3;
            trail[idx] = p.x;
            trail[idx + 1] = p.y;
            trail[idx + 2] = p.z;
            if (trailSize < maxSize) trailSize++;
            else trailStart = (trailStart + 1) % maxSize;
        }

        /**
         * Adds random jitter of up to ±0.005 per axis and clamps each axis to 1.5× speed. It runs
         * once per rendered frame, so speed is in blocks per frame.
         */
        private void update(float speed, int keep) {
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            double maxSpeed = speed * 1.5;

            velocityX = Mth.clamp(velocityX + (rng.nextDouble() - 0.5) * 0.01, -maxSpeed, maxSpeed);
            velocityY = Mth.clamp(velocityY + (rng.nextDouble() - 0.5) * 0.01, -maxSpeed, maxSpeed);
            velocityZ = Mth.clamp(velocityZ + (rng.nextDouble() - 0.5) * 0.01, -maxSpeed, maxSpeed);
            pos = pos.add(velocityX, velocityY, velocityZ);

            // A trail length of 0 empties the buffer while the particle still moves.
            if (keep <= 0) {
                trailSize = 0;
                trailStart = 0;
                return;
            }
            pushTrail(pos);
            int maxSize = trail.length / 3;
            // If the trail length was lowered, the oldest points are dropped until the trail fits.
            while (trailSize > keep) {
                trailStart = (trailStart + 1) % maxSize;
                trailSize--;
            }
        }

        /**
         * Fades in over the first 500 ms and out over the last 500 ms. With an 8000 ms lifetime,
         * an age of 7750 gives 0.5; the 2 s minimum lifetime keeps the two ramps from overlapping.
         */
        private float lifeAlpha(long now, long lifeMs) {
            long age = now - spawnTime;
            float fade = 500f;
            if (age <= fade) return age / fade;
            if (age >= lifeMs - fade) return Math.max(0f, (lifeMs - age) / fade);
            return 1f;
        }

        private void render(VertexConsumer vc, PoseStack.Pose pose, Vec3 camPos, long now, long lifeMs,
                            boolean glow, boolean sparks, float shaderFactor, FrameColor fc) {
            int rgbColor = fc.of(this);
            float lifeAlpha = lifeAlpha(now, lifeMs);
            // A particle on its spawn frame has age 0, and therefore alpha 0, so it draws nothing
            // until the next frame.
            if (lifeAlpha <= 0f) return;

            ThreadLocalRandom rng = ThreadLocalRandom.current();

            if (trailSize > 0) {
                int maxSize = trail.length / 3;
                for (int i = 0; i < trailSize; i++) {
                    // aN runs from 1/trailSize at the oldest point to 1 at the newest, and
                    // squaring it fades the tail quickly. With 20 points the oldest gets
                    // 0.0025×lifeAlpha and is skipped by the 0.01 cutoff.
                    float aN = (float) (i + 1) / trailSize;
                    float a = lifeAlpha * aN * aN;
                    if (a <= 0.01f) continue;

                    int idx = ((trailStart + i) % maxSize) * 3;
                    double tx = trail[idx], ty = trail[idx + 1], tz = trail[idx + 2];
                    float s = 0.18f * aN * shaderFactor;
                    drawGlow(vc, pose, tx, ty, tz, camPos, s,
                            withAlpha(rgbColor, a), withAlpha(rgbColor, a * 0.15f), TRAIL_SEGMENTS);

                    // Sparkles appear on every third point whose aN exceeds 0.3. Each gets 2–4
                    // sparks jittered within ±0.15 blocks, and they are re-rolled every frame, so
                    // they flicker.
                    if (sparks && i % 3 == 0 && aN > 0.3f) {
                        int sparkCount = 2 + rng.nextInt(3);
                        for (int k = 0; k < sparkCount; k++) {
                            drawGlow(vc, pose,
                                    tx + (rng.nextDouble() - 0.5) * 0.3,
                                    ty + (rng.nextDouble() - 0.5) * 0.3,
                                    tz + (rng.nextDouble() - 0.5) * 0.3,
                                    camPos, (0.04f + rng.nextFloat() * 0.03f) * shaderFactor,
                                    withAlpha(0xFFFFFF, a * 0.7f), withAlpha(rgbColor, a * 0.1f),
                                    SPARK_SEGMENTS);
                        }
                    }
                }
            }

            // A sine with a period of about 1885 ms (2π×300), phase-shifted by index×137 ms, maps
            // to 0.45–1 and is then scaled by lifeAlpha.
            float twinkle = lifeAlpha * (0.45f + 0.55f *
                    (float) ((Math.sin((now - spawnTime + index * 137L) / 300.0) + 1.0) / 2.0));

            if (glow) {
                // The halo's edge alpha is 0, so it fades to nothing at the rim.
                drawGlow(vc, pose, pos.x, pos.y, pos.z, camPos, 0.5f * shaderFactor,
                        withAlpha(rgbColor, twinkle * 0.4f), withAlpha(rgbColor, 0f), HALO_SEGMENTS);
            }
            // Drawn after the halo and before the small white core, so the layers stack outward to
            // inward.
            drawGlow(vc, pose, pos.x, pos.y, pos.z, camPos, 0.22f * shaderFactor,
                    withAlpha(rgbColor, twinkle * 0.9f), withAlpha(rgbColor, twinkle * 0.2f), BODY_SEGMENTS);
            drawGlow(vc, pose, pos.x, pos.y, pos.z, camPos, 0.10f * shaderFactor,
                    withAlpha(0xFFFFFF, twinkle), withAlpha(0xFFFFFF, twinkle * 0.6f), CORE_SEGMENTS);
        }

        /**
         * Builds a disc in the plane of the shared camera axes. For each wedge it emits center,
         * previous rim point, next rim point and center again, four vertices per wedge. segments
         * must be one of the five counts that have a UNIT_CIRCLES entry.
         */
        private void drawGlow(VertexConsumer vc, PoseStack.Pose pose, double x, double y, double z,
                              Vec3 camPos, float scale, int center, int edge, int segments) {
            // Subtracting the camera position in double before casting keeps float precision at
            // large world coordinates.
            float cx = (float) (x - camPos.x);
            float cy = (float) (y - camPos.y);
            float cz = (float) (z - camPos.z);

            float[] c = UNIT_CIRCLES[segments];
            float rx = frameRight[0] * scale, ry = frameRight[1] * scale, rz = frameRight[2] * scale;
            float ux = frameUp[0] * scale, uy = frameUp[1] * scale, uz = frameUp[2] * scale;
            float px, py, pz, nx, ny, nz;
            // The first rim point uses the table's entry at angle 0. Each loop step then reuses
            // the previous next-point as its start.
            float ox = cx + rx * c[0] + ux * c[1];
            float oy = cy + ry * c[0] + uy * c[1];
            float oz = cz + rz * c[0] + uz * c[1];

            for (int s = 1; s <= segments; s++) {
                px = ox; py = oy; pz = oz;
                nx = cx + rx * c[s * 2] + ux * c[s * 2 + 1];
                ny = cy + ry * c[s * 2] + uy * c[s * 2 + 1];
                nz = cz + rz * c[s * 2] + uz * c[s * 2 + 1];
                vc.addVertex(pose, cx, cy, cz).setColor(center);
                vc.addVertex(pose, px, py, pz).setColor(edge);
                vc.addVertex(pose, nx, ny, nz).setColor(edge);
                vc.addVertex(pose, cx, cy, cz).setColor(center);
                ox = nx; oy = ny; oz = nz;
            }
        }
    }

}
