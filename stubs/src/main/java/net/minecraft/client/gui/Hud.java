// Stand-in for the host's net.minecraft.client.gui.Hud: only what the mod calls (see README).
package net.minecraft.client.gui;

public class Hud {
    /** The HUD sprite of a mob effect: hud/mob_effect/<effect path> in the effect's namespace. */
    public static net.minecraft.resources.Identifier getMobEffectSprite(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        net.minecraft.resources.Identifier id = effect instanceof net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect> reference ? reference.key().identifier() : null;
        return id == null ? null : net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "hud/mob_effect/" + id.getPath());
    }

    /** Whether the HUD is hidden, as with F1. */
    private boolean hidden;

    /** The item whose name shows above the hotbar, and the ticks it stays. */
    public net.minecraft.world.item.ItemStack lastToolHighlight = net.minecraft.world.item.ItemStack.EMPTY;
    public int toolHighlightTimer;
    /** The action-bar message, the ticks it stays, and whether it cycles colors. */
    public net.minecraft.network.chat.Component overlayMessageString;
    public int overlayMessageTime;
    public boolean animateOverlayMessageColor;
    private final net.minecraft.client.gui.components.PlayerTabOverlay tabList = new net.minecraft.client.gui.components.PlayerTabOverlay();

    public Font getFont() {
        return net.minecraft.client.Minecraft.getInstance().font;
    }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }

    public net.minecraft.client.gui.components.PlayerTabOverlay getTabList() {
        return tabList;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

}
