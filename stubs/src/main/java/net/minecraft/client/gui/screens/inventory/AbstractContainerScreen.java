// Stand-in for the host's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen showing a container menu's slots. */
public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu) {
        this.menu = menu;
    }

    /** Centres the container's image on the screen. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDoubleClick) {
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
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
