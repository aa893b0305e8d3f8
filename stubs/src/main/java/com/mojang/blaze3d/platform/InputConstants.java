// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Key codes and the keyboard state; the stand-in host marks the keys it holds down with setKeyDown. */
public class InputConstants {
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_BACKSLASH = 92;
    public static final int KEY_RBRACKET = 93;

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
