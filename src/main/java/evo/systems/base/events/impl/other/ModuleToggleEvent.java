/*
 * Posted each time a module is switched on or off, with the state it is switched to.
 */
package evo.systems.base.events.impl.other;

import evo.systems.base.modules.Module;

import lombok.Getter;

@Getter
public class ModuleToggleEvent {
    private final Module module;
    private final boolean enabled;

    public ModuleToggleEvent(Module module, boolean enabled) {
        this.module = module;
        this.enabled = enabled;
    }
}
