// Stand-in for the host's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}
