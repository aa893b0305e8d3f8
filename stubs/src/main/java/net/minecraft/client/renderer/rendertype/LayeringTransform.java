// Stand-in for the host's net.minecraft.client.renderer.rendertype.LayeringTransform: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

/** How a render type's geometry is nudged to layer over coplanar geometry. */
public enum LayeringTransform {
    NO_LAYERING,
    VIEW_OFFSET_Z_LAYERING
}
