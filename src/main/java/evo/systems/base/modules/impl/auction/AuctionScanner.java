/*
 * Scans the non-player slots of an open container menu, reads each item's tooltip to pull out a
 * price and a sold/expired state, and keeps per-slot results in parallel arrays indexed by
 * container slot. update is the entry point: it re-parses only slots whose stack reference
 * changed, or every slot when the slot count or settings key changed, then recomputes page numbers
 * and price statistics. The stats pass fills min, max, average, overpriced flags, the bulk group,
 * the dominant item and a sorted buffer of effective prices used by isBest. The accessors read
 * these arrays, and revision increases on every change so callers can tell when cached views are
 * stale.
 */
package evo.systems.base.modules.impl.auction;

import evo.systems.base.modules.impl.misc.AucHelperModule;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

final class AuctionScanner {

    /**
     * The last 36 menu slots are treated as the player inventory, so container slots are 0 to size
     * minus 36.
     */
    static final int PLAYER_SLOTS = 36;
    /**
     * Only the first 128 lots go into the sorted buffer; lotCount and the min, max and average
     * still cover every lot.
     */
    private static final int MAX_LOTS = 128;
    private static final long NO_PRICE = -1L;
    private static final double MIN_DURABILITY_FACTOR = 0.1;
    private static final double BULK_TOLERANCE = 1.6;
    private static final int PROTECTION_MAX = 5;
    private static final double PERCENT = 100.0;
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Pattern NUMBER = Pattern.compile("\\d[\\d.,\\u00A0 ]*\\d|\\d");
    private static final Pattern NON_DIGIT = Pattern.compile("\\D");
    private static final Pattern PAGE = Pattern.compile("\\b(\\d+)\\s*/\\s*(\\d+)\\b");
    // Includes spellings with Latin look-alike letters
    private static final String[] PRICE_MARKERS = {"цена", "\u0446e\u043d\u0430", "\u0446\u0435\u043da", "price", "стоим", "$"};
    private static final String[] UNIT_MARKERS = {"за 1", "за шт", "per 1", "each"};
    private static final String[] TITLE_MARKERS = {"аукцион", "auction", "поиск", "маркет", "market"};
    private static final String PERCENT_SIGN = "%";
    private static final String EXPIRES_MARKER = "истекает";
    private static final String[] GONE_MARKERS = {
        "продан", "куплен", "купил", "истек", "истёк", "снят",
        "недоступ", "нет в наличии", "sold", "expired", "unavailable"
    };

    /**
     * Holds the stack references from the last scan; update compares by identity, so a new
     * ItemStack object counts as a change even if its contents are equal.
     */
    private ItemStack[] seen = new ItemStack[0];
    private long[] price = new long[0];
    private long[] stackPrice = new long[0];
    private double[] effective = new double[0];
    /**
     * True when a slot has a price but the enchantment or durability filters reject it; isLot then
     * excludes it from all stats.
     */
    private boolean[] filtered = new boolean[0];
    private boolean[] overpriced = new boolean[0];
    private boolean[] gone = new boolean[0];
    @SuppressWarnings("unchecked")
    private List<Component>[] tooltips = new List[0];

    private final double[] sortBuffer = new double[MAX_LOTS];

    private int containerSlots;
    private int lastSettingsKey;
    private int lotCount;
    private int cheapestSlot = -1;
    private double minPrice;
    private double maxPrice;
    private double averagePrice;
    private int bulkLots;
    private long bulkCount;
    private double bulkTotal;
    private Item dominantItem;
    private int page;
    private int pages;
    private long revision;

