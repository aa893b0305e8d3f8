// Stand-in for the host's net.minecraft.client.telemetry.ClientTelemetryManager: only what the mod calls (see README).
package net.minecraft.client.telemetry;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Sends telemetry for a user; the stand-in host sends nothing. */
public class ClientTelemetryManager {
    public ClientTelemetryManager(Minecraft minecraft, UserApiService service, User user) {
    }
}
