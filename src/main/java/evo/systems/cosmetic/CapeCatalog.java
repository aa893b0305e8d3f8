package evo.systems.cosmetic;

import evo.systems.cosmetic.animation.AnimationRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Built-in capes, the demo cosmetic and the local cosmetic/cape folders.
 */
public final class CapeCatalog {

    // ===== Cape definitions =====

    private static final String DEMO_MODEL =
            "{\"minecraft:geometry\":[{"
            + "\"description\":{\"texture_width\":64,\"texture_height\":64},"
            + "\"bones\":[{"
            + "\"name\":\"hat\","
            + "\"pivot\":[0,0,0],"
            + "\"cubes\":[{"
            + "\"origin\":[-4,0,-4],"
            + "\"size\":[8,8,8],"
            + "\"uv\":[0,0]"
            + "}]"
            + "}]"
            + "}]}";
    private static final String DEMO_TEXTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAZElEQVR42u3QMREAAAgEILvaxtJvDk8GClDTyWclQIAAAQIECBAgQIAAAQIECBAgQIAAAQIECBAgQIAAAQIECBAgQIAAAQIECBAgQIAAAQIECBAgQIAAAQIECBAgQIAAAQIE3LdOArKzP0IB3AAAAABJRU5ErkJggg==";

    /** Built-in cape texture (64x32 PNG, Base64). */
    private static final String CAPE_TEXTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAYAAACinX6EAAAACXBIWXMAAA7EAAAOxAGVKw4bAAAAm0lEQVRoge2YQQrEIBAEp5f8/8ud04IhCwtBKcx03fQQ2srooLJdklwTsa2Z31uJqmrq4r/sIuFDB6CJADoATQTQAWguAux7Q/g19ybSBsdBxwo4xoGk24KlLX7kY5Ztgao9tkG6AB2AJgLoADTtBRyrTurZjyyraF8BEUAHoGkvQG+/7PyjfQVEAB2AJgLoADQRQAegiQA6AM0JzaUpKLmbJr0AAAAASUVORK5CYII=";

    private static final String SUNSET_CAPE_TEXTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAYAAACinX6EAAAACXBIWXMAAA7EAAAOxAGVKw4bAAABpklEQVRoge2YwUrDMACG/0rAkCWkDdUMHAzd1YsgIujVN9CbIPgKnrx62clXGAwfwaMHPQ7BN/A6EHH1UJTWsdVb2ewlPTRhtR8USvIXPv4mKdRTSmVRFMGELMuMcqvEWplwu92G53lG16pAhBCYzWZGYa01ptOfipXsQhhjxmGtNb6/virUsQ8JwxBxHBuFpZQIN8KKlexCKKWYz+dGYaUUomhSsZJdCGMMpttAKQVfyoqV7EIYY6CULg0ODp9xOToohKWUCILAlpsVCKUUWut8oL99D+zsYXD8iuu7o6UwYwy+X7MVIIRAGC4cbPsC2L0CxkP0z55w+3iaTwkhjLfLqkA451BKFWe2LoDPUWFO1u0MaLVa6HQ6+cDD5AYn42F+vzCFNE0xTRPbjpVCer1e4S2/ROcAgL8LI45jULpuy80KxPd9CCGMwpRSfLy/VaxkFxIEgXEBSZIUPpmrDtFag3NuFOac1+8Q7Ha7pR7QerMiFTd4WR3/cpSg1A+ROtIU4FrANU0BrgVc0xTgWsA1TQGuBVzTFOBawDVNAa4FXPPvC/gFJNtMA3JdMkkAAAAASUVORK5CYII=";

