/*
 * Lets every model carry the ModelTree built for it, so the part walk is done once per model.
 */
package evo.mixin;

import evo.access.ModelTreeAccess;
import evo.render.chams.ModelTree;

import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Model.class)
public class ModelTreeMixin implements ModelTreeAccess {
    @Unique
    private ModelTree evo$modelTree;

    @Override
    public ModelTree evo$getModelTree() {
        return evo$modelTree;
    }

    @Override
    public void evo$setModelTree(ModelTree tree) {
        this.evo$modelTree = tree;
    }
}
