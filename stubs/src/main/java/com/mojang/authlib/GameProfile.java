// Stand-in for the host's com.mojang.authlib.GameProfile: only what the mod calls (see README).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
