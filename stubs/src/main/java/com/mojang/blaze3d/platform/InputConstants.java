// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

public class InputConstants {
}
