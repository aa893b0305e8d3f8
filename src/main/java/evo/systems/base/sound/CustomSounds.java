/*
 * Scans the sounds folder under Evolution.DIRECTORY for .ogg files and registers each one as a
 * sound that can be played by display name. install adds a WeighedSoundEvents entry to the given
 * registry map for each file. It also maps that sound's resource path to a Resource that reads the
 * file, borrowing a pack source from an existing resource entry. The finished set replaces the
 * events map under its lock, so displayNames and event, which take the same lock, see either the
 * old set or the new one, never a partial one.
 */
package evo.systems.base.sound;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.valueproviders.ConstantFloat;

/** Loads custom .ogg files from the client's sounds folder as dynamic {@link SoundEvent}s. */
public final class CustomSounds {

    private static final String FOLDER_NAME = "sounds";
    private static final String OGG_SUFFIX = ".ogg";
    private static final String LOCATION_PREFIX = "custom/";
    private static final String DUPLICATE_SUFFIX = "_";
    private static final char REPLACEMENT_CHAR = '_';
    /**
     * sanitize replaces any other character with an underscore after lowercasing, so "Bell #2"
     * becomes "bell__2".
     */
    private static final String ALLOWED_PATH_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz_-.";

    private static final int SOUND_WEIGHT = 1;
    private static final int ATTENUATION_DISTANCE = 16;

    private static final String FOLDER_FAILURE = "custom sound folder {} unavailable";
    private static final String SCAN_FAILURE = "custom sound scan failed";
    private static final String INSTALL_FAILURE = "custom sound {} install failed";

    /**
     * Keeps the sorted file order from install and is guarded by its own monitor.
     */
    private static final Map<String, SoundEvent> events = new LinkedHashMap<>();

    private CustomSounds() {}

    public static File folder() {
        return new File(Evolution.DIRECTORY, FOLDER_NAME);
    }

    public static List<String> displayNames() {
        synchronized (events) {
            // Returns a copy, so callers can iterate without holding the lock.
            return List.copyOf(events.keySet());
        }
    }

    public static SoundEvent event(String displayName) {
        synchronized (events) {
            // Returns null for an unknown name or before any successful install.
            return events.get(displayName);
        }
    }

    public static void install(
        Map<Identifier, WeighedSoundEvents> registry,
        Map<Identifier, Resource> resourceMap
    ) {
        Path folder = folder().toPath();
        // If the folder cannot be created, install returns early and the previous events stay in
        // place.
        if (!ensureFolder(folder)) return;
        PackResources source = anySource(resourceMap);
        // Every new Resource needs a pack source, so an empty resource map also leaves the
        // previous events untouched.
        if (source == null) return;

        Map<String, SoundEvent> built = new LinkedHashMap<>();
        for (Path file : listOggFiles(folder)) {
            String display = baseName(file);
            if (display.isEmpty()) continue;
            // Names for which SoundType.byDisplayName returns non-null are skipped.
            if (SoundType.byDisplayName(display) != null) continue;
            // Base names can repeat, for example "a.ogg" and "a.OGG" on a case-sensitive disk; the
            // first in sorted order wins.
            if (built.containsKey(display)) continue;
            // The running count keeps locations unique even when sanitize merges names: "A b" and
            // "a_b" become "a_b_0" and "a_b_1".
            SoundEvent evt = register(file, display, built.size(), registry, resourceMap, source);
            if (evt != null) built.put(display, evt);
        }

        synchronized (events) {
            // If the scan failed, built is empty here, so the events are cleared rather than kept.
            events.clear();
            events.putAll(built);
        }
    }

    private static SoundEvent register(
        Path file,
        String display,
        int index,
        Map<Identifier, WeighedSoundEvents> registry,
        Map<Identifier, Resource> resourceMap,
        PackResources source
    ) {
        try {
            // For display "Bell 2" at index 3, the path is "custom/bell_2_3".
            Identifier location = Evolution.id(LOCATION_PREFIX + sanitize(display) + DUPLICATE_SUFFIX + index);
            Sound sound = new Sound(
                location,
                ConstantFloat.of(1.0F),
                ConstantFloat.of(1.0F),
                SOUND_WEIGHT,
                Sound.Type.FILE,
                false,
                false,
                ATTENUATION_DISTANCE
            );
            // The subtitle is null.
            WeighedSoundEvents weighed = new WeighedSoundEvents(location, null);
            weighed.addSound(sound);
            registry.put(location, weighed);
            // The resource is keyed by the Sound's own path, which is where the sound engine looks
            // for this sound's data; it streams the .ogg file from disk.
            resourceMap.put(sound.getPath(), new Resource(source, IoSupplier.create(file)));
            return SoundEvent.createVariableRangeEvent(location);
        } catch (RuntimeException ignored) {
            EvoLog.warn(LogCategory.MEDIA, INSTALL_FAILURE, display, ignored);
            return null;
        }
    }

    private static boolean ensureFolder(Path folder) {
        try {
            Files.createDirectories(folder);
            return true;
        } catch (Exception ignored) {
            EvoLog.warn(LogCategory.MEDIA, FOLDER_FAILURE, folder, ignored);
            return false;
        }
    }

    private static List<Path> listOggFiles(Path folder) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path entry : stream) {
                if (Files.isRegularFile(entry) && hasOggSuffix(entry)) files.add(entry);
            }
        } catch (Exception ignored) {
            EvoLog.warn(LogCategory.MEDIA, SCAN_FAILURE, ignored);
            return List.of();
        }
        // Sorting makes the indexes, and the winner among duplicate names, the same on every run.
        Collections.sort(files);
        return files;
    }

    private static PackResources anySource(Map<Identifier, Resource> resourceMap) {
        for (Resource resource : resourceMap.values()) {
            PackResources source = resource.source();
            if (source != null) return source;
        }
        return null;
    }

    private static boolean hasOggSuffix(Path path) {
        // The suffix test ignores case, so "Bell.OGG" is accepted.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(OGG_SUFFIX);
    }

    private static String baseName(Path path) {
        String name = path.getFileName().toString();
        // Cuts by suffix length, which handles any case: "Bell.OGG" gives "Bell", and a file named
        // ".ogg" gives an empty name that install skips.
        return name.substring(0, name.length() - OGG_SUFFIX.length());
    }

    private static String sanitize(String display) {
        StringBuilder out = new StringBuilder(display.length());
        for (char c : display.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append(ALLOWED_PATH_CHARS.indexOf(c) >= 0 ? c : REPLACEMENT_CHAR);
        }
        return out.toString();
    }
}
