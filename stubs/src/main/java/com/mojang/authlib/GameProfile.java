// Stand-in for the host's com.mojang.authlib.GameProfile: only what the mod calls (see README).
package com.mojang.authlib;

public class GameProfile {
}
