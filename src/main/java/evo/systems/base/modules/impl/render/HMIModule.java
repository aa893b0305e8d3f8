/*
 * Module with no settings whose on/off state is read through the static active() shortcut.
 */
package evo.systems.base.modules.impl.render;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;

@ModuleInfo(name = "HMI", category = Category.RENDER, description = "Hold My Items hand animations")
public final class HMIModule extends evo.systems.base.modules.Module {

    public static final HMIModule INSTANCE = new HMIModule();

    private HMIModule() {
    }

    /**
     * Lets callers check the module without going through INSTANCE.
     */
    public static boolean active() {
        return INSTANCE.isEnabled();
    }
}
