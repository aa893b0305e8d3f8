/*
 * Builds backpack cosmetics from a fixed list of styles and equips them on players through
 * CosmeticManager. Each style's geometry JSON is read from bundled resources once per key and
 * cached. applyKey combines that geometry, the shared scale, offset and body anchor, and any
 * per-style rotation and animation into one JSON definition. It registers that definition with the
 * style's texture and assigns it to the player. Equipped state is never stored here: it is always
 * asked of CosmeticManager by the style's id, so the id must stay the same between assigning and
 * querying.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * High-level interface for managing player backpacks in Evolution mod.
 *
 * <p>This catalog provides a convenient API to:</p>
 * <ul>
 *   <li>Register and equip backpacks for players</li>
 *   <li>Remove backpacks</li>
 *   <li>Query available backpack styles</li>
 *   <li>Manage backpack models and textures</li>
 * </ul>
 *
 * <p>Example usage:</p>
 * <pre>
 *     // Equip a specific backpack using its key
 *     BackpackCatalog.applyKey(player.getScoreboardName(), "nike");
 * 
 *     // Toggle equip/unequip for local player
 *     Backpack backpack = BackpackCatalog.byKey("hermes");
 *     BackpackCatalog.equip(backpack);
 * 
 *     // Remove all backpacks from local player
 *     BackpackCatalog.unequipAll();
 * 
 *     // Query what backpack a player wears
 *     String eq = BackpackCatalog.equippedKey(player.getScoreboardName());
 * </pre>
 *
 * @see CosmeticManager for raw cosmetic management
 * @see Backpack for backpack definitions
 */
public final class BackpackCatalog {

  /** Scale multiplier for backpack models */
  private static final float BACKPACK_SCALE = 1.0f;

  /** Position offset for backpack attachment [X, Y, Z] */
  private static final float[] BACKPACK_OFFSET = new float[]{0.0f, -0.15f, 0.0f};

  /** Animation for the mage staff backpack */
  private static final String MAGE_STAFF_ANIM =
    "{\"animation\":{\"loop\":true,\"animation_length\":2.0,\"bones\":{\"MagicCube\":{" +
      "\"rotation\":{\"0.0\":[0,0,0],\"1.0\":[0,180,0],\"2.0\":[0,360,0]}," +
      "\"position\":{\"0.0\":[0,0,0],\"1.0\":[0,0.425,0],\"2.0\":[0,0,0]}}}}}";

  /**
   * Backpack style definition.
   */
  public static final class Backpack {
    private final String key;
    private final String displayName;
    /**
     * Written as the middle value of the rotation array in applyKey, so 180.0f becomes
     * "[0,180.0,0]".
     */
    private final float rotationY;
    /**
     * A JSON object inserted unquoted as the animation field; when it is null the field is left
     * out.
     */
    private final String animation;

    Backpack(String key, String displayName) {
      this(key, displayName, 0.0f, null);
    }

    Backpack(String key, String displayName, float rotationY, String animation) {
      this.key = key;
      this.displayName = displayName;
      this.rotationY = rotationY;
      this.animation = animation;
    }

    public String getKey() {
      return key;
    }
    public String getDisplayName() {
      return displayName;
    }

    /**
     * The texture path is built from the key, so a key "x" resolves to
     * textures/cosmetic/backpacks/x.png in the evolution namespace.
     */
    public Identifier getTexture() {
      return Identifier.fromNamespaceAndPath("evolution", "textures/cosmetic/backpacks/" + key + ".png");
    }

    /** Deterministic id derived from the backpack key. */
    public int getId() {
      // String.hashCode is fixed by the language, so the same key gives the same id in every run;
      // equippedKey, unequipAll and the JSON in applyKey all depend on it.
      return ("backpack_" + key).hashCode();
    }
  }

  /** All available backpacks. Add new styles here. */
  private static final List<Backpack> BACKPACKS = new ArrayList<>();
  static {
    BACKPACKS.add(new Backpack("hermes", "Hermes"));
    BACKPACKS.add(new Backpack("lui_vuitton", "Lui Vuitton"));
    BACKPACKS.add(new Backpack("gucci", "Gucci"));
    BACKPACKS.add(new Backpack("nike", "Nike"));
    BACKPACKS.add(new Backpack("adidas", "Adidas"));
    BACKPACKS.add(new Backpack("labubu", "Labubu"));
    BACKPACKS.add(new Backpack("snoopy", "Snoopy"));
    BACKPACKS.add(new Backpack("mage_staff", "Mage Staff", 180.0f, MAGE_STAFF_ANIM));
  }

  private BackpackCatalog() {
  }

  /** All registered backpack types. */
  public static List<Backpack> all() {
    // Returns the live list in registration order, which is also the order in which equippedKey
    // searches.
    return BACKPACKS;
  }

  /** Cached geometry JSON and parsed models, keyed by backpack key. */
  private static final Map<String, String> GEOMETRY_CACHE = new ConcurrentHashMap<>();
  private static final Map<String, GeoModel> MODEL_CACHE = new ConcurrentHashMap<>();

