/*
 * Adds message decoration and entry animations to the chat widget. Incoming messages pass through
 * crosshair-code decoration, and each message reaching the display queue stamps evo$lastMessageAt.
 * Rendering reads that timestamp twice: once to shift the whole chat by a slide offset, and once
 * per line to scale its opacity by a fade. The push at the head of extractRenderState and the pop
 * at its return are paired through evo$slid, so the pose stack stays balanced whether or not a
 * slide was applied.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import evo.access.AddedAtAccess;
import evo.systems.base.modules.impl.crosshair.CrosshairChatLink;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    /**
     * Offsets below this count as zero, so no matrix is pushed for a slide too small to see.
     */
    @Unique private static final float OFFSET_EPSILON = 0.01f;

    /**
     * The body is only a placeholder; at runtime calls reach ChatComponent's own getLineHeight.
     */
    @Shadow
    private int getLineHeight() {
        return 0;
    }

    /**
     * A non-zero value means the chat is scrolled away from the newest lines.
     */
    @Shadow
    private int chatScrollbarPos;

    /**
     * Wall-clock milliseconds of the newest message added to the display queue; stays zero until
     * the first one arrives.
     */
    @Unique
    private long evo$lastMessageAt;

    /**
     * True only between a push in evo$pushSlide and the matching pop in evo$popSlide.
     */
    @Unique
    private boolean evo$slid;

    /// Passes every chat message being added through {@link CrosshairChatLink#decorate}
    /// so crosshair codes in it get decorated.
    @ModifyVariable(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Component evo$decorateCrosshairCode(Component message) {
        return CrosshairChatLink.decorate(message);
    }

    @Inject(method = "addMessageToDisplayQueue", at = @At("TAIL"))
    private void evo$markMessageAdded(GuiMessage message, CallbackInfo ci) {
        // Stamped at TAIL, once the message is already in the queue.
        evo$lastMessageAt = System.currentTimeMillis();
    }

    @Inject(
            method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
            at = @At("HEAD")
    )
    private void evo$pushSlide(GuiGraphicsExtractor context, Font font, int guiTicks, int mouseX, int mouseY,
                               ChatComponent.DisplayMode displayMode, boolean insertionMode, CallbackInfo ci) {
        float offset = evo$slideOffset();
        // Returning here leaves evo$slid false, so evo$popSlide will not pop.
        if (offset < OFFSET_EPSILON) {
            return;
        }

        Matrix3x2fStack pose = context.pose();
        pose.pushMatrix();
        pose.translate(0f, offset);
        evo$slid = true;
    }

    @Inject(
            method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
            at = @At("RETURN")
    )
    private void evo$popSlide(GuiGraphicsExtractor context, Font font, int guiTicks, int mouseX, int mouseY,
                              ChatComponent.DisplayMode displayMode, boolean insertionMode, CallbackInfo ci) {
        // Popping only after a push keeps the context's pose stack balanced; an unmatched pop
        // would remove a matrix vanilla owns.
        if (evo$slid) {
            context.pose().popMatrix();
            evo$slid = false;
        }
    }

    /**
     * Rewrites the first float local stored in forEachLine, which holds that line's opacity.
     */
    @ModifyVariable(method = "forEachLine", at = @At("STORE"), ordinal = 0)
    private float evo$fadeMessage(float originalOpacity, @Local GuiMessage.Line line) {
        BetterMinecraftModule module = BetterMinecraftModule.INSTANCE;
        // The finish check uses the newest message's time, so once its animation ends every line
        // keeps vanilla opacity.
        if (!module.fadeChatMessages() || module.chatAnimationFinished(evo$lastMessageAt)) {
            return originalOpacity;
        }

        // Each line fades by when its own parent message was added; multiplying keeps vanilla
        // fading, so 0.8 times 0.5 gives 0.4.
        float animatedOpacity = module.chatMessageAlpha(((AddedAtAccess) (Object) line.parent()).evo$addedAt());
        return originalOpacity * animatedOpacity;
    }

    @Unique
    private float evo$slideOffset() {
        // A scrolled chat or a disabled animation setting gives no slide.
        if (chatScrollbarPos != 0 || !BetterMinecraftModule.INSTANCE.animateChatMessages()) {
            return 0f;
        }
        // The offset comes from the time since the last message and the line height in pixels.
        return BetterMinecraftModule.INSTANCE.chatSlideOffset(evo$lastMessageAt, getLineHeight());
    }
}
