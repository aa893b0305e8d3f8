/*
 * Marks the entity the local player last hit. Every attack that reaches the POST phase locks the
 * hit living entity as the target and stamps the time. Each frame onWorldRender draws a marker
 * around the target, interpolated to the partial tick: a glowing band that slides up and down the
 * body in Ring mode, or a translucent box over its bounding box in Box mode. The marker fades in
 * after a hit and fades out once the target dies, despawns, moves out of range or the hold time
 * runs out since the last hit.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.entity.EntityActionEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.training.DrillTargetRenderer;
import evo.util.color.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@ModuleInfo(name = "TargetESP", category = Category.RENDER, description = "Highlights the entity you are fighting")
public final class TargetESPModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final TargetESPModule INSTANCE = new TargetESPModule();

    private static final String MODE_RING = "Ring";
    private static final String MODE_BOX = "Box";

    private static final int RING_SEGMENTS = 48;
    private static final double TAU = Math.PI * 2.0;
    /** Height of the glowing band, as a fraction of the target's height. */
    private static final float BAND_HEIGHT = 0.35F;
    private static final float FADE_MS = 250.0F;
    private static final double MAX_DISTANCE_SQ = 64.0 * 64.0;
    private static final float BOX_ALPHA = 0.3F;

    private final ModeSetting mode = new ModeSetting("Mode", MODE_RING, MODE_BOX)
            .description("Shape of the marker");
    private final ColorSetting color = (ColorSetting) new ColorSetting("Color", new Color(0xFF8A5CFF))
            .description("Marker color");
    private final NumberSetting speed = (NumberSetting) new NumberSetting("Speed", 1.0F, 0.2F, 3.0F, 0.1F)
            .description("How fast the ring moves along the body");
    private final NumberSetting hold = (NumberSetting) new NumberSetting("Hold", 3.0F, 0.5F, 10.0F, 0.5F)
            .description("Seconds the marker stays after your last hit");

    private LivingEntity target;
    private long lastHit;
    /** 0 hidden, 1 fully shown; moves toward the wanted state over FADE_MS. */
    private float visibility;
    private long lastFrame;

    private TargetESPModule() {}

    /**
     * Locks the attacked living entity as the target; attacks on anything else are ignored.
     */
    @EventTarget
    public void onAttack(EntityActionEvent event) {
        if (event.getAction() != EntityActionEvent.Action.POST) return;
        if (event.getTarget() instanceof LivingEntity living && living != mc.player) {
            if (living != target) visibility = 0.0F;
            target = living;
            lastHit = System.currentTimeMillis();
        }
    }

    @Override
    public void onDisable() {
        target = null;
        visibility = 0.0F;
        super.onDisable();
    }

    /** Whether the target may still be shown at this time. */
    private boolean tracking(long now) {
        return target != null && target.isAlive() && !target.isRemoved() && mc.player != null
                && target.distanceToSqr(mc.player) <= MAX_DISTANCE_SQ
                && now - lastHit <= (long) (hold.getCurrent() * 1000.0F);
    }

    public void onWorldRender(LevelRenderContext context) {
        if (!isActive() || mc.level == null || mc.player == null || target == null) return;
        long now = System.currentTimeMillis();
        float step = lastFrame == 0L ? 0.0F : Math.min(1.0F, (now - lastFrame) / FADE_MS);
        lastFrame = now;
        visibility = Mth.clamp(visibility + (tracking(now) ? step : -step), 0.0F, 1.0F);
        if (visibility <= 0.0F) {
            if (!tracking(now)) target = null;
            return;
        }

        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null || mc.getEntityRenderDispatcher().camera == null) return;

        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 pos = target.getPosition(partialTick);
        float width = target.getBbWidth();
        float height = target.getBbHeight();
        int rgb = color.getIntColor() & 0xFFFFFF;
        float alpha = visibility;

        if (mode.is(MODE_BOX)) {
            AABB box = new AABB(pos.x - width / 2.0, pos.y, pos.z - width / 2.0,
                    pos.x + width / 2.0, pos.y + height, pos.z + width / 2.0);
            int fill = DrillTargetRenderer.withAlpha(rgb, BOX_ALPHA * alpha);
            collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, buffer) ->
                    DrillTargetRenderer.addFilledBox(buffer, pose, box, cam, fill));
            return;
        }

        // The band's centre follows a sine over the body: bottom to top and back in 2 / speed
        // seconds.
        float seconds = (now % 100_000L) / 1000.0F;
        float wave = 0.5F + 0.5F * Mth.sin(seconds * (float) Math.PI * speed.getCurrent());
        double centerY = pos.y + height * wave;
        double radius = width * 0.75;
        double bandHeight = height * BAND_HEIGHT;
        // The band trails the motion: its faded edge points the way it came from.
        double direction = Math.cos(seconds * Math.PI * speed.getCurrent()) >= 0.0 ? -1.0 : 1.0;
        int solid = DrillTargetRenderer.withAlpha(rgb, alpha);
        int clear = DrillTargetRenderer.withAlpha(rgb, 0.0F);
        collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, buffer) -> {
            for (int i = 0; i < RING_SEGMENTS; i++) {
                double a0 = TAU * i / RING_SEGMENTS;
                double a1 = TAU * (i + 1) / RING_SEGMENTS;
                float x0 = (float) (pos.x + Math.cos(a0) * radius - cam.x);
                float z0 = (float) (pos.z + Math.sin(a0) * radius - cam.z);
                float x1 = (float) (pos.x + Math.cos(a1) * radius - cam.x);
                float z1 = (float) (pos.z + Math.sin(a1) * radius - cam.z);
                float yLow = (float) (centerY - cam.y);
                float yHigh = (float) (centerY + direction * bandHeight - cam.y);
                buffer.addVertex(pose, x0, yLow, z0).setColor(solid);
                buffer.addVertex(pose, x1, yLow, z1).setColor(solid);
                buffer.addVertex(pose, x1, yHigh, z1).setColor(clear);
                buffer.addVertex(pose, x0, yHigh, z0).setColor(clear);
            }
        });
    }
}
