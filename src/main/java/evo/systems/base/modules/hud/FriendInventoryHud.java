/*
 * Draws a HUD panel of one pinned friend's shared inventory, or a small hint box when nobody is
 * pinned. Each frame, render calls smoothing.beginFrame first. It then reads the pinned name, its
 * snapshot and its view state from InventoryShareService and computes a target panel size, which
 * applySize eases towards. Finally it draws a header with a status line, an optional health row
 * through HealthBar, and the slot grid. Slot numbers follow the snapshot's indexing: 0–8 hotbar,
 * 9–35 storage, 36–39 armour and 40 offhand.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Theme;
import evo.systems.social.InventoryShareService;
import evo.util.MouseUtil;
import evo.util.color.Color;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Shows the pinned friend's shared inventory: armour, offhand, the 27 storage slots and the hotbar.
 *
 * <p>The pinned friend and their snapshot are read from {@link InventoryShareService}. With nothing
 * pinned it shows a short hint instead.
 */
public class FriendInventoryHud extends HudElement {

    /**
     * The slot pitch is SLOT_SIZE + SLOT_GAP = 19, so nine columns span 9 × 19 − 1 = 170 pixels,
     * with no trailing gap.
     */
    private static final float SLOT_SIZE = 18F;
    private static final float SLOT_GAP = 1F;
    private static final float ITEM_SIZE = 16F;
    /**
     * Items are drawn at 16 pixels and scaled by 16 / 20 = 0.8, so each one appears 12.8 pixels
     * wide inside an 18-pixel slot.
     */
    private static final float ITEM_SCALE = ITEM_SIZE / 20F;
    private static final float ROW_GAP = 4F;
    private static final float HEALTH_BAR_HEIGHT = 3F;
    private static final float HEALTH_BAR_GAP = 2F;
    /**
     * Minimum width of the hint box; renderPlaceholder widens it only when the hint text plus
     * padding is longer.
     */
    private static final float PLACEHOLDER_WIDTH = 116F;
    /**
     * Mixed into the status text when the view is READY and the friend is online.
     */
    private static final Color ONLINE = new Color(88, 194, 125, 255);

    private final SmoothSize smoothing = new SmoothSize();
    /**
     * Eased size carried between frames; both fields start at 0 and are fed back into smoothing on
     * every applySize call.
     */
    private float animWidth;
    private float animHeight;

    public FriendInventoryHud(String id, float startX, float startY, float width, float height,
                              float marginX, float marginY, HudElement.Align defaultAlign) {
        super(id, startX, startY, width, height, marginX, marginY, defaultAlign);
    }

