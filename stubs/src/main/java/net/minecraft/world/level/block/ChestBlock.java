// Stand-in for the host's net.minecraft.world.level.block.ChestBlock: only what the mod calls (see README).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

/** A chest block. */
public class ChestBlock extends Block {
    public static final Property<ChestType> TYPE = new Property<>("type", List.of(ChestType.values()));
}
