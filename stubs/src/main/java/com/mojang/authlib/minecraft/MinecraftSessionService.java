// Stand-in for the host's com.mojang.authlib.minecraft.MinecraftSessionService: only what the mod calls (see README).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

/** Looks up game profiles by id. */
public interface MinecraftSessionService {
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
