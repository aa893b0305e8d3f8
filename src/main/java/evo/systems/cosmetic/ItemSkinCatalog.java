/*
 * Loads a set of item skins from a bundled index and tracks the single skin the local player has
 * equipped. It saves that choice to a small JSON file in the game directory and answers rendering
 * lookups with the model to draw instead. A Spec describes one catalog: where its index and models
 * live, which stacks it matches, how to build previews and what its state file is called. The
 * constructor loads the index, builds a key map and schedules restore on the CosmeticStateStore
 * executor. Each later change updates the volatile field and queues a write on that same executor.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ItemSkinCatalog {
    private static final String NAMESPACE = "evolution";

    private static final String INDEX_RESOURCE = "/assets/evolution/cosmetic/%s/index.json";
    private static final String ICON_PATH = "textures/cosmetic/%s/%s.png";
    private static final String MODEL_PATH = "%s/%s";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PACK = "pack";

    private static final String DIR_ROOT = "evolution";
    private static final String STATE_FILE = "%s.json";
    private static final String TEMP_EXTENSION = ".tmp";
    private static final String STATE_FIELD = "equipped";

    private static final String INDEX_FAILURE = "Failed to read item skin index {}";
    private static final String STATE_READ_FAILURE = "Failed to read equipped item skin {}";
    private static final String STATE_WRITE_FAILURE = "Failed to save equipped item skin {}";

    /**
     * folder selects the index resource and icon folder, and indexRoot names the array inside the
     * index. modelPrefix forms model ids, flatIcons decides whether icon ids are built, and
     * stateName names the state file. matcher and previewItem tie the catalog to an item.
     * activationAnimation lets the skin show in FIXED display when there is no owner.
     */
    public record Spec(
            String folder,
            String library,
            String indexRoot,
            String modelPrefix,
            boolean flatIcons,
            String stateName,
            Predicate<ItemStack> matcher,
            Supplier<Item> previewItem,
            boolean activationAnimation
    ) {}

    private final Spec spec;
    private final List<Runnable> equipListeners = new ArrayList<>();

    private final List<ItemSkin> skins;

    private final Map<String, ItemSkin> byKey;

    /**
     * Read while drawing and written from the IO executor by restore, hence volatile; null means
     * no skin.
     */
    private volatile ItemSkin equipped;

    ItemSkinCatalog(Spec spec) {
        this.spec = spec;
        this.skins = load();
        // With duplicate keys the later entry wins in the map, while both stay in all().
        Map<String, ItemSkin> index = new HashMap<>(skins.size() * 2);
        for (ItemSkin skin : skins) {
            index.put(skin.getKey(), skin);
        }
        this.byKey = Collections.unmodifiableMap(index);
        // Restore runs asynchronously, so equipped() can still be null right after construction.
        CosmeticStateStore.io().execute(this::restore);
    }

    public List<ItemSkin> all() {
        return this.skins;
    }

    public ItemSkin byKey(String key) {
        return key == null ? null : byKey.get(key);
    }

    public ItemSkin equipped() {
        return this.equipped;
    }

    public boolean isEquipped(ItemSkin skin) {
        // Identity comparison works because skins are created only in load and are found through
        // byKey.
        return skin != null && skin == this.equipped;
    }

    public boolean isUnlocked() {
        return CosmeticOwnership.isLibraryOwned(spec.library());
    }

    public boolean hasFlatIcons() {
        return spec.flatIcons();
    }

    Item getPreviewItem() {
        return spec.previewItem().get();
    }

    /**
     * Listeners run after a skin is equipped, never when the slot is cleared.
     */
    void onEquip(Runnable listener) {
        equipListeners.add(listener);
    }

    // Equipping the skin that is already worn takes it off.
    public void equip(ItemSkin skin) {
        if (isEquipped(skin)) {
            applyKey(null);
            return;
        }
        applyKey(skin.getKey());
    }

    public void unequip() {
        applyKey(null);
    }

    public void applyKey(String key) {
        // An unknown key resolves to null and so unequips. Re-applying the current skin returns
        // early, with no notification and no write.
        ItemSkin resolved = byKey(key);
        if (resolved == equipped) {
            return;
        }
        equipped = resolved;
        if (resolved != null) {
            for (Runnable listener : equipListeners) {
               listener.run();
            }
        }
        // Saved on every actual change, including a change to no skin.
        persist(resolved);
    }

    /**
     * Returns the replacement model id, or null to keep the default. The skin applies only when
     * one is equipped, the library is owned and the matcher accepts the stack. The requested model
     * must also still be the prototype's model, so stacks carrying a different item model are left
     * alone.
     */
    Identifier modelFor(ItemStack stack, Identifier model, ItemDisplayContext ctx, ItemOwner owner) {
        Identifier id = null;
        ItemSkin skin = equipped;
        if (skin == null || !isUnlocked() || !spec.matcher().test(stack)
                || !Objects.equals(model, stack.getPrototype().get(DataComponents.ITEM_MODEL))) {
            return id;
        }
        if (owner == null) {
            // With no owner, the skin is used only in FIXED display, and only if the spec enables
            // activation animation.
            return spec.activationAnimation() && ctx == ItemDisplayContext.FIXED ? skin.getItemModel() : id;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With an owner, the skin is used only when that owner is the local player, so other
        // entities keep the default model.
        return minecraft.player != null && owner.asLivingEntity() == minecraft.player ? skin.getItemModel() : id;
    }

    private Path statePath() {
        return FabricLoader.getInstance().getGameDir()
                .resolve(DIR_ROOT)
                .resolve(String.format(STATE_FILE, spec.stateName()));
    }

    private void persist(ItemSkin equipped) {
        // The JSON is built on the calling thread, and only the disk write is queued. With no
        // skin, the field is written as JSON null.
        JsonObject json = new JsonObject();
        json.addProperty(STATE_FIELD, equipped == null ? null : equipped.getKey());
        String text = json.toString();
        CosmeticStateStore.io().execute(() -> {
            Path path = statePath();
            try {
                Files.createDirectories(path.getParent());
                // Write to a temporary file first, then replace the state file.
                Path scratch = path.resolveSibling(path.getFileName() + TEMP_EXTENSION);
                Files.writeString(scratch, text, StandardCharsets.UTF_8);
                // If writing the scratch file fails, the move is skipped and the previous state
                // file stays as it was.
                Files.move(scratch, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
               EvoLog.warn(LogCategory.COSMETIC, STATE_WRITE_FAILURE, spec.stateName(), e);
            }
        });
    }

    /**
     * Equips the saved key only if nothing was equipped in the meantime, so a choice made before
     * the file was read is kept. It sets the field directly, without listeners or a new write. A
     * missing file, non-object JSON or an unknown key leaves the state unchanged.
     */
    private void restore() {
        ItemSkin skin = null;
        try {
            Path path = statePath();
            if (!Files.isRegularFile(path)) return;

            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;

            JsonElement entry = parsed.getAsJsonObject().get(STATE_FIELD);
            skin = entry != null && entry.isJsonPrimitive()
                    ? byKey(entry.getAsString()) : null;
            if (skin != null && equipped == null) {
                equipped = skin;
            }
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, STATE_READ_FAILURE, spec.stateName(), e);
        }
    }

    /**
     * Entries need a non-empty key; the name defaults to the key and the pack to empty. For a key
     * "flame", the model id is modelPrefix/flame in NAMESPACE. With flat icons, the icon is
     * textures/cosmetic/folder/flame.png. A missing resource or array gives an empty list, and so
     * does any parse failure, which is also logged.
     */
    private List<ItemSkin> load() {
        String resource = String.format(INDEX_RESOURCE, spec.folder());
        try (InputStream in = ItemSkinCatalog.class.getResourceAsStream(resource)) {
            if (in == null) return List.of();
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray entries = root.getAsJsonArray(spec.indexRoot());
            if (entries == null) return List.of();

            List<ItemSkin> loaded = new ArrayList<>(entries.size());
            for (JsonElement element : entries) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                String key = string(entry, FIELD_KEY);
                if (key == null || key.isEmpty()) continue;

                Identifier icon = spec.flatIcons()
                        ? Identifier.fromNamespaceAndPath(NAMESPACE, String.format(ICON_PATH, spec.folder(), key))
                        : null;
                Identifier model = Identifier.fromNamespaceAndPath(
                        NAMESPACE,
                        String.format(MODEL_PATH, spec.modelPrefix(), key));

                loaded.add(new ItemSkin(
                        this,
                        key,
                        Objects.requireNonNullElse(string(entry, FIELD_NAME), key),
                        Objects.requireNonNullElse(string(entry, FIELD_PACK), ""),
                        icon,
                        model));
            }
            // An immutable copy, which lets all() hand the list out directly.
            return List.copyOf(loaded);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, INDEX_FAILURE, spec.folder(), e);
            return List.of();
        }
    }

    private static String string(JsonObject object, String field) {
        JsonElement element = object.get(field);
        // JSON null, arrays and objects yield null, so a field written as null is treated as
        // absent.
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }
}
