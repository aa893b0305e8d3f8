// Stand-in for the host's net.minecraft.client.multiplayer.chat.report.ReportingContext: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

/** The context player reports are filed in. */
public record ReportingContext(ReportEnvironment environment, UserApiService service) {
    public static ReportingContext create(ReportEnvironment environment, UserApiService service) {
        return new ReportingContext(environment, service);
    }
}
