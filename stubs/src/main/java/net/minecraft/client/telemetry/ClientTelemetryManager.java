// Stand-in for the host's net.minecraft.client.telemetry.ClientTelemetryManager: only what the mod calls (see README).
package net.minecraft.client.telemetry;

public class ClientTelemetryManager {
}
