/*
 * Maps a held item to one of five marker blocks, each with a default square side and two RGB
 * colors; RegionLoreParser calls of to pick the block and uses size as its fallback when the
 * stack's name and lore give no size.
 */
package evo.systems.base.modules.impl.fthelper;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A region-marker block: the block a player places to mark a build area of a known side
 * size. Each block carries its default side size and two display colors.
 */
enum RegionBlock {

    IRON(Items.IRON_BLOCK, 3, 0xC9D2DE, 0xFFFFFF),
    GOLD(Items.GOLD_BLOCK, 5, 0xFFB627, 0xFFE58A),
    DIAMOND(Items.DIAMOND_BLOCK, 7, 0x2FD9E8, 0xB6FBFF),
    DIAMOND_ORE(Items.DIAMOND_ORE, 10, 0x2A4BFF, 0x6F8CFF),
    EMERALD_ORE(Items.EMERALD_ORE, 15, 0x00FF5E, 0x6DFFAE);

    private static final RegionBlock[] VALUES = values();

    private final Item item;
    private final int size;
    private final int colorA;
    private final int colorB;

    RegionBlock(final Item item, final int size, final int colorA, final int colorB) {
        this.item = item;
        this.size = size;
        this.colorA = colorA;
        this.colorB = colorB;
    }

    int size() {
        return size;
    }

    int primaryRgb() {
        return colorA;
    }

    int secondaryRgb() {
        return colorB;
    }

    /**
     * Scans in declaration order and returns the first entry whose item the stack is, or null; the
     * stack must not be null since it is dereferenced, which RegionLoreParser checks before
     * calling.
     */
    static RegionBlock of(final ItemStack stack) {
        for (final RegionBlock block : VALUES) {
            if (stack.is(block.item)) {
                return block;
            }
        }
        return null;
    }
}
