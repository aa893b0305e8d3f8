/*
 * Builds translucent, animated zone visuals as quads of four vertices each: rings, shock bands,
 * pillars, boxes, markers, domes, bursts, sparks, rising rings, box assembly and rectangular
 * regions. A caller first calls begin to hand over the vertex consumer, pose and camera position,
 * and every later draw call writes into that same buffer through vertex, which subtracts the
 * stored camera position. Shapes that hug the terrain ask a SurfaceProbe for the height at each
 * rim point. Motion comes from a time or progress value that the caller passes in. Colour and fade
 * come only from per-vertex ARGB values built with mix and argb.
 */
package evo.systems.base.modules.impl.fthelper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.anim.EasingCurve;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the zone effects as translucent quads straight into an already-started buffer, with all geometry offset by the
 * camera at build time and the vertex alpha driving the fade.
 *
 * <p>Ring geometry walks {@link #COS}/{@link #SIN}, which are precomputed once for {@link #RING_SEGMENTS} steps.
 */
final class ZoneRenderer {

    private static final double TAU = Math.PI * 2.0;
    private static final int RING_SEGMENTS = 128;
    /**
     * With 128 ring segments this is 2, so shock bands walk every second table entry and draw 64
     * quads per ring.
     */
    private static final int PULSE_STRIDE = RING_SEGMENTS / 64;
    /**
     * Also 2, so each of the 8 pillar rows is drawn with 64 quads around the column.
     */
    private static final int PILLAR_STRIDE = RING_SEGMENTS / 64;
    private static final int PILLAR_ROWS = 8;

    private static final int MARKER_SEGMENTS = 32;
    /**
     * Holds RING_SEGMENTS + 1 entries so index RING_SEGMENTS repeats angle 0 (cos TAU is 1), and a
     * segment from i to i + 1 can close the ring without wrapping the index.
     */
    private static final double[] COS = new double[RING_SEGMENTS + 1];
    private static final double[] SIN = new double[RING_SEGMENTS + 1];
    private static final float GROUND_LIFT = 0.03F;
    private static final float CURTAIN_HEIGHT = 1.35F;
    private static final float CURTAIN_ALPHA = 0.55F;
    private static final float EDGE_WIDTH = 0.45F;
    private static final float EDGE_ALPHA = 0.85F;
    private static final float SWEEP_LOBES = 3.0F;

    private static final float SWEEP_SPEED = 1.3F;
    private static final float SWEEP_SHARPNESS = 6.0F;
    private static final float SWEEP_FLOOR = 0.28F;
    private static final float PULSE_PERIOD = 2.4F;
    private static final float PULSE_WIDTH = 1.1F;
    private static final float PULSE_ALPHA = 0.5F;

    private static final float PILLAR_ALPHA = 0.32F;
    private static final float HELIX_ALPHA = 0.9F;
    private static final float HELIX_TWIST = 2.0F;
    private static final float HELIX_SPEED = 3.2F;

    private static final float HELIX_SHARPNESS = 14.0F;
    private static final float DISC_ALPHA = 0.22F;
    private static final float RIM_WIDTH = 0.12F;
    private static final float FACE_ALPHA = 0.07F;
    private static final float INSIDE_FACE_SCALE = 0.2F;

    private static final float BORDER_WIDTH = 0.09F;
    private static final float BORDER_ALPHA = 0.95F;
    private static final float SCAN_PERIOD = 1.8F;
    private static final float SCAN_HEIGHT = 0.9F;
    private static final float SCAN_ALPHA = 0.5F;

    private static final float BOX_INSET = 0.002F;
    private static final float MARKER_RADIUS = 0.55F;
    private static final float MARKER_WIDTH = 0.12F;
    private static final float MARKER_SPIN = 2.4F;
    private static final float MARKER_GAPS = 3.0F;

    private static final float BEAM_HEIGHT = 3.0F;
    private static final float BEAM_HALF_WIDTH = 0.05F;
    private static final float BEAM_ALPHA = 0.7F;
    private static final float SHOCK_WIDTH = 1.4F;
    private static final float SHOCK_ALPHA = 0.9F;

    private static final double HALF_PI = Math.PI / 2.0;
    private static final int DOME_ROWS = 10;
    private static final int DOME_STRIDE = 2;
    private static final float DOME_SHELL_ALPHA = 0.16F;
    private static final float DOME_LINE_ALPHA = 0.95F;
    private static final float DOME_LATITUDES = 4.0F;
    private static final float DOME_LINE_SHARPNESS = 22.0F;
    private static final float SWIRL_ARMS = 4.0F;
    private static final float SWIRL_TWIST = 7.0F;
    private static final float SWIRL_SPEED = 5.0F;
    private static final float SWIRL_SHARPNESS = 10.0F;
    private static final float DOME_FADE_POWER = 1.6F;
    private static final float BURST_PHASE = 0.35F;
    private static final float BURST_HEIGHT = 7.0F;

    private static final float BURST_HALF_WIDTH = 0.18F;
    private static final float FLASH_RADIUS = 2.2F;
    private static final float FLASH_ALPHA = 0.9F;
    private static final float SPARK_DENSITY = 2.6F;
    private static final int SPARK_MAX = 64;
    private static final float SPARK_SIZE = 0.09F;
    private static final float SPARK_RISE = 2.6F;
    private static final float SPARK_ALPHA = 1.0F;
    /**
     * The golden angle in radians (about 137.5 degrees); stepping spark i by this angle spreads
     * the points in a sunflower-style spiral with no spokes lining up.
     */
    private static final float GOLDEN_ANGLE = 2.3999631F;
    private static final float SPARK_JITTER = 0.37F;

    private static final int RISE_RINGS = 3;
    private static final float RISE_STAGGER = 0.18F;
    private static final float RISE_SPAN = 0.6F;
    private static final float RISE_HEIGHT_SCALE = 1.6F;
    private static final float RISE_BAND = 0.35F;
    private static final float RISE_ALPHA = 0.9F;

    private static final float ASSEMBLE_PHASE = 0.45F;

    private static final float EDGE_BEAM_WIDTH = 0.07F;
    private static final float EDGE_BEAM_ALPHA = 1.0F;
    private static final float FLASH_FACE_ALPHA = 0.35F;

    private static final int REGION_MAX_SEGMENTS = 64;
    private static final float REGION_WALL_HEIGHT = 2.2F;
    private static final float REGION_WALL_ALPHA = 0.55F;
    private static final float REGION_EDGE_WIDTH = 0.35F;
    private static final float REGION_EDGE_ALPHA = 0.9F;
    private static final float REGION_SWEEP_LOBES = 2.0F;
    private static final float REGION_SWEEP_SPEED = 1.4F;

    private static final float REGION_SWEEP_SHARPNESS = 8.0F;
    private static final float REGION_SWEEP_FLOOR = 0.3F;

    private static final float REGION_PILLAR_HEIGHT = 4.5F;

    /**
     * The ground is sampled this far inside the region, so a boundary lying exactly on the edge
     * line is measured from the region's side.
     */
    private static final double REGION_INSET = 0.01D;
    static {
        // Fills both tables once at class load; entry i is the point at angle TAU * i / 128, so
        // index 32 is a quarter turn.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double angle = TAU * i / RING_SEGMENTS;
            COS[i] = Math.cos(angle);
            SIN[i] = Math.sin(angle);
        }
    }

    /**
     * Scratch arrays reused by every sphere call, one entry per table angle; they keep the probed
     * rim height and sweep brightness so each rim point is computed once and shared by the two
     * quads that meet there.
     */
    private final float[] edgeHeights = new float[RING_SEGMENTS + 1];
    private final float[] edgeSweep = new float[RING_SEGMENTS + 1];
    /**
     * Set by begin and read by vertex on every call; a draw method called before begin has no
     * buffer to write into.
     */
    private VertexConsumer buffer;
    private PoseStack.Pose pose;
    private double camX;
    private double camY;
    private double camZ;

    /**
     * Must run before any draw call of a frame; it stores the camera components as plain doubles
     * so that every later vertex can subtract them.
     */
    void begin(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera) {
        this.buffer = buffer;
        this.pose = pose;
        this.camX = camera.x;
        this.camY = camera.y;
        this.camZ = camera.z;
    }

    void sphere(double x, double floorY, double z, float radius, float alpha, float seconds, int primary, int accent, SurfaceProbe ground) {
        // The eased grow factor scales both the radius and the curtain height, so the ring expands
        // as alpha rises, while alpha itself also scales each vertex's opacity.
        float grow = EasingCurve.EXPO_OUT.ease(alpha, 0F, 1F, 1F);
        double r = radius * grow;
        if (r <= 0.0) {
            return;
        }

        float height = CURTAIN_HEIGHT * grow;
        // The floor level is derived once and passed to every surface probe of this ring, as the
        // base for its terrain lookup.
        int floor = SurfaceProbe.baseOf(floorY);
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            // Each rim point stands on the probed surface plus GROUND_LIFT, so the curtain follows
            // uneven ground instead of a flat circle.
            edgeHeights[i] = ground.surface(x + COS[i] * r, z + SIN[i] * r, floor) + GROUND_LIFT;
            // The cosine bump is raised to the sixth power, which narrows it into three sharp
            // bright lobes that travel around the ring over time; wave stays in 0..1.
            float wave = (float) Math.pow(0.5 + 0.5 * Math.cos(SWEEP_LOBES * (TAU * i / RING_SEGMENTS) - seconds * SWEEP_SPEED), SWEEP_SHARPNESS);
            // Remaps the wave into 0.28..1 so the dimmest part of the ring stays visible: at a
            // trough the curtain alpha is 0.55 * 0.28 = 0.154 times alpha, and at a lobe it is
            // 0.55 times alpha.
            edgeSweep[i] = SWEEP_FLOOR + (1F - SWEEP_FLOOR) * wave;
        }
        // The ground band runs inward from the rim by EDGE_WIDTH, clamped at the centre for radii
        // under 0.45.
        double inner = Math.max(0.0, r - EDGE_WIDTH);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            int j = i + 1;
            // Despite the names, wallTop is the colour at angle i and wallBottom the colour at
            // angle j; each is used for both the lower and the upper vertex on its side.
            int wallTop = mix(primary, accent, edgeSweep[i]);
            int wallBottom = mix(primary, accent, edgeSweep[j]);
            double x0 = x + COS[i] * r;
            double z0 = z + SIN[i] * r;
            double x1 = x + COS[j] * r;
            double z1 = z + SIN[j] * r;
            float wallA0 = CURTAIN_ALPHA * edgeSweep[i] * alpha;
            float wallA1 = CURTAIN_ALPHA * edgeSweep[j] * alpha;
            // The curtain quad is opaque at the ground and reaches alpha 0 at height, so it fades
            // out as it rises.
            this.vertex(x0, edgeHeights[i], z0, argb(wallTop, wallA0));
            this.vertex(x1, edgeHeights[j], z1, argb(wallBottom, wallA1));
            this.vertex(x1, edgeHeights[j] + height, z1, argb(wallBottom, 0F));
            this.vertex(x0, edgeHeights[i] + height, z0, argb(wallTop, 0F));
            float edgeA0 = EDGE_ALPHA * edgeSweep[i] * alpha;
            float edgeA1 = EDGE_ALPHA * edgeSweep[j] * alpha;
            // The inner edge of the ground band reuses the rim height rather than probing again,
            // and its alpha is 0, so the band brightens from the inside out toward the rim.
            this.vertex(x + COS[i] * inner, edgeHeights[i], z + SIN[i] * inner, argb(wallTop, 0F));
            this.vertex(x + COS[j] * inner, edgeHeights[j], z + SIN[j] * inner, argb(wallBottom, 0F));
            this.vertex(x1, edgeHeights[j], z1, argb(wallBottom, edgeA1));
            this.vertex(x0, edgeHeights[i], z0, argb(wallTop, edgeA0));
        }
        // The pulse restarts every 2.4 seconds; at seconds = 1.2, phase is 0.5, pf is 0.5, and the
        // pulse alpha is 0.5 * 0.25 * alpha, or 0.125 * alpha.
        float phase = Mth.frac(seconds / PULSE_PERIOD);
        double pr = r * EasingCurve.CUBIC_OUT.ease(phase, 0F, 1F, 1F);
        float pf = 1F - phase;
        this.shockBand(x, z, floor, pr, PULSE_WIDTH, PULSE_ALPHA * pf * pf * alpha, accent, ground);
    }

    void shockwave(double x, double floorY, double z, float radius, float phase, int primary, int accent, SurfaceProbe ground) {
        // Phase is the progress of the wave; the radius grows through an eased curve and the band
        // fades as (1 - phase) squared, so at phase 1 the fade is 0 and shockBand draws nothing.
        double r = radius * EasingCurve.EXPO_OUT.ease(phase, 0F, 1F, 1F);
        float f = 1F - phase;
        this.shockBand(x, z, SurfaceProbe.baseOf(floorY), r, SHOCK_WIDTH, SHOCK_ALPHA * f * f, mix(primary, accent, phase), ground);

    }

    /**
     * Ground-hugging ring band of the given width, bright at {@code radius} and fading out toward the centre.
     */
    private void shockBand(double x, double z, int floor, double radius, float width, float fade, int tint, SurfaceProbe ground) {
        // Returns without drawing for a collapsed ring or a fully faded one, so no invisible quads
        // are written.
        if (radius <= 0.0 || fade <= 0F) {
            return;
        }

        double inner = Math.max(0.0, radius - width);
        int bright = argb(tint, fade);
        int clear = argb(tint, 0F);
        // Each probed rim height is carried forward in prevY, so a ring of 64 quads needs 65
        // probes instead of 128.
        float prevY = ground.surface(x + COS[0] * radius, z + SIN[0] * radius, floor) + GROUND_LIFT;
        for (int i = 0; i < RING_SEGMENTS; i += PULSE_STRIDE) {
            // The clamp keeps j within the table if the stride does not divide RING_SEGMENTS
            // evenly.
            int j = Math.min(i + PULSE_STRIDE, RING_SEGMENTS);
            float nextY = ground.surface(x + COS[j] * radius, z + SIN[j] * radius, floor) + GROUND_LIFT;
            // The inner vertices reuse the rim heights and are fully clear, so the band fades
            // toward the centre.
            this.vertex(x + COS[i] * inner, prevY, z + SIN[i] * inner, clear);
            this.vertex(x + COS[j] * inner, nextY, z + SIN[j] * inner, clear);
            this.vertex(x + COS[j] * radius, nextY, z + SIN[j] * radius, bright);
            this.vertex(x + COS[i] * radius, prevY, z + SIN[i] * radius, bright);
            prevY = nextY;
        }
    }

    void pillar(double x, double floorY, double z, float radius, float height, float alpha, float seconds, int primary, int accent) {
        float grow = EasingCurve.EXPO_OUT.ease(alpha, 0F, 1F, 1F);
        double r = radius * grow;
        double h = height * grow;
        if (r <= 0.0) {
            return;

        }
        // Unlike the sphere, the pillar ignores terrain and stands on a flat base at floorY plus
        // GROUND_LIFT.
        double base = floorY + GROUND_LIFT;
        for (int i = 0; i < RING_SEGMENTS; i += PILLAR_STRIDE) {
            int j = Math.min(i + PILLAR_STRIDE, RING_SEGMENTS);
            double angle0 = TAU * i / RING_SEGMENTS;
            double angle1 = TAU * j / RING_SEGMENTS;

            for (int row = 0; row < PILLAR_ROWS; row++) {
                // Row fractions run from 0 to 1 in steps of 1/8, so the side wall is split into 8
                // rows that can each carry a different helix colour at their corners.
                float t0 = (float) row / PILLAR_ROWS;
                float t1 = (float) (row + 1) / PILLAR_ROWS;
                double y0 = base + h * t0;
                double y1 = base + h * t1;
                this.vertex(x + COS[i] * r, y0, z + SIN[i] * r, pillarColor(angle0, t0, seconds, alpha, primary, accent));
                this.vertex(x + COS[j] * r, y0, z + SIN[j] * r, pillarColor(angle1, t0, seconds, alpha, primary, accent));
                this.vertex(x + COS[j] * r, y1, z + SIN[j] * r, pillarColor(angle1, t1, seconds, alpha, primary, accent));
                this.vertex(x + COS[i] * r, y1, z + SIN[i] * r, pillarColor(angle0, t1, seconds, alpha, primary, accent));
            }
            // The canopy quad repeats the centre vertex, which collapses it into a triangle wedge;
            // the 64 wedges form a base disc, clear at the centre and tinted at the rim.
            int canopyWarm = argb(primary, DISC_ALPHA * alpha);
            int canopyClear = argb(primary, 0F);
            this.vertex(x, base, z, canopyClear);
            this.vertex(x, base, z, canopyClear);
            this.vertex(x + COS[j] * r, base, z + SIN[j] * r, canopyWarm);
            this.vertex(x + COS[i] * r, base, z + SIN[i] * r, canopyWarm);
            int topWarm = argb(accent, BORDER_ALPHA * alpha);
            int topClear = argb(accent, 0F);
            double yTop = base + h;
            // A band RIM_WIDTH tall just under the top edge, clear at its lower edge and bright at
            // the top, outlines the pillar's upper rim.
            this.vertex(x + COS[i] * r, yTop - RIM_WIDTH, z + SIN[i] * r, topClear);
            this.vertex(x + COS[j] * r, yTop - RIM_WIDTH, z + SIN[j] * r, topClear);
            this.vertex(x + COS[j] * r, yTop, z + SIN[j] * r, topWarm);
            this.vertex(x + COS[i] * r, yTop, z + SIN[i] * r, topWarm);
        }
    }

    /**
     * Vertex color of the pillar mesh at angle {@code a} / height fraction {@code t}: a helix scrolling around the
     * column blends primary toward accent; alpha is a body fading with height plus the helix, scaled by {@code alpha}.
     */

    private static int pillarColor(double a, float t, float seconds, float alpha, int primary, int accent) {
        // The exponent of 14 thins the cosine into narrow streaks, HELIX_TWIST gives two strands
        // around the column, t * TAU turns each strand once from bottom to top, and the seconds
        // term scrolls them.
        float weave = (float) Math.pow(0.5 + 0.5 * Math.cos(HELIX_TWIST * a + t * TAU - seconds * HELIX_SPEED), HELIX_SHARPNESS);
        // At the base with a streak fully on, body is 0.32 + 0.9 = 1.22, which argb clamps to 255;
        // at the top the body term is gone and the helix is halved.
        float body = PILLAR_ALPHA * (1F - t) + HELIX_ALPHA * weave * (1F - 0.5F * t);
        return argb(mix(primary, accent, weave), body * alpha);
    }

    void box(double x0, double y0, double z0, double x1, double y1, double z1, float alpha, float seconds, int primary, int accent) {
        // Grow affects only the box height, which rises from the floor; the footprint is drawn at
        // full size at once.
        float grow = EasingCurve.EXPO_OUT.ease(alpha, 0F, 1F, 1F);
        if (grow <= 0F) {
            return;
        }
        // Every bound is pushed outward by BOX_INSET, so the faces sit just outside the given
        // bounds.
        double ax = x0 - BOX_INSET;
        double ay = y0 - BOX_INSET;
        double az = z0 - BOX_INSET;
        double bx = x1 + BOX_INSET;
        double bz = z1 + BOX_INSET;
        double cap = ay + (y1 + BOX_INSET - ay) * grow;
        double dx = bx - ax;
        double dy = cap - ay;
        double dz = bz - az;
        // The test is strict on every axis against the grown box, so a camera exactly on a face
        // counts as outside.
        boolean inside = camX > ax && camX < bx && camY > ay && camY < cap && camZ > az && camZ < bz;
        // When the camera is inside the box, the face fill drops to 0.2 of its alpha so the walls
        // do not cloud the view; the border stripes keep full strength.
        float tint = inside ? INSIDE_FACE_SCALE : 1F;
        int face = argb(primary, FACE_ALPHA * alpha * tint);
        int stripe = argb(accent, BORDER_ALPHA * alpha);
        int color = argb(accent, 0F);
        // Two faces per axis: the near and far walls along x, the walls along z, then the floor
        // and the grown top at cap.
        this.face(ax, ay, az, dx, 0, 0, 0, dy, 0, face, stripe, color);
        this.face(ax, ay, bz, dx, 0, 0, 0, dy, 0, face, stripe, color);
        this.face(ax, ay, az, 0, 0, dz, 0, dy, 0, face, stripe, color);
        this.face(bx, ay, az, 0, 0, dz, 0, dy, 0, face, stripe, color);
        this.face(ax, ay, az, dx, 0, 0, 0, 0, dz, face, stripe, color);
        this.face(ax, cap, az, dx, 0, 0, 0, 0, dz, face, stripe, color);
        // The scan plane makes one eased pass from floor to top every 1.8 seconds.
        float scan = Mth.frac(seconds / SCAN_PERIOD);
        double planeGround = ay + dy * EasingCurve.SINE_IN_OUT.ease(scan, 0F, 1F, 1F);
        // The glowing band reaches SCAN_HEIGHT below the plane but never below the floor.
        double below = Math.max(ay, planeGround - SCAN_HEIGHT);
        // The sine makes the band invisible at the start and end of each pass and brightest
        // halfway, where scan is 0.5 and the flare is 1.
        float flare = (float) Math.sin(Math.PI * scan);
        int topG = argb(mix(primary, accent, scan), SCAN_ALPHA * flare * alpha);
        int clearG = argb(primary, 0F);
        this.wallBand(ax, az, bx, az, below, planeGround, clearG, topG);
        this.wallBand(bx, az, bx, bz, below, planeGround, clearG, topG);
        this.wallBand(bx, bz, ax, bz, below, planeGround, clearG, topG);
        this.wallBand(ax, bz, ax, az, below, planeGround, clearG, topG);
    }

    /**
     * Draws one vertical quad from point a to point b, with the low colour at yLow and the high
     * colour at yHigh.
     */
    private void wallBand(double ax, double az, double bx, double bz, double yLow, double yHigh, int low, int high) {
        this.vertex(ax, yLow, az, low);
        this.vertex(bx, yLow, bz, low);
        this.vertex(bx, yHigh, bz, high);
        this.vertex(ax, yHigh, az, high);
    }

    /**
     * Fills the quad at {@code o} spanned by {@code u} and {@code v}, then draws a border strip along each of its four
     * edges that fades from {@code bright} toward the quad's interior.
     */

    private void face(double ox, double oy, double oz, double ux, double uy, double uz, double vx, double vy, double vz, int fill, int bright, int fade) {
        this.vertex(ox, oy, oz, fill);
        this.vertex(ox + ux, oy + uy, oz + uz, fill);
        this.vertex(ox + ux + vx, oy + uy + vy, oz + uz + vz, fill);
        this.vertex(ox + vx, oy + vy, oz + vz, fill);

        // The edge lengths turn the fixed world-space BORDER_WIDTH into a fraction of each edge.
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A face with a zero-length side keeps its fill quad, which is degenerate, but gets no
        // border, which also avoids dividing by zero below.
        if (ul <= 0.0 || vl <= 0.0) {
            return;
        }
        // Clamped at half, so strips from opposite edges meet in the middle instead of crossing:
        // on a face 0.1 wide, 0.09 / 0.1 = 0.9 becomes 0.5.
        double us = Math.min(BORDER_WIDTH / ul, 0.5);
        double vs = Math.min(BORDER_WIDTH / vl, 0.5);
        this.strip(ox, oy, oz, ux, uy, uz, vx * vs, vy * vs, vz * vs, bright, fade);
        // The second strip of each pair starts at the far edge and points back inward along the
        // negated vector.
        this.strip(ox + vx, oy + vy, oz + vz, ux, uy, uz, -vx * vs, -vy * vs, -vz * vs, bright, fade);
        this.strip(ox, oy, oz, vx, vy, vz, ux * us, uy * us, uz * us, bright, fade);
        this.strip(ox + ux, oy + uy, oz + uz, vx, vy, vz, -ux * us, -uy * us, -uz * us, bright, fade);
    }

    /**
     * Runs along vector su from o and reaches inward by vector in; the bright colour sits on the
     * outer edge and the fade colour on the inner one.
     */
    private void strip(double ox, double oy, double oz, double sux, double suy, double suz, double inx, double iny, double inz, int bright, int fade) {
        this.vertex(ox, oy, oz, bright);
        this.vertex(ox + sux, oy + suy, oz + suz, bright);
        this.vertex(ox + sux + inx, oy + suy + iny, oz + suz + inz, fade);
        this.vertex(ox + inx, oy + iny, oz + inz, fade);
    }

    void marker(double x, double floorY, double z, float alpha, float seconds, int primary, int accent) {
        double y = floorY + GROUND_LIFT;
        // The ring radius follows alpha through the BACK_OUT curve, and the method returns if the
        // radius is not positive.
        double out = MARKER_RADIUS * EasingCurve.BACK_OUT.ease(alpha, 0F, 1F, 1F);
        if (out <= 0.0) {
            return;

        }
        double in = Math.max(0.0, out - MARKER_WIDTH);
        // The ring turns at MARKER_SPIN radians per second; since these angles leave the table's
        // grid, cos and sin are computed directly.
        double spin = seconds * MARKER_SPIN;
        for (int i = 0; i < MARKER_SEGMENTS; i++) {

            double a0 = TAU * i / MARKER_SEGMENTS + spin;
            double a1 = TAU * (i + 1) / MARKER_SEGMENTS + spin;

            // Subtracting spin again ties the pattern to the segment index, so it turns with the
            // ring; |sin(3a)| is zero at six angles, leaving six gaps, and the 0.35 power widens
            // the lit arcs between them.
            float w0 = (float) Math.pow(Math.abs(Math.sin(MARKER_GAPS * (a0 - spin))), 0.35);
            int tint = mix(primary, accent, w0);
            int color = argb(tint, BORDER_ALPHA * w0 * alpha);

            this.vertex(x + Math.cos(a0) * in, y, z + Math.sin(a0) * in, color);

            this.vertex(x + Math.cos(a1) * in, y, z + Math.sin(a1) * in, color);

            this.vertex(x + Math.cos(a1) * out, y, z + Math.sin(a1) * out, color);

            this.vertex(x + Math.cos(a0) * out, y, z + Math.sin(a0) * out, color);
        }

        // The beam grows linearly with alpha and is drawn as two crossed quads, solid at the
        // ground and clear at the top, so it is visible from any side.
        double beamTop = y + BEAM_HEIGHT * alpha;
        int solid = argb(accent, BEAM_ALPHA * alpha);
        int fade = argb(primary, 0F);
        this.vertex(x - BEAM_HALF_WIDTH, y, z, solid);
        this.vertex(x + BEAM_HALF_WIDTH, y, z, solid);
        this.vertex(x + BEAM_HALF_WIDTH, beamTop, z, fade);
        this.vertex(x - BEAM_HALF_WIDTH, beamTop, z, fade);
        this.vertex(x, y, z - BEAM_HALF_WIDTH, solid);
        this.vertex(x, y, z + BEAM_HALF_WIDTH, solid);
        this.vertex(x, beamTop, z + BEAM_HALF_WIDTH, fade);
        this.vertex(x, beamTop, z - BEAM_HALF_WIDTH, fade);
    }

    void dome(double x, double floorY, double z, float radius, float alpha, float seconds, boolean twist, int primary, int accent) {
        double r = radius * EasingCurve.EXPO_OUT.ease(alpha, 0F, 1F, 1F);
        if (r <= 0.0) {
            return;

        }
        // Fullness works against brightness here: with alpha at 1, pop is 0 and the dome is
        // invisible, and smaller alpha values give a small but brighter dome.
        float pop = (float) Math.pow(1F - alpha, DOME_FADE_POWER);
        double seat = floorY + GROUND_LIFT;
        for (int i = 0; i < RING_SEGMENTS; i += DOME_STRIDE) {
            int j = Math.min(i + DOME_STRIDE, RING_SEGMENTS);
            double angle0 = TAU * i / RING_SEGMENTS;
            double angle1 = TAU * j / RING_SEGMENTS;

            for (int row = 0; row < DOME_ROWS; row++) {
                // Latitude runs from 0 at the ground to a quarter turn at the pole; the radius is
                // r * cos and the height r * sin, which traces a hemisphere. In the top row rr1 is
                // 0, so those quads collapse into triangles meeting at the pole.
                double theta0 = HALF_PI * row / DOME_ROWS;
                double theta1 = HALF_PI * (row + 1) / DOME_ROWS;
                double rr0 = Math.cos(theta0) * r;
                double rr1 = Math.cos(theta1) * r;
                double y0 = seat + Math.sin(theta0) * r;
                double y1 = seat + Math.sin(theta1) * r;

                this.vertex(x + COS[i] * rr0, y0, z + SIN[i] * rr0, domeColor(angle0, theta0, seconds, twist, pop, primary, accent));
                this.vertex(x + COS[j] * rr0, y0, z + SIN[j] * rr0, domeColor(angle1, theta0, seconds, twist, pop, primary, accent));
                this.vertex(x + COS[j] * rr1, y1, z + SIN[j] * rr1, domeColor(angle1, theta1, seconds, twist, pop, primary, accent));
                this.vertex(x + COS[i] * rr1, y1, z + SIN[i] * rr1, domeColor(angle0, theta1, seconds, twist, pop, primary, accent));
            }
        }
    }

    /**
     * Vertex color of the dome at meridian {@code angle} / latitude {@code theta}: a faint shell fading toward the top
     * plus bright lines, either a scrolling swirl ({@code twist}) or latitude rings, all scaled by {@code pop}.
     */

    private static int domeColor(double angle, double theta, float seconds, boolean twist, float pop, int primary, int accent) {
        // lat is 0 at the base and 1 at the pole, and it dims both the shell and the lines toward
        // the top.
        float lat = (float) (theta / HALF_PI);
        float gate;
        if (twist) {
            // Swirl mode has four arms that twist 7 radians per radian of latitude and scroll with
            // time; the power of 10 keeps them narrow.
            gate = (float) Math.pow(0.5 + 0.5 * Math.cos(SWIRL_ARMS * angle + SWIRL_TWIST * theta - seconds * SWIRL_SPEED), SWIRL_SHARPNESS);
        } else {
            // Latitude mode peaks where 4 * theta is a multiple of pi, which puts lines at the
            // base, at 45 degrees and at the pole; the power of 22 makes them thin.
            gate = (float) Math.pow(Math.abs(Math.cos(DOME_LATITUDES * theta)), DOME_LINE_SHARPNESS);
        }
        float shell = DOME_SHELL_ALPHA * (1F - lat);
        float wire = DOME_LINE_ALPHA * gate * (1F - 0.6F * lat);
        // At the base in latitude mode the gate is 1, so the alpha is (0.16 + 0.95) * pop = 1.11 *
        // pop, clamped by argb.
        return argb(mix(primary, accent, gate), (shell + wire) * pop);
    }

    void burst(double x, double floorY, double z, float age, int primary, int accent) {
        // The burst is only drawn while age is under BURST_PHASE; after that the method returns.
        if (age >= BURST_PHASE) {
            return;

        }
        // For example, age 0.175 gives t = 0.5: the spire is 0.09 wide with alpha 0.45 at its
        // base.
        float t = age / BURST_PHASE;
        float inv = 1F - t;

        double y0 = floorY + GROUND_LIFT;
        double y1 = y0 + BURST_HEIGHT * EasingCurve.EXPO_OUT.ease(t, 0F, 1F, 1F);
        double w = BURST_HALF_WIDTH * inv;
        int spire = argb(accent, FLASH_ALPHA * inv);
        int spireTip = argb(primary, 0F);
        this.vertex(x - w, y0, z, spire);
        this.vertex(x + w, y0, z, spire);
        this.vertex(x + w, y1, z, spireTip);
        this.vertex(x - w, y1, z, spireTip);
        this.vertex(x, y0, z - w, spire);
        this.vertex(x, y0, z + w, spire);
        this.vertex(x, y1, z + w, spireTip);
        this.vertex(x, y1, z - w, spireTip);

        double fr = FLASH_RADIUS * EasingCurve.EXPO_OUT.ease(t, 0F, 1F, 1F);
        int flashIn = argb(accent, FLASH_ALPHA * inv);
        int flashOut = argb(primary, 0F);
        // Each quad repeats the centre vertex, so these form triangle wedges of a flash disc,
        // bright at the centre and clear at the rim, that widens as the spire fades.
        for (int i = 0; i < RING_SEGMENTS; i += DOME_STRIDE) {
            int j = Math.min(i + DOME_STRIDE, RING_SEGMENTS);
            this.vertex(x, y0, z, flashIn);
            this.vertex(x, y0, z, flashIn);
            this.vertex(x + COS[j] * fr, y0, z + SIN[j] * fr, flashOut);
            this.vertex(x + COS[i] * fr, y0, z + SIN[i] * fr, flashOut);
        }
    }

    void sparks(double x, double floorY, double z, float radius, float burstAge, int primary, int accent) {
        // The spark count grows with the radius and is capped at 64: radius 5 gives round(26.0) =
        // 26 sparks, and a radius of 0 or less gives no sparks at all.
        int count = Math.min(SPARK_MAX, Math.round(radius * SPARK_DENSITY * 2F));
        // Here burstAge is used as a 0..1 fraction, since the sparks fade linearly to alpha 0 when
        // it reaches 1.
        float inv = 1F - burstAge;
        float grow = EasingCurve.EXPO_OUT.ease(burstAge, 0F, 1F, 1F);
        double rise = SPARK_RISE * EasingCurve.SINE_OUT.ease(burstAge, 0F, 1F, 1F);
        for (int i = 0; i < count; i++) {

            // A fixed fraction per index that sets each spark's height, size and colour, so the
            // same spark looks the same in every frame without a random generator.
            float phi = Mth.frac(i * SPARK_JITTER);

            double theta = i * GOLDEN_ANGLE;
            // The square root of the index fraction keeps the spiral's point density even across
            // the disc instead of crowding the centre.
            double dist = radius * grow * Math.sqrt((i + 0.5) / count);
            double sx = x + Math.cos(theta) * dist;

            double sz = z + Math.sin(theta) * dist;
            double sy = floorY + GROUND_LIFT + rise * (0.4 + phi);
            float s = SPARK_SIZE * (0.6F + phi);
            int c = argb(mix(primary, accent, phi), SPARK_ALPHA * inv);

            // Each spark is two crossed diamonds, one in the x-y plane and one in the z-y plane,
            // with one colour for all eight vertices.
            this.vertex(sx - s, sy, sz, c);
            this.vertex(sx, sy + s, sz, c);
            this.vertex(sx + s, sy, sz, c);
            this.vertex(sx, sy - s, sz, c);

            this.vertex(sx, sy, sz - s, c);
            this.vertex(sx, sy + s, sz, c);
            this.vertex(sx, sy, sz + s, c);
            this.vertex(sx, sy - s, sz, c);
        }
    }

    /**
     * Staggered expanding rings rising upward, each a short open cylinder band fading as it climbs.
     */

    void risingRings(double x, double floorY, double z, float radius, float height, float burstAge, int primary, int accent) {
        double base = floorY + GROUND_LIFT;
        for (int k = 0; k < RISE_RINGS; k++) {
            // Ring k starts when burstAge reaches k * 0.18 and lives for 0.6; at burstAge 0.5 the
            // three rings are at t = 0.833, 0.533 and 0.233.
            float t = (burstAge - k * RISE_STAGGER) / RISE_SPAN;
            // Rings that have not started or have ended are skipped, so with 3 rings nothing is
            // drawn once burstAge reaches 0.96.
            if (t <= 0F || t >= 1F) {
                continue;
            }

            float inv = 1F - t;

            double yc = base + height * RISE_HEIGHT_SCALE * EasingCurve.CUBIC_OUT.ease(t, 0F, 1F, 1F);

            // Each ring widens by a quarter of the radius over its life while it climbs to 1.6
            // times the given height.
            double r = radius * (1F + 0.25F * t);

            // The colour runs from accent to primary as the ring ages, the reverse of the order
            // used elsewhere.
            int bright = argb(mix(accent, primary, t), RISE_ALPHA * inv);
            int clear = argb(primary, 0F);

            for (int i = 0; i < RING_SEGMENTS; i += DOME_STRIDE) {
                int j = Math.min(i + DOME_STRIDE, RING_SEGMENTS);
                // An open band RISE_BAND tall with its lower edge clear, so each ring is sharp on
                // top and soft below.
                this.vertex(x + COS[i] * r, yc - RISE_BAND, z + SIN[i] * r, clear);
                this.vertex(x + COS[j] * r, yc - RISE_BAND, z + SIN[j] * r, clear);
                this.vertex(x + COS[j] * r, yc, z + SIN[j] * r, bright);
                this.vertex(x + COS[i] * r, yc, z + SIN[i] * r, bright);
            }
        }
    }

    /**
     * Corner beams rising to the box height with edge beams growing along its bottom and top, followed by a fading
     * flash of the side walls once the rise phase is over.
     */

    void assemble(double ax, double ay, double az, double bx, double by, double bz, float cycleT, int primary, int accent) {
        // The rise uses the first 45 percent of the cycle.
        float rise = EasingCurve.CUBIC_OUT.ease(Math.min(1F, cycleT / ASSEMBLE_PHASE), 0F, 1F, 1F);
        // Fade holds at 1 during the rise, then falls linearly to 0 at cycleT = 1; at cycleT 0.725
        // it is 0.5.
        float fade = cycleT <= ASSEMBLE_PHASE ? 1F : 1F - (cycleT - ASSEMBLE_PHASE) / (1F - ASSEMBLE_PHASE);

        int solid = argb(accent, EDGE_BEAM_ALPHA * fade);
        int glow = argb(primary, EDGE_BEAM_ALPHA * fade * 0.25F);
        double h = (by - ay) * rise;
        // The corner beams are solid at the floor and fade to the glow colour at the rising top.
        this.verticalBeam(ax, ay, az, h, solid, glow);
        this.verticalBeam(bx, ay, az, h, solid, glow);
        this.verticalBeam(bx, ay, bz, h, solid, glow);
        this.verticalBeam(ax, ay, bz, h, solid, glow);

        // Each edge beam grows from one corner toward the next, at the same eased rate as the
        // height.
        double ex = (bx - ax) * rise;
        double ez = (bz - az) * rise;
        for (int k = 0; k < 2; k++) {

            // The second pass puts the top edges at the current rise height, so they climb
            // together with the corner beams.
            double yk = k == 0 ? ay : ay + h;

            // The edge beams are dim at their starting corner and solid at the growing tip, which
            // leads the motion.
            this.xBeam(ax, yk, az, ex, glow, solid);
            this.xBeam(bx, yk, bz, -ex, glow, solid);

            this.zBeam(bx, yk, az, ez, glow, solid);

            this.zBeam(ax, yk, bz, -ez, glow, solid);
        }
        // The wall flash is drawn only after the rise ends.
        if (cycleT <= ASSEMBLE_PHASE) {
            return;

        }
        // This test uses the full box height by, not the grown height.
        boolean inside = camX > ax && camX < bx && camY > ay && camY < by && camZ > az && camZ < bz;
        float f = inside ? INSIDE_FACE_SCALE : 1F;
        // Squaring the fade makes the flash die off faster than the beams, and the same colour at
        // both heights makes each wall flat.
        int wall = argb(mix(primary, accent, fade), FLASH_FACE_ALPHA * fade * fade * f);
        double capY = ay + h;
        this.wallBand(ax, az, bx, az, ay, capY, wall, wall);
        this.wallBand(bx, az, bx, bz, ay, capY, wall, wall);
        this.wallBand(bx, bz, ax, bz, ay, capY, wall, wall);
        this.wallBand(ax, bz, ax, az, ay, capY, wall, wall);
    }

    /**
     * Draws a rectangular region outline: each {@code minX..maxX}/{@code minZ..maxZ} edge is split into segments that
     * follow the probed ground, a sweep travels along the boundary, and beams mark the four corners.
     */

    void region(double minX, double minZ, double maxX, double maxZ, double base, float alpha, float seconds, int primary, int accent, SurfaceProbe ground) {
        float grow = EasingCurve.EXPO_OUT.ease(alpha, 0F, 1F, 1F);
        if (grow <= 0F) {
            return;

        }
        // Every probe along the boundary shares this floor level as the base for its height
        // lookup.
        int floor = SurfaceProbe.baseOf(base);
        // The perimeter turns distance along the boundary into a 0..1 fraction, so the sweep wraps
        // the whole rectangle once.
        double perimeter = 2.0 * ((maxX - minX) + (maxZ - minZ));
        double height = REGION_WALL_HEIGHT * grow;
        double distance = 0.0;

        // The edges are walked end to start around the rectangle and the distance is carried from
        // each to the next, so the sweep continues across corners. Each (nx, nz) points into the
        // region: the minZ edge uses +z.
        distance = regionEdge(minX, minZ, maxX, minZ, 0, 1, distance, perimeter, height, alpha, seconds, floor, primary, accent, ground);
        distance = regionEdge(maxX, minZ, maxX, maxZ, -1, 0, distance, perimeter, height, alpha, seconds, floor, primary, accent, ground);
        distance = regionEdge(maxX, maxZ, minX, maxZ, 0, -1, distance, perimeter, height, alpha, seconds, floor, primary, accent, ground);

        // The last edge's returned distance would end the loop, so it is not kept.
        regionEdge(minX, maxZ, minX, minZ, 1, 0, distance, perimeter, height, alpha, seconds, floor, primary, accent, ground);
        double beam = REGION_PILLAR_HEIGHT * grow;
        int beamTop = argb(accent, EDGE_BEAM_ALPHA * alpha);
        int beamFade = argb(primary, 0F);
        // Each corner beam samples the ground inset along both axes toward the inside.
        this.verticalBeam(minX, regionGround(ground, minX, minZ, 1, 1, floor), minZ, beam, beamTop, beamFade);
        this.verticalBeam(maxX, regionGround(ground, maxX, minZ, -1, 1, floor), minZ, beam, beamTop, beamFade);
        this.verticalBeam(maxX, regionGround(ground, maxX, maxZ, -1, -1, floor), maxZ, beam, beamTop, beamFade);
        this.verticalBeam(minX, regionGround(ground, minX, maxZ, 1, -1, floor), maxZ, beam, beamTop, beamFade);
    }

    /**
     * Draws one boundary edge as terrain-following wall and ground strips shaded by the travelling sweep, and returns
     * the boundary distance reached at its end.
     */

    private double regionEdge(double x0, double z0, double x1, double z1, double nx, double nz, double startDist, double perimeter, double height, float alpha, float seconds, int floor, int primary, int accent, SurfaceProbe ground) {
        // Since the edges are axis-aligned, this sum is the edge length.
        double span = Math.abs(x1 - x0) + Math.abs(z1 - z0);
        // About one segment per block of length, at least 1 and at most 64: an edge 10.3 long gets
        // 11 segments and one 200 long gets 64.
        int segments = Math.max(1, (int) Math.min(REGION_MAX_SEGMENTS, Math.ceil(span)));
        double px = x0;
        double pz = z0;
        double py = regionGround(ground, x0, z0, nx, nz, floor);
        // The previous point's height and sweep are carried from each step to the next, so each
        // boundary point is probed and shaded once.
        float ps = regionSweep(startDist / perimeter, seconds);
        for (int s = 1; s <= segments; s++) {
            double f = (double) s / segments;
            double x = x0 + (x1 - x0) * f;
            double z = z0 + (z1 - z0) * f;
            double y = regionGround(ground, x, z, nx, nz, floor);
            float w = regionSweep((startDist + span * f) / perimeter, seconds);

            int inner = mix(primary, accent, ps);
            int outer = mix(primary, accent, w);
            // The wall quad is coloured at the ground and reaches alpha 0 at height.
            this.vertex(px, py, pz, argb(inner, REGION_WALL_ALPHA * ps * alpha));
            this.vertex(x, y, z, argb(outer, REGION_WALL_ALPHA * w * alpha));
            this.vertex(x, y + height, z, argb(outer, 0F));
            this.vertex(px, py + height, pz, argb(inner, 0F));

            // The ground strip reaches REGION_EDGE_WIDTH inward along the normal and fades to
            // clear there.
            double ox = nx * REGION_EDGE_WIDTH;
            double oz = nz * REGION_EDGE_WIDTH;
            this.vertex(px, py, pz, argb(inner, REGION_EDGE_ALPHA * ps * alpha));
            this.vertex(x, y, z, argb(outer, REGION_EDGE_ALPHA * w * alpha));
            this.vertex(x + ox, y, z + oz, argb(outer, 0F));
            this.vertex(px + ox, py, pz + oz, argb(inner, 0F));
            px = x;
            pz = z;
            py = y;
            ps = w;
        }
        // The caller feeds this back as the next edge's starting distance.
        return startDist + span;
    }

    /** Ground height at a region boundary point, sampled {@link #REGION_INSET} toward the inside of the region. */

    private static double regionGround(SurfaceProbe ground, double x, double z, double nx, double nz, int floor) {
        // Only the sign of each normal component is used, so the inset is always 0.01 on each
        // non-zero axis, and an axis with a zero component is not shifted.
        return ground.surface(x + Math.signum(nx) * REGION_INSET, z + Math.signum(nz) * REGION_INSET, floor) + GROUND_LIFT;
    }

    /** Brightness of the sweep travelling along the region boundary at the given perimeter fraction. */
    private static float regionSweep(double fraction, float seconds) {
        // Two lobes over the whole perimeter travel around it over time; the power of 8 narrows
        // them.
        float wave = (float) Math.pow(0.5 + 0.5 * Math.cos(TAU * REGION_SWEEP_LOBES * fraction - seconds * REGION_SWEEP_SPEED), REGION_SWEEP_SHARPNESS);
        // Brightness stays in 0.3..1: 1 at a lobe's peak and 0.3 in between.
        return REGION_SWEEP_FLOOR + (1F - REGION_SWEEP_FLOOR) * wave;
    }

    /** Thin vertical beam of two crossed quads, fading from bottom to top. */
    private void verticalBeam(double x, double y0, double z, double height, int bright, int fade) {
        // Two crossed quads make the beam visible from any horizontal direction; the bright colour
        // sits at y0 and the fade colour at the top.
        double w = EDGE_BEAM_WIDTH;
        this.vertex(x - w, y0, z, bright);
        this.vertex(x + w, y0, z, bright);
        this.vertex(x + w, y0 + height, z, fade);
        this.vertex(x - w, y0 + height, z, fade);
        this.vertex(x, y0, z - w, bright);
        this.vertex(x, y0, z + w, bright);
        this.vertex(x, y0 + height, z + w, fade);
        this.vertex(x, y0 + height, z - w, fade);
    }

    /** A single beam along x of two crossed quads, {@link #EDGE_BEAM_WIDTH} thick. */
    private void xBeam(double x0, double y, double z, double len, int inner, int outer) {
        // A negative len draws the beam toward -x, which assemble uses for the edges that start
        // from the far corner.
        double w = EDGE_BEAM_WIDTH;
        this.vertex(x0, y - w, z, inner);
        this.vertex(x0, y + w, z, inner);
        this.vertex(x0 + len, y + w, z, outer);
        this.vertex(x0 + len, y - w, z, outer);
        this.vertex(x0, y, z - w, inner);
        this.vertex(x0, y, z + w, inner);
        this.vertex(x0 + len, y, z + w, outer);
        this.vertex(x0 + len, y, z - w, outer);
    }

    /** A single beam along z, the counterpart of {@link #xBeam}. */
    private void zBeam(double x, double y, double z0, double len, int inner, int outer) {
        // A negative len draws the beam toward -z, just as in xBeam.
        double w = EDGE_BEAM_WIDTH;

        this.vertex(x, y - w, z0, inner);

        this.vertex(x, y + w, z0, inner);

        this.vertex(x, y + w, z0 + len, outer);

        this.vertex(x, y - w, z0 + len, outer);
        this.vertex(x - w, y, z0, inner);
        this.vertex(x + w, y, z0, inner);
        this.vertex(x + w, y, z0 + len, outer);
        this.vertex(x - w, y, z0 + len, outer);
    }

    private void vertex(double x, double y, double z, int color) {
        // Subtracting the camera in double precision before the float cast keeps coordinates small
        // near the viewer, where float precision would be lost at large world positions.
        this.buffer.addVertex(this.pose, (float) (x - camX), (float) (y - camY), (float) (z - camZ)).setColor(color);
    }

    static int argb(int rgb, float alpha) {
        // The alpha fraction is scaled to 0..255 and clamped, so values above 1 or below 0 are
        // safe to pass: 0.5 gives 128, and 1.22 gives 255. Any alpha byte already in rgb is
        // dropped.
        return Mth.clamp(Math.round(alpha * 255F), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    static int mix(int colorA, int colorB, float t) {
        // t is clamped, so t = 2 gives colorB's channels exactly; each channel is blended
        // separately and the alpha bytes of both inputs are dropped, leaving argb to set the
        // alpha.
        float f = Mth.clamp(t, 0F, 1F);
        int r = Mth.lerpInt(f, colorA >> 16 & 0xFF, colorB >> 16 & 0xFF);
        int g = Mth.lerpInt(f, colorA >> 8 & 0xFF, colorB >> 8 & 0xFF);
        int b = Mth.lerpInt(f, colorA & 0xFF, colorB & 0xFF);
        return r << 16 | g << 8 | b;
    }
}
