/*
 * Hands the first-person hand render to the skin watch and the melee skins. At the start of each
 * frame MeleeRenderer forgets the last frame's hands, and an open watch draws the hands in place
 * of vanilla. Per arm, a skinned sword is drawn by MeleeRenderer instead of vanilla, an empty main
 * hand is hidden while the off hand's skin draws both arms, and an item attached to the skin's
 * animation is deferred; once both arms are done it is drawn at the skin's hand.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.base.modules.impl.cosmetics.SkinWheelModule;
import evo.systems.cosmetic.melee.MeleeRenderer;
import evo.systems.cosmetic.watch.WatchRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class CosmeticHandsMixin {
    @Inject(method = "submitHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/player/LocalPlayer;I)V", at = @At("HEAD"), cancellable = true)
    private void evo$beginHands(float tickProgress, PoseStack matrices, SubmitNodeCollector queue, LocalPlayer player, int light, CallbackInfo ci) {
        MeleeRenderer.getInstance().beginHands();
        // render returns false while the watch is closed, and vanilla then draws the hands.
        if (SkinWheelModule.rendersHands() && WatchRenderer.getInstance().render(player, matrices, queue, light)) {
            ci.cancel();
        }
    }

    @Inject(method = "submitHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/player/LocalPlayer;I)V", at = @At("TAIL"))
    private void evo$flushHandItem(float tickProgress, PoseStack matrices, SubmitNodeCollector queue, LocalPlayer player, int light, CallbackInfo ci) {
        MeleeRenderer.getInstance().flushHandItem(player, matrices, queue, light);
    }

    @Inject(method = "submitArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V", at = @At("HEAD"), cancellable = true)
    private void evo$meleeArm(AbstractClientPlayer player, float tickProgress, float pitch, InteractionHand hand, float swingProgress,
            ItemStack item, float equipProgress, PoseStack matrices, SubmitNodeCollector queue, int light, CallbackInfo ci) {
        MeleeRenderer renderer = MeleeRenderer.getInstance();
        // A skinned sword is checked first, so a sword in each hand draws two skins rather than
        // attaching one to the other.
        if (MeleeSkinsModule.rendersFirstPerson(item) && renderer.renderFirstPerson(player, hand, matrices, queue, light, equipProgress)
                || MeleeSkinsModule.hidesEmptyMainHand(player, hand, item)
                || MeleeSkinsModule.attachesHandItem(player, hand, item) && renderer.deferHandItem(item, equipProgress)) {
            ci.cancel();
        }
    }
}
