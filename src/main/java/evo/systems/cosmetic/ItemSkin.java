/*
 * Holds one skin entry loaded by an ItemSkinCatalog: its key, display name, pack, optional flat
 * icon, and the item model id drawn instead of the item's own when the skin is equipped.
 */
package evo.systems.cosmetic;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ItemSkin {
    private final ItemSkinCatalog catalog;
    private final String key;
    private final String displayName;
    private final String pack;
    private final Identifier icon;
    private final Identifier itemModel;
    private ItemStack preview;

    ItemSkin(ItemSkinCatalog catalog, String key, String displayName, String pack, Identifier icon, Identifier itemModel) {
        this.catalog = catalog;
        this.key = key;
        this.displayName = displayName;
        this.pack = pack;
        this.icon = icon;
        this.itemModel = itemModel;
    }

    public ItemSkinCatalog getCatalog() {
        return this.catalog;
    }

    public String getKey() {
        return this.key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getPack() {
        return this.pack;
    }

    public Identifier getIcon() {
        return this.icon;
    }

    public Identifier getItemModel() {
        return this.itemModel;
    }

    /**
     * On the first call, builds the preview from the catalog's preview item with its ITEM_MODEL
     * component swapped for this skin's model. Later calls return that same cached stack.
     */
    public ItemStack getPreview() {
        if (this.preview == null) {
            ItemStack stack = this.catalog.getPreviewItem().getDefaultInstance();
            stack.set(DataComponents.ITEM_MODEL, itemModel);
            this.preview = stack;
        }
        return this.preview;
    }
}
