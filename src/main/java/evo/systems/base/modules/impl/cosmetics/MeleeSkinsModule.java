/*
 * Decides, through static predicates, whether held swords are drawn with an animated skin in first
 * and third person, and which hand items follow that animation. Every predicate builds on active
 * (module enabled and a skin equipped in MeleeSkinCatalog), on appliesTo (a non-empty stack tagged
 * as a sword) and on the per-view toggles. Each player tick, the MeleeAnimationController
 * animations are stopped when nothing rendered them since the last tick. The inspect key starts
 * the inspect animation on the main controller, and disabling resets all controllers.
 */
package evo.systems.base.modules.impl.cosmetics;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.cosmetic.melee.MeleeAnimationController;
import evo.systems.cosmetic.melee.MeleeSkinCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@ModuleInfo(name = "Melee Skins", description = "Animated weapon skins on held swords", category = Category.COSMETICS)
public final class MeleeSkinsModule extends evo.systems.base.modules.Module {
    /**
     * Static predicates read the view toggles through this instance.
     */
    public static final MeleeSkinsModule INSTANCE = new MeleeSkinsModule();

    public final BooleanSetting firstPersonSetting = (BooleanSetting) new BooleanSetting("First person", true)
            .description("Replace the held sword in your own view");
    public final BooleanSetting thirdPersonSetting = (BooleanSetting) new BooleanSetting("Third person", true)
            .description("Replace the held sword on your body model");
    public final KeyBindSetting inspectSetting = (KeyBindSetting) new KeyBindSetting("Inspect", 72)
            .description("Play the inspect animation");

    private MeleeSkinsModule() {
    }

    /**
     * Module enabled and a skin equipped.
     */
    public static boolean active() {
        // Every render predicate goes through this, so unequipping the skin turns all skin
        // rendering off even while the module stays enabled.
        return INSTANCE.isEnabled() && MeleeSkinCatalog.equipped() != null;
    }

    /** Whether the stack is a sword a skin can be applied to. */
    public static boolean appliesTo(ItemStack stack) {
        // Null and empty stacks are rejected before the sword tag check.
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SWORDS);
    }

    /** Main-hand variant of {@link #holdsSkinnedItem(InteractionHand)}. */
    public static boolean holdsSkinnedItem() {
        return holdsSkinnedItem(InteractionHand.MAIN_HAND);
    }

    /** Whether the local player holds a skinnable stack in the given hand. */
    public static boolean holdsSkinnedItem(InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        // False when there is no local player.
        return minecraft.player != null && appliesTo(minecraft.player.getItemInHand(hand));
    }

    /**
     * Whether the module is active and the given hand holds a skinnable stack.
     */
    public static boolean handlesHand(InteractionHand hand) {
        return active() && holdsSkinnedItem(hand);
    }

    /** Whether either hand is handled. */
    public static boolean handlesAnyHand() {
        // Checks the main hand first and only falls through to the off hand when the main hand is
        // not handled.
        return handlesHand(InteractionHand.MAIN_HAND) || handlesHand(InteractionHand.OFF_HAND);
    }

    /**
     * Whether the skin is drawn in first person for either hand.
     */
    public static boolean handlesFirstPerson() {
        return INSTANCE.firstPersonSetting.isEnabled() && handlesAnyHand();
    }

    /** {@link #handlesFirstPerson()}'s body-model counterpart. */
    public static boolean handlesThirdPerson() {
        return INSTANCE.thirdPersonSetting.isEnabled() && handlesAnyHand();
    }

    public static boolean rendersFirstPerson(ItemStack stack) {
        // Works on whatever stack is passed in, not on what the player currently holds.
        return INSTANCE.firstPersonSetting.isEnabled() && active() && appliesTo(stack);
    }

    /**
     * Whether the empty main hand is hidden because the off hand carries a sword
     * rendered with a skin in first person.
     */
    public static boolean hidesEmptyMainHand(AbstractClientPlayer player, InteractionHand hand, ItemStack stack) {
        // Only an empty main hand qualifies, and only when the off-hand item would be drawn
        // skinned in first person. An empty main hand with a sword in the off hand is hidden,
        // while the same main hand with a plain off-hand item is not.
        return player != null
                && hand == InteractionHand.MAIN_HAND
                && stack != null
                && stack.isEmpty()
                && rendersFirstPerson(player.getOffhandItem());
    }

    /**
     * Items with the {@code BLOCKS_ATTACKS} component keep their vanilla pose.
     */
    public static boolean keepsVanillaPose(ItemStack stack) {
        return stack != null && stack.has(DataComponents.BLOCKS_ATTACKS);
    }

    /**
     * Whether the player is currently using the item in the given hand.
     */
    public static boolean usesHand(Player player, InteractionHand hand) {
        return player != null
                && player.isUsingItem()
                && player.getUsedItemHand() == hand;
    }

    /**
     * Whether the item in this hand is attached to the skinned animation: the
     * other hand holds a skinned sword, this hand's item is not a map, keeps no
     * vanilla pose and is not being used.
     */
    public static boolean attachesHandItem(AbstractClientPlayer player, InteractionHand hand, ItemStack stack) {
        // Cheap stack checks run first, so empty stacks, maps and items with BLOCKS_ATTACKS are
        // never attached.
        if (player == null || stack == null || stack.isEmpty() || stack.has(DataComponents.MAP_ID) || keepsVanillaPose(stack)) {
            return false;
        }
        if (!INSTANCE.firstPersonSetting.isEnabled() || !active()) {
            return false;
        }
        // The sword must be in the opposite hand, read from the player rather than from the given
        // stack. An item being used in this hand keeps its own pose.
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        return holdsSkinnedItem(other) && !usesHand(player, hand);
    }

    public static boolean rendersThirdPerson(ItemStack stack) {
        return INSTANCE.thirdPersonSetting.isEnabled() && active() && appliesTo(stack);
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // True only when neither view handles either hand. It gates stopping the main-hand
        // animation.
        boolean idle = !handlesFirstPerson() && !handlesThirdPerson();

        // Stop an animation that was not rendered since the last tick; the main
        // hand only stops once nothing is handled anymore
        if (!MeleeAnimationController.getInstance().consumeRendered() && idle) {
            MeleeAnimationController.getInstance().stop();
        }
        // The off-hand controller stops on any tick without a render, with no idle condition.
        if (!MeleeAnimationController.offHand().consumeRendered()) {
            MeleeAnimationController.offHand().stop();
        }
    }

    public void onKeyPressed(int key) {
        // Only plays when some hand holds a skinned sword while the module is active.
        if (key == inspectSetting.getKeyCode() && handlesAnyHand()) {
            MeleeAnimationController.getInstance().onInspect();
        }
    }

    @Override
    public void onDisable() {
        // Resets every animation controller before the superclass disable runs.
        MeleeAnimationController.resetAll();
        super.onDisable();
    }
}
