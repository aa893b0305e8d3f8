/*
 * Gives read access to a BufferBuilder's private vertex counter through a generated accessor, so
 * callers can check how far a buffer has been filled.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link BufferBuilder#vertices} - the count of vertices appended so far.
 */
@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {
    @Accessor("vertices")
    int evo$getVertices();
}
