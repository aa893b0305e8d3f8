// Stand-in for the host's com.mojang.blaze3d.platform.cursor.CursorType: only what the mod calls (see README).
package com.mojang.blaze3d.platform.cursor;

/** A named cursor shape. */
public record CursorType(String name) {
}
