/*
 * Simulates projectiles tick by tick into ProjectilePath polylines and draws them through a
 * PredictionRenderer. predictHeld launches the projectile the local player's held item would
 * fire now (a drawn bow, a charging trident, a loaded crossbow or a throwable) from the eye along
 * the view, with the player's motion carried over. predictFlying continues every projectile
 * already in flight. simulate moves a path by its velocity each tick, ray-casting the step against
 * block collision shapes and against entity boxes, then applies the medium's drag and gravity; a
 * hit lands the path with the hit surface's normal. draw hands every drawable path to the
 * renderer as a ribbon and, for landed paths, a marker.
 */
package evo.systems.base.modules.impl.predictions;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectilePredictor {

    /** Ticks simulated at most; with the start point this fills ProjectilePath.MAX_POINTS - 1. */
    static final int MAX_TICKS = ProjectilePath.MAX_POINTS - 2;
    private static final double EYE_DROP = 0.1;
    private static final double AIR_DRAG = 0.99;
    private static final double ARROW_WATER_DRAG = 0.6;
    private static final double THROWN_WATER_DRAG = 0.8;
    private static final double ARROW_GRAVITY = 0.05;
    private static final double THROWN_GRAVITY = 0.03;
    private static final double POTION_GRAVITY = 0.05;
    private static final double BOTTLE_GRAVITY = 0.07;
    private static final double FULL_BOW_SPEED = 3.0;
    private static final double CROSSBOW_SPEED = 3.15;
    private static final double TRIDENT_SPEED = 2.5;
    private static final double THROWN_SPEED = 1.5;
    private static final double POTION_SPEED = 0.5;
    private static final double BOTTLE_SPEED = 0.7;
    /** Potions and bottles are lobbed 20 degrees above the view. */
    private static final float LOB_PITCH = -20.0F;
    private static final float BOW_FULL_TICKS = 20.0F;
    private static final float MIN_BOW_POWER = 0.1F;
    private static final double ENTITY_MARGIN = 0.3;
    private static final int MAX_FLYING = 32;
    private static final float MARKER_SCALE = 1.0F;

    /**
     * Launch speed, gravity and water drag of one kind of projectile.
     */
    record Ballistics(double speed, double gravity, double waterDrag, float pitchOffset) {
    }

    private final ProjectilePath held = new ProjectilePath();
    private final List<ProjectilePath> flying = new ArrayList<>();
    private int flyingCount;
    private final PredictionRenderer renderer = new PredictionRenderer();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /**
     * The ballistics of the projectile this stack fires now, or null when it fires nothing: a bow
     * or trident only while being drawn, a crossbow only while loaded.
     */
    static Ballistics ballistics(ItemStack stack, Player player) {
        if (stack.isEmpty()) return null;
        boolean using = player.isUsingItem() && player.getUseItem() == stack;
        if (stack.is(Items.BOW)) {
            if (!using) return null;
            float power = bowPower(player.getTicksUsingItem());
            return power < MIN_BOW_POWER ? null : new Ballistics(FULL_BOW_SPEED * power, ARROW_GRAVITY, ARROW_WATER_DRAG, 0.0F);
        }
        if (stack.is(Items.CROSSBOW)) {
            return CrossbowItem.isCharged(stack) ? new Ballistics(CROSSBOW_SPEED, ARROW_GRAVITY, ARROW_WATER_DRAG, 0.0F) : null;
        }
        if (stack.is(Items.TRIDENT)) {
            return using ? new Ballistics(TRIDENT_SPEED, ARROW_GRAVITY, AIR_DRAG, 0.0F) : null;
        }
        if (stack.is(Items.SNOWBALL) || stack.is(Items.EGG) || stack.is(Items.ENDER_PEARL)) {
            return new Ballistics(THROWN_SPEED, THROWN_GRAVITY, THROWN_WATER_DRAG, 0.0F);
        }
        if (stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION)) {
            return new Ballistics(POTION_SPEED, POTION_GRAVITY, THROWN_WATER_DRAG, LOB_PITCH);
        }
        if (stack.is(Items.EXPERIENCE_BOTTLE)) {
            return new Ballistics(BOTTLE_SPEED, BOTTLE_GRAVITY, THROWN_WATER_DRAG, LOB_PITCH);
        }
        return null;
    }

    /**
     * The bow's draw power for the ticks it has been drawn: 5 ticks give 0.4375, 20 or more give 1.
     */
    static float bowPower(int ticks) {
        float seconds = ticks / BOW_FULL_TICKS;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }

    /**
     * Fills the held path for the main hand, or the off hand when the main hand fires nothing.
     * Returns false, with an empty path, when neither hand fires anything.
     */
    public boolean predictHeld(Player player, Level level, float partialTick) {
        held.reset();
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        Ballistics ballistics = ballistics(stack, player);
        if (ballistics == null) {
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
            ballistics = ballistics(stack, player);
        }
        if (ballistics == null) return false;

        Vec3 from = player.getPosition(partialTick);
        Vec3 eye = new Vec3(from.x, from.y + player.getEyeHeight() - EYE_DROP, from.z);
        Vec3 launch = Vec3.directionFromRotation(player.getViewXRot(partialTick) + ballistics.pitchOffset(),
                player.getViewYRot(partialTick)).scale(ballistics.speed());
        Vec3 carried = player.getDeltaMovement();
        Vec3 velocity = launch.add(carried.x, player.onGround() ? 0.0 : carried.y, carried.z);
        held.stack = stack;
        simulate(level, player, eye, velocity, ballistics, held);
        return held.drawable();
    }

    /**
     * Continues every projectile in flight among the entities, up to 32 of them; arrows stuck in a
     * block stay still and are skipped.
     */
    public int predictFlying(Level level, Iterable<Entity> entities) {
        flyingCount = 0;
        for (Entity entity : entities) {
            if (flyingCount >= MAX_FLYING) break;
            if (!(entity instanceof Projectile) || entity.onGround()) continue;
            Vec3 motion = entity.getDeltaMovement();
            if (motion.lengthSqr() < 1.0E-4) continue;
            if (flyingCount == flying.size()) flying.add(new ProjectilePath());
            ProjectilePath path = flying.get(flyingCount);
            path.reset();
            Ballistics ballistics = entity instanceof AbstractArrow
                    ? new Ballistics(0.0, ARROW_GRAVITY, ARROW_WATER_DRAG, 0.0F)
                    : new Ballistics(0.0, entity.getGravity(), THROWN_WATER_DRAG, 0.0F);
            simulate(level, entity, entity.position(), motion, ballistics, path);
            if (path.drawable()) flyingCount++;
        }
        return flyingCount;
    }

    /**
     * Steps a launch into path until it hits a block or entity, falls below the world or runs out
     * of ticks. Entities are skipped for the source itself.
     */
    void simulate(Level level, Entity source, Vec3 origin, Vec3 velocity, Ballistics ballistics, ProjectilePath path) {
        double x = origin.x, y = origin.y, z = origin.z;
        double dx = velocity.x, dy = velocity.y, dz = velocity.z;
        double floor = level.getMinY() - 2.0;
        path.add(x, y, z);
        for (int tick = 0; tick < MAX_TICKS; tick++) {
            Vec3 from = new Vec3(x, y, z);
            Vec3 to = new Vec3(x + dx, y + dy, z + dz);
            BlockHitResult blockHit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            Vec3 end = blockHit.getType() == HitResult.Type.MISS ? to : blockHit.getLocation();

            Vec3 entityHit = null;
            AABB sweep = new AABB(from, end).inflate(1.0);
            double nearest = Double.MAX_VALUE;
            for (Entity entity : level.getEntities(source, sweep, e -> e.isPickable() && !e.isSpectator())) {
                Vec3 hit = entity.getBoundingBox().inflate(ENTITY_MARGIN).clip(from, end).orElse(null);
                if (hit != null && from.distanceToSqr(hit) < nearest) {
                    nearest = from.distanceToSqr(hit);
                    entityHit = hit;
                }
            }

            path.ticks = tick + 1;
            if (entityHit != null) {
                path.add(entityHit.x, entityHit.y, entityHit.z);
                path.land(-dx, -dy, -dz, true);
                return;
            }
            if (blockHit.getType() != HitResult.Type.MISS) {
                path.add(end.x, end.y, end.z);
                Direction face = blockHit.getDirection();
                path.land(face.getStepX(), face.getStepY(), face.getStepZ(), false);
                return;
            }

            x = to.x;
            y = to.y;
            z = to.z;
            path.add(x, y, z);
            probe.set(x, y, z);
            double drag = level.getFluidState(probe).is(FluidTags.WATER) ? ballistics.waterDrag() : AIR_DRAG;
            dx *= drag;
            dy = dy * drag - ballistics.gravity();
            dz *= drag;
            if (y < floor) return;
        }
    }

    /**
     * Draws the held path and every flying path: a ribbon from colorStart to colorEnd and, where a
     * path landed, a marker whose inner colour marks entity hits.
     */
    public void draw(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera, boolean glowPass, float time,
                     int colorStart, int colorEnd, int entityColor, float width, boolean flyingToo) {
        renderer.begin(buffer, pose, camera, glowPass);
        drawPath(held, time, colorStart, colorEnd, entityColor, width);
        if (!flyingToo) return;
        for (int i = 0; i < flyingCount; i++) {
            drawPath(flying.get(i), time, colorStart, colorEnd, entityColor, width);
        }
    }

    private void drawPath(ProjectilePath path, float time, int colorStart, int colorEnd, int entityColor, float width) {
        if (!path.drawable()) return;
        renderer.ribbon(path, 1.0F, 1.0F, time, colorStart, colorEnd, width, width * 2.0F, true);
        if (path.landed) {
            renderer.marker(path.endX(), path.endY(), path.endZ(), path.normalX, path.normalY, path.normalZ,
                    1.0F, 1.0F, time, MARKER_SCALE, path.entityHit ? entityColor : colorEnd, colorStart, path.entityHit);
        }
    }

    /** Whether anything is there to draw. */
    public boolean hasPaths() {
        return held.drawable() || flyingCount > 0;
    }

    public void clear() {
        held.reset();
        flyingCount = 0;
    }
}
