// Stand-in for the host's com.mojang.authlib.yggdrasil.ProfileResult: only what the mod calls (see README).
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/** A fetched game profile. */
public record ProfileResult(GameProfile profile) {
}
