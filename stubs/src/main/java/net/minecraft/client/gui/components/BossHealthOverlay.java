// Stand-in for the host's net.minecraft.client.gui.components.BossHealthOverlay: only what the mod calls (see README).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

/** The boss bars at the top of the screen, one per boss the server reports: its name over a bar filled to its health. */
public class BossHealthOverlay {
    private static final int BAR_WIDTH = 182;

    private final Map<UUID, ClientboundBossEventPacket> events = new LinkedHashMap<>();

    public void update(ClientboundBossEventPacket packet) {
        events.put(packet.getId(), packet);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int x = graphics.guiWidth() / 2 - BAR_WIDTH / 2;
        int y = 12;
        for (ClientboundBossEventPacket event : events.values()) {
            graphics.text(Minecraft.getInstance().font, event.getName(), x, y - 9, -1, true);
            graphics.fill(x, y, x + (int) (BAR_WIDTH * event.getProgress()), y + 5, 0xFFEC00B8);
            y += 19;
        }
    }
}
