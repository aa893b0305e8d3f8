/*
 * Starts a short slide, tilt and scale animation for each block placed while the module is
 * enabled. A placement call filters out shapes that would not animate cleanly, turns the current
 * settings into a BlockAnimationParams and passes it to BlockAnimationManager.start. Every player
 * tick then advances the manager's animations against the current client level. Disabling the
 * module clears the manager, so animation state lives in BlockAnimationManager rather than in this
 * class.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;

import evo.systems.base.animations.BlockAnimationManager;
import evo.systems.base.animations.BlockAnimationParams;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Animates freshly placed blocks sliding and tilting into place. */
@ModuleInfo(name = "PlaceAnimation", category = Category.RENDER, description = "Placed blocks slide and tilt smoothly into position")
public final class PlaceAnimationModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final PlaceAnimationModule INSTANCE = new PlaceAnimationModule();

    /**
     * Stored as a float from 1 to 12 in steps of 1 and rounded to whole ticks when an animation
     * starts.
     */
    private final NumberSetting duration = (NumberSetting) new NumberSetting("Duration", 3f, 1f, 12f, 1f)
            .description("Animation length in ticks");
    private final NumberSetting slide = (NumberSetting) new NumberSetting("Slide", 1f, 0f, 4f, 0.1f)
            .description("How far the block slides in from your hand");
    /**
     * Held in degrees for the settings UI and converted to radians before it reaches
     * BlockAnimationParams.
     */
    private final NumberSetting tilt = (NumberSetting) new NumberSetting("Tilt", 6f, 0f, 45f, 1f)
            .description("Starting tilt of the block in degrees");
    private final NumberSetting startScale = (NumberSetting) new NumberSetting("Start Scale", 1f, 0.1f, 1f, 0.05f)
            .description("Block size when the animation starts");
    private final BooleanSetting blockEntities = (BooleanSetting) new BooleanSetting("Block Entities", true)
            .description("Also animate chests, signs and other block entities");

    private PlaceAnimationModule() {}

    /**
     * Settings are read at each placement, so a change applies to the next placed block, not to
     * animations already running.
     */
    public void onBlockPlaced(ClientLevel level, BlockPos pos, BlockState state, Player player, InteractionHand hand) {
        // Returns quietly when the module is off, there is no player, or isAnimatable rejects the
        // state.
        if (!isEnabled() || player == null || !isAnimatable(level, pos, state)) {
            return;
        }
        // With the defaults this builds duration 3, slide 1.0, tilt Math.toRadians(6) ≈ 0.105 and
        // scale 1.0, plus the Block Entities flag.
        BlockAnimationManager.start(level, pos, state, player, hand, new BlockAnimationParams(
                Math.round(duration.getCurrent()),
                slide.getCurrent(),
                (float) Math.toRadians(tilt.getCurrent()),
                startScale.getCurrent()),
                blockEntities.isEnabled());
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // Ticking is skipped while no level is loaded.
        if (mc.level != null) {
            BlockAnimationManager.tick(mc.level);
        }
    }

    @Override
    public void onDisable() {
        // Drops any running animations before the base disable logic runs.
        BlockAnimationManager.clear();
        super.onDisable();
    }

    /** Skips beds, double plants, doors, double chests and blocks without a collision shape. */
    private static boolean isAnimatable(ClientLevel level, BlockPos pos, BlockState state) {
        // Rejects beds, double plants, doors and any chest whose TYPE is not SINGLE before the
        // collision shape is checked.
        if (state.is(BlockTags.BEDS)
                || state.getBlock() instanceof DoublePlantBlock
                || state.getBlock() instanceof DoorBlock
                || (state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE)) {
            return false;
        }
        // A state is animatable only when its collision shape at this position is non-empty.
        return !state.getCollisionShape(level, pos).isEmpty();
    }
}
