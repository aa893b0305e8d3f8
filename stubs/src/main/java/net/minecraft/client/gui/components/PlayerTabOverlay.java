// Stand-in for the host's net.minecraft.client.gui.components.PlayerTabOverlay: only what the mod calls (see README).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** The player list: whether it is shown, the header and footer the server sent, and its entries. */
public class PlayerTabOverlay {
    public Component header;
    public Component footer;
    private boolean visible;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The listed players of the local player's connection, by name. */
    public List<PlayerInfo> getPlayerInfos() {
        Minecraft minecraft = Minecraft.getInstance();
        List<PlayerInfo> infos = new ArrayList<>();
        if (minecraft.player != null && minecraft.player.connection != null) infos.addAll(minecraft.player.connection.getListedOnlinePlayers());
        infos.sort((a, b) -> a.getProfile().name().compareToIgnoreCase(b.getProfile().name()));
        return infos;
    }

    /** The list across the top of the screen: the header, a name a row, the footer; the stand-in draws no heads, pings or scores. */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int width,
            net.minecraft.world.scores.Scoreboard scoreboard, net.minecraft.world.scores.Objective objective) {
        Minecraft minecraft = Minecraft.getInstance();
        int y = 10;
        if (header != null) graphics.text(minecraft.font, header, width / 2, y += 9, -1, true);
        for (PlayerInfo info : getPlayerInfos()) graphics.text(minecraft.font, getNameForDisplay(info), width / 2, y += 9, -1, true);
        if (footer != null) graphics.text(minecraft.font, footer, width / 2, y + 9, -1, true);
    }

    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }
}
