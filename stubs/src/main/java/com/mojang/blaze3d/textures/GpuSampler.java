// Stand-in for the host's com.mojang.blaze3d.textures.GpuSampler: only what the mod calls (see README).
package com.mojang.blaze3d.textures;

/** How a texture is read: repeated or clamped, and filtered. */
public class GpuSampler {
    private final boolean repeat;
    private final FilterMode filter;

    public GpuSampler(boolean repeat, FilterMode filter) {
        this.repeat = repeat;
        this.filter = filter;
    }

    public boolean repeats() {
        return repeat;
    }

    public FilterMode filter() {
        return filter;
    }
}
