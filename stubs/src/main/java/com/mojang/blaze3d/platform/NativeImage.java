// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
