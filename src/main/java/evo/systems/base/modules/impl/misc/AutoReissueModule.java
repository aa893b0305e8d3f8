/*
 * Watches chest screens for a clock item whose name or lore contains a reissue marker, and presses
 * it again once a configured cooldown has passed. The cooldown starts when an outgoing container
 * click hits that button and is kept as a wall-clock timestamp in cooldownStart. A client tick
 * listener finds the button every tick, notes when the current screen appeared, and sends a left
 * pickup click once the cooldown is over, the screen has been open long enough and the cursor
 * holds nothing. renderOverlay reads the same state to draw a shrinking fill and a countdown over
 * the button.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

@ModuleInfo(name = "AutoReissue", description = "Presses the auction reissue button again as soon as its cooldown ends", category = Category.MISC, restrictedOn = ServerRestriction.HOLYWORLD)
public final class AutoReissueModule extends evo.systems.base.modules.Module {

    /**
     * Entries must stay lowercase, because hasMarker lowercases the text before it searches for
     * them as substrings.
     */
    private static final String[] BUTTON_MARKERS = {"перевыстав", "переустанов", "reissue", "relist"};
    /**
     * Matches a section sign followed by a color or style code, ignoring case, so codes such as §6
     * or §L are removed before matching.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");

    private static final int NO_SLOT = -1;
    private static final int LEFT_BUTTON = 0;
    /**
     * Zero means no reissue click has been seen yet; remainingMillis then reports no cooldown.
     */
    private static final long NOT_STARTED = 0L;
    private static final long MILLIS_PER_SECOND = 1_000L;

    /**
     * Minimum time a newly seen screen must have been open before the tick handler clicks.
     */
    private static final long OPEN_SETTLE_MS = 600L;

    private static final float COOLDOWN_DEFAULT_SECONDS = 15f;
    private static final float COOLDOWN_MIN_SECONDS = 5f;
    private static final float COOLDOWN_MAX_SECONDS = 60f;
    private static final float COOLDOWN_STEP_SECONDS = 1f;

    /**
     * Side of a slot in GUI pixels; the fill and the centered countdown are laid out inside this
     * square.
     */
    private static final float SLOT_SIZE = 16f;
    private static final float FILL_ALPHA = 0.5f;
    private static final float TIMER_FONT_SIZE = 8f;
    private static final float SHADOW_OFFSET = 0.5f;
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 200);

    private final BooleanSetting autoClickSetting = (BooleanSetting) new BooleanSetting("Auto click", true)
            .description("Press the reissue button whenever its cooldown is over");
    private final BooleanSetting overlaySetting = (BooleanSetting) new BooleanSetting("Cooldown overlay", true)
            .description("Show the remaining cooldown on the reissue button");
    private final NumberSetting cooldownSetting = (NumberSetting) new NumberSetting("Cooldown", COOLDOWN_DEFAULT_SECONDS, COOLDOWN_MIN_SECONDS, COOLDOWN_MAX_SECONDS, COOLDOWN_STEP_SECONDS)
            .description("Seconds the server makes you wait between reissues");

    private long cooldownStart = NOT_STARTED;
    /**
     * Screen instance the tick handler last saw. A different instance restarts screenOpenedAt, and
     * renderOverlay draws only for this instance.
     */
    private AbstractContainerScreen<?> trackedScreen;
    private long screenOpenedAt;
    /**
     * Menu index of the button found on the last tick, or NO_SLOT when none was found or no chest
     * screen is open.
     */
    private int buttonSlot = NO_SLOT;
    /**
     * Cache for secondsText, so the string is rebuilt only when the whole-second value changes. -1
     * never matches a real value, so the first call always builds it.
     */
    private int shownSeconds = -1;
    private String shownText = "";

    public static final AutoReissueModule INSTANCE = new AutoReissueModule();

    private AutoReissueModule() {
        // The listener stays registered for the life of the instance, so onClientTick checks
        // isActive itself.
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Clears the tracked screen so the next enable detects it again. cooldownStart is kept, so
        // a cooldown that began before disabling still counts.
        trackedScreen = null;
        buttonSlot = NO_SLOT;
    }

    @EventTarget
    public void onPacket(PacketEvent event) {
        if (!event.isSent() || !(event.getPacket() instanceof ServerboundContainerClickPacket packet))
            return;
        // Clicks aimed at a container other than the open one are ignored.
        if (mc.player == null || packet.containerId() != mc.player.containerMenu.containerId)
            return;

        short slot = packet.slotNum();
        AbstractContainerMenu menu = mc.player.containerMenu;
        // Negative slot numbers and indexes past the end of the menu fail the range check before
        // the slot is read. The host applies the click before it sends it, so a button picked up
        // by hand is already on the cursor.
        if (slot >= 0 && slot < menu.slots.size()
                && (isReissueButton(menu.slots.get(slot).getItem()) || isReissueButton(menu.getCarried())))
            cooldownStart = System.currentTimeMillis();
    }

    private void onClientTick(Minecraft minecraft) {
        // Any failed precondition clears trackedScreen and buttonSlot, which also hides the
        // overlay until a chest screen is open again.
        if (!isActive() || minecraft.player == null || minecraft.gameMode == null
                || !(minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || !(screen.getMenu() instanceof ChestMenu)) {
            trackedScreen = null;
            buttonSlot = NO_SLOT;
            return;
        }

        long now = System.currentTimeMillis();
        // Compared by identity: a new screen object restarts the settle delay.
        if (screen != trackedScreen) {
            trackedScreen = screen;
            screenOpenedAt = now;
        }

        AbstractContainerMenu menu = screen.getMenu();
        // Searched again every tick, because the container contents can change while the screen
        // stays open.
        buttonSlot = findButton(menu, minecraft.player.getInventory());
        // When auto click is off, only the lookup above runs, so the overlay still knows where the
        // button is.
        if (buttonSlot == NO_SLOT || !autoClickSetting.isEnabled() || remainingMillis(now) > 0L)
            return;
        // A pickup click made while an item is on the cursor would act on that item too, so the
        // click waits until the cursor is empty.
        if (now - screenOpenedAt < OPEN_SETTLE_MS || !menu.getCarried().isEmpty())
            return;

        minecraft.gameMode.handleContainerInput(menu.containerId, buttonSlot, LEFT_BUTTON, ContainerInput.PICKUP, minecraft.player);
        // Also set here, so the next tick already sees a running cooldown and does not click
        // again.
        cooldownStart = now;
    }

    public void renderOverlay() {
        if (!isActive() || !overlaySetting.isEnabled() || buttonSlot == NO_SLOT
                || mc.player == null || !(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || screen != trackedScreen)
            return;
        AbstractContainerMenu menu = screen.getMenu();
        // buttonSlot comes from the last tick, so it is checked against the current menu size
        // before use.
        if (buttonSlot >= menu.slots.size())
            return;
        long remaining = remainingMillis(System.currentTimeMillis());
        if (remaining <= 0L)
            return;

        Slot slot = menu.slots.get(buttonSlot);
        HandledScreenAccessor accessor = (HandledScreenAccessor) screen;
        float slotX = accessor.getX() + slot.x;
        float slotY = accessor.getY() + slot.y;
        // Proportional to the share of the cooldown still left. With a 15 s cooldown and 10800 ms
        // remaining, 16 * 10800 / 15000 = 11.52 pixels, drawn upward from the bottom edge of the
        // slot.
        float fillHeight = SLOT_SIZE * ((float) remaining / cooldownMillis());

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont font = Fonts.BOLD.getFont(TIMER_FONT_SIZE);
        String text = secondsText(remaining);
        // Centers the countdown in the 16-pixel slot on both axes.
        float textX = slotX + (SLOT_SIZE - font.width(text)) / 2f;
        float textY = slotY + (SLOT_SIZE - font.height()) / 2f;

        // A batch is opened only when none is already recording, so a caller's batch is neither
        // nested nor ended early. The finally block closes whatever this method opened, even if
        // drawing throws.
        boolean ownBatch = !GuiBatchRenderer.isRecording();
        ShapeRenderer.beginGui();
        if (ownBatch)
            GuiBatchRenderer.begin();
        try {
            RenderContext context = RenderContext.of(0, 0, 0f);
            context.drawRoundedRect(slotX, slotY + SLOT_SIZE - fillHeight, SLOT_SIZE, fillHeight,
                    RadiusFactory.all(RadiusRole.CHIP), theme.getColor().mulAlpha(FILL_ALPHA));
            // The dark copy, offset by half a pixel, is drawn first so the themed white text lands
            // on top of it as a shadow.
            context.drawText(font, text, textX + SHADOW_OFFSET, textY + SHADOW_OFFSET, SHADOW_COLOR);
            context.drawText(font, text, textX, textY, theme.getWhite());
        } finally {
            if (ownBatch)
                GuiBatchRenderer.end();
            ShapeRenderer.endGui();
        }
    }

    private long remainingMillis(long now) {
        // No cooldown applies before any reissue click has been seen.
        if (cooldownStart == NOT_STARTED)
            return 0L;
        // Clamped at zero once the cooldown is over. Because cooldownMillis reads the setting on
        // every call, changing the setting moves the end of a running cooldown.
        return Math.max(0L, cooldownStart + cooldownMillis() - now);
    }

    private long cooldownMillis() {
        // Converts the seconds setting to rounded milliseconds, so 15 becomes 15000.
        return Math.round(cooldownSetting.getCurrent() * MILLIS_PER_SECOND);
    }

    private String secondsText(long remainingMillis) {
        // Ceiling division: 10800 ms shows 11, and the last partial second shows 1 rather than 0.
        int seconds = (int) ((remainingMillis + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND);
        if (seconds != shownSeconds) {
            shownSeconds = seconds;
            shownText = String.valueOf(seconds);
        }
        return shownText;
    }

    private static int findButton(AbstractContainerMenu menu, Inventory playerInventory) {
        for (Slot slot : menu.slots) {
            // Slots backed by the player's own inventory are skipped, so a clock the player
            // carries is never taken for the button. The first match in menu order wins, and its
            // menu index is returned for clicking.
            if (slot.container != playerInventory && isReissueButton(slot.getItem()))
                return slot.index;
        }
        return NO_SLOT;
    }

    private static boolean isReissueButton(ItemStack stack) {
        // Only clocks qualify. The hover name is checked first, and the lore lines only if the
        // name has no marker.
        if (!stack.is(Items.CLOCK))
            return false;
        if (hasMarker(stack.getHoverName()))
            return true;
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null)
            return false;
        for (Component line : lore.lines()) {
            if (hasMarker(line))
                return true;
        }
        return false;
    }

    private static boolean hasMarker(Component component) {
        // Formatting codes are stripped before lowercasing, so styled or mixed-case labels still
        // match.
        String text = FORMATTING.matcher(component.getString()).replaceAll("").toLowerCase(Locale.ROOT);
        for (String marker : BUTTON_MARKERS) {
            if (text.contains(marker))
                return true;
        }
        return false;
    }
}
