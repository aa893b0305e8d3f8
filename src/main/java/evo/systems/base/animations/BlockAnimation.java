/*
 * Computes, once at construction, a slide vector from the player's yaw, pitch and hand. It then
 * clears the parts of that vector that point into blocked neighbors and stores the result as a yaw
 * angle plus a slide within that turned frame. On each frame, apply turns the age plus the partial
 * tick into a progress from 0 to 1 and eases three values to rest: the slide to zero, the tilt to
 * zero and the scale to FINAL_SCALE. submit wraps apply in a camera-relative translation and
 * passes the reused render state to the collector, while tick, finished and expired let the
 * manager drive the lifetime.
 */
package evo.systems.base.animations;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animates a block that just changed state: it starts shifted toward a free
 * neighboring side (based on the player's facing and hand), tilted and
 * scaled down, and eases back into its final place and size.
 */
final class BlockAnimation {

    // Initial slide at the start of the animation:
    private static final float SLIDE_X = 0.1F;
    /**
     * slideDirection uses SLIDE_Z to weight the forward vector and SLIDE_X to weight the sideways
     * one, and SLIDE_Y sets the size of the vertical part.
     */
    private static final float SLIDE_Y = 0.2F;
    private static final float SLIDE_Z = 0.2F;

    // Pivot offsets relative to the block center
    private static final float PIVOT_X = 0.5F;
    /**
     * Measured from the block center, this point is the bottom corner at +X and +Z of the yawed
     * frame, and apply swaps PIVOT_Y for HALF_BLOCK to pivot at the top instead.
     */
    private static final float PIVOT_Y = -0.5F;
    private static final float PIVOT_Z = 0.5F;

    /**
     * A positive argument gives a base above zero and an ease-in curve, slow at first and fast at
     * the end, while a negative argument gives a base below -1 and an ease-out curve. For
     * SLIDE_BASE, curve at 0.5 is about 0.236, so the block still keeps about 76% of its slide
     * halfway through, and for SCALE_BASE curve at 0.5 is about 0.66.
     */
    private static final float SLIDE_BASE = curveBase(0.9F);
    private static final float ROTATION_BASE = curveBase(-0.08F);
    private static final float SCALE_BASE = curveBase(-0.7F);
    /**
     * The scale apply reaches at progress 1, just under one.
     */
    private static final float FINAL_SCALE = 0.999F;

    private static final float HALF_BLOCK = 0.5F;

    /**
     * A neighbor counts as free if its collision shape is empty or stays
     * clear of the shared face beyond these bounds.
     */
    private static final float NEIGHBOR_NEAR_EDGE = 0.25F;
    /**
     * The shape bounds are in the neighbor's own 0 to 1 space, so an eastern neighbor whose shape
     * starts at x 0.3 is free, as is a western neighbor whose shape ends at x 0.7.
     */
    private static final float NEIGHBOR_FAR_EDGE = 0.75F;

    private static final float EPSILON = 1.0e-6F;
    private static final int NO_OUTLINE = 0;
    /**
     * Cached because Direction.values() returns a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ClientLevel level;
    private final BlockPos pos;
    private final BlockState state;
    private final boolean rendersModel;
    private final int lifetime;
    /**
     * Tilt at the beginning of the animation, in radians.
     */
    private final float tilt;
    /**
     * Starting scale, toward {@link #FINAL_SCALE}.
     */
    private final float startScale;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final MovingBlockRenderState renderState = new MovingBlockRenderState();
    /**
     * A scratch quaternion that each rotationY or rotationZ call overwrites just before mulPose
     * uses it, so apply allocates no quaternion per frame.
     */
    private final Quaternionf rotation = new Quaternionf();

    /**
     * yAngle turns the local frame so that the horizontal part of the slide lies on +Z, and slideY
     * and slideZ are the slide in that frame, so a local translate along them moves the block
     * along the world slide.
     */
    private final float yAngle;
    private final float slideY;
    private final float slideZ;
    /**
     * Counts whole ticks and is advanced only by tick(), while apply adds the partial tick on top.
     */
    private int age;

    BlockAnimation(
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            boolean rendersModel,
            Player player,
            InteractionHand hand,
            BlockAnimationParams params) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.rendersModel = rendersModel;
        this.lifetime = params.durationTicks();
        this.tilt = params.tiltRadians();
        this.startScale = params.startScale();

        // Includes the state's position-dependent offset, so the pivot and the scale center follow
        // the drawn model and not the bare block cell.
        Vec3 offset = state.getOffset(pos);
        this.offsetX = (float) offset.x;
        this.offsetY = (float) offset.y;
        this.offsetZ = (float) offset.z;

        // slideLength is taken before restrictToFreeNeighbors edits the vector in place. The
        // restricted vector supplies only the direction and is rescaled to this length, so the
        // restriction changes where the block comes from but not how far. restrictToFreeNeighbors
        // reads level and pos, so those fields must be assigned before this call.
        Vector3f slide = slideDirection(player, hand, params.slideDistance());
        float slideLength = slide.length();
        slide = restrictToFreeNeighbors(player, slide);
        float normalizedLength = slide.length();
        // A zero slideDistance, or a slide fully blocked with no free face at all, leaves a zero
        // vector and lands here, so apply then only tilts and scales.
        if (normalizedLength < EPSILON || slideLength < EPSILON) {
            // No usable slide direction.
            this.yAngle = 0.0F;
            this.slideY = 0.0F;
            this.slideZ = 0.0F;
        } else {
            slide.div(normalizedLength);
            // Yaw toward the slide direction; the slide is then expressed in
            // that rotated frame.
            this.yAngle = (float) Math.atan2(slide.x, slide.z);
            // For example, a restricted unit slide of (1, 0, 0) gives a yAngle of π/2, with
            // sin(-π/2) = -1 and cos = 0, so slideZ equals slideLength and slideY is 0.
            float sinNegYaw = (float) Math.sin(-this.yAngle);
            float cosNegYaw = (float) Math.cos(-this.yAngle);
            this.slideY = slide.y * slideLength;
            // Rotating by -yAngle about Y puts the whole horizontal part on Z and leaves X at
            // zero, so no slide field for X is needed.
            this.slideZ = (slide.z * cosNegYaw - slide.x * sinNegYaw) * slideLength;
        }

        // The render state is filled once and reused on every frame, and the biome is captured at
        // construction.
        this.renderState.blockState = state;
        this.renderState.blockPos = pos;
        this.renderState.randomSeedPos = pos;
        this.renderState.biome = level.getBiome(pos);
        this.renderState.cardinalLighting = level.cardinalLighting();
        this.renderState.lightEngine = level.getLightEngine();
    }

    BlockPos pos() {
        return this.pos;
    }

    BlockState state() {
        return this.state;
    }

    ClientLevel level() {
        return this.level;
    }

    boolean rendersModel() {
        return this.rendersModel;
    }

    void tick() {
        this.age++;
    }

    /**
     * Compares whole ticks only, and once this is true the manager reveals the static model.
     */
    boolean finished() {
        return this.age >= this.lifetime;
    }

    /**
     * Whether the animation has run past its lifetime plus the given grace
     * period.
     */
    boolean expired(int graceTicks) {
        // For example, a lifetime of 10 with a grace of 2 expires at age 12, two ticks after
        // finished first returns true.
        return this.age >= this.lifetime + graceTicks;
    }

    /**
     * Submits the moving block, positioned relative to the camera.
     */
    void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, Vec3 cameraPos, float partialTick) {
        // The push and pop confine the camera-relative translation and the animation pose to this
        // one block.
        poseStack.pushPose();
        poseStack.translate(
                this.pos.getX() - cameraPos.x,
                this.pos.getY() - cameraPos.y,
                this.pos.getZ() - cameraPos.z);
        apply(poseStack, partialTick);
        nodeCollector.submitMovingBlock(poseStack, this.renderState, NO_OUTLINE);
        poseStack.popPose();
    }

    /**
     * Applies the animation transformations to a {@code poseStack} that is
     * already positioned at the block's position.
     */
    void apply(PoseStack poseStack, float partialTick) {
        // Dividing by at least 1 avoids a division by zero when the lifetime is 0 and lets
        // progress reach 1 at the end of the last drawn tick, after which min holds it at 1. For
        // example, a lifetime of 10, an age of 4 and a partial tick of 1 give 5 / 10 = 0.5.
        float progress = Math.min(1.0F, (this.age + partialTick) / (float) Math.max(1, this.lifetime));

        // Moves to the block center plus the offset so that the yaw, tilt and scale act about that
        // point, and the last two lines undo this in reverse order.
        poseStack.translate(HALF_BLOCK + this.offsetX, HALF_BLOCK + this.offsetY, HALF_BLOCK + this.offsetZ);
        poseStack.mulPose(this.rotation.rotationY(this.yAngle));
        // slideProgress runs from 1 down to 0, so the block starts displaced by the full slide and
        // ends in place.
        float slideProgress = 1.0F - curve(progress, SLIDE_BASE);
        poseStack.translate(0.0F, this.slideY * slideProgress, this.slideZ * slideProgress);

        // Eases from the full tilt at progress 0 to none at progress 1, and with ROTATION_BASE
        // about 54% of the tilt is gone at the halfway point.
        float rotationRatio = (1.0F - curve(progress, ROTATION_BASE)) * this.tilt;
        // Pivot on the top edge when sliding down, otherwise on the bottom edge.
        boolean flip = this.slideY < 0.0F;
        float pivotY = flip ? HALF_BLOCK : PIVOT_Y;
        float zRotation = flip ? -rotationRatio : rotationRatio;
        poseStack.translate(PIVOT_X, pivotY, PIVOT_Z);
        // Both rotations use the same rotationRatio and turn the block about Y and about Z through
        // the chosen pivot.
        poseStack.mulPose(this.rotation.rotationY(-rotationRatio));
        poseStack.mulPose(this.rotation.rotationZ(zRotation));
        poseStack.translate(-PIVOT_X, -pivotY, -PIVOT_Z);

        // For example, a startScale of 0.5 at progress 0.5 gives 0.5 + 0.499 × 0.66, which is
        // about 0.83.
        float scale = this.startScale + (FINAL_SCALE - this.startScale) * curve(progress, SCALE_BASE);
        poseStack.scale(scale, scale, scale);

        // Undoing yAngle after the scale leaves only the slide, tilt and scale in effect, so with
        // a zero slide and zero tilt the pose is just the uniform scale about the center.
        poseStack.mulPose(this.rotation.rotationY(-this.yAngle));
        poseStack.translate(-HALF_BLOCK - this.offsetX, -HALF_BLOCK - this.offsetY, -HALF_BLOCK - this.offsetZ);
    }

    private static Vector3f slideDirection(Player player, InteractionHand hand, float slideDistance) {
        // forward is (sin yaw, 0, -cos yaw), so a yaw of 0 gives (0, 0, -1).
        double toRadians = Math.toRadians(player.getYRot());
        Vector3f forward = new Vector3f((float) Math.sin(toRadians), 0.0F, (float) -Math.cos(toRadians));
        // armSign is +1 for a right main arm using the main hand, flips for a left main arm and
        // flips again for the off hand.
        int armSign = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (hand != InteractionHand.MAIN_HAND) {
            armSign = -armSign;
        }

        // Only the sign of the pitch matters: a positive pitch gives +SLIDE_Y, and a zero or
        // negative pitch gives -SLIDE_Y.
        float pitchSign = player.getXRot() > 0.0F ? SLIDE_Y : -SLIDE_Y;
        // A horizontal vector perpendicular to forward, pointing to the side that armSign selects.
        float offHandX = armSign * forward.z;
        float offHandZ = -armSign * forward.x;
        // For example, a yaw of 0, an armSign of 1, a positive pitch and a distance of 1 give
        // (-0.1, 0.2, -0.2).
        return new Vector3f(
                (forward.x * SLIDE_Z + offHandX * SLIDE_X) * slideDistance,
                pitchSign * slideDistance,
                (forward.z * SLIDE_Z + offHandZ * SLIDE_X) * slideDistance);
    }

    private Vector3f restrictToFreeNeighbors(Player player, Vector3f slide) {
        // Collects the faces whose neighbor leaves room next to the shared face, then clears each
        // slide component that points into a face that is not free.
        Set<Direction> freeFaces = EnumSet.noneOf(Direction.class);
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();
        for (Direction direction : DIRECTIONS) {
            neighborPos.setWithOffset(this.pos, direction);
            VoxelShape collisionShape = this.level.getBlockState(neighborPos).getCollisionShape(this.level, neighborPos);
            if (collisionShape.isEmpty()
                    || direction.getAxisDirection() == Direction.AxisDirection.POSITIVE
                            && collisionShape.min(direction.getAxis()) > NEIGHBOR_NEAR_EDGE
                    || direction.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                            && collisionShape.max(direction.getAxis()) < NEIGHBOR_FAR_EDGE) {
                freeFaces.add(direction);
            }
        }

        // Each axis is checked on its own, so a diagonal slide that is blocked only to the east
        // keeps its Y and Z parts.
        if (slide.x > 0.0F && !freeFaces.contains(Direction.EAST)
                || slide.x < 0.0F && !freeFaces.contains(Direction.WEST)) {
            slide.x = 0.0F;
        }
        if (slide.y > 0.0F && !freeFaces.contains(Direction.UP)
                || slide.y < 0.0F && !freeFaces.contains(Direction.DOWN)) {
            slide.y = 0.0F;
        }
        if (slide.z > 0.0F && !freeFaces.contains(Direction.SOUTH)
                || slide.z < 0.0F && !freeFaces.contains(Direction.NORTH)) {
            slide.z = 0.0F;
        }

        // If nothing is left but some face is free, the method returns a unit vector toward the
        // first free face in Direction.orderedByNearest(player), which the constructor rescales to
        // the original length. If no face is free, the zero vector is returned and the block does
        // not slide.
        if (slide.lengthSquared() < EPSILON && !freeFaces.isEmpty()) {
            for (Direction direction : Direction.orderedByNearest(player)) {
                if (freeFaces.contains(direction)) {
                    return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
                }
            }
        }
        return slide;
    }

    private static float curveBase(float value) {
        // Positive values give -ln(value) and negative values give ln(-value) - 1, so 0.9 maps to
        // about 0.105 and -0.7 maps to about -1.357.
        return value > 0.0F ? (float) -Math.log(value) : (float) (Math.log(-value) - 1.0);
    }

    private static float curve(float progress, float base) {
        // curve(0) = 0 and curve(1) = base × (1/base + 1) - base = 1 for any nonzero base, so
        // every eased value starts and ends exactly at its endpoints.
        return (float) (base * Math.pow(1.0 / base + 1.0, progress) - base);
    }
}
