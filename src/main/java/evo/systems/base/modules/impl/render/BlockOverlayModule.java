/*
 * Replaces the vanilla outline of the block under the crosshair with a coloured fill and outline.
 * onBeforeBlockOutline cancels the vanilla outline while the module is active. onWorldRender reads
 * the crosshair's block hit, eases the drawn box toward that block's outline shape and submits the
 * fill and the outline. While a shader pack is in use, the fill is kept instead and onWorldDraw
 * draws it directly after the translucent terrain.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.compat.IrisHandCompat;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.training.DrillTargetRenderer;
import evo.util.color.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

@ModuleInfo(name = "BlockOverlay", category = Category.RENDER, description = "Colours the block you are looking at")
public final class BlockOverlayModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final BlockOverlayModule INSTANCE = new BlockOverlayModule();

    /** The fill is pushed out slightly so it does not z-fight with the block faces. */
    private static final double FILL_EXPAND = 0.002;

    private final BooleanSetting fill = (BooleanSetting) new BooleanSetting("Fill", true)
            .description("Fill the block's faces");
    private final BooleanSetting outline = (BooleanSetting) new BooleanSetting("Outline", true)
            .description("Draw the block's edges");
    private final ColorSetting color = (ColorSetting) new ColorSetting("Color", new Color(0xFF8A5CFF))
            .description("Overlay color");
    private final NumberSetting fillAlpha = (NumberSetting) new NumberSetting("Fill Alpha", 0.25F, 0.05F, 1.0F, 0.05F)
            .description("Opacity of the fill");
    private final NumberSetting lineWidth = (NumberSetting) new NumberSetting("Line Width", 2.0F, 1.0F, 6.0F, 0.5F)
            .description("Thickness of the outline");
    /**
     * 0 jumps straight to the new block; higher values glide there more slowly.
     */
    private final NumberSetting smoothness = (NumberSetting) new NumberSetting("Smoothness", 0.5F, 0.0F, 0.95F, 0.05F)
            .description("How softly the overlay glides between blocks");

    /** The box drawn last frame, in world coordinates; null when nothing is targeted. */
    private AABB shown;
    private long lastFrame;
    /** Set by onWorldRender when a shader pack defers the fill to onWorldDraw. */
    private boolean deferred;
    private Vec3 deferredCamera;

    private BlockOverlayModule() {}

    @Override
    public void onDisable() {
        shown = null;
        deferred = false;
        super.onDisable();
    }

    /**
     * Returns false, which cancels the vanilla outline, while the module is active.
     */
    public boolean onBeforeBlockOutline(LevelRenderContext context, Object outlineState) {
        return !isActive();
    }

    /**
     * Eases the shown box toward the targeted block's outline bounds and submits it.
     */
    public void onWorldRender(LevelRenderContext context) {
        deferred = false;
        if (!isActive() || mc.level == null || mc.player == null || mc.getEntityRenderDispatcher().camera == null) return;
        AABB target = targetBox();
        long now = System.currentTimeMillis();
        if (target == null) {
            shown = null;
            lastFrame = now;
            return;
        }
        // The ease is frame-rate independent: the remaining gap shrinks by smoothness every 16 ms.
        float frames = lastFrame == 0L ? 1.0F : Math.max(0.0F, (now - lastFrame) / 16.0F);
        lastFrame = now;
        float keep = (float) Math.pow(smoothness.getCurrent(), frames);
        shown = shown == null ? target : lerp(target, shown, keep);

        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();
        if (IrisHandCompat.shaderPackInUse()) {
            // Only the fill waits for onWorldDraw; the outline is submitted below as without one.
            deferred = fill.isEnabled();
            deferredCamera = cam;
        }

        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null) return;
        AABB box = shown;
        if (fill.isEnabled() && !deferred) {
            int fillColor = DrillTargetRenderer.withAlpha(color.getIntColor(), fillAlpha.getCurrent());
            collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, buffer) ->
                    DrillTargetRenderer.addFilledBox(buffer, pose, box.inflate(FILL_EXPAND), cam, fillColor));
        }
        if (outline.isEnabled()) {
            stack.pushPose();
            stack.translate(-cam.x, -cam.y, -cam.z);
            VoxelShape shape = Shapes.create(box);
            collector.submitShapeOutline(stack, shape, EvoRenderTypes.lines(), DrillTargetRenderer.withAlpha(color.getIntColor(), 1.0F), lineWidth.getCurrent(), false);
            stack.popPose();
        }
    }

    /**
     * Draws the fill deferred by onWorldRender while a shader pack is in use; skipped in the
     * shadow pass.
     */
    public void onWorldDraw(LevelRenderContext context) {
        if (!deferred) return;
        deferred = false;
        AABB box = shown;
        if (!isActive() || box == null || IrisHandCompat.renderingShadowPass()) return;
        int fillColor = DrillTargetRenderer.withAlpha(color.getIntColor(), fill.isEnabled() ? fillAlpha.getCurrent() : 0.0F);
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        DrillTargetRenderer.addFilledBox(builder, new PoseStack().last(), box.inflate(FILL_EXPAND), deferredCamera, fillColor);
        EvoRenderTypes.drawCurrent(builder);
    }

    /** Bounds of the outline shape of the block under the crosshair, or null. */
    private AABB targetBox() {
        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = blockHit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = state.getShape(mc.level, pos);
        if (shape.isEmpty()) return null;
        return shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Blends from a toward b by keep; keep 0 gives a, keep 1 gives b. */
    private static AABB lerp(AABB a, AABB b, float keep) {
        return new AABB(
                Mth.lerp(keep, a.minX, b.minX), Mth.lerp(keep, a.minY, b.minY), Mth.lerp(keep, a.minZ, b.minZ),
                Mth.lerp(keep, a.maxX, b.maxX), Mth.lerp(keep, a.maxY, b.maxY), Mth.lerp(keep, a.maxZ, b.maxZ));
    }
}
