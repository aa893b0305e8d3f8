/*
 * Helps on FunTime-style servers by showing, in the world, what their special items and region
 * blocks will cover. Each frame onWorldRender lets a ZoneOverlay read the held item, the aimed
 * block and the snowballs in flight, then submits the overlay's zones, region outline, landing
 * markers and activation bursts in the theme's colours. A sent use-item packet for the main hand
 * starts the held item's activation burst.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.impl.fthelper.ZoneOverlay;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.theme.Theme;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

@ModuleInfo(name = "FTHelper", category = Category.MISC, description = "Shows the zones of special items and region blocks")
public final class FTHelperModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final FTHelperModule INSTANCE = new FTHelperModule();

    private final BooleanSetting requireName = (BooleanSetting) new BooleanSetting("Named Only", true)
            .description("Only treat items with a custom name as special items");
    private final BooleanSetting regions = (BooleanSetting) new BooleanSetting("Regions", true)
            .description("Preview the region of a held region block");
    private final BooleanSetting flights = (BooleanSetting) new BooleanSetting("Snowballs", true)
            .description("Mark where thrown snowballs will land");

    private final ZoneOverlay overlay = new ZoneOverlay();
    private long lastFrame;

    private FTHelperModule() {}

    @Override
    public void onDisable() {
        overlay.reset();
        lastFrame = 0L;
        super.onDisable();
    }

    @EventTarget
    public void onPacket(PacketEvent event) {
        if (event.isSent() && event.getPacket() instanceof ServerboundUseItemPacket packet
                && packet.getHand() == InteractionHand.MAIN_HAND) {
            overlay.activate();
        }
    }

    public void onWorldRender(LevelRenderContext context) {
        if (!isActive() || mc.player == null || mc.level == null || mc.getEntityRenderDispatcher().camera == null) return;
        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null) return;

        long now = System.currentTimeMillis();
        float frameSeconds = lastFrame == 0L ? 0.0F : Math.min(0.25F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        overlay.update(mc.player, mc.level, partialTick, frameSeconds, requireName.isEnabled(),
                regions.isEnabled(), flights.isEnabled(), aimedPlacement());
        if (!overlay.hasContent()) return;

        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        int primary = theme.getColor().getRGB() & 0xFFFFFF;
        int accent = theme.getWhite().getRGB() & 0xFFFFFF;
        float seconds = (now % 1_000_000L) / 1000.0F;
        collector.submitCustomGeometry(stack, EvoRenderTypes.positionColorDepthNoWrite(), (pose, buffer) ->
                overlay.draw(buffer, pose, cam, seconds, primary, accent));
    }

    /** Where a block would be placed against the aimed face, or null when no block is aimed at. */
    private BlockPos aimedPlacement() {
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            return hit.getBlockPos().relative(hit.getDirection());
        }
        return null;
    }
}
