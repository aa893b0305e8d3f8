/*
 * Keeps a process-wide set of owned entitlement keys that decides which cosmetics the local player
 * may wear. restore() fills the set from a JSON array on disk, on the shared IO thread, unless
 * accept() has already installed the server's list. accept() replaces the set, marks it confirmed,
 * writes it back to disk and strips unowned choices from the local profile. isOwned, isLocked and
 * isSlotVisible only read the set. ownedOnly and enforceLocal filter an EquippedCosmetics against
 * it, and enforceLocal saves the reduced profile through CosmeticStateStore. All file work goes
 * through CosmeticStateStore's single executor, so loads and saves run in the order they were
 * submitted.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Client-held mirror of the cosmetic entitlements sent by the server, cached on
 * disk so it is available before the server confirms it.
 *
 * Entitlement keys are "slot:key" (e.g. "cape:aero23", "nametag:diamond"), and
 * "library:name" for whole libraries.
 */
public final class CosmeticOwnership {
    /**
     * Concurrent set because the client thread reads it while restore() replaces it from the IO
     * thread; replace() clears and then refills, so a reader can briefly see a partial set.
     */
    private static final Set<String> OWNED = ConcurrentHashMap.newKeySet();
    private static final String SEPARATOR = ":";

    private static final String SLOT_CAPE = "cape";
    private static final String SLOT_WING = "wing";
    private static final String SLOT_BACKPACK = "backpack";
    private static final String SLOT_NAMETAG = "nametag";
    private static final String SLOT_MELEE = "melee";

    private static final String LIBRARY_PREFIX = "library:";
    /**
     * Caches each library name with its full key so isLibraryOwned does not build a string on
     * every call; "swords" maps to "library:swords".
     */
    private static final Map<String, String> LIBRARY_KEYS = new ConcurrentHashMap<>();
    public static final String LIBRARY_SWORDS = "swords";
    public static final String LIBRARY_TOTEMS = "totems";

    private static final String DIR_ROOT = "evolution";
    private static final String OWNED_FILE_NAME = "cosmetics_owned.json";
    private static final String TEMP_EXTENSION = ".tmp";

    private static final String LOAD_FAILURE = "cosmetic ownership cache unreadable";
    private static final String SAVE_FAILURE = "cosmetic ownership cache write failed";
    private static final String STRIPPED = "stripped unowned cosmetics: {}";

    /**
     * Set once the server's list arrives and never cleared here; restore() checks it after its
     * disk read so a late cache does not overwrite server ownership.
     */
    private static volatile boolean confirmed = false;

    private CosmeticOwnership() {}

    /** Loads the cached owned set off-thread, unless the server has already confirmed one. */
    public static void restore() {
        // Queued on the shared single-thread executor, so it runs after any save already pending.
        CosmeticStateStore.io().execute(() -> {
            List<String> cached = load();
            // A missing, non-array or unreadable file gives null and leaves the current set
            // untouched.
            synchronized (CosmeticOwnership.class) {
                if (cached == null || confirmed) {
                    return;
                }
                replace(cached);
            }
            Minecraft mc = Minecraft.getInstance();
            // The profile must be changed on the client thread; if no player exists yet,
            // enforceLocal returns without change.
            if (mc != null) mc.execute(CosmeticOwnership::enforceLocal);
        });
    }

    /** Replaces the owned set with the server's list, caches it and enforces it on the local profile. */
    public static void accept(Collection<String> keys) {
        // Null is ignored, but an empty collection clears all ownership.
        if (keys == null) return;
        synchronized (CosmeticOwnership.class) {
            replace(keys);
            confirmed = true;
        }
        // Copies the set now so the queued write serialises this exact list even if the set
        // changes before it runs.
        save(List.copyOf(OWNED));
        enforceLocal();
    }

    public static boolean isConfirmed() { return confirmed; }

    /** Ownership prefix for slots that are ownership gated, null for other slots. */
    public static String slotId(CosmeticLibrary.Slot slot) {
        // Slots not listed give null, which isOwned treats as always owned, so their entries are
        // never gated one by one.
        return switch (slot) {
            case CAPES -> SLOT_CAPE;
            case WINGS -> SLOT_WING;
            case BACKPACKS -> SLOT_BACKPACK;
            case NAMETAGS -> SLOT_NAMETAG;
            case MELEE -> SLOT_MELEE;
            default -> null;
        };
    }

    /** Library entitlement name for slots gated as a whole library, null otherwise. */
    public static String libraryOf(CosmeticLibrary.Slot slot) {
        return switch (slot) {
            case SWORDS -> LIBRARY_SWORDS;
            case TOTEMS -> LIBRARY_TOTEMS;
            default -> null;
        };
    }

    public static boolean isLibraryOwned(String library) {
        // The null check matters because ConcurrentHashMap rejects null keys in computeIfAbsent.
        return library != null && OWNED.contains(LIBRARY_KEYS.computeIfAbsent(library, k -> LIBRARY_PREFIX + k));
    }

