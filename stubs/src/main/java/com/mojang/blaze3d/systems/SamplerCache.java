// Stand-in for the host's com.mojang.blaze3d.systems.SamplerCache: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** One shared sampler per addressing mode and filter. */
public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler(false, f));
    }

    /** The stand-in keeps no mipmaps, so the mipmap flag does not change the sampler. */
    public GpuSampler getClampToEdge(FilterMode filter, boolean useMipmaps) {
        return getClampToEdge(filter);
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return repeat.computeIfAbsent(filter, f -> new GpuSampler(true, f));
    }
}
