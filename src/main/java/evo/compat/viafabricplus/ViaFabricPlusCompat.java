/*
 * Replaces ViaFabricPlus's own screens with this package's screens whenever a screen is about to
 * open, but only when that mod is present. initialize checks the loader once and registers the
 * single listener instance. Each ScreenEvent then runs restyle, which maps a recognised VFP screen
 * to its replacement, keeping the previous screen as the parent, or returns null so the event is
 * left unchanged.
 */
package evo.compat.viafabricplus;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;
import com.viaversion.viafabricplus.screen.impl.SettingsScreen;
import com.viaversion.viafabricplus.screen.impl.ViaFabricPlusScreen;

import evo.mixin.PerServerVersionScreenAccessor;
import evo.systems.base.events.impl.other.ScreenEvent;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

/**
 * Restyles ViaFabricPlus's screens with Evo's own surface. On each {@link ScreenEvent}, VFP's main,
 * settings and per-server screens are swapped for {@link PerServerVersionScreen} and
 * {@link VfpSettingsScreen}, with the per-server selection callbacks still wired back into VFP's state.
 */
public final class ViaFabricPlusCompat {

    private static final String VIA_MOD_ID = "viafabricplus";
    private static final ViaFabricPlusCompat INSTANCE = new ViaFabricPlusCompat();
    private static boolean available;

    private ViaFabricPlusCompat() { }

    /**
     * Registers the screen swap listener when ViaFabricPlus is loaded.
     */
    public static void initialize() {
        available = FabricLoader.getInstance().isModLoaded(VIA_MOD_ID);
        // Registration depends on the mod check, so the listener that references VFP classes is
        // never registered without the mod.
        if (available) {
            EventManager.register(INSTANCE);
        }
    }

    @EventTarget
    public void onSetScreen(final ScreenEvent event) {
        final Screen replacement = restyle(event.getScreen());
        if (replacement != null) {
            event.setScreen(replacement);
        }
    }

    private static Screen restyle(final Screen screen) {
        if (screen instanceof ViaFabricPlusScreen main) {
            return new PerServerVersionScreen(main.prevScreen);
        }
        if (screen instanceof SettingsScreen settings) {
            return new VfpSettingsScreen(settings.prevScreen);
        }
        // Fully qualified because this package has its own class named PerServerVersionScreen. The
        // accessor cast exposes VFP's stored selection consumer and supplier, so a choice made in
        // the replacement still flows back into VFP's state.
        if (screen instanceof com.viaversion.viafabricplus.screen.impl.PerServerVersionScreen perServer) {
            final PerServerVersionScreenAccessor state = (PerServerVersionScreenAccessor) perServer;
            return new PerServerVersionScreen(perServer.prevScreen, state.evo$selectionConsumer(), state.evo$selectionSupplier());
        }
        return null;
    }

}
