// Stand-in for the host's net.minecraft.world.level.block.Block: only what the mod calls (see README).
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** A block type: its map colour, the tags it carries, whether it is solid or holds fluid, and its states. */
public class Block {
    final MapColor mapColor;
    final Set<TagKey<Block>> tags;
    final boolean solid;
    final boolean fluid;
    private final StateDefinition stateDefinition;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(MapColor mapColor, Set<TagKey<Block>> tags, boolean solid, boolean fluid) {
        this.mapColor = mapColor;
        this.tags = tags;
        this.solid = solid;
        this.fluid = fluid;
        this.stateDefinition = new StateDefinition(List.of());
        this.defaultState = new BlockState(this, Map.of());
    }

    /** A plain solid block with no tags, for callers that need one without registering it. */
    public Block() {
        this(MapColor.STONE, Set.of(), true, false);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }

    /** The item registered under the block's id, or air when there is none. */
    public net.minecraft.world.item.Item asItem() {
        return BuiltInRegistries.ITEM.getOptional(BuiltInRegistries.BLOCK.getKey(this)).orElse(net.minecraft.world.item.Items.AIR);
    }

    /** E.g. "block.minecraft.stone". */
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    /** The one state of this block with exactly these property values. */
    BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return values.isEmpty() ? defaultState : states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }
}
