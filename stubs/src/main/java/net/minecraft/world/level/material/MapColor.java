// Stand-in for the host's net.minecraft.world.level.material.MapColor: only what the mod calls (see README).
package net.minecraft.world.level.material;

/** The colour a block shows on maps, as 0xRRGGBB. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor ICE = new MapColor(0xA0A0FF);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor NETHER = new MapColor(0x700200);
    public static final MapColor WATER = new MapColor(0x4040FF);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
