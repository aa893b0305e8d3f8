// Stand-in for the host's net.minecraft.core.component.DataComponents: only what the mod calls (see README).
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments");
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
    /** Presence-only components. */
    public static final DataComponentType<Boolean> GLIDER = new DataComponentType<>("glider");
    /** Whether a crossbow holds a loaded projectile; the stand-in keeps only that flag. */
    public static final DataComponentType<Boolean> CHARGED_PROJECTILES = new DataComponentType<>("charged_projectiles");
    public static final DataComponentType<Integer> MAP_ID = new DataComponentType<>("map_id");
    public static final DataComponentType<Boolean> BLOCKS_ATTACKS = new DataComponentType<>("blocks_attacks");
}
