// Stand-in for the host's net.minecraft.client.multiplayer.chat.report.ReportEnvironment: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat.report;

public class ReportEnvironment {
}
