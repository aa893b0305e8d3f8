/*
 * Draws predicted projectile trajectories as camera-facing ribbons and landing spots as flat
 * markers, writing coloured vertices into a vertex consumer four at a time, one quad per shape
 * piece. A caller must first call begin with the buffer, pose, camera position and pass flag;
 * ribbon and marker then read that shared state, and every vertex is emitted relative to the
 * cached camera position. The ribbon path runs from ribbon to strip, which trims the path to its
 * visible distance and asks stripColor and side for each segment end's colour and half-width. The
 * marker path builds a surface basis and hands it to markerGlow or markerSolid, which break discs
 * and rings into band and planar quads.
 */
package evo.systems.base.modules.impl.predictions;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.anim.EasingCurve;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class PredictionRenderer {
    private static final double TAU = 6.283185307179586;
    private static final double EPSILON = 1e-06;
    private static final float NEAR_FADE_START = 1.2F;
    private static final float NEAR_FADE_END = 3.0F;
    private static final float GLOW_FADE_START = 3.0F;
    private static final float GLOW_FADE_END = 8.0F;
    private static final float FLOW_SPACING = 1.6F;
    private static final float FLOW_SPEED = 7.0F;
    private static final float FLOW_SHARPNESS = 5.0F;
    private static final float FLOW_FLOOR = 0.4F;
    private static final float GLOW_ALPHA = 0.35F;
    private static final float GLOW_WIDTH_SCALE = 3.5F;
    private static final float HEAD_LENGTH = 1.4F;
    private static final float HEAD_BOOST = 1.6F;
    private static final float END_FADE_LENGTH = 0.35F;
    private static final int DISC_SEGMENTS = 40;
    private static final float DISC_ALPHA = 0.28F;
    private static final float DISC_EDGE_ALPHA = 0.08F;
    private static final float BREATH_SPEED = 4.0F;
    private static final float DANGER_BREATH_SPEED = 10.0F;
    private static final float BREATH_DEPTH = 0.25F;
    private static final int RING_SEGMENTS = 48;
    private static final float RING_WIDTH = 0.065F;
    private static final float RING_SPIN = 2.2F;
    private static final float RING_GAPS = 3.0F;
    private static final float RING_GATE_POWER = 0.35F;
    private static final float RING_ALPHA = 0.95F;
    private static final int RIPPLE_COUNT = 2;
    private static final float RIPPLE_PERIOD = 1.15F;
    private static final float RIPPLE_START = 0.25F;
    private static final float RIPPLE_SPREAD = 1.35F;
    private static final float RIPPLE_WIDTH = 0.045F;
    private static final float RIPPLE_ALPHA = 0.7F;
    private static final float CORE_RADIUS = 0.1F;
    private static final float CORE_SPIN = -3.5F;
    private static final float CORE_ALPHA = 0.9F;
    private static final float SURFACE_LIFT = 0.025F;
    private static final float POP_FLASH_RADIUS = 1.6F;
    private static final float POP_FLASH_WIDTH = 0.12F;
    /**
     * Set by begin and never cleared; ribbon or marker before the first begin fails in vertex when
     * the buffer is dereferenced.
     */
    private VertexConsumer buffer;
    private PoseStack.Pose pose;
    private double camX;
    private double camY;
    private double camZ;
    /**
     * Output of side, overwritten on every call, which is why strip copies the first result into
     * locals before calling side again.
     */
    private double sideX;
    private double sideY;
    private double sideZ;
    /**
     * Chooses which variant ribbon and marker draw, so the same paths are drawn once per pass with
     * different looks.
     */
    private boolean glowPass;

    /**
     * Camera coordinates are kept as doubles so vertex can subtract them before narrowing to
     * float, which keeps precision for geometry far from the world origin.
     */
    void begin(VertexConsumer consumer, PoseStack.Pose pose, Vec3 camera, boolean glowPass) {
        this.glowPass = glowPass;
        this.buffer = consumer;
        this.pose = pose;
        this.camX = camera.x;
        this.camY = camera.y;
        this.camZ = camera.z;
    }

    /**
     * Returns without drawing for a path with fewer than two points, a non-positive fade or a
     * length under EPSILON. The glow pass draws a wider, fainter strip without the flow pulse; for
     * example widthNear 0.01 becomes 0.035 and fade 1 becomes 0.35.
     */
    void ribbon(ProjectilePath path, float visibleFraction, float fade, float time, int colorStart, int colorEnd, float widthNear, float widthFar, boolean fadeNearCamera) {
        if (!path.drawable()) {
            return;
        }

        if (fade <= 0.0f) {
            return;
        }

        double total = path.length();
        if (total <= EPSILON) {
            return;
        }

        // The fraction is clamped to 0..1, so a 20-unit path with fraction 0.25 is drawn up to 5
        // units from its start.
        double visibleDistance = total * Mth.clamp(visibleFraction, 0.0f, 1.0f);
        if (this.glowPass) {
            strip(path, total, visibleDistance, visibleFraction, fade * GLOW_ALPHA, time, colorStart, colorEnd, widthNear * GLOW_WIDTH_SCALE, widthFar * GLOW_WIDTH_SCALE, fadeNearCamera, false);
            return;
        }

        strip(path, total, visibleDistance, visibleFraction, fade, time, colorStart, colorEnd, widthNear, widthFar, fadeNearCamera, true);
    }

    /**
     * Emits one quad per path segment up to drawLimit. Because cumulative distances never
     * decrease, the first segment that starts at or beyond the limit ends the loop.
     */
    private void strip(ProjectilePath path, double total, double visibleDistance, float visibleFraction, float fade, float time, int colorStart, int colorEnd, float widthNear, float widthFar, boolean fadeNearCamera, boolean flow) {
        double drawLimit = visibleDistance;
        for (int index = 0; index < path.count - 1; index++) {
            double fromDistance = path.distance[index];
            if (fromDistance >= drawLimit) {
                return;
            }

            double toDistance = path.distance[index + 1];
            double toProgress = 1.0;
            if (toDistance > drawLimit) {
                // The last visible segment is shortened: a segment from distance 4 to 6 with limit
                // 5 gives toProgress 0.5, so its end point moves halfway. The EPSILON floor avoids
                // dividing by zero for repeated points.
                toProgress = (drawLimit - fromDistance) / Math.max(EPSILON, toDistance - fromDistance);
                toDistance = drawLimit;
            }

            double fromX = path.x[index];
            double fromY = path.y[index];
            double fromZ = path.z[index];
            double toX = fromX + (path.x[index + 1] - fromX) * toProgress;
            double toY = fromY + (path.y[index + 1] - fromY) * toProgress;
            double toZ = fromZ + (path.z[index + 1] - fromZ) * toProgress;
            int fromColor = stripColor(fromDistance, total, visibleDistance, visibleFraction, fade, time, colorStart, colorEnd, fadeNearCamera, flow, fromX, fromY, fromZ);
            int toColor = stripColor(toDistance, total, visibleDistance, visibleFraction, fade, time, colorStart, colorEnd, fadeNearCamera, flow, toX, toY, toZ);
            // A quad whose two ends both have zero alpha would add nothing, so it is skipped.
            if ((fromColor >>> 24) == 0 && (toColor >>> 24) == 0) {
                continue;
            }

            // Offsets are computed at both segment ends so neighbouring quads share the same edge
            // and join without gaps or overlaps. The far end uses the untrimmed point's direction
            // even when the end is trimmed.
            side(path, index, widthNear, widthFar);
            double ax = this.sideX;
            double ay = this.sideY;
            double az = this.sideZ;
            side(path, Math.min(index + 1, path.count - 1), widthNear, widthFar);
            // Vertex order runs around the quad: start minus side, start plus side, end plus side,
            // end minus side.
            vertex(fromX - ax, fromY - ay, fromZ - az, fromColor);
            vertex(fromX + ax, fromY + ay, fromZ + az, fromColor);
            vertex(toX + this.sideX, toY + this.sideY, toZ + this.sideZ, toColor);
            vertex(toX - this.sideX, toY - this.sideY, toZ - this.sideZ, toColor);
        }
    }

    /**
     * Multiplies fade by several factors. When fadeNearCamera is set, the strip is invisible
     * within 1.2 units of the camera and full beyond 3. The glow strip also fades in between 3 and
     * 8 units. The visible tip is drawn at half strength, rising to full 0.35 units behind it.
     */
    private int stripColor(double distance, double total, double visibleDistance, float visibleFraction, float fade, float time, int colorStart, int colorEnd, boolean fadeNearCamera, boolean flow, double x, double y, double z) {
        float value = fade;
        double cameraX = x - this.camX;
        double cameraY = y - this.camY;
        double cameraZ = z - this.camZ;
        float distanceFromCamera = (float) Math.sqrt(cameraX * cameraX + cameraY * cameraY + cameraZ * cameraZ);
        if (fadeNearCamera) {
            value *= smoothstep(NEAR_FADE_START, NEAR_FADE_END, distanceFromCamera);
        }

        if (!flow) {
            value *= smoothstep(GLOW_FADE_START, GLOW_FADE_END, distanceFromCamera);
        }

        float edge = smoothstep(0.0f, END_FADE_LENGTH, (float) (visibleDistance - distance));
        value *= 0.5f + edge * 0.5f;
        if (flow) {
            // Bright pulses are spaced 1.6 units apart and travel 7 units per time unit along the
            // path. Raising the cosine to the fifth power sharpens the peaks, so the factor ranges
            // from 0.4 in troughs to 1.0 at a peak.
            float phase = (float) ((distance - time * FLOW_SPEED) * TAU / FLOW_SPACING);
            value *= FLOW_FLOOR + 0.6f * (float) Math.pow(0.5f + 0.5f * Mth.cos(phase), FLOW_SHARPNESS);
        }

        // While the path is still being revealed, points near the tip are brightened. At the tip
        // with fraction 0.5 the factor is 1 + 1.6 × 0.5 = 1.8, decaying with a 1.4-unit scale
        // behind it; values above one are clamped in Tint.argb.
        if (visibleFraction < 1.0f) {
            float untrimmed = (float) Math.exp(-(visibleDistance - distance) / HEAD_LENGTH);
            value *= 1.0f + HEAD_BOOST * untrimmed * (1.0f - visibleFraction);
        }

        // The colour gradient follows position along the whole path, not the visible part, so
        // trimming never stretches it.
        int rgb = Tint.mix(colorStart, colorEnd, (float) (distance / total));
        return Tint.argb(rgb, value);
    }

    /**
     * The side direction is the cross product of the path tangent and the view vector, so the
     * ribbon always faces the camera. Its half-width grows with camera distance but never drops
     * below widthFar: with widthNear 0.01 and widthFar 0.05, a point 3 units away gets 0.05 and
     * one 20 units away gets 0.2.
     */
    private void side(ProjectilePath path, int index, float widthNear, float widthFar) {
        // End points use a one-sided difference because they have only one neighbour.
        int previous = Math.max(0, index - 1);
        int next = Math.min(path.count - 1, index + 1);
        double tangentX = path.x[next] - path.x[previous];
        double tangentY = path.y[next] - path.y[previous];
        double tangentZ = path.z[next] - path.z[previous];
        double viewX = path.x[index] - this.camX;
        double viewY = path.y[index] - this.camY;
        double viewZ = path.z[index] - this.camZ;
        double sideXValue = tangentY * viewZ - tangentZ * viewY;
        double sideYValue = tangentZ * viewX - tangentX * viewZ;
        double sideZValue = tangentX * viewY - tangentY * viewX;
        double cameraDistance = Math.sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ);
        double width = Math.max(widthFar, cameraDistance * widthNear);
        double length = Math.sqrt(sideXValue * sideXValue + sideYValue * sideYValue + sideZValue * sideZValue);
        // When the tangent is zero or parallel to the view, the cross product vanishes, so a fixed
        // world-X offset is used instead of dividing by nearly zero.
        if (length < EPSILON) {
            this.sideX = width;
            this.sideY = 0.0;
            this.sideZ = 0.0;
            return;
        }

        double scale = width / length;
        this.sideX = sideXValue * scale;
        this.sideY = sideYValue * scale;
        this.sideZ = sideZValue * scale;
    }

    /**
     * Does nothing while invisible or before spawning starts. The normal is expected to be unit
     * length. Its helper axis is world Y, or world X when the normal is within about 26 degrees of
     * vertical, so axis × normal never collapses. With a unit normal, the tangent length stays at
     * least about 0.44 before it is normalised. The bitangent is normal × tangent, which completes
     * an orthonormal basis in the surface plane.
     */
    void marker(double originX, double originY, double originZ, double normalX, double normalY, double normalZ, float spawnProgress, float visibility, float time, float scale, int colorInner, int colorOuter, boolean onEntity) {
        if (visibility <= 0.0f || spawnProgress <= 0.0f) {
            return;
        }

        double axisX = Math.abs(normalY) < 0.9 ? 0.0 : 1.0;
        double axisY = Math.abs(normalY) < 0.9 ? 1.0 : 0.0;
        double tangentX = axisY * normalZ;
        double tangentY = -axisX * normalZ;
        double tangentZ = axisX * normalY - axisY * normalX;
        double tangentLength = Math.sqrt(tangentX * tangentX + tangentY * tangentY + tangentZ * tangentZ);
        tangentX /= tangentLength;
        tangentY /= tangentLength;
        tangentZ /= tangentLength;
        double bitangentX = normalY * tangentZ - normalZ * tangentY;
        double bitangentY = normalZ * tangentX - normalX * tangentZ;
        double bitangentZ = normalX * tangentY - normalY * tangentX;
        // The centre is lifted 0.025 along the normal so the marker sits just off the surface
        // instead of lying exactly in it.
        double centerX = originX + normalX * SURFACE_LIFT;
        double centerY = originY + normalY * SURFACE_LIFT;
        double centerZ = originZ + normalZ * SURFACE_LIFT;
        // The radius is half of scale times the eased spawn value, so the marker grows in as
        // spawnProgress rises.
        float spawn = EasingCurve.BACK_OUT.ease(Mth.clamp(spawnProgress, 0.0f, 1.0f), 0.0f, 1.0f, 1.0f);
        float radius = 0.5f * scale * spawn;
        // The pulse swings between 0.5 and 1.0 and runs faster on entities, 10 instead of 4; only
        // the glow pass uses it.
        float pulse = 0.75f + BREATH_DEPTH * Mth.sin(time * (onEntity ? DANGER_BREATH_SPEED : BREATH_SPEED));
        if (this.glowPass) {
            markerGlow(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, radius, pulse, spawnProgress, visibility, time, scale, colorInner, colorOuter);
        } else {
            markerSolid(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, radius, spawn, visibility, time, scale, colorInner, colorOuter, onEntity);
        }
    }

    /**
     * Draws a 40-wedge disc. Each wedge repeats the centre vertex, so the quad degenerates into a
     * triangle, and its colour fades from a pulsing outer-colour centre at alpha 0.28 to an
     * inner-colour rim at 0.08. Expanding ripple rings and, while spawning, a pop-flash ring are
     * added on top.
     */
    private void markerGlow(double centerX, double centerY, double centerZ, double tangentX, double tangentY, double tangentZ, double bitangentX, double bitangentY, double bitangentZ, float radius, float pulse, float spawnProgress, float visibility, float time, float scale, int colorInner, int colorOuter) {
        int halo = Tint.argb(colorOuter, DISC_ALPHA * pulse * visibility);
        int edge = Tint.argb(colorInner, DISC_EDGE_ALPHA * visibility);
        for (int segment = 0; segment < DISC_SEGMENTS; segment++) {
            double startAngle = TAU * segment / DISC_SEGMENTS;
            double endAngle = TAU * (segment + 1) / DISC_SEGMENTS;
            planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, 0.0, startAngle, halo);
            planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, 0.0, endAngle, halo);
            planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, radius, endAngle, edge);
            planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, radius, startAngle, edge);
        }

        for (int ripple = 0; ripple < RIPPLE_COUNT; ripple++) {
            // The two ripples are offset by half a period. At phase 0.5 a ripple sits at 0.925 ×
            // radius with alpha 0.7 × 0.25 = 0.175, fading quadratically to nothing as it reaches
            // 1.6 × radius.
            float phase = Mth.frac(time / RIPPLE_PERIOD + ripple / (float) RIPPLE_COUNT);
            float ringRadius = radius * (RIPPLE_START + RIPPLE_SPREAD * phase);
            float inverse = 1.0f - phase;
            ring(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, ringRadius, RIPPLE_WIDTH * scale, Tint.argb(colorInner, RIPPLE_ALPHA * (inverse * inverse) * visibility));
        }

        // The flash uses raw spawnProgress, not the eased value: it expands from the radius to 2.6
        // times it and fades linearly to zero as spawning completes.
        if (spawnProgress < 1.0f) {
            float burstRadius = radius * (1.0f + POP_FLASH_RADIUS * spawnProgress);
            ring(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, burstRadius, POP_FLASH_WIDTH * scale, Tint.argb(colorOuter, (1.0f - spawnProgress) * visibility));
        }
    }

    /**
     * Draws a thin band just outside the radius, spinning at 2.2 radians per time unit, plus a
     * small spinning square core.
     */
    private void markerSolid(double centerX, double centerY, double centerZ, double tangentX, double tangentY, double tangentZ, double bitangentX, double bitangentY, double bitangentZ, float radius, float spawn, float visibility, float time, float scale, int colorInner, int colorOuter, boolean onEntity) {
        double spin = time * RING_SPIN;
        double innerRadius = radius;
        double outerRadius = radius + RING_WIDTH * scale;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double firstAngle = TAU * segment / RING_SEGMENTS + spin;
            double secondAngle = TAU * (segment + 1) / RING_SEGMENTS + spin;
            // The gate is taken from the unspun angle, so the gaps turn with the ring. |sin(3θ)|
            // has six lobes, so there are six dark gaps; segment 0 has mark 0 and is fully
            // transparent. The 0.35 power widens the bright parts, and the colour also moves
            // toward the outer colour as mark rises.
            float mark = (float) Math.pow(Math.abs(Math.sin(RING_GAPS * (firstAngle - spin))), RING_GATE_POWER);
            int rgb = Tint.mix(colorInner, colorOuter, mark);
            int color = Tint.argb(rgb, RING_ALPHA * mark * visibility);
            band(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, innerRadius, outerRadius, firstAngle, secondAngle, color, color);
        }

        // Four vertices 90 degrees apart form a square whose corners sit coreRadius from the
        // centre. It turns opposite to the ring at 3.5 radians per time unit and uses the inner
        // colour on entities, otherwise the outer colour.
        double coreRadius = CORE_RADIUS * scale * spawn;
        double coreSpin = time * CORE_SPIN;
        int coreColor = Tint.argb(onEntity ? colorInner : colorOuter, CORE_ALPHA * visibility);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, coreRadius, coreSpin, coreColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, coreRadius, coreSpin + Math.PI * 0.5, coreColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, coreRadius, coreSpin + Math.PI, coreColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, coreRadius, coreSpin + Math.PI * 1.5, coreColor);
    }

    /**
     * Skips fully transparent rings. The inner radius is clamped at zero, so a ring narrower than
     * its width becomes a filled disc.
     */
    private void ring(double centerX, double centerY, double centerZ, double tangentX, double tangentY, double tangentZ, double bitangentX, double bitangentY, double bitangentZ, double radius, double width, int color) {
        if ((color >>> 24) == 0) {
            return;
        }

        double innerRadius = Math.max(0.0, radius - width * 0.5);
        double outerRadius = radius + width * 0.5;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double firstAngle = TAU * segment / RING_SEGMENTS;
            double secondAngle = TAU * (segment + 1) / RING_SEGMENTS;
            band(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, innerRadius, outerRadius, firstAngle, secondAngle, color, color);
        }
    }

    /**
     * Emits one quad of an annulus sector, inner edge first, then the outer edge in reverse angle
     * order so the four corners go around the shape.
     */
    private void band(double centerX, double centerY, double centerZ, double tangentX, double tangentY, double tangentZ, double bitangentX, double bitangentY, double bitangentZ, double innerRadius, double outerRadius, double firstAngle, double secondAngle, int innerColor, int outerColor) {
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, innerRadius, firstAngle, innerColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, innerRadius, secondAngle, innerColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, outerRadius, secondAngle, outerColor);
        planar(centerX, centerY, centerZ, tangentX, tangentY, tangentZ, bitangentX, bitangentY, bitangentZ, outerRadius, firstAngle, outerColor);
    }

    /**
     * Places a point at the given angle and radius on the circle in the plane spanned by tangent
     * and bitangent.
     */
    private void planar(double centerX, double centerY, double centerZ, double tangentX, double tangentY, double tangentZ, double bitangentX, double bitangentY, double bitangentZ, double radius, double angle, int color) {
        double localX = Math.cos(angle) * radius;
        double localY = Math.sin(angle) * radius;
        vertex(centerX + tangentX * localX + bitangentX * localY, centerY + tangentY * localX + bitangentY * localY, centerZ + tangentZ * localX + bitangentZ * localY, color);
    }

    private void vertex(double worldX, double worldY, double worldZ, int color) {
        this.buffer.addVertex(this.pose, (float) (worldX - this.camX), (float) (worldY - this.camY), (float) (worldZ - this.camZ)).setColor(color);
    }

    /**
     * Hermite ease of value between the two edges, clamped to 0..1. For example smoothstep(1.2, 3,
     * 2.1) gives amount 0.5 and returns 0.5. The edges must differ or the division has no meaning.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float amount = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return amount * amount * (3.0f - 2.0f * amount);
    }

    static final class Tint {
        private Tint() {
        }

        /**
         * Replaces any alpha already in rgb. Alpha 0.5 becomes round(127.5) = 128, and values
         * outside 0..1, such as head-boosted ones, saturate at 0 or 255.
         */
        static int argb(int rgb, float alpha) {
            return Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24 | (rgb & 0xFFFFFF);
        }

        /**
         * Interpolates each RGB channel separately after clamping amount; the input alpha bytes
         * are ignored and the result has alpha zero, so callers pass it through argb.
         */
        static int mix(int colorStart, int colorEnd, float amount) {
            float value = Mth.clamp(amount, 0.0f, 1.0f);
            int red = Mth.lerpInt(value, colorStart >> 16 & 0xFF, colorEnd >> 16 & 0xFF);
            int green = Mth.lerpInt(value, colorStart >> 8 & 0xFF, colorEnd >> 8 & 0xFF);
            int blue = Mth.lerpInt(value, colorStart & 0xFF, colorEnd & 0xFF);
            return red << 16 | green << 8 | blue;
        }
    }
}
