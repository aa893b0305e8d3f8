// Stand-in for the host's com.mojang.blaze3d.IndexType: only what the mod calls (see README).
package com.mojang.blaze3d;

public enum IndexType {
    SHORT,
    INT
}
