// Stand-in for the host's net.minecraft.client.sounds.SoundManager: keeps the sounds the mod plays; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Plays sounds and, as a reload listener, takes the sounds of each resource reload: its registry of sound events and
 * the sound files the engine reads by path. The stand-in reads no sounds.json, so only what the mod adds is registered.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Map<Identifier, Resource> soundCache = new HashMap<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** The sounds played and not stopped, oldest first, as the stand-in host reads them. */
    public List<SoundInstance> playing() {
        return playing;
    }

    public WeighedSoundEvents getSoundEvent(Identifier location) {
        return registry.get(location);
    }

    /** This listener's part of a resource reload: prepare on the background executor, then apply on the game's. */
    public CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> prepare(manager, Profiler.get()), backgroundExecutor)
                .thenAcceptAsync(preparations -> apply(preparations, manager, Profiler.get()), gameExecutor);
    }

    protected Preparations prepare(ResourceManager manager, ProfilerFiller profiler) {
        Preparations preparations = new Preparations();
        preparations.soundCache = manager.listResources("sounds", id -> id.getPath().endsWith(".ogg"));
        return preparations;
    }

    /** The prepared sounds take the place of the old ones. */
    protected void apply(Preparations preparations, ResourceManager manager, ProfilerFiller profiler) {
        registry.clear();
        soundCache.clear();
        soundCache.putAll(preparations.soundCache);
    }

    /** What a reload found: the sound files by path. */
    protected static class Preparations {
        private Map<Identifier, Resource> soundCache = Map.of();
    }
}
