/*
 * Holds the user-facing settings for the auction helper and links its lifecycle and outgoing chat
 * commands to AuctionOverlay. Enabling resets the overlay. Disabling resets it and also clears its
 * memory. Every command the client sends, signed or unsigned, is passed as text to
 * AuctionOverlay.onCommand. Package-private getters turn each setting into a plain boolean or
 * float, and scanKey folds the settings that affect lot evaluation into one int, so changing any
 * of them gives a different key.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.impl.auction.AuctionOverlay;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;

@ModuleInfo(name = "AucHelper", description = "Highlights the best auction deals with animated price insight", category = Category.MISC)
public final class AucHelperModule extends evo.systems.base.modules.Module {

    private AucHelperModule() {
    }

    private static final String MODE_PER_ITEM = "Per item";
    private static final String MODE_PER_STACK = "Per stack";

    /**
     * Multiplier that keeps the flag bits apart from the durability bits in scanKey.
     */
    private static final int HASH_PRIME = 31;

    private static final String TAGS_BEST = "Best";
    private static final String TAGS_ALL = "All";
    private static final String TAGS_OFF = "Off";

    private final ModeSetting priceModeSetting = (ModeSetting) new ModeSetting("Price mode", MODE_PER_ITEM, MODE_PER_STACK)
            .describe(MODE_PER_ITEM, "Compare the price of one item")
            .describe(MODE_PER_STACK, "Compare the whole lot price")
            .description("How lots are compared");

    private final BooleanSetting durabilitySetting = (BooleanSetting) new BooleanSetting("Durability aware", true)
            .description("Treat worn gear as more expensive");

    private final ModeSetting priceTagsSetting = (ModeSetting) new ModeSetting("Price tags", TAGS_BEST, TAGS_ALL, TAGS_OFF)
            .describe(TAGS_BEST, "Only on the cheapest lots and under the cursor")
            .describe(TAGS_ALL, "On every lot")
            .describe(TAGS_OFF, "Only under the cursor")
            .description("Where compact prices are shown");

    private final BooleanSetting dimExpensiveSetting = (BooleanSetting) new BooleanSetting("Dim expensive", true)
            .description("Fade out overpriced lots");

    private final BooleanSetting panelSetting = (BooleanSetting) new BooleanSetting("Stats panel", true)
            .description("Page summary with price chart beside the auction");

    private final BooleanSetting filtersSetting = (BooleanSetting) new BooleanSetting("Filters", false)
            .description("Dim lots that do not meet your requirements");

    /**
     * filtersSetting must be declared above these fields. The reference filtersSetting::isEnabled
     * reads the field when it is created, so a later declaration would bind to null and throw.
     */
    private final BooleanSetting noThornsSetting = (BooleanSetting) new BooleanSetting("No thorns", true, filtersSetting::isEnabled)
            .description("Reject armor with Thorns");

    private final BooleanSetting protectionSetting = (BooleanSetting) new BooleanSetting("Protection V", false, filtersSetting::isEnabled)
            .description("Armor must have Protection V");

    private final BooleanSetting armorMendingSetting = (BooleanSetting) new BooleanSetting("Armor mending", false, filtersSetting::isEnabled)
            .description("Armor must have Mending");

    /**
     * The arguments give a default of 0 and a range of 0 to 100 in steps of 5.
     */
    private final NumberSetting durabilityMinSetting = (NumberSetting) new NumberSetting("Min durability", 0f, 0f, 100f, 5f, filtersSetting::isEnabled)
            .description("Minimum armor durability in percent");

    private final BooleanSetting silkTouchSetting = (BooleanSetting) new BooleanSetting("Silk touch", false, filtersSetting::isEnabled)
            .description("Pickaxes must have Silk Touch");

    private final BooleanSetting pickaxeMendingSetting = (BooleanSetting) new BooleanSetting("Pickaxe mending", false, filtersSetting::isEnabled)
            .description("Pickaxes must have Mending");

    /**
     * Single shared instance; the private constructor stops other code from creating more.
     */
    public static final AucHelperModule INSTANCE = new AucHelperModule();

    @Override
    public void onEnable() {
        super.onEnable();
        // Each time the module is switched on, the overlay starts from a fresh state.
        AuctionOverlay.reset();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        AuctionOverlay.reset();
        // Unlike onEnable, disabling also calls clearMemory.
        AuctionOverlay.clearMemory();
    }

    @EventTarget
    public void onPacket(PacketEvent event) {
        // Incoming packets return early; only commands the client sends are forwarded.
        if (!event.isSent()) return;
        Packet<?> packet = event.getPacket();
        // The plain and the signed command packets both carry the command string, so either form
        // reaches AuctionOverlay the same way.
        if (packet instanceof ServerboundChatCommandPacket command) {
            AuctionOverlay.onCommand(command.command());
        } else if (packet instanceof ServerboundChatCommandSignedPacket signed) {
            AuctionOverlay.onCommand(signed.command());
        }
    }

    public boolean perUnit() {
        // False means Per stack, so whole lots are compared.
        return priceModeSetting.is(MODE_PER_ITEM);
    }

    public boolean durabilityAware() {
        return durabilitySetting.isEnabled();
    }

    public boolean tagsOnAll() {
        return priceTagsSetting.is(TAGS_ALL);
    }

    public boolean tagsOnBest() {
        // True for both Best and All, so it only reports whether tags may appear on the cheapest
        // lots at all; only Off makes it false.
        return !priceTagsSetting.is(TAGS_OFF);
    }

    public boolean dimExpensive() {
        return dimExpensiveSetting.isEnabled();
    }

    public boolean panel() {
        return panelSetting.isEnabled();
    }

    public boolean filters() {
        return filtersSetting.isEnabled();
    }

    public boolean armorNoThorns() {
        return noThornsSetting.isEnabled();
    }

    public boolean armorProtectionV() {
        return protectionSetting.isEnabled();
    }

    public boolean armorMending() {
        return armorMendingSetting.isEnabled();
    }

    public float minDurability() {
        return durabilityMinSetting.getCurrent();
    }

    public boolean pickaxeSilkTouch() {
        return silkTouchSetting.isEnabled();
    }

    public boolean pickaxeMending() {
        return pickaxeMendingSetting.isEnabled();
    }

    // Changes whenever a setting that affects lot evaluation changes
    public int scanKey() {
        // Each evaluation flag takes its own bit from 0 to 7, so flags stays within 0..255. It is
        // multiplied by 31, then the raw float bits of the minimum durability are added, and int
        // overflow simply wraps. With the defaults (Per item on, Durability aware on, No thorns
        // on, the rest off, minimum 0), flags is 1 + 2 + 8 = 11 and the key is 11 * 31 + 0 = 341.
        // Filter flags count even while Filters is off.
        int flags = bit(perUnit(), 0) | bit(durabilityAware(), 1)
                | bit(filters(), 2) | bit(armorNoThorns(), 3) | bit(armorProtectionV(), 4)
                | bit(armorMending(), 5) | bit(pickaxeSilkTouch(), 6) | bit(pickaxeMending(), 7);
        return flags * HASH_PRIME + Float.floatToIntBits(minDurability());
    }

    private static int bit(boolean value, int index) {
        // bit(true, 3) gives 8, and any false value gives 0.
        return value ? 1 << index : 0;
    }

}