    @Override
    public void render(EvoGraphics graphics) {
        smoothing.beginFrame();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont title = Fonts.SEMIBOLD.getFont(6F);
        SizedFont meta = Fonts.MEDIUM.getFont(5F);

        // A null pin returns early with the hint box, so the snapshot and state are only looked up
        // for a pinned name.
        String name = InventoryShareService.pinned();
        if (name == null) {
            renderPlaceholder(graphics, theme, title, meta);
            return;
        }

        // The snapshot may be null, and every later use checks for that; then all slots draw empty
        // and the health row is left out.
        InventoryShareService.Snapshot snapshot = InventoryShareService.snapshotOf(name);
        InventoryShareService.ViewState state = InventoryShareService.stateOf(name);

        float pad = 5F;
        float slotStep = SLOT_SIZE + SLOT_GAP;
        float contentWidth = 9F * slotStep - SLOT_GAP;
        float headerHeight = title.height() + 4F;
        // Text height, gap, bar and a row gap are added only when the snapshot reports health;
        // otherwise this is 0, which also gates renderHealth below.
        float healthHeight = (snapshot != null && snapshot.hasHealth())
                ? meta.height() + HEALTH_BAR_GAP + HEALTH_BAR_HEIGHT + ROW_GAP
                : 0F;
        // Armour and offhand row, three storage rows and the hotbar, with the gaps between them.
        float contentHeight = headerHeight + healthHeight
                + SLOT_SIZE + ROW_GAP
                + 3F * slotStep - SLOT_GAP + ROW_GAP
                + SLOT_SIZE;

        // Padding of 5 on each side, so the target width is 170 + 10 = 180.
        applySize(contentWidth + pad * 2F, contentHeight + pad * 2F);
        HudStyle.surface(graphics, x, y, width, height, RadiusFactory.uniform(4F), Color.WHITE);

        float contentX = x + pad;
        float contentY = y + pad;
        graphics.drawText(title, name, contentX, contentY, theme.getWhite());

        String status = statusLine(state, snapshot, name);
        // Right-aligns the status so that its end meets the right edge of the content.
        float statusRight = contentX + contentWidth - meta.width(status);
        graphics.drawText(meta, status, statusRight, contentY + 1F,
                state == InventoryShareService.ViewState.READY && InventoryShareService.isOnline(name)
                        ? theme.getGrayLight().mix(ONLINE, 0.45F)
                        : theme.getGrayLight());

        // Slot rows start below the header and, when present, the health row.
        float rowY = contentY + headerHeight + healthHeight;

        if (healthHeight > 0F) {
            renderHealth(graphics, theme, meta, contentX, contentY + headerHeight, contentWidth,
                    snapshot);
        }

        // Armour (slots 39 down to 36) and the offhand (slot 40) on one row.
        for (int column = 0; column < 4; column++) {
            // Column 0 takes slot 39 and column 3 takes slot 36; the offhand skips column 4 and
            // sits in column 5, leaving a one-slot gap.
            drawSlot(graphics, theme, contentX + column * slotStep, rowY,
                    stackAt(snapshot, 39 - column), false);
        }
        drawSlot(graphics, theme, contentX + 5F * slotStep, rowY, stackAt(snapshot, 40), false);
        rowY += SLOT_SIZE + ROW_GAP;

        for (int slot = 9; slot < 36; slot++) {
            int offset = slot - 9;
            // Storage slots 9–35 fill a 9 × 3 grid: slot 20 has offset 11, so it lands in column
            // 2, row 1.
            drawSlot(graphics, theme, contentX + (offset % 9) * slotStep,
                    rowY + (offset / 9) * slotStep, stackAt(snapshot, slot), false);
        }
        // Advances past three storage rows (3 × 19 − 1 = 56) plus one row gap.
        rowY += 3F * slotStep - SLOT_GAP + ROW_GAP;

        // The hotbar, with the selected slot highlighted.
        for (int column = 0; column < 9; column++) {
            // Hotbar slot numbers equal their column; the highlight needs a non-null snapshot
            // whose selected index matches.
            drawSlot(graphics, theme, contentX + column * slotStep, rowY, stackAt(snapshot, column),
                    snapshot != null && snapshot.selected() == column);
        }
    }

    private void renderHealth(EvoGraphics graphics, Theme theme, SizedFont meta, float x, float y,
                              float width, InventoryShareService.Snapshot snapshot) {
        // Called only with a non-null snapshot that has health, so the snapshot is not checked
        // again; each text piece's x is the width of the text drawn before it.
        String health = HealthBar.format(snapshot.health());
        String max = " / " + HealthBar.format(snapshot.maxHealth());
        String absorption = snapshot.absorption() > 0F
                ? "  +" + HealthBar.format(snapshot.absorption())
                : "";

        graphics.drawText(meta, health, x, y,
                HealthBar.healthColor(snapshot.health(), snapshot.maxHealth()));
        graphics.drawText(meta, max, x + meta.width(health), y, theme.getGrayLight());
        // The absorption text is drawn only when absorption is positive, because the string is
        // empty otherwise.
        if (!absorption.isEmpty()) {
            graphics.drawText(meta, absorption, x + meta.width(health + max), y,
                    HealthBar.ABSORPTION);
        }

        // The bar sits under the text line, spans the full content width and is drawn at full
        // opacity.
        HealthBar.draw(graphics, x, y + meta.height() + HEALTH_BAR_GAP, width, HEALTH_BAR_HEIGHT,
                snapshot.health(), snapshot.maxHealth(), snapshot.absorption(), theme, 1F);
    }

