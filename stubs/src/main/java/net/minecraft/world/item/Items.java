// Stand-in for the host's net.minecraft.world.item.Items: only what the mod calls (see README).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

/** The items the mod names, registered in BuiltInRegistries.ITEM with their stack size, durability, tags and components. */
public class Items {
    public static final Item AIR = register("air", new Item.Properties());

    public static final Item IRON_SWORD = register("iron_sword", tool(250, ItemTags.SWORDS));
    public static final Item DIAMOND_SWORD = register("diamond_sword", tool(1561, ItemTags.SWORDS));
    public static final Item IRON_AXE = register("iron_axe", tool(250, ItemTags.AXES));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", tool(250, ItemTags.PICKAXES));
    public static final Item IRON_SHOVEL = register("iron_shovel", tool(250, ItemTags.SHOVELS));
    public static final Item IRON_HOE = register("iron_hoe", tool(250, ItemTags.HOES));
    public static final Item IRON_HELMET = register("iron_helmet", armor(165, ItemTags.HEAD_ARMOR, EquipmentSlot.HEAD));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(240, ItemTags.CHEST_ARMOR, EquipmentSlot.CHEST));
    public static final Item IRON_LEGGINGS = register("iron_leggings", armor(225, ItemTags.LEG_ARMOR, EquipmentSlot.LEGS));
    public static final Item IRON_BOOTS = register("iron_boots", armor(195, ItemTags.FOOT_ARMOR, EquipmentSlot.FEET));
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432).rarity(Rarity.EPIC)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)).component(DataComponents.GLIDER, true));

    public static final Item BOW = register("bow", new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", new Item.Properties().durability(465));
    public static final Item TRIDENT = register("trident", new Item.Properties().durability(250).rarity(Rarity.RARE));
    public static final Item MACE = register("mace", new Item.Properties().durability(500).rarity(Rarity.EPIC));
    public static final Item SHIELD = register("shield", new Item.Properties().durability(336).component(DataComponents.BLOCKS_ATTACKS, true));
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item FISHING_ROD = register("fishing_rod", new Item.Properties().durability(64));
    public static final Item BRUSH = register("brush", new Item.Properties().durability(64));
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item LEAD = register("lead", new Item.Properties());
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    public static final Item FIREWORK_STAR = register("firework_star", new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item WIND_CHARGE = register("wind_charge", new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, new PotionContents()));
    public static final Item SPLASH_POTION = register("splash_potion", new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, new PotionContents()));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, new PotionContents()));

    public static final Item GLOW_BERRIES = register("glow_berries", food(2, 0.4f, false));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", food(4, 2.4f, true));
    public static final Item DRIED_KELP = register("dried_kelp", food(1, 0.2f, false));

    public static final Item SUGAR = register("sugar", new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item TURTLE_SCUTE = register("turtle_scute", new Item.Properties());

    public static final Item TNT = register("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new BlockItem(Blocks.GOLD_BLOCK, new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new BlockItem(Blocks.DIAMOND_BLOCK, new Item.Properties()));
    public static final Item DIAMOND_ORE = register("diamond_ore", new BlockItem(Blocks.DIAMOND_ORE, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item EMERALD_ORE = register("emerald_ore", new BlockItem(Blocks.EMERALD_ORE, new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new BlockItem(Blocks.PLAYER_HEAD, new Item.Properties().rarity(Rarity.UNCOMMON)));

    private static Item register(String path, Item.Properties properties) {
        return register(path, new Item(properties));
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item);
    }

    private static Item.Properties tool(int durability, TagKey<Item> tag) {
        return new Item.Properties().durability(durability).tag(tag);
    }

    private static Item.Properties armor(int durability, TagKey<Item> tag, EquipmentSlot slot) {
        return tool(durability, tag).component(DataComponents.EQUIPPABLE, new Equippable(slot));
    }

    private static Item.Properties food(int nutrition, float saturation, boolean canAlwaysEat) {
        return new Item.Properties().component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, canAlwaysEat));
    }
}
