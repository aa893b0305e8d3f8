/*
 * Holds everything an inventory sort reads: an ordered list of category rules, a map from player
 * slots to pinned strings, and four settings. ruleIndex and equipmentRank turn a stack into the
 * numbers a SortItem stores, and comparator orders SortItems by those numbers, then by the chosen
 * SortKey, identifier and stack size. toJson and fromJson round-trip the whole state. fromJson
 * skips bad entries and keeps the current value for any key that is absent. reset, which the
 * constructor runs, sets the defaults.
 */
package evo.systems.base.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.world.item.ItemStack;

/**
 * Everything the inventory sort needs to know: the ordered category rules, the slots the
 * player has pinned, and how items should be compared once sorted.
 */
@Getter
public final class SortConfig {

    /** The slot index marking that nothing is pinned there. */
    public static final int NO_PIN = -1;

    /** Hotbar slots occupy the first nine inventory indices. */
    public static final int HOTBAR_SLOTS = 9;

    /** Main inventory plus hotbar. */
    public static final int PLAYER_SLOTS = 36;

    /**
     * JSON property names shared by toJson and fromJson; renaming one stops fromJson from reading
     * data written under the old name.
     */
    private static final String KEY_SLOT_PINS = "slotPins";
    private static final String KEY_RULES = "rules";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PIN = "pin";
    private static final String KEY_SORT_KEY = "sortKey";
    private static final String KEY_START_AT_HOTBAR = "startAtHotbar";
    private static final String KEY_MERGE_STACKS = "mergeStacks";
    private static final String KEY_INCLUDE_HOTBAR = "includeHotbar";

    /** The out-of-the-box category ordering; anything unmatched sorts after blocks. */
    private static final ItemCategory[] DEFAULT_ORDER = {
            ItemCategory.WEAPONS,
            ItemCategory.TOOLS,
            ItemCategory.ARMOR,
            ItemCategory.FOOD,
            ItemCategory.POTIONS,
            ItemCategory.PROJECTILES,
            ItemCategory.BLOCKS
    };

    /**
     * List position is category priority, with index 0 sorting first; reset and fromJson never add
     * a second rule for the same category.
     */
    private final List<CategoryRule> rules = new ArrayList<>();
    /**
     * Keys are player slot indices 0 to 35, as enforced by pinSlot; insertion order is kept, so
     * toJson writes pins in the order they were set.
     */
    private final Map<Integer, String> slotPins = new LinkedHashMap<>();

    @Setter
    private SortKey sortKey = SortKey.NAME;
    @Setter
    private boolean startAtHotbar = true;
    @Setter
    private boolean mergeStacks = true;
    @Setter
    private boolean includeHotbar = false;

    public SortConfig() {
        // Without this the rule list would start empty, and ruleIndex would give every stack 0, so
        // categories would have no effect.
        reset();
    }

    /** Restores the default ordering and clears every pin. */
    public void reset() {
        // Clearing first keeps repeated resets from stacking duplicate rules.
        rules.clear();
        slotPins.clear();
        for (ItemCategory category : DEFAULT_ORDER) {
            rules.add(new CategoryRule(category, true, NO_PIN));
        }
        sortKey = SortKey.NAME;
        startAtHotbar = true;
        mergeStacks = true;
        includeHotbar = false;
    }

    /**
     * Drag-and-drop reordering of the category list. Out-of-range indices are ignored so a
     * stale drag can never corrupt the configuration.
     */
    public void move(int from, int offset) {
        // Example with 7 rules: move(2, -1) gives to = 1, swapping the rule with its upper
        // neighbour; move(6, 1) gives to = 7 and is ignored.
        int to = from + offset;
        if (from < 0 || from >= this.rules.size() || to < 0 || to >= this.rules.size()) {
            return;
        }
        // Removing shifts later rules down by one, but to was checked against the old size, so it
        // is still a valid insert position in the shortened list.
        this.rules.add(to, this.rules.remove(from));
    }

    /** The item pinned to a slot, or {@code null} when the slot is free to sort. */
    public String pinnedItem(int slot) {
        return this.slotPins.get(slot);
    }

    public void pinSlot(int slot, String identifier) {
        // Slots outside 0 to 35 and null strings are dropped silently; fromJson relies on this to
        // filter loaded pins.
        if (slot < 0 || slot >= PLAYER_SLOTS || identifier == null) {
            return;
        }
        this.slotPins.put(slot, identifier);
    }

