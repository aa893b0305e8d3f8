/*
 * Shows where projectiles will fly and land. Each frame onWorldRender asks a ProjectilePredictor
 * for the path of whatever the local player's hands would fire now and, with Flying on, for every
 * projectile already in the air. The paths are submitted twice: a wide, faint glow pass without
 * depth writes, then the solid ribbon and landing markers.
 */
package evo.systems.base.modules.impl.combat;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.EvoRenderTypes;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.impl.predictions.ProjectilePredictor;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

@ModuleInfo(name = "Predictions", category = Category.COMBAT, description = "Shows where arrows, pearls and potions will land")
public final class PredictionsModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final PredictionsModule INSTANCE = new PredictionsModule();

    private final BooleanSetting flying = (BooleanSetting) new BooleanSetting("Flying", true)
            .description("Also predict projectiles already in the air");
    private final BooleanSetting glow = (BooleanSetting) new BooleanSetting("Glow", true)
            .description("Soft glow around the path");
    private final ColorSetting startColor = (ColorSetting) new ColorSetting("Start Color", new Color(0xFF7BD3FF))
            .description("Path color near you");
    private final ColorSetting endColor = (ColorSetting) new ColorSetting("End Color", new Color(0xFF8A5CFF))
            .description("Path color at the landing spot");
    private final ColorSetting entityColor = (ColorSetting) new ColorSetting("Entity Color", new Color(0xFFFF4D4D))
            .description("Marker color when the shot hits an entity");
    private final NumberSetting width = (NumberSetting) new NumberSetting("Width", 0.03F, 0.01F, 0.15F, 0.01F)
            .description("Width of the path");

    private final ProjectilePredictor predictor = new ProjectilePredictor();

    private PredictionsModule() {}

    @Override
    public void onDisable() {
        predictor.clear();
        super.onDisable();
    }

    public void onWorldRender(LevelRenderContext context) {
        if (!isActive() || mc.player == null || mc.level == null || mc.getEntityRenderDispatcher().camera == null) return;
        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null) return;

        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        predictor.predictHeld(mc.player, mc.level, partialTick);
        if (flying.isEnabled()) predictor.predictFlying(mc.level, mc.level.entitiesForRendering());
        if (!predictor.hasPaths()) return;

        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();
        float time = (System.currentTimeMillis() % 1_000_000L) / 1000.0F;
        int start = startColor.getIntColor();
        int end = endColor.getIntColor();
        int hit = entityColor.getIntColor();
        float w = width.getCurrent();
        boolean withFlying = flying.isEnabled();
        if (glow.isEnabled()) {
            collector.submitCustomGeometry(stack, EvoRenderTypes.positionColorDepthNoWrite(), (pose, buffer) ->
                    predictor.draw(buffer, pose, cam, true, time, start, end, hit, w, withFlying));
        }
        collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, buffer) ->
                predictor.draw(buffer, pose, cam, false, time, start, end, hit, w, withFlying));
    }
}
