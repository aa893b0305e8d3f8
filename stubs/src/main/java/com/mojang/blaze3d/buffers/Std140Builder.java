// Stand-in for the host's com.mojang.blaze3d.buffers.Std140Builder: only what the mod calls (see README).
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
