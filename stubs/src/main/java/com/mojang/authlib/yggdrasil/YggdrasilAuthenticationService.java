// Stand-in for the host's com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService: only what the mod calls (see README).
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

import java.net.Proxy;

/**
 * Plain stand-in for the sign-in service client: it knows no profiles and gives every user the
 * offline account API.
 */
public class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    public static YggdrasilAuthenticationService createOffline(Proxy proxy) {
        return new YggdrasilAuthenticationService(proxy);
    }

    public UserApiService createUserApiService(String accessToken) {
        return UserApiService.OFFLINE;
    }

    public MinecraftSessionService createMinecraftSessionService() {
        return (profileId, requireSecure) -> null;
    }
}
