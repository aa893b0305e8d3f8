/*
 * Draws ordinary texture capes for the cape layer: the same sixteen simulated slices as the shader
 * capes (CapeRenderer.applySegmentPose), textured from the standard 64x32 cape layout and submitted
 * as custom geometry through the layer's collector. Slice i takes texture row 1 + i of the 10x16
 * cape box: the outer face from u 1..11, the inner face from u 12..22 and the edges from the one
 * pixel columns beside them. Players not ticked by CapeSimulationManager draw nothing.
 */
package evo.systems.cosmetic.cape;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.cosmetic.CapeResolver;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;

public class CapeLayerRenderer {
    private static final int PART_COUNT = 16;
    private static final float ARMOR_Z_OFFSET = 0.1F;
    private static final float HALF_WIDTH = 5F / 16F;
    private static final float DEPTH = -1F / 16F;
    private static final float TEXTURE_WIDTH = 64F;
    private static final float TEXTURE_HEIGHT = 32F;
    private static CapeLayerRenderer instance;

    private final Matrix4f[] segments = new Matrix4f[PART_COUNT];
    private final PoseStack scratch = new PoseStack();

    private CapeLayerRenderer() {
        for (int i = 0; i < PART_COUNT; i++) {
            segments[i] = new Matrix4f();
        }
    }

    public static CapeLayerRenderer getInstance() {
        if (instance == null) {
            instance = new CapeLayerRenderer();
        }
        return instance;
    }

    public void render(PoseStack matrices, SubmitNodeCollector collector, int light, AvatarRenderState state,
                       AbstractClientPlayer player, PlayerModel model) {
        CapeSimulation simulation = CapeSimulationManager.getInstance().simulationFor(player);
        Identifier texture = CapeResolver.resolve(player);
        if (simulation == null || texture == null) return;

        float delta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean underwater = player.isUnderWater();
        matrices.pushPose();
        model.root().translateAndRotate(matrices);
        model.body.translateAndRotate(matrices);
        if (!player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
            matrices.translate(0.0D, 0.0D, ARMOR_Z_OFFSET);
        }
        collector.submitCustomGeometry(matrices, RenderTypes.entityTranslucent(texture), (pose, consumer) -> {
            CapeRenderer shader = CapeRenderer.getInstance();
            for (int i = 0; i < PART_COUNT; i++) {
                scratch.last().pose().set(pose.pose());
                scratch.last().normal().set(pose.normal());
                scratch.pushPose();
                shader.applySegmentPose(scratch, simulation, delta, i, underwater);
                segments[i].set(scratch.last().pose());
                scratch.popPose();
            }
            emit(consumer, pose, light);
        });
        matrices.popPose();
    }

    /** Each slice joins this part's matrix at its lower edge to the previous part's at its upper edge. */
    private void emit(VertexConsumer consumer, PoseStack.Pose pose, int light) {
        for (int i = 0; i < PART_COUNT; i++) {
            Matrix4f low = segments[i];
            Matrix4f high = segments[Math.max(i - 1, 0)];
            float y0 = i / 16F;
            float y1 = (i + 1) / 16F;
            float v0 = (1 + i) / TEXTURE_HEIGHT;
            float v1 = (2 + i) / TEXTURE_HEIGHT;
            // Outer face, seen from behind the player.
            quad(consumer, pose, light, high, low, -HALF_WIDTH, HALF_WIDTH, DEPTH, DEPTH, y0, y1, 1, 11, v0, v1, 0, 0, -1);
            // Inner face, against the back.
            quad(consumer, pose, light, high, low, HALF_WIDTH, -HALF_WIDTH, 0F, 0F, y0, y1, 12, 22, v0, v1, 0, 0, 1);
            // Edges.
            quad(consumer, pose, light, high, low, HALF_WIDTH, HALF_WIDTH, DEPTH, 0F, y0, y1, 0, 1, v0, v1, 1, 0, 0);
            quad(consumer, pose, light, high, low, -HALF_WIDTH, -HALF_WIDTH, 0F, DEPTH, y0, y1, 11, 12, v0, v1, -1, 0, 0);
        }
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, int light, Matrix4f high, Matrix4f low,
                             float xa, float xb, float za, float zb, float y0, float y1,
                             float ua, float ub, float v0, float v1, float nx, float ny, float nz) {
        vertex(consumer, pose, light, high, xa, y0, za, ua, v0, nx, ny, nz);
        vertex(consumer, pose, light, high, xb, y0, zb, ub, v0, nx, ny, nz);
        vertex(consumer, pose, light, low, xb, y1, zb, ub, v1, nx, ny, nz);
        vertex(consumer, pose, light, low, xa, y1, za, ua, v1, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, int light, Matrix4f matrix,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(1F, 1F, 1F, 1F)
                .setUv(u / TEXTURE_WIDTH, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