    private static final String NEBULA_CAPE_TEXTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAYAAACinX6EAAAACXBIWXMAAA7EAAAOxAGVKw4bAAAEpUlEQVRoge2YyY8UVRzHP2+prad7ZrqnZ2UmzIJsMsIEBgjx5BLjgQsnDx48m/jPGG/qUaMxJBpi4sG4hLBITEREJCOLA4G2Z+lZerqra3vPwwB6YzhVBueTVFL18svL7/NN1atXJbRbtgDSGcJkTWy6CkLyLxYQjw4LWMSja4t9Msp/KtJ4TbBNEF2Vl60KxkhWL+OXZ0k7DeLwAUJoIEV6Y9hkCZsugupG6ComugUW4k4dLxgCLIgikCGVi9AVNpbPb4sQZLn/GA4RR177kMnDb5OZGGszUAWs3oWSGTZbAwJ0cRoVTCBEAamCzRmEAOEipIN0yniF3ZT7j+Uq9Szo6tBRhibf5coP79NeuY52XNziXiwakzRI2kvgjFAaOU24ep209QfYDqDYvOE9EBpBgkQjlUd16GjOWltHVkf3MzU7hVOcpjz2JsLpR3kDOF4FhAKnBKaF40BQmsDx+xDCQenS5gxCoJRG6QDHq+L5o1RH9+dr9QxoJyiwsrROd3WStdplguJupC4SNefQ2gFZxWQxUasOpoONFxHSIYkbgADTJrMJw3veIYmbDE+9ihMU8vbaMqI4cMYG3ZMoFdBVmUS7A6z9fYEsWSZL22RZSmVkFs/fxcLds2TxEjbrkHRqdNr38ApjuMEow+NnKA0c4PZvn5BEbZr1s9tiEdSl7iLrjSv4PTP0jR1BYIjDg0glsFlI48HXLN79CiF9usqHGNj7Fqu1C6wuXKTTnkeqEn7lJA/+Okdy82O6+/bid5fy9toyMk0jmmv3sCZEKh/H7aW1cpVG7QKNWo1QFBjfv48o6jAyPktl8CBe9zRCFQCLkBLQqMI+rOpBuVXSNMrba8sItzhtMRGFyklMugECtDfC4MQrTLx4nKs/fsp67VuwIQiB9voxJiNa/Ym4s4gXDKL8CXAGEdIBMuLmTaLmte3xGnS9KiZZIFq9hPKG0f4uegdnCZsLnP/iPWxSw9qMoHIC5Q3RrH+PCeeAzS9Gay1pVEfLEiaJSaP7uP6ufK2eAZ1F86RxA8cbQOoepO5iY2WOqDlHuvELxnTwe0/RWv4ZEy+htA+AtSnWGrAZgogsvIHQfUihyKL5nLW2jhBCWWszAKTyQThYmyFsijHxoyKJkO7mgrc5gjHRk3MpXR7/FRBCYUyMMem2eASEtfbpVc8x8uklzzc7AeTdQN7sBJB3A3mzE0DeDeTNTgB5N5A3OwHk3UDe7ASQdwN5878P4B9bWNKgJnFcBwAAAABJRU5ErkJggg==";

    private static final String SKINMC_CAPE_TEXTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAYAAACinX6EAAAACXBIWXMAAA7EAAAOxAGVKw4bAAABoklEQVRoge2YQW4DIQxF7aq3666VoKv0bO2qg5Tuer7fTWjCCBgbPANq86RsEiDjj/3xwADw6t/Iks/lXTKMQwjYGuSc49VXm3M0sHcnLOFDNNi7k3hhgQhMRBRFyASawzR4IqJH6wW1xMCjEN777DgAEoHUNAnw/PJU/f3r/C1dCnTJhC2YGRcRTLPgwXIxJUnwkhJg5jjHLBuKAizLYvUfNUBtO2qWBdkSOCj4W7QBxQzoFiLJAAAEgJxzRHS4EGIv0M6pkQjAfF1vkAhabDOA6CpCCIG898Vj6UgKm2DiA0UTHBB4NqBKBpqcBFkBbkuhFWV7zUTpUVjzo5UPdDGyD1iTqC70o+6dGt4K12BmAvDrR6Vh1OEHUwsQ2fCjXDstFmQGAappLPCjrqaoSQDFy46E+OCt9dxniNgJ707aKQQgBrT5sWKWU+D2+JNmwn59wACSND5ShBlMsJV9W+EBJHcDiizognFxnonQBG7/NjiYUkOTC/TPlUBkfeGx7vRar9GyzGaCpR3frUxnzIBDuQsw+gFGcxdg9AOM5t8L8AOUu2WVZloEKQAAAABJRU5ErkJggg==";

    /** Short cape keys, in display order. */
    private static final Map<String, Supplier<Identifier>> CAPES_BY_KEY = new LinkedHashMap<>();

    static {
        CAPES_BY_KEY.put("black_smile", CapeCatalog::builtinCape);
        CAPES_BY_KEY.put("sunset", CapeCatalog::sunsetCape);
        CAPES_BY_KEY.put("nebula", CapeCatalog::nebulaCape);
        CAPES_BY_KEY.put("phantom", CapeCatalog::skinmcCape);
        CAPES_BY_KEY.put("cosmos", CapeCatalog::cosmosCape);
        CAPES_BY_KEY.put("holy", CapeCatalog::holyCape);
        CAPES_BY_KEY.put("dancing_cat", CapeCatalog::dancingCatCape);
    }

    private CapeCatalog() {}

    /**
     * A cape by a short key like "black_smile"/"sunset"/"nebula"/
     * "phantom"/"cosmos", or {@code null} if the key is unknown.
     */
    public static Identifier capeByKey(String key) {
        Supplier<Identifier> supplier = key == null ? null : CAPES_BY_KEY.get(key);
        return supplier == null ? null : supplier.get();
    }

    /**
     * Inverse of {@link #capeByKey}: identifier of a cape -> its short key,
     * or {@code null} if the cape is unknown or {@code null}.
     */
    public static String capeKeyOf(Identifier cape) {
        if (cape == null) return null;
        for (Map.Entry<String, Supplier<Identifier>> e : CAPES_BY_KEY.entrySet()) {
            if (cape.equals(e.getValue().get())) return e.getKey();
        }
        return null;
    }

    /** Folder for cosmetic JSON files. */
    public static Path cosmeticsDir() {
        return FabricLoader.getInstance().getGameDir().resolve("evolution").resolve("cosmetics");
    }

    /** Folder for user cape PNGs (first *.png is applied). */
    public static Path capesDir() {
        return FabricLoader.getInstance().getGameDir().resolve("evolution").resolve("capes");
    }

