/*
 * Everything a hand swing preset needs about one rendered hand for one frame: whether a swing is
 * running and how far along it is, the player and hand, frame timing and view angles, the player's
 * state flags and the held stack.
 */
package evo.hand;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record HandSwingContext(
        boolean swinging,
        float swingProgress,
        LocalPlayer player,
        InteractionHand hand,
        boolean leftHanded,
        float deltaTime,
        float equipProgress,
        float pitch,
        float yaw,
        boolean sprinting,
        boolean sneaking,
        boolean usingItem,
        boolean attacking,
        boolean mining,
        boolean onGround,
        ItemStack stack) {
}
