// Stand-in for the host's com.mojang.blaze3d.platform.BlendFactor: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

public enum BlendFactor {
    ONE,
    SRC_ALPHA,
    ONE_MINUS_SRC_ALPHA
}
