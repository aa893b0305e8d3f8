/*
 * Picks the icon-font glyph drawn for a module on its card, in search results and in its
 * notifications. Modules have no glyph of their own, so each shows its category's glyph.
 */
package evo.systems.base.modules;

public final class ModuleIcons {
    private ModuleIcons() {
    }

    public static String glyph(Module module) {
        return module.getCategory().getIcon();
    }
}
