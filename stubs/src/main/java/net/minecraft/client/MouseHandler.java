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
        double scale = mc.getWindow().getGuiScale();
        net.minecraft.client.input.MouseButtonEvent event = new net.minecraft.client.input.MouseButtonEvent(xpos / scale, ypos / scale, info);
        if (action == 1) screen.mouseClicked(event, false);
        else if (action == 0) screen.mouseReleased(event);
    }

    /** Mouse movement not yet turned into a turn of the player, in window pixels. */
    private double accumulatedDX;
    private double accumulatedDY;

    /**
     * The cursor moved to window pixels x, y; with a button held, the open screen is dragged by the move, in GUI units.
     * With no screen open the move turns the player at once (the host gathers it and turns once a frame).
     */
    public void onMove(long window, double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        double scale = mc.getWindow().getGuiScale();
        if (screen != null && held != null) {
            screen.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(x / scale, y / scale, held), (x - xpos) / scale, (y - ypos) / scale);
        } else if (screen == null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
            turnPlayer(0.0);
        }
        setPosition(x, y);
    }

    /** Turns the player by the gathered movement, a unit a pixel (the host's scale at its default sensitivity, 0.5). */
    private void turnPlayer(double movementTime) {
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.turn(dx, dy);
    }

    /** A scroll from the window goes to the open screen at the cursor, in GUI units. */
    public void onScroll(long window, double horizontal, double vertical) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        double scale = mc.getWindow().getGuiScale();
        if (screen != null) screen.mouseScrolled(xpos / scale, ypos / scale, horizontal, vertical);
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
