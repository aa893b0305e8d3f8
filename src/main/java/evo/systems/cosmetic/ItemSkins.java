/*
 * Picks a replacement item model for a stack by asking the sword and totem skin catalogs in turn
 * and returning the first model either supplies. The static initialiser also links two cosmetic
 * systems, so equipping a sword skin first removes any equipped melee skin.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.melee.MeleeSkinCatalog;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Registry of all item cosmetic systems. Asks each catalog in
 * {@link #CATALOGS} for a skinned model; the first in the list that
 * returns one wins.
 */
public final class ItemSkins {

    /** Sword cosmetics. */
    public static final ItemSkinCatalog SWORDS = new ItemSkinCatalog(new ItemSkinCatalog.Spec(
            "swords", "swords", "swords", "sword_skin", true,
            "sword_skin", s -> s.is(ItemTags.SWORDS), () -> Items.DIAMOND_SWORD, false));

    /** Totem of Undying cosmetics. */
    public static final ItemSkinCatalog TOTEMS = new ItemSkinCatalog(new ItemSkinCatalog.Spec(
            "totems", "totems", "totems", "totem_skin", false,
            "totem_skin", s -> s.is(Items.TOTEM_OF_UNDYING), () -> Items.TOTEM_OF_UNDYING, true));

    /**
     * Order sets priority: SWORDS is asked before TOTEMS, so if both could answer for a stack, the
     * sword catalog's model wins.
     */
    private static final List<ItemSkinCatalog> CATALOGS = List.of(SWORDS, TOTEMS);

    static {
        // Equipping a sword skin takes off any equipped melee skin.
        SWORDS.onEquip(() -> {
            // Unequips only when a melee skin is active, so the callback does nothing otherwise.
            if (MeleeSkinCatalog.equipped() != null) MeleeSkinCatalog.unequip();
        });
    }

    private ItemSkins() {}

    /**
     * The skin model for {@code stack}, or null when no catalog
     * supplies one. {@code base} is the originating item model.
     */
    public static Identifier modelFor(ItemStack stack, Identifier base,
            ItemDisplayContext ctx, ItemOwner owner) {
        // A null or empty stack, or a missing base model, yields null without consulting any
        // catalog.
        if (stack == null || stack.isEmpty() || base == null) return null;
        for (ItemSkinCatalog c : CATALOGS) {
            Identifier m = c.modelFor(stack, base, ctx, owner);
            if (m != null) return m;
        }
        return null;
    }
}
