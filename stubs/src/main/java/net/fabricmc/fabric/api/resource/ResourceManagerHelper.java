// Stand-in for the host's net.fabricmc.fabric.api.resource.ResourceManagerHelper: keeps the reload listeners per pack type for the stand-in host.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** Called by the stand-in host when resources (re)load. */
    public void reload(ResourceManager manager) {
        for (SimpleSynchronousResourceReloadListener listener : List.copyOf(listeners)) listener.onResourceManagerReload(manager);
    }
}