    /**
     * Clears the local player's cosmetics and re-registers every JSON file in
     * {@link #cosmeticsDir()}, assigning each to the local player. If
     * {@code setCapeFromFile} is set, the local cape is replaced by the first
     * PNG in {@link #capesDir()} (or removed if there is none).
     * @return the number of cosmetics assigned
     */
    public static int reload(boolean setCapeFromFile) {
        ensureDirs();
        String self = localName();

        if (self != null) CosmeticManager.getInstance().clear(self);

        int count = 0;

        try (Stream<Path> s = Files.list(cosmeticsDir())) {
            for (Path p : s.filter(p -> p.toString().toLowerCase()
                            .endsWith(".json")).sorted().toList()) {
                try {
                    Cosmetic cosmetic = CosmeticManager.getInstance().register(Files.readString(p));
                    if (cosmetic != null && self != null) {
                        CosmeticManager.getInstance().assign(self, cosmetic.getId());
                        count++;
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}

        if (setCapeFromFile && self != null) {
            CosmeticManager.getInstance().setCape(self, null);
            try (Stream<Path> s = Files.list(capesDir())) {
                Path png = s.filter(p -> p.toString().toLowerCase()
                                .endsWith(".png"))
                        .sorted().findFirst().orElse(null);
                if (png != null) {
                    CosmeticManager.getInstance().setCapeFromBase64(self,
                            Base64.getEncoder()
                                    .encodeToString(Files.readAllBytes(png)));
                }
            } catch (IOException ignored) {}
        }
        return count;
    }

    /** Equips the built-in cape on the local player. */
    public static void equipCape() {
        String self = localName();
        if (self == null) return;
        CosmeticManager.getInstance().setCape(self, builtinCape());
    }

    /** Equips the cosmos shader cape ({@link #cosmosCape()}) on the local player. */
    public static void equipCosmosCape() {
        String self = localName();
        if (self == null) return;
        CosmeticManager.getInstance().setCape(self, cosmosCape());
    }

    /** Equips the holy shader cape ({@link #holyCape()}) on the local player. */
    public static void equipHolyCape() {
        String self = localName();
        if (self == null) return;
        CosmeticManager.getInstance().setCape(self, holyCape());
    }

    public static Identifier builtinCape() {
        return CosmeticTextures.register("builtin_cape", CAPE_TEXTURE);
    }

    public static Identifier sunsetCape() {
        return CosmeticTextures.register("sunset_cape", SUNSET_CAPE_TEXTURE);
    }

    public static Identifier nebulaCape() {
        return CosmeticTextures.register("nebula_cape", NEBULA_CAPE_TEXTURE);
    }

    public static Identifier skinmcCape() {
        return CosmeticTextures.register("skinmc_cape", SKINMC_CAPE_TEXTURE);
    }

    /** Shader-rendered cape; the identifier is not backed by a texture file. */
    public static Identifier cosmosCape() {
        return Identifier.fromNamespaceAndPath("evolution", "shader/cosmos_cape");
    }

    /** Shader-rendered cape; the identifier is not backed by a texture file. */
    public static Identifier holyCape() {
        return Identifier.fromNamespaceAndPath("evolution", "shader/holy_cape");
    }

    /** Animated cape registered through {@link AnimationRegistry}. */
    public static Identifier dancingCatCape() {
        return AnimationRegistry.register("dancing_cat",
                "/assets/evolution/textures/cosmetic/capes/dancing_cat.png",
                256, 100);
    }

    /** Removes the local player's cape. */
    public static void removeCape() {
        String self = localName();
        if (self != null) {
            CosmeticManager.getInstance().setCape(self, null);
        }
    }

    /** Registers the demo hat and makes it the local player's only cosmetic. */
    public static void equipDemo() {
        String self = localName();
        if (self == null) return;
        Cosmetic demo = CosmeticManager.getInstance().register(
                "{\"name\":\"demo_hat\",\"attachment\":2,\"scale\":1.0,\"offset\":[0,0,0],\"rotation\":[0,0,0],"
                + "\"texture\":\"" + DEMO_TEXTURE + "\",\"model\":" + DEMO_MODEL + "}");
        if (demo != null) {
            CosmeticManager.getInstance().clear(self);
            CosmeticManager.getInstance().assign(self, demo.getId());
        }
    }

    /** Removes all cosmetics, the cape and the name tag of the local player. */
    public static void clearSelf() {
        String self = localName();
        if (self == null) return;
        CosmeticManager.getInstance().clear(self);
        CosmeticManager.getInstance().setCape(self, null);
        NameTagCatalog.applyKey(self, null);
    }

    public static void openFolder() {
        ensureDirs();
        Util.getPlatform().openPath(cosmeticsDir());
    }

    /** Scoreboard name of the local player, or {@code null} when not in a world. */
    private static String localName() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getScoreboardName();
    }

    private static void ensureDirs() {
        try {
            Files.createDirectories(cosmeticsDir());
            Files.createDirectories(capesDir());
        } catch (IOException ignored) {}
    }
}