    static boolean isAuctionTitle(final String title) {
        final String text = normalize(title).toLowerCase(Locale.ROOT);
        for (final String marker : TITLE_MARKERS) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    void reset() {
        Arrays.fill(seen, null);
        containerSlots = 0;
        lotCount = 0;
        cheapestSlot = -1;
        dominantItem = null;
        ++revision;
    }

    /**
     * Returns true only when something changed, and only then re-reads the page and recomputes
     * stats. Needs Minecraft's level and player to build tooltips.
     */
    boolean update(final AbstractContainerMenu menu, final String title, final AucHelperModule settings) {
        final int slots = Math.max(0, menu.slots.size() - PLAYER_SLOTS);
        ensureCapacity(slots);
        final int key = settings.scanKey();
        // A new slot count or settings key forces every slot to be re-parsed, because price mode
        // and filters depend on the settings.
        final boolean settingsChanged = slots != containerSlots || key != lastSettingsKey;
        lastSettingsKey = key;
        boolean changed = settingsChanged;
        containerSlots = slots;
        final Minecraft mc = Minecraft.getInstance();
        final Item.TooltipContext context = Item.TooltipContext.of(mc.level);
        for (int i = 0; i < slots; ++i) {
            final ItemStack item = menu.slots.get(i).getItem();
            if (item != seen[i] || settingsChanged) {
                seen[i] = item;
                changed = true;
                if (item.isEmpty()) {
                    // filtered and effective are left stale for empty slots, but isLot and
                    // isFiltered check price first, so the stale values are never counted.
                    price[i] = NO_PRICE;
                    stackPrice[i] = NO_PRICE;
                    gone[i] = false;
                    tooltips[i] = null;
                } else {
                    final List<Component> t = item.getTooltipLines(context, mc.player, TooltipFlag.NORMAL);
                    tooltips[i] = t;
                    // A gone tooltip gets price -1 even when it still shows a price, so sold or
                    // expired lots never count as lots.
                    price[i] = isGone(t) ? NO_PRICE : parsePrice(t, item.getCount(), settings.perUnit());
                    // Always parsed in whole-stack mode, so the stack price is available even when
                    // price holds a per-unit value.
                    stackPrice[i] = (price[i] > 0L) ? parsePrice(t, item.getCount(), false) : NO_PRICE;
                    gone[i] = price[i] == NO_PRICE && isGone(t);
                    filtered[i] = price[i] > 0L && settings.filters() && rejected(item, settings);
                    effective[i] = (price[i] > 0L) ? adjustForDurability(price[i], item, settings.durabilityAware()) : 0.0;
                }
            }
        }
        if (!changed) {
            return false;
        }
        parsePage(title);
        computeStats();
        ++revision;
        return true;
    }

    /**
     * Grows only; the fresh arrays start with null seen entries, so every slot is treated as new
     * on the next scan. Smaller menus reuse the larger arrays.
     */
    @SuppressWarnings("unchecked")
    private void ensureCapacity(final int slots) {
        if (seen.length >= slots) {
            return;
        }
        seen = new ItemStack[slots];
        price = new long[slots];
        stackPrice = new long[slots];
        effective = new double[slots];
        filtered = new boolean[slots];
        overpriced = new boolean[slots];
        gone = new boolean[slots];
        tooltips = new List[slots];
    }

    /**
     * A line counts only if it has a price marker and no percent sign, and its largest number is
     * taken. The last unit-marked line wins, the first other line is the total. With count 16 and
     * total 3200, per-item mode returns 3200 / 16 = 200; integer division is floored, with at
     * least 1. Returns -1 when nothing matched.
     */
    private static long parsePrice(final List<Component> tooltip, final int count, final boolean perItem) {
        long unitPrice = NO_PRICE;
        long totalPrice = NO_PRICE;
        for (final Component comp : tooltip) {
            final String line = normalize(comp.getString());
            if (line.isEmpty() || line.contains(PERCENT_SIGN)) {
                continue;
            }
            final String lower = line.toLowerCase(Locale.ROOT);
            if (!containsAny(lower, PRICE_MARKERS)) {
                continue;
            }
            final long value = largestNumber(line);
            if (value <= 0L) {
                continue;
            }
            if (containsAny(lower, UNIT_MARKERS)) {
                unitPrice = value;
            } else if (totalPrice == NO_PRICE) {
                totalPrice = value;
            }
        }
        final int amount = Math.max(1, count);
        if (perItem) {
            if (unitPrice > 0L) {
                return unitPrice;
            }
            return (totalPrice > 0L) ? Math.max(1L, totalPrice / amount) : NO_PRICE;
        }
        else {
            if (totalPrice > 0L) {
                return totalPrice;
            }
            // With unit 50 and count 16, whole-stack mode returns 800.
            return (unitPrice > 0L) ? (unitPrice * amount) : NO_PRICE;
        }
    }

    private static boolean isGone(final List<Component> tooltip) {
        // The first line is the item name, so it is skipped
        int i = 1;
        while (i < tooltip.size()) {
            final String line = normalize(tooltip.get(i).getString()).toLowerCase(Locale.ROOT);
            // Lines containing the expires marker are skipped, because that marker itself contains
            // the "истек" gone marker.
            if (!line.contains(EXPIRES_MARKER) && containsAny(line, GONE_MARKERS)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Scales the price up by the share of durability left, floored at 0.1. A price of 100 at 25%
     * durability becomes 400, and a nearly broken item at most 1000.
     */
    private static double adjustForDurability(final long price, final ItemStack stack, final boolean aware) {
        final int max = stack.getMaxDamage();
        if (!aware || max <= 0) {
            return price;
        }
        final double factor = Math.max(MIN_DURABILITY_FACTOR, (max - stack.getDamageValue()) / (double)max);
        return price / factor;
    }

    /**
     * Returns true when any enabled filter fails. Armor and pickaxe checks are separate, and an
     * item that is neither is never rejected.
     */
    private static boolean rejected(final ItemStack stack, final AucHelperModule settings) {
        final ItemEnchantments enchants = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (isArmor(stack)) {
            if (settings.armorNoThorns() && level(enchants, Enchantments.THORNS) > 0) {
                return true;
            }
            if (settings.armorProtectionV() && level(enchants, Enchantments.PROTECTION) < PROTECTION_MAX) {
                return true;
            }
            if (settings.armorMending() && level(enchants, Enchantments.MENDING) == 0) {
                return true;
            }
            final int maxDamage = stack.getMaxDamage();
            // Durability left as a percent: max 400 with damage 300 gives 25, rejected when the
            // minimum setting is above 25.
            if (maxDamage > 0 && (maxDamage - stack.getDamageValue()) * PERCENT / maxDamage < settings.minDurability()) {
                return true;
            }
        }
        if (stack.is(ItemTags.PICKAXES)) {
            if (settings.pickaxeSilkTouch() && level(enchants, Enchantments.SILK_TOUCH) == 0) {
                return true;
            }
            if (settings.pickaxeMending() && level(enchants, Enchantments.MENDING) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both an equippable component and durability, so equippable items without durability
     * are never treated as armor.
     */
    private static boolean isArmor(final ItemStack stack) {
        final Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || stack.getMaxDamage() <= 0) {
            return false;
        }
        final EquipmentSlot slot = equippable.slot();
        return slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }

    /**
     * Scans the holders linearly and returns 0 when the enchantment is absent.
     */
    private static int level(final ItemEnchantments enchantments, final ResourceKey<Enchantment> id) {
        for (final Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.is(id)) {
                return enchantments.getLevel(holder);
            }
        }
        return 0;
    }

    /**
     * Takes the first "a / b" pair in the title, so "2 / 7" gives page 2 of 7; with no match both
     * become 0.
     */
    private void parsePage(final String title) {
        final Matcher matcher = PAGE.matcher(normalize(title));
        if (matcher.find()) {
            this.page = parseIntSafe(matcher.group(1));
            this.pages = parseIntSafe(matcher.group(2));
        }
        else {
            this.pages = 0;
            this.page = 0;
        }
    }

    /**
     * Lots are priced by effective (durability-adjusted) price. cheapestSlot uses a strict
     * less-than, so ties keep the earliest slot.
     */
    private void computeStats() {
        lotCount = 0;
        cheapestSlot = -1;
        minPrice = Double.MAX_VALUE;
        maxPrice = 0.0;
        double total = 0.0;
        for (int i = 0; i < containerSlots; ++i) {
            // Cleared for every slot first, because a slot that is no longer a lot must lose its
            // flag.
            overpriced[i] = false;
            if (isLot(i)) {
                final double p = effective[i];
                if (lotCount < MAX_LOTS) {
                    sortBuffer[lotCount] = p;
                }
                ++this.lotCount;
                total += p;
                if (p < minPrice) {
                    minPrice = p;
                    cheapestSlot = i;
                }
                maxPrice = Math.max(maxPrice, p);
            }
        }
        // With no lots every stat is zeroed, and the sort is skipped because the buffer holds
        // nothing valid.
        if (lotCount == 0) {
            minPrice = (averagePrice = 0.0);
            bulkLots = 0;
            bulkCount = 0L;
            bulkTotal = 0.0;
            dominantItem = null;
            return;
        }
        double average = total / lotCount;
        averagePrice = average;
        // Overpriced means above the larger of twice the minimum and 1.6 times the average. With
        // min 100 and average 150 the limit is max(200, 240) = 240.
        final double overpriceLimit = Math.max(minPrice * 2.0, average * BULK_TOLERANCE);
        for (int j = 0; j < containerSlots; ++j) {
            overpriced[j] = (isLot(j) && effective[j] > overpriceLimit);
        }
        computeBulk();
        computeDominantItem();
        // Sorted after the other passes; isBest and sortedPrice read the buffer in ascending
        // order.
        Arrays.sort(sortBuffer, 0, Math.min(lotCount, MAX_LOTS));
    }

    /**
     * Groups lots whose effective price is within 1.6 times the cheapest. With min 100, lots up to
     * 160 qualify, and their counts and whole-stack prices are summed.
     */
    private void computeBulk() {
        final double bulkLimit = minPrice * BULK_TOLERANCE;
        bulkLots = 0;
        bulkCount = 0L;
        bulkTotal = 0.0;
        for (int i = 0; i < containerSlots; ++i) {
            if (isLot(i)) {
                if (effective[i] <= bulkLimit) {
                    final int amount = Math.max(1, seen[i].getCount());
                    ++bulkLots;
                    bulkCount += amount;
                    bulkTotal += (double) stackPrice[i];
                }
            }
        }
    }

    /**
     * Picks the item type with the largest total count across lots. A strict greater-than keeps
     * the earlier type on a tie. Each type is summed once, starting at its first lot, so the pass
     * is quadratic in the slot count.
     */
    private void computeDominantItem() {
        dominantItem = null;
        long best = 0L;
        for (int i = 0; i < containerSlots; ++i) {
            if (isLot(i)) {
                final Item item = seen[i].getItem();
                // Each item type is counted only at its first lot
                boolean seenBefore = false;
                int k = 0;
                while (k < i && !seenBefore) {
                    seenBefore = (isLot(k) && seen[k].getItem() == item);
                    ++k;
                }
                if (!seenBefore) {
                    long total = 0L;
                    int j = i;
                    while (j < containerSlots) {
                        if (isLot(j) && seen[j].getItem() == item) {
                            total += Math.max(1, seen[j].getCount());
                        }
                        ++j;
                    }
                    if (total > best) {
                        best = total;
                        dominantItem = item;
                    }
                }
            }
        }
    }

    boolean isLot(final int slot) {
        return slot >= 0 && slot < containerSlots && price[slot] > 0L && !filtered[slot];
    }
    boolean isFiltered(final int slot) {
        return slot >= 0 && slot < containerSlots && price[slot] > 0L && filtered[slot];
    }
    /**
     * True when the slot's effective price is no higher than the count-th cheapest. With a sorted
     * buffer of 10, 12, 15, 20 and count 3, index 2 gives 15, so lots at 15 or below qualify, ties
     * included. A count of 0 or less gives false.
     */
    boolean isBest(final int slot, final int count) {
        if (!isLot(slot) || lotCount == 0) {
            return false;
        }
        final int index = Math.min(count, sortedCount()) - 1;
        return index >= 0 && effective[slot] <= sortBuffer[index];
    }
    boolean isGone(final int slot) {
        return slot >= 0 && slot < containerSlots && gone[slot];
    }

    boolean isOverpriced(final int slot) {
        return slot >= 0 && slot < containerSlots && overpriced[slot];
    }

    /**
     * Maps the effective price to 0..1 over a range of twice the average minus the minimum, with
     * the range at least 1. With min 100 and average 150 the range is 200, so a lot at 200 scores
     * 0.5. Returns 0 with fewer than two lots.
     */
    float heat(final int slot) {
        if (!isLot(slot) || lotCount < 2) {
            return 0.0f;
        }
        final double range = Math.max(averagePrice * 2.0 - minPrice, 1.0);
        return (float)Math.max(0.0, Math.min(1.0, (effective[slot] - minPrice) / range));
    }
    /**
     * These per-slot getters do not bounds-check. count and item need a non-null stack at the
     * slot, which exists only once update has scanned it.
     */
    double effective(final int slot) { return effective[slot]; }
    long price(final int slot) { return price[slot]; }
    long stackPrice(final int slot) { return stackPrice[slot]; }
    int count(final int slot) { return seen[slot].getCount(); }
    Item item(final int slot) { return seen[slot].getItem(); }
    Item dominantItem() { return dominantItem; }

    List<Component> tooltip(final int slot) {
        return (slot >= 0 && slot < containerSlots) ? tooltips[slot] : null;
    }

    /**
     * Valid for indexes below sortedCount.
     */
    double sortedPrice(final int index) { return sortBuffer[index]; }
    int sortedCount() { return Math.min(lotCount, MAX_LOTS); }
    int containerSlots() { return containerSlots; }
    int lotCount() { return lotCount; }
    int cheapestSlot() { return cheapestSlot; }
    double minPrice() { return minPrice; }
    double maxPrice() { return maxPrice; }
    double averagePrice() { return averagePrice; }
    int bulkLots() { return bulkLots; }
    long bulkCount() { return bulkCount; }
    double bulkTotal() { return bulkTotal; }
    int page() { return page; }
    int pages() { return pages; }
    long revision() { return revision; }

    /**
     * Removes § formatting codes, drops the code point kinds listed below, collapses whitespace
     * runs to one space and trims. Null or empty input gives an empty string.
     */
    static String normalize(final String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        final String plain = FORMATTING.matcher(s).replaceAll("");
        final StringBuilder sb = new StringBuilder(plain.length());
        plain.codePoints().forEach(cp -> {
            // Drops surrogate, control, format, private-use and unassigned code points
            final int type = Character.getType(cp);
            if (type != 19 && type != 15 && type != 16 && type != 18 && type != 0) {
                sb.appendCodePoint(cp);
            }
        });
        return WHITESPACE.matcher(sb).replaceAll(" ").trim();
    }

    private static boolean containsAny(final String text, final String[] needles) {
        for (final String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes digit runs that may contain dots, commas, spaces or no-break spaces, strips the
     * separators and keeps the largest value. "1.500" reads as 1500. Runs over 18 digits are
     * skipped so Long.parseLong cannot overflow. Returns -1 when there is no number.
     */
    private static long largestNumber(final String s) {
        final Matcher matcher = NUMBER.matcher(s);
        long largest = -1L;
        while (matcher.find()) {
            final String number = NON_DIGIT.matcher(matcher.group()).replaceAll("");
            if (!number.isEmpty() && number.length() <= 18) {
                largest = Math.max(largest, Long.parseLong(number));
            }
        }
        return largest;
    }

    /**
     * The page pattern passes only digits, so a failure here comes from int overflow and yields 0.
     */
    private static int parseIntSafe(final String s) {
        try {
            return Integer.parseInt(s);
        }
        catch (final NumberFormatException ignored) {
            return 0;
        }
    }


}
