/*
 * Recognizes the held item as one of eight effect items by its vanilla item and, optionally, the
 * presence of a custom name, and carries the label, description, zone shape and sizes for display.
 * of walks the constants through matches and returns the first hit. The boxes for CAGE, WALL and
 * CUBE come from ZoneShapes, which takes no radius, so these constants' radius and height do not
 * shape those boxes.
 */
package evo.systems.base.modules.impl.fthelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Items with an in-world effect. Each is recognized by its vanilla item, optionally
 * requiring a custom display name. {@link #description()}, {@link #shape()} and
 * {@link #radius()} describe the effect zone of the matched item.
 */
public enum SpecialItem {

    /**
     * Radius and height are in blocks; CAGE and WALL carry zero because their boxes are fixed, and
     * only AURA sets a height.
     */
    TRAP("Trap", "Cage of blocks around you", Items.NETHERITE_SCRAP, ZoneShape.CAGE, 0f, 0f),
    PLAST("Plast", "Wall in the direction you look", Items.DRIED_KELP, ZoneShape.WALL, 0f, 0f),
    DISORIENTATION("Disorientation", "Blinds players in radius", Items.ENDER_EYE, ZoneShape.SPHERE, 10f, 0f),
    DUST("Dust", "Reveals invisible players in radius", Items.SUGAR, ZoneShape.SPHERE, 10f, 0f),
    AURA("Divine aura", "Close-range aura pillar", Items.PHANTOM_MEMBRANE, ZoneShape.PILLAR, 2f, 2f),
    /**
     * The drawn cube's extent comes from ZoneShapes.CUBE_HALF, not from this radius.
     */
    STUN("Stun", "Stuns players inside the cube", Items.NETHER_STAR, ZoneShape.CUBE, 15f, 0f),
    SNOWBALL("Snowball", "Freeze zone where the snowball lands", Items.SNOWBALL, ZoneShape.LANDING, 7f, 0f),
    BLAST_TRAP("Blast trap", "Explosion zone around you", Items.PRISMARINE_SHARD, ZoneShape.SPHERE, 6f, 0f);

    /**
     * The in-world shape an item's effect is drawn as.
     */
    public enum ZoneShape {SPHERE, PILLAR, CUBE, CAGE, WALL, LANDING}

    /**
     * Cached once because values() returns a new array on each call, which of would otherwise
     * allocate per lookup.
     */
    private static final SpecialItem[] VALUES = values();

    private final String label;
    private final String description;
    private final Item item;
    private final ZoneShape shape;
    private final float radius;
    private final float height;

    SpecialItem(final String label, final String description, final Item item, final ZoneShape shape,
                final float radius, final float height) {
        this.label = label;
        this.description = description;
        this.item = item;
        this.shape = shape;
        this.radius = radius;
        this.height = height;
    }

    /**
     * @return display name of the item
     */
    public String label() {
        return label;
    }

    /**
     * @return short effect description
     */
    public String description() {
        return description;
    }

    /**
     * @return the drawn shape of the effect zone
     */
    public ZoneShape shape() {
        return shape;
    }

    /**
     * @return the effect radius in blocks
     */
    public float radius() {
        return radius;
    }

    /**
     * @return zone height in blocks; 0 for shapes without one
     */
    public float height() {
        return height;
    }

    /**
     * @return a fresh stack of the item this marker recognizes
     */
    public ItemStack probe() {
        // Builds a new count-one stack on every call, so callers may keep or change it without
        // affecting the constant.
        return new ItemStack(item);
    }

    /**
     * Tests whether a stack is this item. With {@code requireName} on, the stack must also
     * carry a custom display name; with it off the bare item passes.
     *
     * @param stack candidate stack, possibly empty
     * @return {@code true} for a matching item
     */
    public boolean matches(final ItemStack stack, final boolean requireName) {
        // Null and empty stacks fail before the item test; the name test checks only that a
        // CUSTOM_NAME component exists, not its text.
        return stack != null
                && !stack.isEmpty()
                && stack.is(item)
                && (!requireName || stack.has(DataComponents.CUSTOM_NAME));
    }

    /**
     * @param stack candidate stack
     * @return matching special item, or {@code null}
     */
    public static SpecialItem of(final ItemStack stack, final boolean requireName) {
        // Each constant has a distinct item, so at most one can match and declaration order does
        // not change the result.
        for (final SpecialItem special : VALUES) {
            if (special.matches(stack, requireName)) {
                return special;
            }
        }
        return null;
    }

}
