// Stand-in for the host's com.holdmylua.source.HoldMyLua: only what the mod calls (see README).
package com.holdmylua.source;

public class HoldMyLua {
}
