// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: only what the mod calls (see README).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** One state of a block: the block plus its property values. States of a block are shared, so == compares them. */
public class BlockState {
    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
        return values.containsKey(property);
    }

    /** Solid blocks collide as a full cube; everything else lets entities through. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return Blocks.isSolid(block) ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /** Any block but air outlines as a full cube. */
    public net.minecraft.world.phys.shapes.VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return Blocks.isSolid(block);
    }

    /** The stand-in's blocks give no light. */
    public int getLightEmission() {
        return 0;
    }

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return Blocks.tagsOf(block).contains(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Air is not drawn, nor a chest (its block entity draws it); every other block is drawn as its model. */
    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return isAir() || block instanceof net.minecraft.world.level.block.ChestBlock
                ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** The per-position model offset some plants get; the stand-in's blocks sit on the grid. */
    public net.minecraft.world.phys.Vec3 getOffset(net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    public boolean canBeReplaced() {
        return isAir() || is(BlockTags.REPLACEABLE);
    }

    public FluidState getFluidState() {
        return Blocks.holdsFluid(block) ? FluidState.SOURCE : FluidState.EMPTY;
    }

    /** Solid blocks are full opaque cubes, hiding a neighbour's face against them. */
    public boolean isSolidRender() {
        return Blocks.isSolid(block);
    }

    /** Solid blocks stop the view; air, plants and fluids do not. */
    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        return Blocks.isSolid(block);
    }

    /** Blocks of the stand-in have no orientation properties, so turning or mirroring keeps the state. */
    public BlockState rotate(Rotation rotation) {
        return this;
    }

    public BlockState mirror(Mirror mirror) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return Blocks.stateOf(block, next);
    }
}
