// Stand-in for the host's com.mojang.blaze3d.textures.FilterMode: only what the mod calls (see README).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
