/*
 * Gives direct access to RenderType's constructor, which builds a layer from a name and a
 * RenderSetup.
 */
package evo.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {
    @Invoker("<init>")
    static RenderType create(String name, RenderSetup setup) {
        // Never runs; Mixin replaces the body with the constructor call.
        throw new AssertionError();
    }
}
