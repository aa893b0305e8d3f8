/*
 * Draws shader-based player capes in two phases. During player model rendering, enqueue saves a
 * snapshot of each qualifying player's body pose, simulation and flags into a reusable pending
 * pool. Later, onWorldDraw draws every queued cape and empties the pool. For each cape,
 * buildSegments expands the body pose into sixteen stacked segment matrices, driven by the cape
 * simulation and a time-based sway. emitMesh then builds a box mesh between consecutive matrices,
 * and drawLogo lays a textured strip over the middle segments. The segment matrices and scratch
 * stack are shared instance state, so buildSegments must run before emitMesh and drawLogo for each
 * cape.
 */
package evo.systems.cosmetic.cape;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import evo.compat.IrisHandCompat;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.cosmetic.CapeResolver;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;

public class CapeRenderer {
    /**
     * Each part is one slice 1/16 tall in segment space, so sixteen parts span y from 0 to 1.
     */
    private static final int PART_COUNT = 16;
    private static final boolean WIND_ENABLED = true;
    private static final float WIND_AMPLITUDE = 1.5F;
    private static final float ARMOR_Z_OFFSET = 0.1F;
    private static final float TINT_R = 0.4F, TINT_G = 0.2F, TINT_B = 1.0F;
    private static final float FADE = 2.5F;
    private static final float TIME_PERIOD_MS = 100_000F;
    private static final float MILLIS_PER_SECOND = 1000F;
    private static final int LOGO_FIRST_PART = 3;
    /**
     * The logo loop stops before this index, so it covers parts 3 through 12, which is ten slices.
     */
    private static final int LOGO_LAST_PART = PART_COUNT - 3;
    /**
     * This lies just past -1/16 (-0.0625), the depth emitMesh uses for the cape's rear face.
     */
    private static final float LOGO_Z = -0.0645F;
    private static CapeRenderer instance;

    /**
     * Only the first pendingCount entries are live. Entries beyond that are kept so later frames
     * can reuse them instead of allocating.
     */
    private final List<PendingCape> pending = new ArrayList<>();
    /**
     * These are overwritten per cape by buildSegments and then read by emitMesh and drawLogo, so
     * one cape's matrices never outlive its draw call.
     */
    private final Matrix4f[] segments = new Matrix4f[PART_COUNT];
    private final PoseStack scratch = new PoseStack();
    private int pendingCount;

    private CapeRenderer() {
        for (var i = 0; i < PART_COUNT; i++) {
            this.segments[i] = new Matrix4f();
        }
    }

    public static CapeRenderer getInstance() {
        if (instance == null) {
            instance = new CapeRenderer();
        }
        return instance;
    }

    public void enqueue(PoseStack poseStack, AbstractClientPlayer player, PlayerModel model) {
        Identifier capeTexture = null;
        capeTexture = CapeResolver.resolve(player);
        // Only shader capes are queued, and players without a resolved texture are ignored.
        if (capeTexture != null && CapeResolver.isShaderCape(capeTexture)) {
            if (IrisHandCompat.renderingShadowPass()) return;
            CapeSimulation simulation = CapeSimulationManager.getInstance().simulationFor(player);
            if (simulation == null) return;

            poseStack.pushPose();
            // Applying the root and then the body transform puts the snapshot on the torso, so the
            // cape follows body rotation.
            model.root().translateAndRotate(poseStack);
            model.body.translateAndRotate(poseStack);
            // When the chest slot holds an item, the cape is shifted 0.1 along Z.
            if (!player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
                poseStack.translate(0.0D, 0.0D, ARMOR_Z_OFFSET);
            }

            PendingCape pendingCape = acquire();
            // Only the matrix values are copied into the pooled entry, so the popPose below leaves
            // the snapshot intact.
            pendingCape.base.set(poseStack.last().pose());
            pendingCape.simulation = simulation;
            // The partial tick is stored so draw can interpolate simulation values between ticks.
            pendingCape.delta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            pendingCape.underwater = player.isUnderWater();
            pendingCape.holy = CapeResolver.isHolyCape(capeTexture);
            poseStack.popPose();
        }
    }