  /** Load geometry JSON from the bundled backpacks resource directory, or "" if unavailable. */
  private static String geometry(String key) {
    // A missing resource or a read error also caches "", so the load is never retried for that
    // key.
    return GEOMETRY_CACHE.computeIfAbsent(key, name -> {
      try (InputStream is = BackpackCatalog.class.getResourceAsStream(
        "/assets/evolution/cosmetic/backpacks/" + name + ".geo.json")) {
        if (is == null) return "";
        // Resources are bundled as UTF-8; read explicitly so it does not depend on
        // the platform default charset.
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        return "";
      }
    });
  }

  /**
   * Parsed geometry for a backpack, cached per backpack key, or null when the
   * backpack has no geometry.
   */
  public static GeoModel model(Backpack backpack) {
    String g = geometry(backpack.getKey());
    if (g.isEmpty()) return null;
    // If parse returns null, computeIfAbsent stores nothing, so parsing is tried again on the next
    // call.
    return MODEL_CACHE.computeIfAbsent(backpack.getKey(), k -> GeometryParser.parse(g));
  }

  public static Backpack byKey(String key) {
    if (key == null) {
      return null;
    }
    for (Backpack backpack : BACKPACKS) {
      if (backpack.getKey().equals(key)) {
        return backpack;
      }
    }
    return null;
  }

  /** Key of the backpack the named player currently wears, or null if none. */
  public static String equippedKey(String playerName) {
    if (playerName == null) {
      return null;
    }
    // When several styles are assigned, the first one in list order wins.
    for (Backpack backpack : BACKPACKS) {
      if (CosmeticManager.getInstance().hasCosmetic(playerName, backpack.getId())) {
        return backpack.getKey();
      }
    }
    return null;
  }

  /** Whether the local player currently wears the given backpack. */
  public static boolean isEquipped(Backpack backpack) {
    String name = localName();
    return name != null
      && CosmeticManager.getInstance().hasCosmetic(name, backpack.getId());
  }

  /** Remove every backpack from the local player. */
  public static void unequipAll() {
    unequipAll(localName());
  }

  public static void unequipAll(String playerName) {
    if (playerName == null) {
      return;
    }
    for (Backpack backpack : BACKPACKS) {
      CosmeticManager.getInstance().unassign(playerName, backpack.getId());
    }
  }

  /** Equip, or remove if already equipped. */
  public static void equip(Backpack backpack) {
    String name = localName();
    if (name == null) {
      return;
    }
    // Toggles the style. Equipping goes through applyKey, which first removes every other
    // backpack.
    if (isEquipped(backpack)) {
      CosmeticManager.getInstance().unassign(name, backpack.getId());
    } else {
      applyKey(name, backpack.getKey());
    }
  }

  /** Set a player's single backpack to the given key (or remove it when key is null). */
  public static void applyKey(String playerName, String key) {
    if (playerName == null) {
      return;
    }
    // Clearing happens before the key is checked, so a null or unknown key, or a style with no
    // geometry, leaves the player with no backpack.
    unequipAll(playerName);
    Backpack backpack = byKey(key);
    if (backpack == null) {
      return;
    }
    String geom = geometry(backpack.getKey());
    if (geom.isEmpty()) {
      return;
    }
    // The numbers are joined as Java text: BODY has ordinal 1, the scale prints as "1.0" and the
    // offset as "[0.0,-0.15,0.0]". The geometry and animation are inserted as raw JSON, so both
    // must already be valid JSON values.
    String json = "{\"name\":\"backpack_" + backpack.getKey() + "\",\"id\":" + backpack.getId()
      + ",\"attachment\":" + AttachmentPoint.BODY.ordinal()
      + ",\"scale\":" + BACKPACK_SCALE
      + ",\"offset\":[" + BACKPACK_OFFSET[0] + "," + BACKPACK_OFFSET[1] + "," + BACKPACK_OFFSET[2] + "]"
      + ",\"rotation\":[0," + backpack.rotationY + ",0]"
      + (backpack.animation == null ? "" : ",\"animation\":" + backpack.animation)
      + ",\"model\":" + geom + "}";
    Cosmetic cosmetic = CosmeticManager.getInstance().registerWithTexture(json, backpack.getTexture());
    // A null result means registration failed; the player then stays without a backpack because
    // all of them were removed earlier.
    if (cosmetic != null) {
      // The manager is enabled before the assignment, so the newly assigned cosmetic takes effect
      // without a separate switch.
      CosmeticManager.getInstance().setEnabled(true);
      CosmeticManager.getInstance().assign(playerName, cosmetic.getId());
    }
  }

  private static String localName() {
    Minecraft mc = Minecraft.getInstance();
    // The player is null when no local player exists; every local-player method then does nothing
    // or reports not equipped.
    return mc.player == null ? null : mc.player.getScoreboardName();
  }
}
