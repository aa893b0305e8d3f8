/*
 * Reads resource-pack files through the client's resource manager as UTF-8 strings and parses them
 * with Gson into typed instances.
 */
package evo.systems.base.font;

import com.google.gson.Gson;

import evo.Evolution;
import evo.util.MinecraftAccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class FontResourceLoader implements MinecraftAccess {

    /**
     * Captured once when the class initializes, from mc supplied by MinecraftAccess.
     */
    private static final ResourceManager RESOURCE_MANAGER = mc.getResourceManager();
    private static final Gson GSON = new Gson();

    public static Identifier getShaderIdentifier(String shaderName) {
        return Evolution.id("core/" + shaderName);
    }

    public static <T> T fromJsonToInstance(Identifier identifier, Class<T> clasz) {
        return GSON.fromJson(toString(identifier), clasz);
    }

    public static String toString(Identifier identifier) {
        // A missing or unreadable resource surfaces as a RuntimeException wrapping the
        // IOException.
        try (InputStream stream = RESOURCE_MANAGER.open(identifier)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
