// Stand-in for the host's net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener: called by the stand-in host on each resource reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener {
    Identifier getFabricId();

    void onResourceManagerReload(ResourceManager resourceManager);
}
