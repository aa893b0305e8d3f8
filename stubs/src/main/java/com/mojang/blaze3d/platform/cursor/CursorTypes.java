// Stand-in for the host's com.mojang.blaze3d.platform.cursor.CursorTypes: only what the mod calls (see README).
package com.mojang.blaze3d.platform.cursor;

/** The system cursor shapes a screen can ask for. */
public class CursorTypes {
    public static final CursorType ARROW = new CursorType("arrow");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
}
