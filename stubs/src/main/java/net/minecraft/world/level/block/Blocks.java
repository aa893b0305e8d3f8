// Stand-in for the host's net.minecraft.world.level.block.Blocks: only what the mod calls (see README).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/**
 * The blocks the mod names plus common building blocks, registered in BuiltInRegistries.BLOCK with
 * their map colour, tags, and whether they are solid or hold fluid.
 */
public class Blocks {
    public static final Block AIR = register("air", MapColor.NONE, false, false);
    public static final Block AMETHYST_BLOCK = register("amethyst_block", MapColor.STONE, true, false);
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", MapColor.PLANT, false, false);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", MapColor.STONE, true, false);
    public static final Block AZALEA = register("azalea", MapColor.PLANT, false, false);
    public static final Block BAMBOO = register("bamboo", MapColor.PLANT, false, false);
    public static final Block BASALT = register("basalt", MapColor.STONE, true, false);
    public static final Block BEDROCK = register("bedrock", MapColor.STONE, true, false);
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", MapColor.PLANT, false, false);
    public static final Block BLACKSTONE = register("blackstone", MapColor.STONE, true, false);
    public static final Block BLUE_ICE = register("blue_ice", MapColor.ICE, true, false);
    public static final Block BRICKS = register("bricks", MapColor.NETHER, true, false);
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", MapColor.PLANT, false, false);
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", MapColor.DIRT, true, false);
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", MapColor.STONE, true, false);
    public static final Block CACTUS = register("cactus", MapColor.PLANT, false, false);
    public static final Block CALCITE = register("calcite", MapColor.STONE, true, false);
    public static final Block CHERRY_LOG = register("cherry_log", MapColor.WOOD, true, false);
    public static final Block CHORUS_FLOWER = register("chorus_flower", MapColor.PLANT, false, false);
    public static final Block CHORUS_PLANT = register("chorus_plant", MapColor.PLANT, false, false);
    public static final Block CLAY = register("clay", MapColor.DIRT, true, false);
    public static final Block COAL_ORE = register("coal_ore", MapColor.STONE, true, false);
    public static final Block COBBLESTONE = register("cobblestone", MapColor.STONE, true, false);
    public static final Block COBWEB = register("cobweb", MapColor.PLANT, false, false);
    public static final Block TNT = register("tnt", MapColor.NONE, true, false);
    public static final Block IRON_BLOCK = register("iron_block", MapColor.STONE, true, false);
    public static final Block GOLD_BLOCK = register("gold_block", MapColor.STONE, true, false);
    public static final Block DIAMOND_BLOCK = register("diamond_block", MapColor.STONE, true, false);
    public static final Block PLAYER_HEAD = register("player_head", MapColor.NONE, false, false);
    public static final Block CRIMSON_ROOTS = register("crimson_roots", MapColor.PLANT, false, false);
    public static final Block CRIMSON_STEM = register("crimson_stem", MapColor.NETHER, true, false);
    public static final Block DEAD_BUSH = register("dead_bush", MapColor.PLANT, false, false);
    public static final Block DEEPSLATE = register("deepslate", MapColor.STONE, true, false, BlockTags.BASE_STONE_OVERWORLD, BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", MapColor.STONE, true, false);
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", MapColor.STONE, true, false);
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", MapColor.STONE, true, false);
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", MapColor.STONE, true, false);
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", MapColor.STONE, true, false);
    public static final Block DIAMOND_ORE = register("diamond_ore", MapColor.STONE, true, false);
    public static final Block DIRT = register("dirt", MapColor.DIRT, true, false, BlockTags.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", MapColor.DIRT, true, false);
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", MapColor.STONE, true, false);
    public static final Block EMERALD_ORE = register("emerald_ore", MapColor.STONE, true, false);
    public static final Block END_STONE = register("end_stone", MapColor.SAND, true, false);
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", MapColor.PLANT, false, false);
    public static final Block GLASS = register("glass", MapColor.NONE, true, false);
    public static final Block GLOWSTONE = register("glowstone", MapColor.SAND, true, false);
    public static final Block GLOW_LICHEN = register("glow_lichen", MapColor.PLANT, false, false);
    public static final Block GRANITE = register("granite", MapColor.DIRT, true, false, BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block GRASS_BLOCK = register("grass_block", MapColor.PLANT, true, false, BlockTags.DIRT, BlockTags.GRASS_BLOCKS);
    public static final Block GRAVEL = register("gravel", MapColor.STONE, true, false);
    public static final Block HANGING_ROOTS = register("hanging_roots", MapColor.PLANT, false, false);
    public static final Block ICE = register("ice", MapColor.ICE, true, false, BlockTags.ICE);
    public static final Block KELP = register("kelp", MapColor.PLANT, false, true);
    public static final Block KELP_PLANT = register("kelp_plant", MapColor.PLANT, false, true);
    public static final Block LAPIS_ORE = register("lapis_ore", MapColor.STONE, true, false);
    public static final Block LARGE_AMETHYST_BUD = register("large_amethyst_bud", MapColor.PLANT, false, false);
    public static final Block LAVA = register("lava", MapColor.NETHER, false, true, BlockTags.REPLACEABLE);
    public static final Block MAGMA_BLOCK = register("magma_block", MapColor.NETHER, true, false);
    public static final Block MANGROVE_LOG = register("mangrove_log", MapColor.WOOD, true, false);
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", MapColor.WOOD, true, false);
    public static final Block MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", MapColor.PLANT, false, false);
    public static final Block MOSS_CARPET = register("moss_carpet", MapColor.PLANT, false, false);
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", MapColor.DIRT, true, false);
    public static final Block MUSHROOM_STEM = register("mushroom_stem", MapColor.WOOD, true, false);
    public static final Block NETHERRACK = register("netherrack", MapColor.NETHER, true, false);
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", MapColor.NETHER, true, false);
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", MapColor.NETHER, true, false);
    public static final Block OAK_FENCE = register("oak_fence", MapColor.WOOD, true, false);
    public static final Block OAK_LEAVES = register("oak_leaves", MapColor.PLANT, true, false, BlockTags.LEAVES);
    public static final Block OAK_LOG = register("oak_log", MapColor.WOOD, true, false, BlockTags.OVERWORLD_NATURAL_LOGS);
    public static final Block OAK_PLANKS = register("oak_planks", MapColor.WOOD, true, false);
    public static final Block OAK_SLAB = register("oak_slab", MapColor.WOOD, true, false);
    public static final Block OAK_STAIRS = register("oak_stairs", MapColor.WOOD, true, false);
    public static final Block OBSIDIAN = register("obsidian", MapColor.STONE, true, false);
    public static final Block PACKED_ICE = register("packed_ice", MapColor.ICE, true, false);
    public static final Block PALE_OAK_LOG = register("pale_oak_log", MapColor.WOOD, true, false);
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", MapColor.PLANT, false, false);
    public static final Block POWDER_SNOW = register("powder_snow", MapColor.SNOW, false, false);
    public static final Block REDSTONE_ORE = register("redstone_ore", MapColor.STONE, true, false);
    public static final Block RED_MUSHROOM = register("red_mushroom", MapColor.PLANT, false, false);
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", MapColor.NETHER, true, false);
    public static final Block RED_SANDSTONE = register("red_sandstone", MapColor.DIRT, true, false);
    public static final Block ROOTED_DIRT = register("rooted_dirt", MapColor.DIRT, true, false);
    public static final Block SAND = register("sand", MapColor.SAND, true, false, BlockTags.SAND);
    public static final Block SANDSTONE = register("sandstone", MapColor.SAND, true, false);
    public static final Block SCULK = register("sculk", MapColor.STONE, true, false);
    public static final Block SCULK_CATALYST = register("sculk_catalyst", MapColor.STONE, true, false);
    public static final Block SCULK_SENSOR = register("sculk_sensor", MapColor.STONE, true, false);
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", MapColor.STONE, true, false);
    public static final Block SCULK_VEIN = register("sculk_vein", MapColor.PLANT, false, false);
    public static final Block SEAGRASS = register("seagrass", MapColor.PLANT, false, true);
    public static final Block SHORT_GRASS = register("short_grass", MapColor.PLANT, false, false, BlockTags.REPLACEABLE);
    public static final Block SHROOMLIGHT = register("shroomlight", MapColor.NETHER, true, false);
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", MapColor.PLANT, false, false);
    public static final Block SMALL_DRIPLEAF = register("small_dripleaf", MapColor.PLANT, false, false);
    public static final Block SMOOTH_BASALT = register("smooth_basalt", MapColor.STONE, true, false);
    public static final Block SMOOTH_STONE = register("smooth_stone", MapColor.STONE, true, false);
    public static final Block SNOW = register("snow", MapColor.SNOW, false, false, BlockTags.SNOW, BlockTags.REPLACEABLE);
    public static final Block SNOW_BLOCK = register("snow_block", MapColor.SNOW, true, false);
    public static final Block SOUL_SAND = register("soul_sand", MapColor.DIRT, true, false);
    public static final Block SOUL_SOIL = register("soul_soil", MapColor.DIRT, true, false);
    public static final Block SPORE_BLOSSOM = register("spore_blossom", MapColor.PLANT, false, false);
    public static final Block SPRUCE_PLANKS = register("spruce_planks", MapColor.WOOD, true, false);
    public static final Block STONE = register("stone", MapColor.STONE, true, false, BlockTags.BASE_STONE_OVERWORLD, BlockTags.STONE_ORE_REPLACEABLES);
    public static final Block STONE_BRICKS = register("stone_bricks", MapColor.STONE, true, false);
    public static final Block SUGAR_CANE = register("sugar_cane", MapColor.PLANT, false, false);
    public static final Block TALL_SEAGRASS = register("tall_seagrass", MapColor.PLANT, false, true);
    public static final Block TORCH = register("torch", MapColor.NONE, false, false);
    public static final Block TUFF = register("tuff", MapColor.STONE, true, false);
    public static final Block TWISTING_VINES = register("twisting_vines", MapColor.PLANT, false, false);
    public static final Block VINE = register("vine", MapColor.PLANT, false, false);
    public static final Block WARPED_ROOTS = register("warped_roots", MapColor.PLANT, false, false);
    public static final Block WARPED_STEM = register("warped_stem", MapColor.WOOD, true, false);
    public static final Block WATER = register("water", MapColor.WATER, false, true, BlockTags.REPLACEABLE);
    public static final Block WEEPING_VINES = register("weeping_vines", MapColor.PLANT, false, false);
    public static final Block WHITE_WOOL = register("white_wool", MapColor.SNOW, true, false);
    /** Drawn by its block entity's renderer, not as a block model. */
    public static final Block CHEST = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("chest"), new ChestBlock());

    @SafeVarargs
    private static Block register(String name, MapColor color, boolean solid, boolean fluid, TagKey<Block>... tags) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name),
                new Block(color, Set.of(tags), solid, fluid));
    }

    public static Set<TagKey<Block>> tagsOf(Block block) {
        return block.tags;
    }

    public static boolean isSolid(Block block) {
        return block.solid;
    }

    public static boolean holdsFluid(Block block) {
        return block.fluid;
    }

    public static BlockState stateOf(Block block, Map<Property<?>, Comparable<?>> values) {
        return block.stateWith(values);
    }
}
