// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

/** Renders a living entity's model and layers; the mod only hooks into it. */
public abstract class LivingEntityRenderer<T, S, M> {
}