    public void clearSlotPin(int slot) {
        this.slotPins.remove(slot);
    }

    /** Whether a sort reaches the hotbar at all. */
    public boolean sortsHotbar() {
        // Any hotbar pin pulls the hotbar into the sort even when includeHotbar is false.
        return this.includeHotbar || hasHotbarPins();
    }

    /**
     * Checks for any hotbar pin, either on a slot or on an enabled category rule.
     *
     * @return {@code true} if at least one hotbar pin exists, {@code false} otherwise.
     */
    public boolean hasHotbarPins() {
        // pinSlot never stores negative slots, so a key below 9 is always a hotbar slot.
        for (Integer slot : this.slotPins.keySet()) {
            if (slot < HOTBAR_SLOTS) {
                return true;
            }
        }
        for (CategoryRule rule : this.rules) {
            // A disabled rule keeps its pin, but that pin does not count here.
            if (rule.isEnabled() && rule.isPinned()) {
                return true;
            }
        }
        return false;
    }

    /** Removes all hotbar pins and pinned hotbar slots. */
    public void clearHotbarPins() {
        // Pins on main inventory slots 9 to 35 survive; every rule loses its hotbar pin, enabled
        // or not.
        this.slotPins.keySet().removeIf(slot -> slot < HOTBAR_SLOTS);
        for (CategoryRule rule : this.rules) {
            rule.setPinnedHotbarSlot(NO_PIN);
        }
    }

    /**
     * Where an item slots into the ordering.
     *
     * <p>Returns {@link #rules} size for anything nothing recognises, which drops it at the
     * tail.
     */
    public int ruleIndex(ItemStack stack) {
        // The first enabled matching rule wins, so for a stack that fits several categories the
        // earlier rule decides; disabled rules are skipped, sending their items to a later rule or
        // the tail.
        for (int index = 0; index < this.rules.size(); index++) {
            CategoryRule rule = this.rules.get(index);
            if (rule.isEnabled() && rule.getCategory().matches(stack)) {
                return index;
            }
        }
        // Example: with 7 rules an unmatched stack gets 7, which sorts after every index from 0 to
        // 6.
        return this.rules.size();
    }

    /** Equipment rank to tie-break same-category items within {@code ARMOR}, otherwise 4. */
    public int equipmentRank(ItemStack stack, int ruleIndex) {
        // The bounds check covers the tail index that ruleIndex returns for unmatched stacks;
        // every non-armour item gets the same 4, so they tie here and the next key decides.
        if (ruleIndex >= this.rules.size() || this.rules.get(ruleIndex).getCategory() != ItemCategory.ARMOR) {
            return 4;
        }
        return ItemCategory.equipmentRank(stack);
    }

    /** The comparator that puts {@link SortItem}s in their final order. */
    public Comparator<SortItem> comparator() {
        // Both keys sort ascending, so earlier rules and lower equipment ranks come first.
        Comparator<SortItem> comparator = Comparator
                .comparingInt(SortItem::getRuleIndex)
                .thenComparingInt(SortItem::getEquipmentRank);
        // The switch has no default, so each new SortKey constant needs a case here. Negation
        // sorts COUNT and RARITY descending: a groupCount of 64 comes before 3.
        comparator = switch (this.sortKey) {
            case NAME -> comparator.thenComparing(SortItem::getName);
            case COUNT -> comparator.thenComparingInt(item -> -item.getGroupCount());
            case RARITY -> comparator.thenComparingInt(item -> -item.getRarity());
        };
        // The identifier keeps identical items together when names or counts tie, and the last key
        // puts larger stacks of one item first, e.g. 64 before 12.
        return comparator.thenComparing(SortItem::getIdentifier).thenComparingInt(item -> -item.getCount());
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();

        // Rules are written in their current order, which is how fromJson recovers the priority.
        JsonArray ruleArray = new JsonArray();
        for (CategoryRule rule : this.rules) {
            JsonObject entry = new JsonObject();
            entry.addProperty(KEY_CATEGORY, rule.getCategory().name());
            entry.addProperty(KEY_ENABLED, rule.isEnabled());
            // An unpinned rule is written with NO_PIN rather than left out.
            entry.addProperty(KEY_PIN, rule.getPinnedHotbarSlot());
            ruleArray.add(entry);
        }
        root.add(KEY_RULES, ruleArray);

        JsonObject pins = new JsonObject();
        for (Map.Entry<Integer, String> pin : this.slotPins.entrySet()) {
            // JSON object keys must be strings, so slots are written as decimal text and parsed
            // back with Integer.parseInt.
            pins.addProperty(String.valueOf(pin.getKey()), pin.getValue());
        }
        root.add(KEY_SLOT_PINS, pins);

        // The constant name is stored, not the display name, because SortKey.find matches constant
        // names.
        root.addProperty(KEY_SORT_KEY, this.sortKey.name());
        root.addProperty(KEY_START_AT_HOTBAR, this.startAtHotbar);
        root.addProperty(KEY_MERGE_STACKS, this.mergeStacks);
        root.addProperty(KEY_INCLUDE_HOTBAR, this.includeHotbar);
        return root;
    }

