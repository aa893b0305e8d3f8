/*
 * Groups the cosmetics options: a cape toggle, a sync toggle, and buttons that call static actions
 * on `CapeCatalog`. Turning the module on or off switches `CosmeticManager` to match, before the
 * base class handles the change. The setting fields are public so other code can read them
 * directly.
 */
package evo.systems.base.modules.impl.cosmetics;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.cosmetic.CapeCatalog;
import evo.systems.cosmetic.CosmeticManager;

@ModuleInfo(
        name = "Cosmetics",
        description = "3D cosmetics and custom capes on players",
        category = Category.COSMETICS
)
public final class CosmeticsModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final CosmeticsModule INSTANCE = new CosmeticsModule();

    public final BooleanSetting capeSetting = (BooleanSetting) new BooleanSetting("Custom cape", true)
            .description("Show your equipped Evo cape");

    public final BooleanSetting syncSetting = (BooleanSetting) new BooleanSetting("Online sync", true)
            .description("Sync cosmetics with other Evo users");

    /**
     * Reads the cape toggle at click time and passes it to the reload.
     */
    public final ButtonSetting reloadSetting = (ButtonSetting) new ButtonSetting("Reload files", () -> CapeCatalog.reload(capeSetting.isEnabled()))
            .description("Reload cosmetics from the disk");

    public final ButtonSetting capeButtonSetting = (ButtonSetting) new ButtonSetting("Equip cape", CapeCatalog::equipCape)
            .description("Equip the selected cape");

    public final ButtonSetting demoSetting = (ButtonSetting) new ButtonSetting("Demo hat", CapeCatalog::equipDemo)
            .description("Equip a demo cosmetic hat");

    public final ButtonSetting clearSetting = (ButtonSetting) new ButtonSetting("Clear", CapeCatalog::clearSelf)
            .description("Unequip all cosmetics");

    public final ButtonSetting folderSetting = (ButtonSetting) new ButtonSetting("Open folder", CapeCatalog::openFolder)
            .description("Open the cosmetics folder");

    private CosmeticsModule() {
    }

    @Override
    public void onEnable() {
        // The manager is switched before the base `onEnable` runs; `onDisable` uses the same order
        // when turning it off.
        CosmeticManager.getInstance().setEnabled(true);
        super.onEnable();
    }

    @Override
    public void onDisable() {
        CosmeticManager.getInstance().setEnabled(false);
        super.onDisable();
    }

}
