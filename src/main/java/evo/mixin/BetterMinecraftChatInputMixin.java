/*
 * BetterMinecraft's chat input animation: the chat screen stamps when it was opened, and while it
 * draws, its input box is moved down by BetterMinecraftModule.chatInputOffset, so the box slides
 * in from below. The push at the head of extractRenderState and the pop at its return are paired
 * through evo$slid, so the pose stack stays balanced whether or not an offset was applied.
 */
package evo.mixin;

import evo.systems.base.modules.impl.render.BetterMinecraftModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatScreen.class)
public abstract class BetterMinecraftChatInputMixin {
    /**
     * Offsets smaller than this either way count as zero, so no matrix is pushed for them.
     */
    @Unique private static final float OFFSET_EPSILON = 0.01f;

    /**
     * Wall-clock milliseconds the screen was opened at.
     */
    @Unique
    private long evo$openedAt;

    @Unique
    private boolean evo$slid;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void evo$stampOpen(CallbackInfo ci) {
        evo$openedAt = System.currentTimeMillis();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void evo$pushInputOffset(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        BetterMinecraftModule module = BetterMinecraftModule.INSTANCE;
        if (!module.animateChatInput() || module.chatAnimationFinished(evo$openedAt)) return;
        float offset = module.chatInputOffset(evo$openedAt);
        // easeInBack passes the rest position, so the offset can be slightly negative.
        if (Math.abs(offset) < OFFSET_EPSILON) return;
        graphics.pose().pushMatrix();
        graphics.pose().translate(0f, offset);
        evo$slid = true;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void evo$popInputOffset(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (evo$slid) {
            graphics.pose().popMatrix();
            evo$slid = false;
        }
    }
}
