/*
 * Tracks how many totems each player has popped and shows how many totems the local player
 * carries. Incoming entity-event packets add one to a player's count on a totem pop and remove the
 * player's entry on death. The reset key clears every count at once. Every frame, the overlay
 * handler sums totem stacks in the player's inventory and draws the icon and number just right of
 * the hotbar, placed for whichever hotbar layout is active.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@ModuleInfo(
        name = "TotemCounter",
        category = Category.MISC,
        description = "Counts popped totems and shows own totems"
)
public final class TotemCounterModule extends Module {

    public static final TotemCounterModule INSTANCE = new TotemCounterModule();

    /**
     * Keyed by game-profile name; a name with no entry counts as zero pops. The concurrent map
     * lets callers on other threads read and write it.
     */
    private final Map<String, Integer> popCounts = new ConcurrentHashMap<>();

    private final KeyBindSetting resetBind = (KeyBindSetting) new KeyBindSetting("Reset Key", 261)
            .description("Key to reset totem counters");

    private TotemCounterModule() {
    }

    public void addPop(String playerName) {
        if (!isEnabled()) {
            return;
        }
        // A player's first pop stores 1; after that, each pop stores the previous count plus one.
        this.popCounts.put(playerName, this.popCounts.getOrDefault(playerName, 0) + 1);
    }

    public void resetPop(String playerName) {
        // After removal, getPops falls back to 0 for this name.
        this.popCounts.remove(playerName);
    }

    public int getPops(String playerName) {
        return this.popCounts.getOrDefault(playerName, 0);
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // Fires when either form of isKeyDown matches the reset key. It clears every name, not
        // just one player's count.
        if (event.isKeyDown(this.resetBind.getKeyCode(), true) || event.isKeyDown(this.resetBind.getKeyCode(), false)) {
            this.popCounts.clear();
            Evolution.getInstance().getSoundManager().playClick();
            Evolution.getInstance().getNotifyManager().addCustomNotification(
                    Category.MISC.getIcon(), "Totem Counters", "reset!");
        }
    }

    @EventTarget
    public void onPacket(PacketEvent event) {
        // Only packets received from the server are considered.
        if (!event.isReceive() || mc.level == null) {
            return;
        }

        Packet<?> packet = event.getPacket();
        if (packet instanceof ClientboundEntityEventPacket) {
            ClientboundEntityEventPacket entityEventPacket = (ClientboundEntityEventPacket) packet;
            // 35: totem pop, 3: death
            if (entityEventPacket.getEventId() != 35 && entityEventPacket.getEventId() != 3) {
                return;
            }

            // The entity is looked up by id in the current level; an id that is not loaded fails
            // the Player check below and is ignored.
            Entity entity = entityEventPacket.getEntity(mc.level);
            if (!(entity instanceof Player)) {
                return;
            }
            Player player = (Player) entity;

            if (entityEventPacket.getEventId() == 35) {
                addPop(player.getGameProfile().name());
            } else if (entityEventPacket.getEventId() == 3) {
                resetPop(player.getGameProfile().name());
            }
        }
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        if (mc.level == null || mc.player == null) {
            return;
        }

        int totemsCount = 0;
        // Sums the stack counts of every totem stack in the inventory slots, so two stacks of 1
        // show as 2.
        for (int i = 0; i < mc.player.getInventory().getContainerSize(); i++) {
            ItemStack is = mc.player.getInventory().getItem(i);
            if (is.getItem() == Items.TOTEM_OF_UNDYING) {
                totemsCount += is.getCount();
            }
        }

        // Nothing is drawn when the player carries no totems.
        if (totemsCount > 0) {
            EvoGraphics context = event.getContext();
            Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
            SizedFont font = Fonts.SEMIBOLD.getFont(9);
            String text = String.valueOf(totemsCount);

            float screenW = mc.getWindow().getGuiScaledWidth();
            float screenH = mc.getWindow().getGuiScaledHeight();

            float startX;
            float centerY;
            // startX is the right edge of the centred hotbar: 216 wide for the interface module's
            // bar and 182 for vanilla. Example: screenW 480 gives (480 + 182) / 2 = 331 for
            // vanilla. centerY is screenH − 16 for the custom bar and screenH − 11 for vanilla.
            if (InterfaceModule.INSTANCE.isEnabled() && InterfaceModule.INSTANCE.isEnableHotBar()) {
                float totalWidth = 216;
                float barYOffset = 24;
                float barGapVar = 4;
                startX = (screenW + totalWidth) / 2f;
                float barBottomY = screenH - barGapVar - barYOffset / 2f;
                centerY = barBottomY;
            } else {
                float totalWidth = 182;
                float barYOffset = 22;
                startX = (screenW + totalWidth) / 2f;
                centerY = screenH - barYOffset / 2f;
            }

            float iconWidth = 16; float iconHeight = 16;
            float textHeight = font.height();

            // The icon starts 6 px right of the hotbar edge, and the text starts 2 px after the 16
            // px icon, both centred on centerY.
            float leftPadding = 6;
            float iconXPos = startX + leftPadding;
            float iconYPos = centerY - iconHeight / 2f;
            float textSpacing = 2;
            float textXPos = iconXPos + iconWidth + textSpacing;
            float textYPos = centerY - textHeight / 2f;

            context.pushMatrix();

            context.item(Items.TOTEM_OF_UNDYING.getDefaultInstance(), (int)iconXPos, (int)iconYPos);
            // A dark copy offset by half a pixel is drawn first, so the themed text on top reads
            // as shadowed.
            context.drawText(font, text, textXPos + 0.5f, textYPos + 0.5f, new Color(0, 0, 0, 180));
            context.drawText(font, text, textXPos, textYPos, theme.getWhite());

            context.popMatrix();
        }
    }
}
