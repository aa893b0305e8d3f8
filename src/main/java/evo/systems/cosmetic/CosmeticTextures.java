/*
 * Turns base64-encoded images into dynamic textures registered under the evolution namespace. It
 * caches the Identifier per sanitized name so each name is decoded and registered once.
 */
package evo.systems.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class CosmeticTextures {

    /**
     * Maps each sanitized name to its texture id. The map is concurrent because register may run
     * off the client thread, as its thread check shows.
     */
    private static final Map<String, Identifier> CACHE = new ConcurrentHashMap<>();

    private CosmeticTextures() {
    }

    /**
     * Returns the cached id for a name already seen. Otherwise it decodes and reads the image,
     * registers it on the client thread (directly or through execute), and returns the id. Bad
     * base64, unreadable image data or any other exception yields null.
     */
    public static Identifier register(String rawName, String base64) {
        try {
            final String key = sanitize(rawName);
            if (CACHE.containsKey(key)) {
                return CACHE.get(key);
            }

            byte[] bytes = Base64.getDecoder().decode(base64);
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            Identifier id = Identifier.fromNamespaceAndPath("evolution", "cosmetic/" + key);

            Runnable registrar = () -> {
                Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(() -> key, image));
                CACHE.put(key, id);
            };

            Minecraft mc = Minecraft.getInstance();
            if (mc.isSameThread()) {
                registrar.run();
            } else {
                mc.execute(registrar);
            }
            CACHE.put(key, id);
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercases the name and turns every character outside a-z, 0-9, underscore, dot, dash and
     * slash into an underscore, so "Red Cape!" becomes "red_cape_". An empty result becomes
     * "default".
     */
    private static String sanitize(String raw) {
        String lower = null;
        lower = raw.toLowerCase().replaceAll("[^a-z0-9_.\\-/]", "_");
        return lower.isEmpty() ? "default" : lower;
    }

}
