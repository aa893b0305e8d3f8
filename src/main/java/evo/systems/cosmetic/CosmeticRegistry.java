/*
 * Parses cosmetic definitions from JSON text, streams or parsed objects into Cosmetic instances
 * and keeps them in a map keyed by integer id. Every load overload ends in load(JsonObject,
 * Identifier, int), which picks the id and texture, applies the transform fields and registers the
 * result. A later cosmetic with the same id replaces the earlier one. Bad input of any kind
 * returns null instead of throwing.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class CosmeticRegistry {
    private static CosmeticRegistry instance;
    /**
     * ConcurrentHashMap, so callers can iterate all() while loads add entries.
     */
    private final Map<Integer, Cosmetic> cosmeticsById = new ConcurrentHashMap<>();

    public static CosmeticRegistry getInstance() {
        if (instance == null) instance = new CosmeticRegistry();
        return instance;
    }

    public Cosmetic load(String json) {
        // -1 and null mean that the id and texture come from the JSON.
        return load(json, null, -1);
    }

    /** An explicit id (above 0) or texture overrides the id and texture fields of the JSON. */
    public Cosmetic load(String json, Identifier texture, int id) {
        try {
            // A parse error or a root that is not an object is caught and returns null.
            return load(JsonParser.parseString(json).getAsJsonObject(), texture, id);
        } catch (Exception e) {
            return null;
        }
    }

    public Cosmetic load(JsonObject obj) {
        return load(obj, null, -1);
    }

    public Cosmetic load(JsonObject obj, Identifier texture, int id) {
        try {
            // Both name and model are required; without either, nothing is registered.
            if (!obj.has("name") || !obj.has("model")) return null;
            String name = obj.get("name").getAsString();
            // Id order is: an explicit id above 0, then the JSON "id", then name.hashCode(). So an
            // id of 0 or -1 with no "id" field uses the name's hash, which can be negative.
            int cosmeticId = id > 0  ? id :
                             obj.has("id")
                    ? obj.get("id").getAsInt() :
                             name.hashCode();
            // A missing type defaults to 1.
            int type = obj.has("type") ? obj.get("type").getAsInt() :
                    1;

            Cosmetic cosmetic = new Cosmetic(name, cosmeticId, type);
            // "model" must be a JSON object; anything else throws and the load returns null.
            cosmetic.setModelJson(obj.getAsJsonObject("model").toString());

            if (texture != null) {
                cosmetic.setTexture(texture);
            } else if (obj.has("texture")) {
                String data = obj.get("texture").getAsString();
                // Embedded texture data is registered under name + "_" + id, e.g. "hat_7" for a
                // cosmetic named "hat" with id 7.
                cosmetic.setTexture(CosmeticTextures.register(name + "_" + cosmeticId, data));
            }

            applyTransforms(obj, cosmetic);

            if (obj.has("animation")) {
                cosmetic.setAnimation(obj.getAsJsonObject("animation"));
            }

            // Put into the map only after every field has parsed, so a failure partway leaves the
            // map unchanged.
            cosmeticsById.put(cosmeticId, cosmetic);
            return cosmetic;
        } catch (Exception e) {
            return null;
        }
    }

    private void applyTransforms(JsonObject obj, Cosmetic c) {
        if (obj.has("attachment")) {
            // The attachment is stored as an ordinal number, not a name.
            c.setAttachment(AttachmentPoint.byOrdinal(obj.get("attachment").getAsInt()));
        }
        if (obj.has("scale")) {
            c.setScale(obj.get("scale").getAsFloat());
        }
        if (obj.has("offset")) {
            // offset and rotation need at least three numeric elements; a shorter array throws and
            // the whole load returns null.
            JsonArray o = obj.getAsJsonArray("offset");
            c.setOffsetX(o.get(0).getAsFloat());
            c.setOffsetY(o.get(1).getAsFloat());
            c.setOffsetZ(o.get(2).getAsFloat());
        }
        if (obj.has("rotation")) {
            JsonArray r = obj.getAsJsonArray("rotation");
            c.setRotX(r.get(0).getAsFloat());
            c.setRotY(r.get(1).getAsFloat());
            c.setRotZ(r.get(2).getAsFloat());
        }
    }

    public Cosmetic get(int id) {
        return cosmeticsById.get(id);
    }

    public Map<Integer, Cosmetic> all() {
        // Returns the live map rather than a copy, so changes made through it change the registry.
        return cosmeticsById;
    }

    public Cosmetic load(InputStream in) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int r;
            while ((r = in.read(buf)) != -1) b.write(buf, 0, r);
            String json = b.toString(StandardCharsets.UTF_8);
            return load(json);
        } catch (Exception e) {
            return null;
        }
    }
}
