// Stand-in for the host's net.minecraft.world.level.biome.Biome: only what the mod calls (see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome; the stand-in has a precipitation kind and a temperature. */
public class Biome {
    private final Precipitation precipitation;
    private final float temperature;

    public Biome(Precipitation precipitation, float temperature) {
        this.precipitation = precipitation;
        this.temperature = temperature;
    }

    /** A wet biome's rain falls as snow where it is cold; the stand-in ignores height. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (precipitation == Precipitation.NONE) return Precipitation.NONE;
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