    public static boolean isSlotVisible(CosmeticLibrary.Slot slot) {
        String library = libraryOf(slot);
        // Slots without a library entitlement are always visible.
        return library == null || isLibraryOwned(library);
    }

    /**
     * True if this entry is locked: its library is not owned, or, for gated
     * slots, the entry itself is not owned.
     */
    public static boolean isLocked(CosmeticLibrary.Entry entry) {
        if (entry == null) return false;
        String library = libraryOf(entry.getSlot());
        // Library slots depend only on library ownership and never on the entry key; a SWORDS
        // entry is locked exactly when "library:swords" is absent.
        if (library != null) return !isSlotVisible(entry.getSlot());
        String slotId = slotId(entry.getSlot());
        // Ungated slots, where slotId is null, are never locked.
        return slotId != null && !isOwned(slotId, entry.getKey());
    }

    /** Empty selections and custom capes always count as owned. */
    public static boolean isOwned(String slotId, String key) {
        // Null or empty choices count as owned, so "nothing equipped" is never stripped.
        if (slotId == null || key == null || key.isEmpty()) return true;
        // Any cape key starting with "custom:" passes without an entitlement.
        if (SLOT_CAPE.equals(slotId) && key.startsWith("custom:")) return true;
        // Matches the "slot:key" form; isOwned("nametag", "diamond") looks up "nametag:diamond".
        return OWNED.contains(slotId + SEPARATOR + key);
    }

    /**
     * The equipped profile with every gated slot whose current choice is not
     * owned collapsed to none.
     */
    public static EquippedCosmetics ownedOnly(EquippedCosmetics cosmetics) {
        // Hat, skin and playerskin have no ownership prefix and are copied unchanged; the argument
        // order must match the EquippedCosmetics constructor.
        return new EquippedCosmetics(
                ownedOrNull(SLOT_CAPE, cosmetics.cape()),
                ownedOrNull(SLOT_WING, cosmetics.wing()),
                cosmetics.hat(),
                ownedOrNull(SLOT_BACKPACK, cosmetics.backpack()),
                cosmetics.skin(),
                ownedOrNull(SLOT_NAMETAG, cosmetics.nametag()),
                ownedOrNull(SLOT_MELEE, cosmetics.melee()),
                cosmetics.playerskin());
    }

    /**
     * Applies the owned-only filter to the LOCAL profile and persists the
     * reduced state so unowned cosmetics do not reappear from the state-store.
     */
    public static void enforceLocal() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        String playerName = mc.player.getScoreboardName();
        EquippedCosmetics current = EquippedCosmetics.readFor(playerName);
        EquippedCosmetics filtered = ownedOnly(current);
        // Stops early when nothing was stripped, so an already-owned profile causes no apply,
        // write or log.
        if (filtered.equals(current)) return;
        filtered.applyTo(playerName);
        // Saving the reduced profile keeps restoreOnJoin from bringing back the stripped items
        // later.
        CosmeticStateStore.persistIfLocal(playerName);
        // Logs the profile as it was before filtering, so the entry shows what was removed.
        EvoLog.info(LogCategory.COSMETIC, STRIPPED, current.toJson());
    }

    private static String ownedOrNull(String slotId, String id) {
        return isOwned(slotId, id) ? id : null;
    }

    private static void replace(Collection<String> keys) {
        OWNED.clear();
        for (String key : keys) {
            // Null and empty keys are dropped.
            if (key != null && !key.isEmpty()) OWNED.add(key);
        }
    }

    private static Path ownedPath() {
        return FabricLoader.getInstance().getGameDir().resolve(DIR_ROOT).resolve(OWNED_FILE_NAME);
    }

    private static List<String> load() {
        Path path = ownedPath();
        // A missing file returns null, as an unreadable one does; restore() treats both as "no
        // cache".
        if (!Files.isRegularFile(path)) return null;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonArray()) return null;
            List<String> result = new ArrayList<>();
            for (JsonElement el : parsed.getAsJsonArray()) {
                // Objects, arrays and JSON null are skipped; numbers and booleans are kept as
                // their string form.
                if (el != null && el.isJsonPrimitive()) result.add(el.getAsString());
            }
            return result;
        } catch (Exception ex) {
            EvoLog.warn(LogCategory.COSMETIC, LOAD_FAILURE, ex);
            return null;
        }
    }

    private static void save(List<String> keys) {
        JsonArray arr = new JsonArray();
        keys.forEach(arr::add);
        // Serialised on the caller's thread, so the IO task only holds a finished string.
        String payload = arr.toString();
        CosmeticStateStore.io().execute(() -> {
            try {
                Path path = ownedPath();
                Files.createDirectories(path.getParent());
                // The content goes to a sibling temp file first and only a complete file is moved
                // over the real path.
                Path tmp = path.resolveSibling(OWNED_FILE_NAME + TEMP_EXTENSION);
                Files.writeString(tmp, payload, StandardCharsets.UTF_8);
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                // A failed write is only logged; the set in memory stays as accepted.
                EvoLog.warn(LogCategory.COSMETIC, SAVE_FAILURE, ex);
            }
        });
    }
}
