/*
 * Singleton listener that install registers with EventManager. It keeps the simple class name of
 * the screen from the latest ScreenEvent and logs GUI and MODULE debug lines for screen changes
 * and module toggles. Until a screen event arrives, currentScreen reads "none".
 */
package evo.systems.base.log;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.ModuleToggleEvent;
import evo.systems.base.events.impl.other.ScreenEvent;

import net.minecraft.client.gui.screens.Screen;

/*
 * UI context for crash traces: tracks the current screen and logs screen changes and
 * module toggles.
 */
public final class LogState {

    private static final LogState INSTANCE = new LogState();

    private static final String NO_SCREEN = "none";
    private static final String SCREEN_TEMPLATE = "screen {}";
    private static final String MODULE_TEMPLATE = "module {} {}";
    private static final String STATE_ON = "on";
    private static final String STATE_OFF = "off";

    /**
     * Static and volatile because it is written from event handlers and read from other threads,
     * such as the exit trace's shutdown hook.
     */
    private static volatile String currentScreen = NO_SCREEN;

    private LogState() {
    }

    static void install() {
        EventManager.register(INSTANCE);
    }

    public static String currentScreen() {
        return currentScreen;
    }

    @EventTarget
    public void onSetScreen(ScreenEvent event) {
        Screen screen = event.getScreen();
        // Only the simple class name is kept, so same-named screens in different packages look
        // identical, and an anonymous screen class gives an empty name.
        String now = screen == null
                ? NO_SCREEN
                : screen.getClass().getSimpleName();
        // Repeated events for the same screen type are dropped, so the debug log records only
        // changes.
        if (now.equals(currentScreen)) {
            return;
        }
        currentScreen = now;
        EvoLog.debug(LogCategory.GUI, SCREEN_TEMPLATE, now);
    }

    @EventTarget
    public void onModuleToggle(ModuleToggleEvent event) {
        EvoLog.debug(LogCategory.MODULE, MODULE_TEMPLATE,
                event.getModule().getName(),
                event.isEnabled() ? STATE_ON : STATE_OFF);
    }
}
