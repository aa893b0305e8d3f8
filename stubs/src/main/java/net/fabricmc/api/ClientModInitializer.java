// Stand-in for the host's net.fabricmc.api.ClientModInitializer: the client entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