    public void onWorldDraw(LevelRenderContext context) {
        for (var i = 0; i < pendingCount; i++) {
            draw(pending.get(i));
        }
        // Clearing after drawing keeps a cape from being drawn again in the next world draw.
        discard();
    }

    public void discard() {
        for (var i = 0; i < pendingCount; i++) {
            // Simulation references are dropped, but the entries themselves stay pooled for
            // acquire.
            pending.get(i).simulation = null;
        }
        pendingCount = 0;
    }

    private PendingCape acquire() {
        // The pool only grows when every existing entry is already live.
        if (pendingCount == pending.size()) {
            pending.add(new PendingCape());
        }
        return pending.get(pendingCount++);
    }

    private void draw(PendingCape pendingCape) {
        ShaderProgram shader = pendingCape.holy ? ShapeRenderer.capeHolyProgram : ShapeRenderer.capeStarfieldProgram;
        // If the chosen program is unavailable, the whole cape is skipped, including its logo.
        if (shader == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        // Time wraps every 100,000 ms and is converted to seconds, giving 0 to under 100. For
        // example, a clock reading ending in 12,345 ms yields 12.345.
        float time = (System.currentTimeMillis() % (long) TIME_PERIOD_MS) / MILLIS_PER_SECOND;
        buildSegments(pendingCape);

        shader.use();
        shader.setResolution(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        shader.setTime(time);
        shader.setTintColor(TINT_R, TINT_G, TINT_B);
        shader.setFade(FADE);
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder meshBuilder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        emitMesh(meshBuilder);
        EvoRenderTypes.drawCurrent(meshBuilder);
        drawLogo(minecraft);
    }

    private void buildSegments(PendingCape pendingCape) {
        PoseStack poseStack = null;
        poseStack = scratch;
        // The scratch top is reset to the snapshot for every cape, and only the pose matrix is
        // used afterwards.
        poseStack.last().pose().set(pendingCape.base);
        poseStack.last().normal().identity();
        for (var i = 0; i < PART_COUNT; i++) {
            // Push and pop give every part a fresh start from the base pose, so part transforms do
            // not accumulate.
            poseStack.pushPose();
            applySegmentPose(poseStack, pendingCape.simulation, pendingCape.delta, i, pendingCape.underwater);
            segments[i].set(poseStack.last().pose());
            poseStack.popPose();
        }
    }

    private void emitMesh(BufferBuilder consumer) {
        Matrix4f lastPose;
        Matrix4f previousPose;
        // All bits set packs full alpha and full RGB, giving opaque white vertices.
        int alpha = 0xFFFFFFFF;
        for (var i = 0; i < PART_COUNT; i++) {
            lastPose = segments[i];
            // For part 0 there is no earlier slice, so both edges use segment 0.
            previousPose = segments[Math.max(i - 1, 0)];
            if (i == 0) {
                // This caps the first slice at y = 0 across the full 10/16 width and 1/16 depth.
                consumer.addVertex(lastPose, 5F / 16F, 0F, 0F).setColor(alpha);
                consumer.addVertex(lastPose, -5F / 16F, 0F, 0F).setColor(alpha);
                consumer.addVertex(lastPose, -5F / 16F, 0F, -1F / 16F).setColor(alpha);
                consumer.addVertex(lastPose, 5F / 16F, 0F, -1F / 16F).setColor(alpha);
            }

            if (i == PART_COUNT - 1) {
                // This caps the last slice at y = 1.
                consumer.addVertex(lastPose, 5F / 16F, 1F, -1F / 16F).setColor(alpha);
                consumer.addVertex(lastPose, -5F / 16F, 1F, -1F / 16F).setColor(alpha);
                consumer.addVertex(lastPose, -5F / 16F, 1F, 0F).setColor(alpha);
                consumer.addVertex(lastPose, 5F / 16F, 1F, 0F).setColor(alpha);
            }

            // In every quad, vertices at y (i+1)/16 use this part's matrix and those at i/16 use
            // the previous part's matrix. Neighbouring slices therefore share edge transforms, and
            // the mesh stays joined when bent.
            consumer.addVertex(lastPose, -5F / 16F, (i + 1) / 16F, 0F).setColor(alpha);
            consumer.addVertex(lastPose, -5F / 16F, (i + 1) / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(previousPose, -5F / 16F, i / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(previousPose, -5F / 16F, i / 16F, 0F).setColor(alpha);

            consumer.addVertex(lastPose, 5F / 16F, (i + 1) / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(lastPose, 5F / 16F, (i + 1) / 16F, 0F).setColor(alpha);
            consumer.addVertex(previousPose, 5F / 16F, i / 16F, 0F).setColor(alpha);
            consumer.addVertex(previousPose, 5F / 16F, i / 16F, -1F / 16F).setColor(alpha);

            // This is the face at z = -1/16, spanning x from -5/16 to 5/16.
            consumer.addVertex(previousPose, 5F / 16F, i / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(previousPose, -5F / 16F, i / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(lastPose, -5F / 16F, (i + 1) / 16F, -1F / 16F).setColor(alpha);
            consumer.addVertex(lastPose, 5F / 16F, (i + 1) / 16F, -1F / 16F).setColor(alpha);

            // This is the face at z = 0.
            consumer.addVertex(previousPose, 5F / 16F, i / 16F, 0F).setColor(alpha);
            consumer.addVertex(previousPose, -5F / 16F, i / 16F, 0F).setColor(alpha);
            consumer.addVertex(lastPose, -5F / 16F, (i + 1) / 16F, 0F).setColor(alpha);
            consumer.addVertex(lastPose, 5F / 16F, (i + 1) / 16F, 0F).setColor(alpha);
        }
    }

    private void drawLogo(Minecraft minecraft) {
        ShaderProgram program = null;
        Identifier texture;
        AbstractTexture gpuTexture = null;
        float minU, maxU, minV, maxV;
        program = ShapeRenderer.capeLogoProgram;

        if (program == null) return;

        texture = Identifier.fromNamespaceAndPath("evolution", "icons/logo.png");
        gpuTexture = minecraft.getTextureManager().getTexture(texture);
        // A missing texture skips only the logo, since the cape mesh has already been drawn.
        if (gpuTexture == null) return;
        program.use();

        ShaderProgram.bindTexture(gpuTexture.getTextureView(), true);

        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder consumer = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int alpha = 0xFFFFFFFF;
        // The logo spans the middle parts, slightly in front of the cape's back face
        for (var i = LOGO_FIRST_PART; i < LOGO_LAST_PART; i++) {
            Matrix4f lastPose = segments[i];
            Matrix4f previousPose = segments[Math.max(i - 1, 0)];
            minU = 0f;
            maxU = 1f;
            // V maps the ten logo parts onto 0..1. For example, i = 3 gives 0 to 0.1, and i = 12
            // gives 0.9 to 1.0.
            minV = (float) (i - LOGO_FIRST_PART) / (LOGO_LAST_PART - LOGO_FIRST_PART);
            maxV = (float) (i + 1 - LOGO_FIRST_PART) / (LOGO_LAST_PART - LOGO_FIRST_PART);
            consumer.addVertex(lastPose, 5F / 16F, (i + 1) / 16F, LOGO_Z).setUv(maxU, maxV).setColor(alpha);
            consumer.addVertex(lastPose, -5F / 16F, (i + 1) / 16F, LOGO_Z).setUv(minU, maxV).setColor(alpha);
            consumer.addVertex(previousPose, -5F / 16F, i / 16F, LOGO_Z).setUv(minU, minV).setColor(alpha);
            consumer.addVertex(previousPose, 5F / 16F, i / 16F, LOGO_Z).setUv(maxU, minV).setColor(alpha);
        }
        EvoRenderTypes.drawCurrent(consumer);
    }

    void applySegmentPose(
            PoseStack poseStack, CapeSimulation simulation, float delta, int partIndex, boolean underwater) {
        float rotX, rotY, rotZ, rotation, naturalSwaying;
        poseStack.translate(0.0D, 0.0D, 1.0D / 8D);
        // X is taken relative to part 0 and clamped to zero or below, so this offset only ever
        // moves in the negative direction.
        rotX = simulation.lerpX(partIndex, delta) - simulation.lerpX(0, delta);
        if (rotX > 0) {
            rotX = 0;
        }

        // Y is made relative to part 0, and the part index is also subtracted.
        rotY = simulation.lerpY(0, delta) - partIndex - simulation.lerpY(partIndex, delta);
        rotZ = simulation.lerpZ(0, delta) - simulation.lerpZ(partIndex, delta);
        rotation = getRotation(delta, partIndex, simulation);
        naturalSwaying = WIND_ENABLED ? naturalWindSwing(partIndex, underwater) : 0;
        // Every part gets a fixed 6 degree tilt plus its sway angle before the 180 degree turn
        // about Y.
        poseStack.mulPose(Axis.XP.rotationDegrees(6F + naturalSwaying));
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        poseStack.translate(-rotZ / 16F, rotY / 16F, rotX / 16F);
        poseStack.translate(0.0D, 3.0D / 100D, -3.0D / 100D);
        // Moving to y = partIndex / 16, rotating, and moving back pivots the slice around its
        // joint edge. The surrounding ±0.03 translations shift that pivot slightly.
        poseStack.translate(0F, partIndex / 16F, 0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(-rotation));
        poseStack.translate(0F, -partIndex / 16F, 0F);
        poseStack.translate(0.0D, -3.0D / 100D, 3.0D / 100D);
    }

    private float getRotation(float delta, int partIndex, CapeSimulation simulation) {
        float relX, relY;
        // The last part has no successor, so it takes the angle of the one before it
        if (partIndex == PART_COUNT - 1) {
            // The recursion runs only one level, because partIndex - 1 is never the last part.
            return getRotation(delta, partIndex - 1, simulation);
        }

        relX = simulation.lerpX(partIndex, delta);
        relY = simulation.lerpY(partIndex, delta);
        // atan2 of the X and Y step to the next part, in degrees plus 180. For example, a step of
        // 0 in X and -1 in Y gives atan2 = 180, so 360.
        return (float) (Math.toDegrees(Math.atan2(simulation.lerpX(partIndex + 1, delta) - relX,
                simulation.lerpY(partIndex + 1, delta) - relY)) + 180F);
    }

    private float naturalWindSwing(int partIndex, boolean underwater) {
        // Each part's phase grows by 22.5 degrees, from 22.5 for part 0 up to 360 for part 15, so
        // the sway travels down the cape as a wave.
        var partIndexRatio = (((partIndex + 1) / (float) PART_COUNT) * 360F);
        // Time moves the phase one degree per 3 ms, or per 9 ms underwater. A full cycle therefore
        // takes 1,080 ms, or 3,240 ms in water.
        var angle = partIndexRatio - ((System.currentTimeMillis() / (underwater ? 9 : 3)) % 360L);
        // The sine keeps the added tilt within ±1.5 degrees.
        return (float) (Math.sin(Math.toRadians(angle)) * WIND_AMPLITUDE);
    }

    /**
     * This is a per-cape snapshot taken in enqueue and consumed by draw. It is pooled, so its
     * fields are overwritten rather than reallocated.
     */
    private static final class PendingCape {
        private final Matrix4f base = new Matrix4f();
        private CapeSimulation simulation;
        private float delta;
        private boolean underwater;
        private boolean holy;
    }
}
