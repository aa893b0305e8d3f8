/*
 * Holds the mini-games settings and opens the games table through MiniGameService, either from a
 * button or from a configurable key. The module switches itself on in its constructor. Other code
 * reads showsInvitePopups to decide whether to show friend invites.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.minigame.MiniGameService;

/**
 * Durak, chess and checkers against a bot, a friend or a random player.
 */
@ModuleInfo(
        name = "Mini Games",
        category = Category.MISC,
        description = "Durak, chess and checkers against a bot, friends or random players"
)
public final class MiniGamesModule extends evo.systems.base.modules.Module {

    public static final MiniGamesModule INSTANCE = new MiniGamesModule();

    /**
     * The button calls requestOpen with null, while the key handler calls openTable.
     */
    private final ButtonSetting openTable = new ButtonSetting("Open Games", () -> MiniGameService.requestOpen(null));
    private final KeyBindSetting openKey = (KeyBindSetting) new KeyBindSetting("Games Key", -1)
            .description("Key that opens the mini games table");
    private final BooleanSetting invitePopups = (BooleanSetting) new BooleanSetting("Invite Popups", true)
            .description("Show a popup when a friend invites you to a game");

    private MiniGamesModule() {
        super();
        // Calls the superclass setToggled directly, so the module is on from construction.
        super.setToggled(true);
    }

    public boolean showsInvitePopups() {
        return invitePopups.isEnabled();
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // -1 is both the default and the unbound value, so no key opens the table until one is
        // set.
        if (openKey.getKeyCode() == -1) {
            return;
        }
        // The table opens only when no other screen is showing.
        if (event.isKeyDown(openKey.getKeyCode()) && mc.gui.screen() == null) {
            MiniGameService.openTable();
        }
    }
}
