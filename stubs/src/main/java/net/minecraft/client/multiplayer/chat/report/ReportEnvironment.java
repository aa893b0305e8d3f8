// Stand-in for the host's net.minecraft.client.multiplayer.chat.report.ReportEnvironment: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat.report;

/** Where a player report is filed from. */
public record ReportEnvironment(String server) {
    public static ReportEnvironment local() {
        return new ReportEnvironment(null);
    }
}
