// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: only what the mod calls (see README).
package net.minecraft.core.registries;

public class BuiltInRegistries {
    /** Defaulted to minecraft:air; loading Blocks right after fills it. */
    public static final net.minecraft.core.Registry<net.minecraft.world.level.block.Block> BLOCK =
            new net.minecraft.core.Registry<>(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    private static final Object BLOCKS_REGISTERED = net.minecraft.world.level.block.Blocks.AIR;
    /** Defaulted to minecraft:air, which Items registers first. */
    public static final net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM =
            new net.minecraft.core.Registry<>(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    public static final net.minecraft.core.Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = new net.minecraft.core.Registry<>();
    /** Loads Items, so ITEM holds every item before its first lookup. */
    private static final Object ITEMS_REGISTERED = net.minecraft.world.item.Items.AIR;
    public static final net.minecraft.core.Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = new net.minecraft.core.Registry<>();
    /** The registry of registries; the stand-in's registries are global, so it lists none. */
    public static final net.minecraft.core.Registry<net.minecraft.core.Registry<?>> REGISTRY = new net.minecraft.core.Registry<>();
}
