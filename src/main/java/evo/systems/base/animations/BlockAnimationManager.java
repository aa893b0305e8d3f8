/*
 * Keeps at most one animation per block position in ACTIVE and, for MODEL blocks, also records the
 * position in HIDDEN so that isHidden reports it. start creates or replaces an animation, and tick
 * ages the animations, drops any whose level or block state no longer matches, then reveals
 * finished ones and removes them a few ticks later. On each frame submit draws the model
 * animations and applyBlockEntity poses the others. Unhiding within the current level goes through
 * reveal, which sends a block update only if the position was actually hidden.
 */
package evo.systems.base.animations;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side manager for block animations.
 *
 * <p>Animations are kept per block position. For blocks rendered as
 * {@code MODEL} the static model is hidden while the animation draws a moving
 * copy; other blocks can have the animation pose applied through
 * {@link #applyBlockEntity}.
 */
public final class BlockAnimationManager {

    /**
     * Animations farther than this (squared) from the camera are not started.
     */
    private static final double MAX_DISTANCE_SQR = 32.0 * 32.0;
    /**
     * Ticks an animation is kept after it has finished.
     */
    private static final int REBUILD_GRACE_TICKS = 2;
    /**
     * Passed as the flags argument of sendBlockUpdated in reveal.
     */
    private static final int REBUILD_FLAGS = 10;

    /**
     * A plain HashMap keyed by immutable positions, which start, tick, submit and clear read and
     * change without any locking.
     */
    private static final Map<BlockPos, BlockAnimation> ACTIVE = new HashMap<>();
    /**
     * Positions whose static model is hidden; see {@link #isHidden}.
     */
    private static final Set<BlockPos> HIDDEN = ConcurrentHashMap.newKeySet();

    private BlockAnimationManager() {}

    /**
     * Starts an animation for a block that has just changed state in the
     * {@code level}.
     *
     * @param force whether the animation is to be used even for blocks not
     *   rendered with {@code MODEL}. The block is not hidden in such a case.
     */
    public static void start(
            ClientLevel level,
            BlockPos pos,
            BlockState state,
            Player player,
            InteractionHand hand,
            BlockAnimationParams params,
            boolean force) {
        // For example, a block 40 blocks from the camera has a squared distance of 1600, which is
        // more than 1024, so it gets no animation.
        if (pos.distToCenterSqr(Minecraft.getInstance().gameRenderer.mainCamera().position()) > MAX_DISTANCE_SQR) {
            return;
        }

        boolean rendersModel = state.getRenderShape() == RenderShape.MODEL;
        if (!rendersModel && !force) {
            return;
        }

        // The immutable copy stops a caller's mutable position from later changing the map key.
        BlockPos immutablePos = pos.immutable();
        BlockAnimation animation = new BlockAnimation(level, immutablePos, state, rendersModel, player, hand, params);
        // put replaces any animation already running at this position.
        ACTIVE.put(immutablePos, animation);
        if (rendersModel) {
            // Hide the static model while the animation draws the block.
            HIDDEN.add(immutablePos);
        } else {
            // An earlier MODEL animation at this position may have hidden it, and reveal unhides
            // it and rebuilds it so that the non-model state shows.
            reveal(level, immutablePos);
        }
    }

    /**
     * Whether block animations hide the block model with the specified
     * {@code pos} from rendering.
     */
    public static boolean isHidden(BlockPos pos) {
        // The isEmpty check is a fast path for the usual case where nothing is hidden.
        return !HIDDEN.isEmpty() && HIDDEN.contains(pos);
    }

    /**
     * Advances the animations of the given level by one tick.
     */
    public static void tick(ClientLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }

        for (Iterator<BlockAnimation> iterator = ACTIVE.values().iterator(); iterator.hasNext(); ) {
            BlockAnimation animation = iterator.next();
            // For another level only HIDDEN is cleared, and no block update is sent.
            if (animation.level() != level) {
                // Animation belongs to another level: drop it.
                HIDDEN.remove(animation.pos());
                iterator.remove();
                continue;
            }
            // Block states are shared instances, so an identity comparison catches any change at
            // the position.
            if (level.getBlockState(animation.pos()) != animation.state()) {
                // The state has been changed in the meantime, so we cannot keep
                // animating a stale one.
                reveal(level, animation.pos());
                iterator.remove();
                continue;
            }
            animation.tick();
            // finished stays true on every later tick, but reveal sends an update only the first
            // time, because the position is no longer in HIDDEN after that.
            if (animation.finished()) {
                reveal(level, animation.pos());
            }
            // Removal waits REBUILD_GRACE_TICKS longer, so for two ticks after the reveal the
            // moving copy is still submitted alongside the static model. For example, a lifetime
            // of 10 reveals at age 10 and removes at age 12.
            if (animation.expired(REBUILD_GRACE_TICKS)) {
                iterator.remove();
            }
        }
    }

    /**
     * Submits the moving blocks of all animations that render a model,
     * relative to the camera position.
     */
    public static void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, float partialTick) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (BlockAnimation animation : ACTIVE.values()) {
            // Non-model animations draw nothing here and only pose block entities through
            // applyBlockEntity.
            if (animation.rendersModel()) {
                animation.submit(poseStack, nodeCollector, cameraPos, partialTick);
            }
        }
    }

    /**
     * Applies the pose of the block animation at {@code pos} to a
     * {@code poseStack} positioned at the block's position.
     */
    public static void applyBlockEntity(BlockPos pos, PoseStack poseStack, float partialTick) {
        // A finished animation still within its grace ticks keeps applying its pose at rest,
        // progress 1 and scale 0.999.
        if (ACTIVE.isEmpty() || pos == null) {
            return;
        }
        BlockAnimation animation = ACTIVE.get(pos);
        if (animation != null) {
            animation.apply(poseStack, partialTick);
        }
    }

    /**
     * Stops all animations.
     */
    public static void clear() {
        // Only the current client level's animations get a block update, and if that level is null
        // none do, yet both collections are cleared either way.
        ClientLevel level = Minecraft.getInstance().level;
        for (BlockAnimation animation : ACTIVE.values()) {
            if (animation.level() == level) {
                reveal(level, animation.pos());
            }
        }
        ACTIVE.clear();
        HIDDEN.clear();
    }

    /**
     * Makes a hidden block model visible again by sending a block update for
     * its position.
     */
    private static void reveal(ClientLevel level, BlockPos pos) {
        // A false result from remove means the position was never hidden or was already revealed,
        // so no second update is sent, and the same state is passed as both the old and the new
        // state.
        if (HIDDEN.remove(pos)) {
            BlockState blockState = level.getBlockState(pos);
            level.sendBlockUpdated(pos, blockState, blockState, REBUILD_FLAGS);
        }
    }
}
