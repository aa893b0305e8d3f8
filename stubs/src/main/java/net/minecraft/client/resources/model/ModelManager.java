// Stand-in for the host's net.minecraft.client.resources.model.ModelManager: only what the mod calls (see README).
package net.minecraft.client.resources.model;

/** The baked models of the resource packs; the stand-in host bakes none. */
public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }
}
