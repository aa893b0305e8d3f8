/*
 * Holds per-player cosmetic state in memory: assigned cosmetic ids, cape texture, the base64
 * source of an uploaded cape and a name-tag key, all in concurrent maps keyed by lowercased player
 * name. Each mutator updates its map first and then calls CosmeticStateStore.persistIfLocal with
 * the given name. Cosmetic definitions live in CosmeticRegistry; this class stores only ids and
 * resolves them through the registry on read.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

public class CosmeticManager {

    private static CosmeticManager instance;
    private final Map<String, List<Integer>> cosmeticsByPlayer = new ConcurrentHashMap<>();
    private final Map<String, Identifier> capesByPlayer = new ConcurrentHashMap<>();
    private final Map<String, String> capeBase64ByPlayer = new ConcurrentHashMap<>();
    private final Map<String, String> nameTagsByPlayer = new ConcurrentHashMap<>();
    /**
     * Volatile so a change is seen by reads on other threads without locking; it starts false, so
     * nothing passes CapeResolver.shouldRender until setEnabled(true).
     */
    private volatile boolean enabled;

    public static CosmeticManager getInstance() {
        if (instance == null) {
            instance = new CosmeticManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Cosmetic register(String json) {
        return CosmeticRegistry.getInstance().load(json);
    }

    public void assign(String playerName, int cosmeticId) {
        if (playerName == null) {
            return;
        }
        // Lists are created lazily per player and appended to without a duplicate check, so
        // assigning id 4 twice stores [4, 4] and getCosmetics returns that cosmetic twice.
        cosmeticsByPlayer.computeIfAbsent(key(playerName), k -> new CopyOnWriteArrayList<>()).add(cosmeticId);
        CosmeticStateStore.persistIfLocal(playerName);
    }

    public void clear(String playerName) {
        if (playerName == null) {
            return;
        }
        cosmeticsByPlayer.remove(key(playerName));
        CosmeticStateStore.persistIfLocal(playerName);
    }

    public void unassign(String playerName, int cosmeticId) {
        if (playerName == null) {
            return;
        }
        List<Integer> list = cosmeticsByPlayer.get(key(playerName));
        // The Integer cast selects List.remove(Object); the int overload would treat 3 as an
        // index, so removing id 3 from [5, 3] would throw. Persistence runs only if something was
        // removed.
        if (list != null && list.remove((Integer) cosmeticId)) {
            CosmeticStateStore.persistIfLocal(playerName);
        }
    }

    public boolean hasCosmetic(String playerName, int cosmeticId) {
        if (playerName == null) {
            return false;
        }
        List<Integer> list = cosmeticsByPlayer.get(key(playerName));
        return list != null && list.contains(cosmeticId);
    }

    public Cosmetic registerWithTexture(String json, Identifier texture) {
        return CosmeticRegistry.getInstance().load(JsonParser.parseString(json).getAsJsonObject(), texture, -1);
    }

    public List<Cosmetic> getCosmetics(AbstractClientPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<Integer> ids = cosmeticsByPlayer.get(key(player.getScoreboardName()));
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<Cosmetic> out = new ArrayList<>(ids.size());
        // Ids with no registry entry are skipped rather than failing, so the result can be shorter
        // than the assigned list.
        for (int id : ids) {
            Cosmetic cosmetic = CosmeticRegistry.getInstance().get(id);
            if (cosmetic != null) {
                out.add(cosmetic);
            }
        }
        return out;
    }

    public void setCape(String playerName, Identifier texture) {
        if (playerName == null) {
            return;
        }
        setCapeInternal(playerName, texture);
        CosmeticStateStore.persistIfLocal(playerName);
    }

    public Identifier setCapeFromBase64(String playerName, String base64) {
        // The texture name joins the player name with the hex hash of the data, so re-uploading
        // identical base64 for the same player yields the same name.
        Identifier id = CosmeticTextures.register("cape_" + playerName + "_" +
                Integer.toHexString(base64.hashCode()), base64);
        // setCapeInternal clears the stored base64, so it must run before the put below or the new
        // base64 would be erased.
        setCapeInternal(playerName, id);
        capeBase64ByPlayer.put(key(playerName), base64);
        CosmeticStateStore.persistIfLocal(playerName);
        return id;
    }

    private void setCapeInternal(String playerName, Identifier texture) {
        // Any plain cape change drops the base64 record, so getCapeBase64 is non-null only for
        // capes set from base64.
        capeBase64ByPlayer.remove(key(playerName));
        if (texture == null) {
            capesByPlayer.remove(key(playerName));
        } else {
            capesByPlayer.put(key(playerName), texture);
        }
    }

    public String getCapeBase64(String playerName) {
        if (playerName == null) {
            return null;
        }
        return capeBase64ByPlayer.get(key(playerName));
    }

    public void setNameTag(String playerName, String nameTagKey) {
        if (playerName == null) {
            return;
        }
        if (nameTagKey == null) {
            nameTagsByPlayer.remove(key(playerName));
        } else {
            nameTagsByPlayer.put(key(playerName), nameTagKey);
        }
        CosmeticStateStore.persistIfLocal(playerName);
    }

    public String getNameTag(String playerName) {
        if (playerName == null) {
            return null;
        }
        return nameTagsByPlayer.get(key(playerName));
    }

    public Identifier getCape(String playerName) {
        if (playerName == null) {
            return null;
        }
        return capesByPlayer.get(key(playerName));
    }

    private static String key(String playerName) {
        // Locale.ROOT keeps case folding independent of the default locale, so "Steve" and "STEVE"
        // share one entry on every system.
        return playerName.toLowerCase(Locale.ROOT);
    }
}
