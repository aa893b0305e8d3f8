/*
 * Turns the held stack into a region width and depth: read checks the custom name first, then each
 * lore line in order, then the marker block's default side, and stores the answer in fields that
 * block, width and depth then return. Callers must call read before those getters, since they
 * report whatever the last read left. reset forgets the cached stack so the next read recomputes
 * even for the same instance. Failures on block items with lore are logged a bounded number of
 * times.
 */
package evo.systems.base.modules.impl.fthelper;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Reads a region size from a held marker block's custom name or lore. The last answer is
 * cached per held stack: an unchanged stack costs a single reference compare and never
 * recomputes. Known marker blocks without a size in their name or lore fall back to the
 * block's default size.
 */
final class RegionLoreParser {

    /**
     * Matches the first pair of one-to-three-digit numbers joined by one of the listed separators,
     * with spaces allowed around it; on "5 x 7" group 1 is 5 and group 2 is 7. Only the first
     * match on a line is tried.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d{1,3})\\s*(?:[xхX×Х*]|на)\\s*(\\d{1,3})");
    /**
     * Strips legacy section-sign color and style codes so they cannot split or pad the digits.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");
    private static final String[] RADIUS_MARKERS = {"радиус", "radius", "размер", "size"};

    private static final int MAX_SIZE = 256;
    private static final int MAX_REPORTED = 16;

    private static final String LORE_DELIMITER = " | ";
    private static final String UNPARSED_TEMPLATE = "FTHelper: no region size in held block '{}', lore:{}";

    /**
     * Block names already logged; grows to at most MAX_REPORTED entries and is never cleared,
     * reset included, so a name is logged at most once per instance.
     */
    private final Set<String> reported = new HashSet<>();

    // last answer, keyed on the exact stack instance: cache hits compare references,
    // so a stable held slot is a free frame - even for unparseable blocks.
    private ItemStack cachedStack;
    private int cachedWidth;
    private int cachedDepth;
    private RegionBlock cachedBlock;

    /**
     * Refreshes the cached answer for a new held stack. Returns true when it yields a
     * region size.
     */
    boolean read(final ItemStack stack) {
        if (stack == cachedStack) {
            // A repeat instance returns the earlier outcome; width above zero is the success
            // signal, since a failed read leaves it at zero.
            return cachedWidth > 0;
        }

        // Fields are cleared before parsing so a failed read keeps no size from the previous
        // stack.
        cachedStack = stack;
        cachedWidth = 0;
        cachedDepth = 0;
        cachedBlock = null;

        if (stack == null || stack.isEmpty()) {
            return false;
        }

        cachedBlock = RegionBlock.of(stack);

        if (parse(stack.getHoverName())) {
            return true;
        }

        final ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (final Component line : lore.lines()) {
                if (parse(line)) {
                    return true;
                }
            }
        }

        if (cachedBlock != null) { // known marker block - use its default square size
            cachedWidth = cachedBlock.size();
            cachedDepth = cachedBlock.size();
            return true;
        }

        // only block items with lore are reported
        if (lore != null && stack.getItem() instanceof BlockItem) {
            reportUnparsed(stack, lore);
        }

        return false;
    }

    // logs once per unique block name a parse failed on, up to MAX_REPORTED names, so an
    // unknown lore format is diagnosable.
    private void reportUnparsed(final ItemStack stack, final ItemLore lore) {
        final String name = FORMATTING.matcher(stack.getHoverName().getString()).replaceAll("");
        // The size check runs first, so after sixteen distinct names nothing more is added; add
        // returning false skips a name seen before.
        if (reported.size() >= MAX_REPORTED || !reported.add(name)) {
            return;
        }

        final StringBuilder detail = new StringBuilder();
        for (final Component line : lore.lines()) {
            detail.append(LORE_DELIMITER).append(FORMATTING.matcher(line.getString()).replaceAll(""));
        }

        EvoLog.info(LogCategory.MODULE, UNPARSED_TEMPLATE, name, detail);
    }

    RegionBlock block() {
        return cachedBlock;
    }

    int width() {
        return cachedWidth;
    }

    int depth() {
        return cachedDepth;
    }

    void reset() {
        cachedStack = null;
        cachedWidth = 0;
        cachedDepth = 0;
        cachedBlock = null;
    }

    private boolean parse(final Component component) {
        final String text = FORMATTING.matcher(component.getString()).replaceAll("").toLowerCase(Locale.ROOT);
        final Matcher size = SIZE.matcher(text);
        if (!size.find()) {
            return false;
        }

        final int width = Integer.parseInt(size.group(1));
        final int depth = Integer.parseInt(size.group(2));

        // without a size marker on the line only a square NxN counts as a region size;
        // an asymmetric NxM needs the marker
        final boolean labeled = containsMarker(text);
        // Example: "5x5" passes unlabeled, "3x5" returns false, and "size 3x5" passes; the text
        // was lowercased first, so markers match regardless of case.
        if (!labeled && width != depth) {
            return false;
        }

        // Three digits allow up to 999, so this bound rejects sides above 256 as well as zero; on
        // any rejection the cached width and depth stay at zero.
        if (width <= 0 || depth <= 0 || width > MAX_SIZE || depth > MAX_SIZE) {
            return false;
        }

        cachedWidth = width;
        cachedDepth = depth;
        return true;
    }

    private static boolean containsMarker(final String text) {
        for (final String marker : RADIUS_MARKERS) {
            if (text.contains(marker)) {
                return true;
            }
        }
        return false;
    }
}
