/*
 * Hands every block the local player places to PlaceAnimationModule: when useItemOn succeeds and
 * the spot a placement fills now holds a new block, that block is announced as placed.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.PlaceAnimationModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModePlaceAnimationMixin {
    @Unique
    private BlockPos evo$placePos;
    @Unique
    private BlockState evo$stateBefore;

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void evo$beforeUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // A placement fills the clicked block when it can be replaced, else its neighbour on the clicked face.
        evo$placePos = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        evo$stateBefore = level.getBlockState(evo$placePos);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void evo$afterUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        BlockState state = level.getBlockState(evo$placePos);
        if (cir.getReturnValue().consumesAction() && state != evo$stateBefore && !state.isAir()) {
            PlaceAnimationModule.INSTANCE.onBlockPlaced(level, evo$placePos, state, player, hand);
        }
    }
}
