// Stand-in for the host's com.mojang.blaze3d.platform.cursor.CursorTypes: only what the mod calls (see README).
package com.mojang.blaze3d.platform.cursor;

public class CursorTypes {
}
