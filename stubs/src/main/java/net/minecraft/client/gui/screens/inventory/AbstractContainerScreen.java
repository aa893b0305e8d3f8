// Stand-in for the host's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen showing a container menu's slots. A frame draws the screen, then each active slot's stack at the
 * slot's place in the image, then the stack carried on the cursor and the hovered stack's tooltip. A click on a slot
 * picks up or places there, with Shift it moves the slot's stack to the other side.
 */
public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu) {
        this.menu = menu;
    }

    /** Centres the container's image on the screen. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** A client tick of the open container screen. */
    @Override
    public void tick() {
        super.tick();
    }

    /** The player closes the container, which closes the screen. */
    @Override
    public void onClose() {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) player.closeContainer();
        else super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        extractCarriedItem(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** The screen and its slots; slots are drawn in the image's own space, from its top left corner. */
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        extractSlots(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive()) extractSlot(graphics, slot, mouseX, mouseY);
        }
    }

    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        ItemStack stack = slot.getItem();
        int seed = slot.x + slot.y * imageWidth;
        if (slot.isFake()) {
            graphics.fakeItem(stack, slot.x, slot.y, seed);
        } else {
            graphics.item(stack, slot.x, slot.y, seed);
        }
        graphics.itemDecorations(font, stack, slot.x, slot.y);
    }

    /** The stack on the cursor, centred on it above everything else. */
    private void extractCarriedItem(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) return;
        graphics.nextStratum();
        graphics.item(carried, mouseX - 8, mouseY - 8);
        graphics.itemDecorations(font, carried, mouseX - 8, mouseY - 8);
    }

    /** The hovered slot's tooltip, while nothing is carried. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot == null || hoveredSlot.getItem().isEmpty() || !menu.getCarried().isEmpty()) return;
        graphics.setComponentTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem()), mouseX, mouseY);
    }

    protected java.util.List<net.minecraft.network.chat.Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDoubleClick) {
        if (super.mouseClicked(event, isDoubleClick)) return true;
        Slot slot = getHoveredSlot(event.x(), event.y());
        if (slot == null) return false;
        boolean shift = (event.modifiers() & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0;
        slotClicked(slot, slot.index, event.button(), shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    /** A click on a slot goes to the game mode, which applies it to the menu and sends it. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        return super.keyPressed(event);
    }

    /** The active slot under the mouse, each slot being 16 by 16 at its place in the image; null if none. */
    protected net.minecraft.world.inventory.Slot getHoveredSlot(double mouseX, double mouseY) {
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x;
            double y = mouseY - topPos - slot.y;
            if (slot.isActive() && x >= 0 && x < 16 && y >= 0 && y < 16) return slot;
        }
        return null;
    }
    public T getMenu() {
        return menu;
    }
}
