// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.screen.impl.PerServerVersionScreen: only what the mod calls (see README).
package com.viaversion.viafabricplus.screen.impl;

import net.minecraft.client.gui.screens.Screen;

/** One of ViaFabricPlus's own screens; it remembers the screen it was opened from. */
public class PerServerVersionScreen extends Screen {
    public Screen prevScreen;

    private final java.util.function.Consumer<com.viaversion.viaversion.api.protocol.version.ProtocolVersion> selectionConsumer;
    private final java.util.function.Supplier<com.viaversion.viaversion.api.protocol.version.ProtocolVersion> selectionSupplier;

    public PerServerVersionScreen(Screen prevScreen,
                                  java.util.function.Consumer<com.viaversion.viaversion.api.protocol.version.ProtocolVersion> selectionConsumer,
                                  java.util.function.Supplier<com.viaversion.viaversion.api.protocol.version.ProtocolVersion> selectionSupplier) {
        this.prevScreen = prevScreen;
        this.selectionConsumer = selectionConsumer;
        this.selectionSupplier = selectionSupplier;
    }
}
