// Stand-in for the host's net.minecraft.client.input.MouseButtonEvent: only what the mod calls (see README).
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
