/*
 * Reports the sprint key as held whenever the module is enabled, so code that asks holds can treat
 * sprint as always pressed.
 */
package evo.systems.base.modules.impl.misc;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

@ModuleInfo(name = "AutoSprint", category = Category.MISC, description = "Keeps the sprint key held so you sprint whenever the game allows it")
public final class AutoSprintModule extends evo.systems.base.modules.Module {

    private AutoSprintModule() {
    }

    public static final AutoSprintModule INSTANCE = new AutoSprintModule();

    public boolean holds(KeyMapping mapping) {
        if (!isEnabled())
            return false;
        Options options = Minecraft.getInstance().options;
        // Null options give false instead of a dereference, and any key mapping other than sprint
        // also returns false.
        return options != null && mapping == options.keySprint;
    }
}
