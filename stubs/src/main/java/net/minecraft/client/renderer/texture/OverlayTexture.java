// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture: only what the mod calls (see README).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates that leave the texture untinted. */
    public static final int NO_OVERLAY = 10 << 16;

}
