// Stand-in for the host's net.minecraft.util.LightCoordsUtil: only what the mod calls (see README).
package net.minecraft.util;

public class LightCoordsUtil {
    /** Packed block and sky light (each 0..15, shifted by 4 and by 20) at a position; the stand-in level is lit by the sky alone. */
    public static int getLightCoords(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        return 15 << 20;
    }

}
