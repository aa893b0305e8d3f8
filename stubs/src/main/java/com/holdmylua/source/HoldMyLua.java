// Stand-in for the host's com.holdmylua.source.HoldMyLua: only what the mod calls (see README).
package com.holdmylua.source;

/** The scripting mod's shared frame timing, in seconds: the last frame's length and the clock time it started. */
public class HoldMyLua {
    public static float deltaTime;
    public static float prevTime;
}
