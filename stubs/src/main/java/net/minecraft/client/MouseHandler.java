// Stand-in for the host's net.minecraft.client.MouseHandler: only what the mod calls (see README).
package net.minecraft.client;

/** The cursor position in window pixels, as the stand-in host last set it, and which buttons are held. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    /** The button held down since its press, or null. */
    private net.minecraft.client.input.MouseButtonInfo held;

    /**
     * A button event from the window: a press (action 1) holds the button down and a release (0) lets it go; both go to
     * the open screen at the cursor, in GUI units, or with no screen hold the game's key mappings on that button, a press
     * clicking them.
     */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        if (info.button() == 0) isLeftPressed = action == 1;
        else if (info.button() == 1) isRightPressed = action == 1;
        else if (info.button() == 2) isMiddlePressed = action == 1;
        held = action == 1 ? info : null;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen == null) {
            KeyMapping.set(info.button(), action == 1);
            if (action == 1) KeyMapping.click(info.button());
            return;
        }
        net.minecraft.client.input.MouseButtonEvent event = new net.minecraft.client.input.MouseButtonEvent(getScaledXPos(mc.getWindow()),
                getScaledYPos(mc.getWindow()), info);
        if (action == 1) screen.mouseClicked(event, false);
        else if (action == 0) screen.mouseReleased(event);
    }

    /**
     * The cursor moved to window pixels x, y; with a button held, the open screen is dragged by the move, in GUI units.
     * With no screen open the move turns the player.
     */
    public void onMove(long window, double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        double scale = mc.getWindow().getGuiScale();
        double dragX = (x - xpos) / scale;
        double dragY = (y - ypos) / scale;
        if (screen == null && mc.player != null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
            turnPlayer(0.0);
        }
        setPosition(x, y);
        if (screen != null && held != null) {
            screen.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(getScaledXPos(mc.getWindow()), getScaledYPos(mc.getWindow()), held),
                    dragX, dragY);
        }
    }

    private double accumulatedDX;
    private double accumulatedDY;
    /** The part of the turn the smooth (cinematic) camera still holds back. */
    private double smoothTurnX;
    private double smoothTurnY;

    /**
     * Turns the player by the moves gathered since the last turn, at the default sensitivity (a degree per 6.7 pixels);
     * the smooth camera turns by half of what it holds and keeps the rest for the next move.
     */
    private void turnPlayer(double movementTime) {
        Minecraft mc = Minecraft.getInstance();
        double dx = accumulatedDX, dy = accumulatedDY;
        if (mc.options.smoothCamera) {
            smoothTurnX += dx;
            smoothTurnY += dy;
            dx = smoothTurnX / 2.0;
            dy = smoothTurnY / 2.0;
            smoothTurnX -= dx;
            smoothTurnY -= dy;
        } else {
            smoothTurnX = 0.0;
            smoothTurnY = 0.0;
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        mc.player.turn(dx, dy);
    }

    /** A scroll from the window goes to the open screen at the cursor, in GUI units; with no screen it moves the hotbar's selection. */
    public void onScroll(long window, double horizontal, double vertical) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) screen.mouseScrolled(getScaledXPos(mc.getWindow()), getScaledYPos(mc.getWindow()), horizontal, vertical);
        else if (mc.player != null && vertical != 0.0) {
            net.minecraft.world.entity.player.Inventory inventory = mc.player.getInventory();
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(vertical), 9));
        }
    }

    /** The cursor's x in GUI units of the window, as the open screen gets it. */
    public double getScaledXPos(com.mojang.blaze3d.platform.Window window) {
        return xpos / window.getGuiScale();
    }

    public double getScaledYPos(com.mojang.blaze3d.platform.Window window) {
        return ypos / window.getGuiScale();
    }
    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public boolean isMiddlePressed() {
        return isMiddlePressed;
    }

    public boolean isRightPressed() {
        return isRightPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
