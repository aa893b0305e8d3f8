/*
 * An enabled-by-default module that starts the Discord rich presence client when turned on and
 * stops it when turned off. It holds four toggles for what the presence may show.
 */
package evo.systems.base.modules.impl.misc;

import evo.systems.base.discord.DiscordRpcClient;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;

@ModuleInfo(
        name = "Discord RPC",
        category = Category.MISC,
        description = "Shows what you are playing on your Discord profile"
)
public final class DiscordRPCModule extends evo.systems.base.modules.Module {

    public static final DiscordRPCModule INSTANCE = new DiscordRPCModule();

    private final BooleanSetting showServer = (BooleanSetting) new BooleanSetting("Show Server", true)
            .description("Show the address of the server you are playing on");

    private final BooleanSetting showWorld = (BooleanSetting) new BooleanSetting("Show World", true)
            .description("Show the world name and the dimension you are in");

    private final BooleanSetting showHead = (BooleanSetting) new BooleanSetting("Skin Head", true)
            .description("Show the head of your skin next to the client icon");

    private final BooleanSetting showElapsed = (BooleanSetting) new BooleanSetting("Elapsed Time", true)
            .description("Show how long the session has been running");

    private DiscordRPCModule() {
        // Marks the module as on from construction, so the presence is on by default.
        super.setToggled(true);
    }

    /**
     * Read-only views of the four toggles, for public callers that build the presence.
     */
    public boolean showsServer() {
        return showServer.isEnabled();
    }

    public boolean showsWorld() {
        return showWorld.isEnabled();
    }

    public boolean showsHead() {
        return showHead.isEnabled();
    }

    public boolean showsElapsed() {
        return showElapsed.isEnabled();
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Each enable starts the shared client and each disable stops it, after the base class has
        // handled the toggle.
        DiscordRpcClient.getInstance().start();
    }

    @Override
    public void onDisable() {
        super.onDisable();
        DiscordRpcClient.getInstance().stop();
    }

}
