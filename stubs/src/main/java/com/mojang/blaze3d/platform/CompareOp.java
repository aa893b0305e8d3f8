// Stand-in for the host's com.mojang.blaze3d.platform.CompareOp: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}
