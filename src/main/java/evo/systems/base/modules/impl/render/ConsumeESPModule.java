/*
 * Draws a floating disc with a progress ring and item icon above each nearby living entity that is
 * currently eating or drinking. On each overlay render, scan marks all stored indicators inactive
 * and re-activates those whose entity still qualifies. collectVisible then advances each fade
 * spring, drops finished or removed entries and projects the rest to screen space into the shared
 * queue. The queue is sorted far to near so closer discs paint on top, drawn, and cleared.
 * Indicators are keyed by entity UUID, so one entity keeps its fade state across frames.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

@ModuleInfo(
        name = "ConsumeESP",
        category = Category.RENDER,
        description = "Circle with a progress ring showing what a target is eating or drinking",
        restrictedOn = ServerRestriction.HOLYWORLD
)
public final class ConsumeESPModule extends evo.systems.base.modules.Module {
    /**
     * Created before FAR_TO_NEAR is assigned; this only works because construction never touches
     * the comparator.
     */
    public static final ConsumeESPModule INSTANCE = new ConsumeESPModule();

    private static final String COLOR_CLIENT = "Client";
    private static final String COLOR_CUSTOM = "Custom";
    private static final int CLIENT_COLOR_INDEX = 90;
    /**
     * Cap on stored indicators; once 32 exist, new entities are ignored until old entries are
     * removed.
     */
    private static final int INDICATOR_LIMIT = 32;
    private static final float DISC_RADIUS = 12.0F;
    private static final float RING_INSET = 1.7F;
    private static final float RING_THICKNESS = 2.0F;
    private static final float ICON_SIZE = 11.0F;
    private static final float ICON_TEXTURE_SIZE = 16.0F;
    private static final float SHADOW_SOFTNESS = 5.0F;
    private static final float DISC_ALPHA = 0.92F;
    private static final float TRACK_ALPHA = 0.18F;
    private static final float SHADOW_ALPHA = 0.16F;
    private static final float ICON_ALPHA_THRESHOLD = 0.15F;
    private static final float MIN_DRAW_SCALE = 0.01F;
    private static final float FADE_EPSILON = 0.01F;
    private static final float ANCHOR_HEIGHT_FACTOR = 0.62F;
    private static final float DISTANCE_SCALE_BASE = 1.1F;
    private static final float DISTANCE_SCALE_DIVISOR = 90.0F;
    private static final float DISTANCE_SCALE_MIN = 0.6F;
    private static final float DISTANCE_SCALE_MAX = 1.0F;
    /**
     * Negating the distance sorts descending, so the farthest indicator is drawn first and the
     * nearest ends up on top.
     */
    private static final Comparator<Indicator> FAR_TO_NEAR = Comparator.comparingDouble(i -> -i.distance);

    private final NumberSetting scale = (NumberSetting) new NumberSetting("Scale", 1.0F, 0.5F, 2.0F, 0.05F)
            .description("Size multiplier for the circle");
    private final NumberSetting distance = (NumberSetting) new NumberSetting("Distance", 48.0F, 8.0F, 128.0F, 4.0F)
            .description("Maximum distance to show the circle");
    private final BooleanSetting mobs = (BooleanSetting) new BooleanSetting("Mobs", false)
            .description("Also show the circle for non-player entities");
    private final BooleanSetting self = (BooleanSetting) new BooleanSetting("Self", false)
            .description("Show the circle for your own consumption");
    private final BooleanSetting throughWalls = (BooleanSetting) new BooleanSetting("Through Walls", false)
            .description("Keep the circle visible while the target is behind blocks");
    private final ModeSetting color = (ModeSetting) new ModeSetting("Color", COLOR_CLIENT, COLOR_CUSTOM)
            .describe(COLOR_CLIENT, "Use the client theme color")
            .describe(COLOR_CUSTOM, "Use a custom chosen color")
            .description("Color of the progress ring");
    private final ColorSetting customColor = (ColorSetting) new ColorSetting(
            "Custom color",
            Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
            (Supplier<Boolean>) () -> color.is(COLOR_CUSTOM)
    ).description("Custom color for the progress ring");

    private final Map<UUID, Indicator> indicators = new ConcurrentHashMap<>();
    private final List<Indicator> queue = new ArrayList<>();
    /**
     * Scratch vector reused for every projection instead of allocating one per entity each frame.
     */
    private final Vector3f screen = new Vector3f();

    private ConsumeESPModule() {
    }

    @Override
    public void onDisable() {
        super.onDisable();

        // Dropping all entries means the fades start again from their initial value when the
        // module is re-enabled.
        indicators.clear();
        queue.clear();
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (mc.level == null || mc.player == null) {
            return;
        }

        // The chat screen is the only open screen that still lets the discs render.
        if (mc.gui.screen() != null && !(mc.gui.screen() instanceof ChatScreen)) {
            return;
        }

        float delta = event.getTickDelta();

        scan(delta);
        if (indicators.isEmpty()) {
            return;
        }

        collectVisible(delta);
        if (queue.isEmpty()) {
            return;
        }

        EvoGraphics ctx = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color accent = accentColor();

        // Distances come from collectVisible, so sorting must happen after it has filled the
        // queue.
        queue.sort(FAR_TO_NEAR);
        for (Indicator indicator : queue) {
            draw(ctx, theme, accent, indicator);
        }

        // Emptied after drawing so that no entity references are held between frames.
        queue.clear();
    }

    private void scan(float delta) {
        // Every entry starts the pass as inactive; only entries that track reaches again are
        // switched back on, and the rest fade out.
        for (Indicator indicator : indicators.values()) {
            indicator.active = false;
        }

        float range = distance.getCurrent();
        if (mobs.isEnabled()) {
            // Rendered entities include players, so this branch covers them as well as mobs and
            // skips the players loop below.
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof LivingEntity living) {
                    track(living, range, delta);
                }
            }
            return;
        }

        for (Player player : mc.level.players()) {
            track(player, range, delta);
        }
    }

    /**
     * Leaves the indicator inactive by returning early on any failed check: own player without
     * Self, removed, dead or spectating, invisible, not using an item, item not eaten or drunk,
     * zero use time, out of range, or blocked by walls.
     */
    private void track(LivingEntity entity, float range, float delta) {
        boolean local = entity == mc.player;
        if (local && !self.isEnabled()) {
            return;
        }
        if (!entity.isRemoved() && entity.isAlive() && !entity.isSpectator()) {
            if (!local && entity.isInvisibleTo(mc.player)) {
                return;
            }
            if (!entity.isUsingItem()) {
                return;
            }

            ItemStack stack = entity.getUseItem();
            if (stack.isEmpty() || !isConsumable(stack)) {
                return;
            }

            int total = stack.getUseDuration(entity);
            if (total <= 0) {
                return;
            }
            if (mc.player.distanceTo(entity) > range) {
                return;
            }
            // The local player never goes through the occlusion test.
            if (!local && !throughWalls.isEnabled() && isOccluded(entity)) {
                return;
            }

            UUID key = entity.getUUID();
            Indicator indicator = indicators.get(key);
            if (indicator == null) {
                // The limit only applies to new keys; existing entries keep updating even when the
                // map is full.
                if (indicators.size() >= INDICATOR_LIMIT) {
                    return;
                }
                indicator = new Indicator();
                indicators.put(key, indicator);
            }

            indicator.entity = entity;
            indicator.stack = stack;
            // Partial ticks give a smooth ratio, for example 16 of 32 ticks yields 0.5; clamping
            // keeps the arc between empty and full.
            indicator.progress = Mth.clamp(entity.getTicksUsingItem(delta) / (float) total, 0.0F, 1.0F);
            indicator.active = true;
        }
    }

    private static boolean isConsumable(ItemStack stack) {
        ItemUseAnimation anim = stack.getUseAnimation();
        return anim == ItemUseAnimation.EAT || anim == ItemUseAnimation.DRINK;
    }

    private void collectVisible(float delta) {
        queue.clear();
        // The explicit iterator is needed so entries can be removed during the loop.
        Iterator<Indicator> it = indicators.values().iterator();
        while (it.hasNext()) {
            Indicator indicator = it.next();
            LivingEntity entity = indicator.entity;
            if (entity == null || entity.isRemoved()) {
                it.remove();
                continue;
            }

            // The spring targets 1 while the entity is consuming and 0 otherwise, so a stopped
            // indicator fades out instead of vanishing.
            float fade = indicator.fade.update(indicator.active ? 1.0F : 0.0F);
            // Only inactive entries that have almost fully faded are removed; an active entry is
            // kept even at low fade.
            if (!indicator.active && fade <= FADE_EPSILON) {
                it.remove();
                continue;
            }

            // The anchor is set at 62% of the bounding-box height from the entity's feet.
            Vec3 anchor = entity.getPosition(delta)
                    .add(0.0D, entity.getBbHeight() * ANCHOR_HEIGHT_FACTOR, 0.0D);
            // Entries that fail to project are kept and their fade keeps updating, but they are
            // not drawn this frame.
            if (!ProjectionUtil.projectToGui(anchor, screen)) {
                continue;
            }

            indicator.fadeValue = fade;
            indicator.screenX = screen.x;
            indicator.screenY = screen.y;
            indicator.distance = mc.player.distanceTo(entity);
            queue.add(indicator);
        }
    }

    private void draw(EvoGraphics ctx, Theme theme, Color accent, Indicator indicator) {
        // Alpha uses the fade clamped to 0..1, while size uses only the lower bound, so size is
        // not capped at 1.
        float opaque = Mth.clamp(indicator.fadeValue, 0.0F, 1.0F);
        float fade = Math.max(0.0F, indicator.fadeValue);
        // Shrinks the disc with distance: 18 blocks gives 1.1 - 0.2 = 0.9, anything within 9
        // blocks is clamped to 1.0, and anything beyond 45 blocks stays at 0.6.
        float take = Mth.clamp(
                DISTANCE_SCALE_BASE - indicator.distance / DISTANCE_SCALE_DIVISOR,
                DISTANCE_SCALE_MIN,
                DISTANCE_SCALE_MAX
        );

        float size = this.scale.getCurrent() * take * fade;
        // Skipping very small sizes avoids pushing a matrix for a disc that would be invisible.
        if (size <= MIN_DRAW_SCALE) {
            return;
        }

        ctx.pushMatrix();
        ctx.pose().translate(indicator.screenX, indicator.screenY);
        ctx.pose().scale(size, size);

        float discDiameter = DISC_RADIUS * 2.0F;
        // A pill radius on a square of 24 by 24 gives a full circle centred on the anchor.
        CornerRadii radii = RadiusFactory.pill(discDiameter);
        ShapeRenderer.drawShadow(ctx.pose(), -DISC_RADIUS, -DISC_RADIUS, discDiameter, discDiameter,
                SHADOW_SOFTNESS, radii, accent.mulAlpha(SHADOW_ALPHA * opaque));
        ctx.drawRoundedRect(-DISC_RADIUS, -DISC_RADIUS, discDiameter, discDiameter, radii,
                theme.getForegroundColor().mulAlpha(DISC_ALPHA * opaque));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), -DISC_RADIUS, -DISC_RADIUS, discDiameter, discDiameter,
                HudMetrics.borderHairline(), radii,
                theme.getForegroundStroke().mulAlpha(opaque));

        // Ring radius is 12 - 1.7 = 10.3, which keeps the ring inside the disc edge.
        float ringRadius = DISC_RADIUS - RING_INSET;
        // A full circle at 18% alpha acts as the track beneath the progress arc.
        ShapeRenderer.drawRing(ctx.pose(), 0.0F, 0.0F, ringRadius, RING_THICKNESS, 1.0F,
                accent.mulAlpha(TRACK_ALPHA * opaque));
        if (indicator.progress > 0.0F) {
            ShapeRenderer.drawRing(ctx.pose(), 0.0F, 0.0F, ringRadius, RING_THICKNESS, indicator.progress,
                    accent.mulAlpha(opaque));
        }

        // Icon drawing starts only once the disc is more than 15% opaque.
        if (opaque > ICON_ALPHA_THRESHOLD && !indicator.stack.isEmpty()) {
            // Scales the 16-unit item texture to 11 units (factor 0.6875); the translate by -5.5
            // centres it on the disc.
            float icon = ICON_SIZE / ICON_TEXTURE_SIZE;
            ctx.pushMatrix();
            ctx.pose().translate(-ICON_SIZE / 2.0F, -ICON_SIZE / 2.0F);
            ctx.pose().scale(icon, icon);
            ctx.item(indicator.stack, 0, 0);
            ctx.popMatrix();
        }

        ctx.popMatrix();
    }

    private boolean isOccluded(LivingEntity entity) {
        // The ray runs from the camera to the target's eyes against block collision shapes and
        // ignores fluids; any hit other than MISS counts as hidden.
        Vec3 eye = mc.getEntityRenderDispatcher().camera.position();
        ClipContext context = new ClipContext(
                eye,
                entity.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mc.player
        );
        return mc.level.clip(context).getType() != HitResult.Type.MISS;
    }

    private Color accentColor() {
        return color.is(COLOR_CUSTOM)
                ? customColor.getColor()
                : Evolution.getInstance().getThemeManager().getClientColor(CLIENT_COLOR_INDEX);
    }

    /**
     * Per-entity state: scan writes the entity, item, progress and active flag, collectVisible
     * writes the fade, screen position and distance, and draw reads them all.
     */
    private static final class Indicator {
        private final Spring fade = Spring.transform(MotionRole.FAST);
        private LivingEntity entity;
        private ItemStack stack = ItemStack.EMPTY;
        private float progress;
        private float fadeValue;
        private float screenX;
        private float screenY;
        private float distance;
        private boolean active;
    }
}
