// Stand-in for the host's net.minecraft.server.Services: only what the mod calls (see README).
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import java.io.File;

/** The session services built from one authentication service. */
public record Services(MinecraftSessionService sessionService) {
    public static Services create(YggdrasilAuthenticationService authenticationService, File gameDirectory) {
        return new Services(authenticationService.createMinecraftSessionService());
    }
}