    /** Eases the box towards the given size. */
    private void applySize(float targetWidth, float targetHeight) {
        // The results are kept for the next frame and copied into the element's width and height,
        // which the surface call then uses.
        animWidth = smoothing.width(animWidth, targetWidth);
        animHeight = smoothing.width(animHeight, targetHeight);
        width = animWidth;
        height = animHeight;
    }

    private void renderPlaceholder(EvoGraphics graphics, Theme theme, SizedFont title, SizedFont meta) {
        String heading = "Friend inventory";
        String hint = "Pin a friend in the Friends tab";
        float pad = 5F;
        // For example, a hint measuring 120 gives a box 130 wide; a shorter hint keeps the width
        // at 116.
        float boxWidth = Math.max(PLACEHOLDER_WIDTH, meta.width(hint) + pad * 2F);
        // Heading, hint, a 3-pixel gap between them, and padding above and below.
        float boxHeight = title.height() + meta.height() + 3F + pad * 2F;

        applySize(boxWidth, boxHeight);
        HudStyle.surface(graphics, x, y, width, height, RadiusFactory.uniform(4F), Color.WHITE);
        graphics.drawText(title, heading, x + pad, y + pad, theme.getWhite());
        graphics.drawText(meta, hint, x + pad, y + pad + title.height() + 3F, theme.getGrayLight());
    }

    private String statusLine(InventoryShareService.ViewState state,
                              InventoryShareService.Snapshot snapshot, String name) {
        // The state must be non-null, because switching on a null enum throws
        // NullPointerException; READY with no snapshot passes an age timestamp of 0.
        return switch (state) {
            case READY -> InventoryShareService.describeAge(
                    snapshot == null ? 0L : snapshot.at());
            case WAITING -> "waiting";
            case LOADING -> "loading";
            case DENIED, FAILED -> {
                String message = InventoryShareService.messageOf(name);
                // Lower-cased with Locale.ROOT so the result does not depend on the default
                // locale; a missing message falls back to "unavailable".
                yield message == null ? "unavailable" : message.toLowerCase(Locale.ROOT);
            }
        };
    }

    private ItemStack stackAt(InventoryShareService.Snapshot snapshot, int slot) {
        // A null snapshot yields ItemStack.EMPTY, so drawSlot's isEmpty check skips drawing an
        // item.
        return snapshot == null ? ItemStack.EMPTY : snapshot.slot(slot);
    }

    /** Draws a slot background, stronger when selected, with the item scaled down over it. */
    private void drawSlot(EvoGraphics graphics, Theme theme, float slotX, float slotY,
                          ItemStack stack, boolean selected) {
        // The background is always drawn, even for an empty slot or hidden items; a selected slot
        // uses alpha 60 instead of 20.
        graphics.drawRoundedRect(slotX, slotY, SLOT_SIZE, SLOT_SIZE, RadiusFactory.uniform(3F),
                selected
                        ? theme.getColor().withAlpha(60)
                        : theme.getColor().withAlpha(20));

        // When hudItemsVisible is false, the items are hidden but the slot grid stays.
        if (stack.isEmpty() || !MouseUtil.hudItemsVisible()) {
            return;
        }

        // Push and pop confine the translate and scale to this one item, so later slots use
        // unscaled coordinates.
        graphics.pushMatrix();
        // Centres the scaled item inside the slot.
        graphics.pose().translate(slotX + 2.6F, slotY + 2.6F);
        // The translate offset is (18 − 12.8) / 2 = 2.6 on each axis; scaling comes after
        // translating, so that offset stays in slot pixels.
        graphics.pose().scale(ITEM_SCALE, ITEM_SCALE);
        graphics.item(stack, 0, 0);
        graphics.itemDecorations(Minecraft.getInstance().font, stack, 0, 0);
        graphics.popMatrix();
    }
}
