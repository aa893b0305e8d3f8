// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.screen.impl.SettingsScreen: only what the mod calls (see README).
package com.viaversion.viafabricplus.screen.impl;

import net.minecraft.client.gui.screens.Screen;

/** One of ViaFabricPlus's own screens; it remembers the screen it was opened from. */
public class SettingsScreen extends Screen {
    public Screen prevScreen;

    public SettingsScreen(Screen prevScreen) {
        this.prevScreen = prevScreen;
    }
}
