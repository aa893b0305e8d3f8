// Stand-in for the host's net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives: only what the mod calls (see README).
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public static class Group {
    }
}
