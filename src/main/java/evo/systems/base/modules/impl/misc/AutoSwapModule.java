/*
 * Swaps the offhand between two chosen kinds of item with one key: spheres, which are player heads
 * with a custom name or lore, and totems, called talismans here. It then shows an animated card of
 * what went in. A key press picks the target slot and starts a small state machine, and the client
 * tick handler advances it one step at a time, two ticks apart. Hotbar items are swapped by
 * selecting the slot, sending the swap-hands action and restoring the old selection;
 * main-inventory items are swapped by clicking inside an opened inventory screen. The last name
 * seen for each kind steers which item is picked next.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.SurfaceKind;
import evo.render.anim.EasingCurve;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.theme.Theme;
import evo.util.MouseUtil;
import evo.util.color.Color;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@ModuleInfo(
        name = "AutoSwap",
        description = "Swaps the offhand between two chosen items with one key: sphere, talisman or two of a kind",
        category = Category.MISC,
        restrictedOn = ServerRestriction.HOLYWORLD
)
public final class AutoSwapModule extends evo.systems.base.modules.Module {

    // Swap button that targets the offhand slot.
    private static final int OFFHAND_BUTTON = 40;
    /**
     * The hotbar is inventory indices 0–8 and the main storage is 9–35; find scans the half-open
     * range between two of these bounds.
     */
    private static final int HOTBAR_SIZE = 9;
    private static final int MAIN_INVENTORY_END = 36;
    /**
     * Every advance waits this many ticks, so each step reaches the game on a later tick than the
     * one before it.
     */
    private static final int STEP_DELAY_TICKS = 2;

    // How well a candidate fits as the next item for the offhand.
    private static final int RANK_NAME_MATCH = 3; // same display name as the one remembered
    private static final int RANK_PREFERRED = 2; //  a sphere, or a talisman with a custom name
    private static final int RANK_PLAIN = 1; //  a talisman without a custom name
    private static final int RANK_SAME_AS_HELD = 0; //  must not be swapped back in: swapping the offhand then moves nothing

    private static final String SPHERE = "Sphere";
    private static final String TALISMAN = "Talisman";
    private static final int NOT_FOUND = -1;

    // Display name with every formatting code stripped.
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");

    private static final long CARD_IN_MS = 220L;
    private static final long CARD_HOLD_MS = 1400L;
    private static final long CARD_OUT_MS = 280L;
    /**
     * 220 + 1400 + 280 = 1900 ms from showCard until the card is dropped.
     */
    private static final long CARD_LIFETIME_MS = CARD_IN_MS + CARD_HOLD_MS + CARD_OUT_MS;

    private static final float CARD_HEIGHT = 24F;
    private static final float CARD_PAD = 6F;
    private static final float CARD_GAP = 5F;
    private static final float CARD_BOTTOM_OFFSET = 62F;
    private static final float CARD_RADIUS = 7F;
    private static final float CARD_RISE = 10F; // slides up `CARD_RISE` pt on the way in
    private static final float CARD_START_SCALE = 0.82F; // Eases from this to 1

    private static final float ICON_SIZE = 16F;
    private static final float ITEM_PIXELS = 16F;
    private static final float NAME_FONT = 7F;
    private static final float CAPTION_FONT = 5.5F;
    private static final float CAPTION_GAP = 1.5F;
    private static final float SURFACE_ALPHA = 0.9F;
    private static final float BORDER_THICKNESS = 1F;
    private static final float BORDER_ALPHA = 0.55F;

    private static final long PULSE_MS = 520L;
    private static final float PULSE_START_RADIUS = CARD_RADIUS;
    private static final float PULSE_END_RADIUS = 17F;
    private static final float PULSE_THICKNESS = 1.6F;

    private static final float GLOSS_PERIOD = 1F;
    private static final float GLOSS_SIGMA = 0.18F;
    private static final int GLOSS_ALPHA = 90;

    private static final int TALISMAN_RGB = 0xFFC94A;
    private static final String CAPTION = "Moved to offhand";

    private final KeyBindSetting swapKey = (KeyBindSetting) new KeyBindSetting("Swap key")
            .description("Press to swap the offhand between the first and the second item");

    private final ModeSetting firstSetting = (ModeSetting) new ModeSetting("First item", SPHERE, TALISMAN)
            .description("Item that goes into the offhand first");

    private final ModeSetting secondSetting = (ModeSetting) new ModeSetting("Second item", TALISMAN, SPHERE)
            .description("Item it swaps with; pick the same type to swap between two spheres or two talismans");

    private final BooleanSetting cardSetting = (BooleanSetting) new BooleanSetting("Swap card", true)
            .description("Animated card showing what went into the offhand");

    // Name of the last sphere/talisman seen in the offhand; keeps swapping to the same one.
    private String lastSphereName;
    private String lastTalismanName;

    /**
     * Card state, written by showCard at swap time and read by onHudRender; an empty cardStack
     * means no card is shown.
     */
    private ItemStack cardStack = ItemStack.EMPTY;
    private String cardName = "";
    private boolean cardTalisman;
    private long cardStart;

    /**
     * Swap sequence state: step is the current state, waitTicks the ticks left before it runs,
     * targetSlot the inventory index being swapped in (NOT_FOUND while idle) and previousSlot the
     * hotbar selection to restore.
     */
    private Step step = Step.IDLE;
    private int waitTicks;
    private int targetSlot = NOT_FOUND;
    private int previousSlot;
    private boolean incomingTalisman;

    public static final AutoSwapModule INSTANCE = new AutoSwapModule();

    private AutoSwapModule() {
        // The tick handler is registered once for the singleton and fires whether or not the
        // module is on, which is why onClientTick checks isActive.
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
    }

    @Override
    public void onDisable() {
        super.onDisable();

        cardStack = ItemStack.EMPTY;

        // Only these steps have an inventory screen that this module opened; during OPEN_INVENTORY
        // it has not been opened yet.
        if (step.ownsInventoryScreen())
            closeInventoryScreen();

        reset();
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        int key = swapKey.getKeyCode();
        // A negative code means no key is bound; presses while a sequence is running are ignored,
        // so two swaps never interleave.
        if (key < 0 || !event.isKeyDown(key)) return;
        if (step != Step.IDLE) return;

        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        if (mc.gui.screen() != null) return; // one screen at a time: never toggle the inventory on top of ours

        ItemStack held = mc.player.getOffhandItem();

        boolean firstTalisman = firstSetting.is(TALISMAN);
        boolean secondTalisman = secondSetting.is(TALISMAN);
        // If the offhand already holds the first kind, the second kind is wanted, otherwise the
        // first. With Sphere and Talisman set and a sphere in hand, wantTalisman is true; with
        // Sphere and Sphere it stays false and the swap goes sphere to sphere.
        boolean wantTalisman = isKind(held, firstTalisman) ? secondTalisman : firstTalisman;

        // Name of the held item when it is of the wanted kind, so that exact item is never picked.
        String held_name = isKind(held, wantTalisman) ? nameOf(held) : null;
        String remembered = wantTalisman ? lastTalismanName : lastSphereName;
        Inventory inventory = mc.player.getInventory();

        // The hotbar is searched first because it needs no screen; a hit there uses the
        // select-and-swap path.
        int slot = find(inventory, 0, HOTBAR_SIZE, wantTalisman, remembered, held_name);
        Step open = Step.SELECT_SLOT;

        if (slot == NOT_FOUND) {
            // In creative the main inventory is not searched.
            if (mc.player.getAbilities().instabuild) return;

            slot = find(inventory, HOTBAR_SIZE, MAIN_INVENTORY_END, wantTalisman, remembered, held_name);
            open = Step.OPEN_INVENTORY;
        }

        if (slot == NOT_FOUND) return;

        // Stored before the swap, so the next press that wants this kind ranks this same item
        // first and brings it back.
        rememberLeaving(held);

        begin(slot, wantTalisman, open);
    }

    private void rememberLeaving(ItemStack held) {
        if (isSphere(held)) lastSphereName = nameOf(held);
        else if (isTalisman(held)) lastTalismanName = nameOf(held);
    }

    private void begin(int slot, boolean talisman, Step step) {
        targetSlot = slot;
        incomingTalisman = talisman;
        // Saved here so RESTORE_SLOT can put the player's selection back at the end of the hotbar
        // path.
        previousSlot = mc.player.getInventory().getSelectedSlot();
        this.step = step;
        waitTicks = 0;
    }

    private void onClientTick(Minecraft client) {
        if (step == Step.IDLE) return;

        // Aborts the sequence if the player is gone or the module is turned off midway.
        if (client.player == null || client.gameMode == null || !isActive()) {
            reset();
            return;
        }

        if (waitTicks > 0) {
            waitTicks--;
            return;
        }

        Inventory inventory = client.player.getInventory();

        switch (step) {
            case IDLE -> reset();
            case SELECT_SLOT -> {
                // Only selection is client-side; the offhand itself is exchanged by the packet below.
                inventory.setSelectedSlot(targetSlot);

                advance(Step.SWAP_HANDS);
            }
            case SWAP_HANDS -> {
                // The card is taken from the target slot before the packet, while that slot still
                // holds the incoming item.
                showCard(inventory.getItem(targetSlot));

                // SWAP_ITEM_WITH_OFFHAND exchanges the selected hotbar item with the offhand,
                // which is why SELECT_SLOT had to run one step earlier.
                client.player.connection.send(new ServerboundPlayerActionPacket(
                        ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN
                ));

                advance(Step.RESTORE_SLOT);
            }
            case RESTORE_SLOT -> {
                // Puts back the selection saved in begin; the sequence ends here.
                inventory.setSelectedSlot(previousSlot);
                reset();
            }
            case OPEN_INVENTORY -> {
                if (!(client.gui.screen() instanceof InventoryScreen))
                    client.gui.setScreen(new InventoryScreen(client.player));

                advance(Step.CLICK_SWAP);
            }
            case CLICK_SWAP -> {
                // Anyone could have closed our screen in the meantime; never click into theirs.
                if (!(client.gui.screen() instanceof InventoryScreen)) {
                    reset();
                    return;
                }

                showCard(inventory.getItem(targetSlot));

                // A SWAP click with button 40 exchanges the clicked slot with the offhand;
                // targetSlot is passed as the slot number in the player's inventory menu.
                client.gameMode.handleContainerInput(client.player.inventoryMenu.containerId, targetSlot, OFFHAND_BUTTON, ContainerInput.SWAP, client.player);

                advance(Step.CLOSE_INVENTORY);
            }
            case CLOSE_INVENTORY -> {
                closeInventoryScreen();
                reset();
            }
            default -> {
            }
        }
    }

    private void advance(Step next) {
        step = next;
        waitTicks = STEP_DELAY_TICKS;
    }

    private void reset() {
        // previousSlot and incomingTalisman are left as they are; begin overwrites them before
        // they are read again.
        step = Step.IDLE;
        waitTicks = 0;
        targetSlot = NOT_FOUND;
    }

    private void closeInventoryScreen() {
        if (mc.gui.screen() instanceof InventoryScreen) mc.gui.setScreen(null);
    }

    private void showCard(ItemStack stack) {
        // An empty slot leaves any earlier card untouched.
        if (stack.isEmpty()) return;

        // The stack is copied, so later changes to the inventory stack do not change what the card
        // shows; resetting cardStart replays the animation from the start.
        cardStack = stack.copy();
        cardName = nameOf(stack);
        cardTalisman = incomingTalisman;
        cardStart = System.currentTimeMillis();
    }

    // Picks the best-ranked item of the wanted kind; a remembered name match wins at once.
    private int find(Inventory inventory, int from, int to, boolean talisman, String remembered, String held) {
        int bestSlot = NOT_FOUND;
        int bestRank = RANK_SAME_AS_HELD;

        for (int slot = from; slot < to; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!isKind(stack, talisman)) continue;

            int rank = rank(stack, talisman, remembered, held);
            // A remembered name is the top rank, so the scan stops at the first one.
            if (rank == RANK_NAME_MATCH) return slot;

            if (rank > bestRank) {
                bestRank = rank;
                bestSlot = slot;
            }
        }

        return bestSlot;
    }

    private static int rank(ItemStack stack, boolean talisman, String remembered, String held) {
        String name = nameOf(stack);
        // The held check runs first, so an item whose name equals both the held name and the
        // remembered name still ranks 0.
        if (held != null && held.equals(name)) return RANK_SAME_AS_HELD;
        if (remembered != null && remembered.equals(name)) return RANK_NAME_MATCH;

        // Named talismans outrank plain totems.
        if (!talisman) return RANK_PREFERRED;
        return stack.has(DataComponents.CUSTOM_NAME) ? RANK_PREFERRED : RANK_PLAIN;
    }

    private static boolean isKind(ItemStack stack, boolean talisman) {
        return talisman ? isTalisman(stack) : isSphere(stack);
    }

    private static boolean isSphere(ItemStack stack) {
        // A player head counts as a sphere only with a custom name or lore, so plain heads are
        // ignored.
        return stack.is(Items.PLAYER_HEAD) && (stack.has(DataComponents.CUSTOM_NAME) || stack.has(DataComponents.LORE));
    }

    private static boolean isTalisman(ItemStack stack) {
        return stack.is(Items.TOTEM_OF_UNDYING);
    }

    private static String nameOf(ItemStack stack) {
        // Strips § codes from the hover name and trims, so "§6Gold §lOne " becomes "Gold One" and
        // names compare equal whatever their coloring.
        return FORMATTING.matcher(stack.getHoverName().getString()).replaceAll("").trim();
    }

    @EventTarget
    public void onHudRender(RenderHudEvent event) {
        // The card is drawn only while the setting is on and a swap has set cardStack.
        if (!cardSetting.isEnabled() || cardStack.isEmpty() || mc.player == null) return;

        long elapsed = System.currentTimeMillis() - cardStart;
        // Past 1900 ms the card is dropped for good, so later frames return at the empty check.
        if (elapsed >= CARD_LIFETIME_MS) {
            cardStack = ItemStack.EMPTY;
            return;
        }

        // 0 → 1 over the in-phase, hold at 1, then fade out while the card drifts up.
        float reveal;
        float enter;
        // In the in-phase, 110 ms elapsed gives a progress of 0.5. In the out-phase, enter grows
        // past 1 up to 1.4, which lifts the card by up to 4 pt (10 × −0.4).
        if (elapsed < CARD_IN_MS) {
            float progress = elapsed / (float) CARD_IN_MS;
            reveal = EasingCurve.CUBIC_OUT.ease(progress, 0F, 1F, 1F);
            enter = EasingCurve.BACK_OUT.ease(progress, 0F, 1F, 1F);
        } else if (elapsed < CARD_IN_MS + CARD_HOLD_MS) {
            reveal = 1F;
            enter = 1F;
        } else {
            float progress = (elapsed - CARD_IN_MS - CARD_HOLD_MS) / (float) CARD_OUT_MS;
            reveal = 1F - EasingCurve.CUBIC_OUT.ease(progress, 0F, 1F, 1F);
            enter = 1F + 0.4F * progress;
        }

        EvoGraphics graphics = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        // Talismans get a fixed gold accent. Other items take the theme color with its alpha bits
        // masked off, because argb adds the alpha later.
        int accent = cardTalisman ? TALISMAN_RGB : theme.getColor().getRGB() & 0xFFFFFF;

        // Measured per line: the caption's wider than the name for short items.
        SizedFont nameFont = Fonts.SEMIBOLD.getFont(NAME_FONT);
        SizedFont captionFont = Fonts.MEDIUM.getFont(CAPTION_FONT);

        float labelWidth = Math.max(nameFont.width(cardName), captionFont.width(CAPTION));
        // The width is 6 + 16 + 5 + labelWidth + 6, so 33 pt plus the wider text line.
        float cardWidth = CARD_PAD + ICON_SIZE + CARD_GAP + labelWidth + CARD_PAD;

        float screenWidth = mc.getWindow().getGuiScaledWidth();
        float screenHeight = mc.getWindow().getGuiScaledHeight();

        float left = (screenWidth - cardWidth) / 2F;
        // The card's bottom edge sits CARD_BOTTOM_OFFSET above the screen bottom once fully
        // entered; at enter 0 it is 10 pt lower.
        float top = screenHeight - CARD_BOTTOM_OFFSET - CARD_HEIGHT + CARD_RISE * (1F - enter);

        // Math.min keeps the out-phase growth of enter from enlarging the card: scale runs from
        // 0.82 to 1 during the in-phase and stays 1 after.
        float scale = CARD_START_SCALE + (1F - CARD_START_SCALE) * Math.min(1F, enter);

        // Grow and shrink around the card's own center, not the screen's.
        graphics.pushMatrix();
        graphics.pose().translate(left + cardWidth / 2F, top + CARD_HEIGHT / 2F);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-cardWidth / 2F, -CARD_HEIGHT / 2F);

        CornerRadii radii = CornerRadii.all(CARD_RADIUS);

        graphics.drawSurface(
                SurfaceKind.CARD, 0F, 0F, cardWidth, CARD_HEIGHT, radii,
                theme.getForegroundColor().mulAlpha(SURFACE_ALPHA * reveal)
        );

        graphics.drawRoundedBorder(
                0F, 0F, cardWidth, CARD_HEIGHT, BORDER_THICKNESS, radii,
                argb(accent, BORDER_ALPHA * reveal)
        );

        // The gloss runs only until the out-phase. Since GLOSS_PERIOD is 1, its position moves
        // once from -0.5 to 1.5 across the first 1620 ms.
        if (elapsed < CARD_IN_MS + CARD_HOLD_MS)
            graphics.drawGlossSweep(
                    0F, 0F, cardWidth, CARD_HEIGHT, radii,
                    2F * Mth.frac((float) elapsed / (CARD_IN_MS + CARD_HOLD_MS) / GLOSS_PERIOD) - 0.5F,
                    GLOSS_SIGMA, Color.WHITE.withAlpha(Math.round(GLOSS_ALPHA * reveal))
            );

        float iconCenterX = CARD_PAD + ICON_SIZE / 2F;
        float iconCenterY = CARD_HEIGHT / 2F;

        // A ring expands from the icon and fades out.
        if (elapsed < PULSE_MS) {
            // The ring grows from 7 to 17 pt over 520 ms while its alpha falls linearly to 0.
            float progress = elapsed / (float) PULSE_MS;

            float radius = Mth.lerp(EasingCurve.EXPO_OUT.ease(progress, 0F, 1F, 1F), PULSE_START_RADIUS, PULSE_END_RADIUS);
            graphics.drawRing(iconCenterX, iconCenterY, radius, PULSE_THICKNESS, 1F, argb(accent, (1F - progress) * reveal));
        }

        if (MouseUtil.hudItemsVisible()) {
            graphics.pushMatrix();

            float itemScale = ICON_SIZE / ITEM_PIXELS;
            graphics.pose().translate(CARD_PAD, iconCenterY - ICON_SIZE / 2F);
            graphics.pose().scale(itemScale, itemScale);

            graphics.item(cardStack, 0, 0);
            graphics.popMatrix();
        }

        // Name above caption, centered vertically as one block.
        float textX = CARD_PAD + ICON_SIZE + CARD_GAP;
        // The free height is split evenly above and below the stack of name, gap and caption.
        float textTop = (CARD_HEIGHT - (nameFont.height() + CAPTION_GAP + captionFont.height())) / 2F;

        graphics.drawText(nameFont, cardName, textX, textTop, argb(0xFFFFFF, reveal));
        graphics.drawText(captionFont, CAPTION, textX, textTop + nameFont.height() + CAPTION_GAP, argb(accent, reveal));

        graphics.popMatrix();
    }

    // Packs an RGB color with an alpha fraction into ARGB.
    private static int argb(int rgb, float alpha) {
        // For example, alpha 0.5 rounds to 128, giving 0x80 in the top byte; out-of-range
        // fractions are clamped to 0–255 first.
        return Mth.clamp(Math.round(alpha * 255F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private enum Step {
        IDLE,
        SELECT_SLOT,
        SWAP_HANDS,
        RESTORE_SLOT,
        OPEN_INVENTORY,
        CLICK_SWAP,
        CLOSE_INVENTORY;

        /**
         * True for the steps entered after this module opened the inventory screen, which
         * onDisable must then close.
         */
        boolean ownsInventoryScreen() {
            return this == CLICK_SWAP || this == CLOSE_INVENTORY;
        }
    }

}
