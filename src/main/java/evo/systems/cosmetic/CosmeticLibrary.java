/*
 * Builds the client's catalog of selectable cosmetics as Entry objects grouped by Slot, and routes
 * equip queries and toggles to the catalog that owns each kind of cosmetic. The fixed entries are
 * created once in the constructor from the cape, wing, hat, backpack, name-tag, melee, item-skin
 * and graffiti catalogs. Player-skin entries are rebuilt from PlayerSkinLibrary only when bySlot
 * asks for that slot and the list has changed. Every entry built here carries one catalog object,
 * or none for capes, and that object decides its key and which branch of isEquipped and toggle
 * handles it. Equip state is always read and written for the local player, found by scoreboard
 * name.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.melee.MeleeSkin;
import evo.systems.cosmetic.melee.MeleeSkinCatalog;
import evo.systems.graffiti.GraffitiCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class CosmeticLibrary {

    /**
     * Groups of the cosmetics list; each carries a human-readable label, which for PLAYERSKINS
     * differs from the constant name.
     */
    public enum Slot {
        CAPES("Capes"),
        HATS("Hats"),
        BACKPACKS("Backpacks"),
        WINGS("Wings"),
        NAMETAGS("Nametags"),
        MELEE("Melee"),
        SWORDS("Swords"),
        TOTEMS("Totems"),
        GRAFFITI("Graffiti"),
        PLAYERSKINS("My Skins");

        private final String displayName;

        Slot(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * One selectable cosmetic: a name, a slot, a lazy texture supplier and the catalog object it
     * came from, with every other catalog field left null. The texture and key are memoised on
     * first use.
     */
    public static final class Entry {
        private final String name;
        private final Slot slot;
        private final Supplier<Identifier> textureSupplier;
        private final WingCatalog.Wing wing;
        private final HatCatalog.Hat hat;
        private final BackpackCatalog.Backpack backpack;
        private final SkinCatalog.Skin skin;
        private final NameTagCatalog.NameTag nameTag;
        private final MeleeSkin melee;
        private final GraffitiCatalog.Graffiti graffiti;
        private final PlayerSkinLibrary.Entry playerSkin;
        private final ItemSkin itemSkin;
        private Identifier texture;
        private String key;

        /**
         * Each shorter constructor passes its arguments through and pads the rest with null, so
         * arguments are positional: a hat must be preceded by a null wing, as the library
         * constructor does.
         */
        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier) {
            this(name, slot, textureSupplier, null, null, null, null, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing) {
            this(name, slot, textureSupplier, wing, null, null, null, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat) {
            this(name, slot, textureSupplier, wing, hat, null, null, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack) {
            this(name, slot, textureSupplier, wing, hat, backpack, null, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin) {
            this(name, slot, textureSupplier, wing, hat, backpack, skin, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin, NameTagCatalog.NameTag nameTag) {
            this(name, slot, textureSupplier, wing, hat, backpack, skin, nameTag, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin, NameTagCatalog.NameTag nameTag, MeleeSkin melee) {
            this(name, slot, textureSupplier, wing, hat, backpack, skin, nameTag, melee, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin, NameTagCatalog.NameTag nameTag, MeleeSkin melee,
                GraffitiCatalog.Graffiti graffiti) {
            this(name, slot, textureSupplier, wing, hat, backpack, skin, nameTag, melee, graffiti, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin, NameTagCatalog.NameTag nameTag, MeleeSkin melee,
                GraffitiCatalog.Graffiti graffiti, PlayerSkinLibrary.Entry playerSkin) {
            this(name, slot, textureSupplier, wing, hat, backpack, skin, nameTag, melee, graffiti,
                    playerSkin, null);
        }

        Entry(String name, Slot slot, Supplier<Identifier> textureSupplier, WingCatalog.Wing wing,
                HatCatalog.Hat hat, BackpackCatalog.Backpack backpack,
                SkinCatalog.Skin skin, NameTagCatalog.NameTag nameTag, MeleeSkin melee,
                GraffitiCatalog.Graffiti graffiti, PlayerSkinLibrary.Entry playerSkin, ItemSkin itemSkin) {
            this.name = name;
            this.slot = slot;
            this.textureSupplier = textureSupplier;
            this.wing = wing;
            this.hat = hat;
            this.backpack = backpack;
            this.skin = skin;
            this.nameTag = nameTag;
            this.melee = melee;
            this.graffiti = graffiti;
            this.playerSkin = playerSkin;
            this.itemSkin = itemSkin;
        }

        public String getName() {
            return name;
        }

        public Slot getSlot() {
            return slot;
        }

        public WingCatalog.Wing getWing() {
            return wing;
        }

        public HatCatalog.Hat getHat() {
            return hat;
        }

        public BackpackCatalog.Backpack getBackpack() {
            return backpack;
        }

        public SkinCatalog.Skin getSkin() {
            return skin;
        }

        public NameTagCatalog.NameTag getNameTag() {
            return nameTag;
        }

        public MeleeSkin getMelee() {
            return melee;
        }

        public GraffitiCatalog.Graffiti getGraffiti() {
            return graffiti;
        }

        public PlayerSkinLibrary.Entry getPlayerSkin() {
            return playerSkin;
        }

        public ItemSkin getItemSkin() {
            return itemSkin;
        }

        public Identifier getTexture() {
            // A null from the supplier is not cached, so the supplier is asked again on the next
            // call; name-tag entries have no supplier and always return null.
            if (texture == null && textureSupplier != null) {
                texture = textureSupplier.get();
            }
            return texture;
        }

        public String getKey() {
            // Same memoisation as the texture: a null key is recomputed on every call.
            if (key == null) {
                key = resolveKey();
            }
            return key;
        }

        private String resolveKey() {
            String capeKey = null;
            // The first non-null catalog object wins, in the order wing, hat, backpack, skin, name
            // tag, melee, graffiti, player skin, item skin.
            if (wing != null) {
                return wing.getKey();
            }
            if (hat != null) {
                return hat.getKey();
            }
            if (backpack != null) {
                return backpack.getKey();
            }
            if (skin != null) {
                return skin.getKey();
            }
            if (nameTag != null) {
                return nameTag.getKey();
            }
            if (melee != null) {
                return melee.getKey();
            }
            if (graffiti != null) {
                return graffiti.getKey();
            }
            if (playerSkin != null) {
                return playerSkin.key();
            }
            if (itemSkin != null) {
                return itemSkin.getKey();
            }
            // Capes have no catalog object, so their key comes from CapeCatalog.capeKeyOf on the
            // texture; any other slot with nothing set yields null.
            if (slot == Slot.CAPES) {
                capeKey = CapeCatalog.capeKeyOf(getTexture());
            }
            return capeKey;
        }
    }

    /**
     * Created on the first getInstance call; its constructor fills entries once.
     */
    private static CosmeticLibrary instance;
    /**
     * Insertion order is the order bySlot returns within a slot; player-skin entries are appended
     * at the end each time they are rebuilt.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Snapshot of the last player-skin list mirrored into entries, compared with equals to detect
     * changes.
     */
    private List<PlayerSkinLibrary.Entry> playerSkins = List.of();

    private CosmeticLibrary() {
        // Capes are listed by hand with method-reference suppliers, so no cape texture is resolved
        // until getTexture is first called on its entry.
        entries.add(new Entry("Black Smile", Slot.CAPES, CapeCatalog::builtinCape));
        entries.add(new Entry("Sunset", Slot.CAPES, CapeCatalog::sunsetCape));
        entries.add(new Entry("Nebula", Slot.CAPES, CapeCatalog::nebulaCape));
        entries.add(new Entry("Phantom", Slot.CAPES, CapeCatalog::skinmcCape));
        entries.add(new Entry("Cosmos", Slot.CAPES, CapeCatalog::cosmosCape));
        entries.add(new Entry("Holy", Slot.CAPES, CapeCatalog::holyCape));
        entries.add(new Entry("Dancing Cat", Slot.CAPES, CapeCatalog::dancingCatCape));
        for (WingCatalog.Wing wing : WingCatalog.all()) {
            entries.add(new Entry(wing.getDisplayName(), Slot.WINGS,
                    wing::getTexture, wing));
        }
        for (HatCatalog.Hat hat : HatCatalog.all()) {
            entries.add(new Entry(hat.getDisplayName(), Slot.HATS,
                    hat::getTexture, null, hat));
        }
        for (BackpackCatalog.Backpack backpack : BackpackCatalog.all()) {
            entries.add(new Entry(backpack.getDisplayName(), Slot.BACKPACKS,
                    backpack::getTexture, null, null, backpack));
        }
        for (NameTagCatalog.NameTag nt : NameTagCatalog.all()) {
            // Name tags get no texture supplier; the trailing nulls place the tag in the nameTag
            // position.
            entries.add(new Entry(nt.getDisplayName(), Slot.NAMETAGS, null, null, null, null, null, nt));
        }
        for (MeleeSkin melee : MeleeSkinCatalog.all()) {
            // Melee and item-skin entries use the item's icon as their texture.
            entries.add(new Entry(melee.getDisplayName(), Slot.MELEE, melee::getIcon,
                    null, null, null, null, null, melee));
        }
        // Swords and totems share one loop through addItemSkins, differing only in catalog and
        // slot.
        addItemSkins(ItemSkins.SWORDS, Slot.SWORDS);
        addItemSkins(ItemSkins.TOTEMS, Slot.TOTEMS);
        for (GraffitiCatalog.Graffiti graffiti : GraffitiCatalog.all()) {
            entries.add(new Entry(graffiti.getDisplayName(), Slot.GRAFFITI,
                    graffiti::getTexture, null, null, null, null, null, null, graffiti));
        }
    }

    /**
     * Each item skin goes in the last constructor position, so isEquipped and toggle route it
     * through its own catalog regardless of slot.
     */
    private void addItemSkins(ItemSkinCatalog catalog, Slot slot) {
        for (ItemSkin skin : catalog.all()) {
            entries.add(new Entry(skin.getDisplayName(), slot, skin::getIcon,
                    null, null, null, null, null, null, null, null, skin));
        }
    }

    public static CosmeticLibrary getInstance() {
        if (instance == null) {
            instance = new CosmeticLibrary();
        }
        return instance;
    }

    private boolean refreshPlayerSkins() {
        // When the list equals the last snapshot, entries are left untouched, so existing
        // player-skin entries keep their memoised textures and keys.
        List<PlayerSkinLibrary.Entry> latest = PlayerSkinLibrary.all();
        if (latest.equals(playerSkins)) {
            return false;
        }
        playerSkins = latest;
        // On change, all player-skin entries are dropped and recreated from the new list, so Entry
        // objects handed out earlier for that slot are no longer in entries.
        entries.removeIf(entry -> entry.getSlot() == Slot.PLAYERSKINS);
        for (PlayerSkinLibrary.Entry playerSkin : latest) {
            entries.add(new Entry(playerSkin.name(), Slot.PLAYERSKINS, playerSkin::getTexture,
                    null, null, null, null, null, null, null, playerSkin));
        }
        return true;
    }

    public List<Entry> bySlot(Slot slot) {
        // Player skins are refreshed only when that slot is requested, so other slots never
        // trigger the rebuild.
        if (slot == Slot.PLAYERSKINS) {
            refreshPlayerSkins();
        }
        List<Entry> filtered = new ArrayList<>();
        for (Entry entry : entries) {
            // A fresh list is built on each call, keeping library order and leaving out entries
            // CosmeticOwnership reports as locked; a slot with no entries yields an empty list.
            if (entry.getSlot() == slot && !CosmeticOwnership.isLocked(entry)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    public boolean isEquipped(Entry entry) {
        String name = localName();
        // Without a local player nothing counts as equipped.
        if (name == null) {
            return false;
        }
        // A cape is equipped when the local player's cape in CosmeticManager equals this entry's
        // texture identifier; after toggling Sunset, for example, getCape returns the sunset
        // identifier and only that entry matches.
        if (entry.getSlot() == Slot.CAPES) {
            Identifier cape = CosmeticManager.getInstance().getCape(name);
            return cape != null && cape.equals(entry.getTexture());
        }
        if (entry.getSlot() == Slot.WINGS && entry.getWing() != null) {
            return WingCatalog.isEquipped(entry.getWing());
        }
        if (entry.getSlot() == Slot.HATS && entry.getHat() != null) {
            return HatCatalog.isEquipped(entry.getHat());
        }
        if (entry.getSlot() == Slot.BACKPACKS && entry.getBackpack() != null) {
            return BackpackCatalog.isEquipped(entry.getBackpack());
        }
        if (entry.getSlot() == Slot.NAMETAGS && entry.getNameTag() != null) {
            return NameTagCatalog.isEquipped(entry.getNameTag());
        }
        if (entry.getSlot() == Slot.MELEE && entry.getMelee() != null) {
            return MeleeSkinCatalog.isEquipped(entry.getMelee());
        }
        // Item skins are matched before the graffiti and player-skin checks and without a slot
        // test, because both SWORDS and TOTEMS entries carry an ItemSkin whose own catalog answers
        // the query.
        if (entry.getItemSkin() != null) {
            return entry.getItemSkin().getCatalog().isEquipped(entry.getItemSkin());
        }
        if (entry.getSlot() == Slot.GRAFFITI && entry.getGraffiti() != null) {
            return GraffitiCatalog.isEquipped(entry.getGraffiti());
        }
        if (entry.getSlot() == Slot.PLAYERSKINS && entry.getPlayerSkin() != null) {
            return PlayerSkinLibrary.isEquipped(entry.getPlayerSkin());
        }
        // Entries whose slot and catalog object match no branch report not equipped.
        return false;
    }

    public boolean toggle(Entry entry) {
        String name = localName();
        // Returns false only when there is no local player or the entry is locked; every other
        // path returns true.
        if (name == null) {
            return false;
        }
        if (CosmeticOwnership.isLocked(entry)) {
            return false;
        }
        // Capes are toggled here: an equipped cape is cleared, otherwise the global enabled flag
        // is switched on before the cape is set, so choosing a cape also lets
        // CapeResolver.shouldRender pass its enabled check.
        if (entry.getSlot() == Slot.CAPES) {
            if (isEquipped(entry)) {
                CosmeticManager.getInstance().setCape(name, null);
            } else {
                CosmeticManager.getInstance().setEnabled(true);
                CosmeticManager.getInstance().setCape(name, entry.getTexture());
            }
            return true;
        }
        if (entry.getSlot() == Slot.WINGS && entry.getWing() != null) {
            // Other slots delegate to their catalog's equip, whose handling of an already equipped
            // item decides whether this acts as a toggle.
            WingCatalog.equip(entry.getWing());
            return true;
        }
        if (entry.getSlot() == Slot.HATS && entry.getHat() != null) {
            HatCatalog.equip(entry.getHat());
            return true;
        }
        if (entry.getSlot() == Slot.BACKPACKS && entry.getBackpack() != null) {
            BackpackCatalog.equip(entry.getBackpack());
            return true;
        }
        if (entry.getSlot() == Slot.NAMETAGS && entry.getNameTag() != null) {
            NameTagCatalog.equip(entry.getNameTag());
            return true;
        }
        if (entry.getSlot() == Slot.MELEE && entry.getMelee() != null) {
            MeleeSkinCatalog.equip(entry.getMelee());
            return true;
        }
        if (entry.getItemSkin() != null) {
            entry.getItemSkin().getCatalog().equip(entry.getItemSkin());
            return true;
        }
        if (entry.getSlot() == Slot.GRAFFITI && entry.getGraffiti() != null) {
            GraffitiCatalog.equip(entry.getGraffiti());
            return true;
        }
        if (entry.getSlot() == Slot.PLAYERSKINS && entry.getPlayerSkin() != null) {
            PlayerSkinLibrary.equip(entry.getPlayerSkin());
            return true;
        }
        return true;
    }

    private static String localName() {
        // Returns null when the client has no player.
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getScoreboardName();
    }
}