    public void fromJson(JsonObject root) {
        if (root == null) {
            return;
        }

        // A missing or non-array rules value leaves the current rules as they are.
        if (root.has(KEY_RULES) && root.get(KEY_RULES).isJsonArray()) {
            List<CategoryRule> loaded = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray(KEY_RULES)) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                ItemCategory category = entry.has(KEY_CATEGORY) ? ItemCategory.find(entry.get(KEY_CATEGORY).getAsString()) : null;
                // Skipping here keeps each category to one rule, with the first copy in the array
                // winning.
                if (category == null || category.isFallback() || containsCategory(loaded, category)) {
                    // Unknown, the fallback category, or a second copy of a rule already read.
                    continue;
                }
                // A rule with no enabled flag loads as enabled.
                boolean enabled = !entry.has(KEY_ENABLED) || entry.get(KEY_ENABLED).getAsBoolean();
                // Out-of-range pins are cleared, e.g. a saved pin of 12 loads as NO_PIN.
                int pin = entry.has(KEY_PIN) ? entry.get(KEY_PIN).getAsInt() : NO_PIN;
                loaded.add(new CategoryRule(category, enabled, normalizePin(pin)));
            }

            // Add the rules missing
            for (ItemCategory category : DEFAULT_ORDER) {
                if (!containsCategory(loaded, category)) {
                    loaded.add(new CategoryRule(category, true, NO_PIN));
                }
            }

            // Rules are replaced only after the whole array is parsed, so an exception partway
            // through leaves the old rules in place.
            this.rules.clear();
            this.rules.addAll(loaded);
        }

        if (root.has(KEY_SLOT_PINS) && root.get(KEY_SLOT_PINS).isJsonObject()) {
            // Pins are cleared only when a slotPins object is present, and each entry then passes
            // through pinSlot, so a slot such as "40" is dropped just like the non-numeric keys
            // caught below.
            this.slotPins.clear();
            for (Map.Entry<String, JsonElement> pin : root.getAsJsonObject(KEY_SLOT_PINS).entrySet()) {
                try {
                    pinSlot(Integer.parseInt(pin.getKey()), pin.getValue().getAsString());
                } catch (NumberFormatException ignored) {
                    // A non-numeric slot is simply dropped.
                }
            }
        }

        if (root.has(KEY_SORT_KEY)) {
            // An unknown name falls back to NAME through find.
            this.sortKey = SortKey.find(root.get(KEY_SORT_KEY).getAsString());
        }
        if (root.has(KEY_START_AT_HOTBAR)) {
            this.startAtHotbar = root.get(KEY_START_AT_HOTBAR).getAsBoolean();
        }
        if (root.has(KEY_MERGE_STACKS)) {
            this.mergeStacks = root.get(KEY_MERGE_STACKS).getAsBoolean();
        }
        if (root.has(KEY_INCLUDE_HOTBAR)) {
            this.includeHotbar = root.get(KEY_INCLUDE_HOTBAR).getAsBoolean();
        }
    }

    /**
     * Enum constants are compared by identity.
     */
    private static boolean containsCategory(List<CategoryRule> rules, ItemCategory category) {
        for (CategoryRule rule : rules) {
            if (rule.getCategory() == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 3 stays 3, while 9 or -5 become NO_PIN.
     */
    private static int normalizePin(int pin) {
        return pin >= 0 && pin < SortConfig.HOTBAR_SLOTS ? pin : SortConfig.NO_PIN;
    }
}
