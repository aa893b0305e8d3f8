/*
 * Binds the generic choice list in ChoiceRowBase to a ModeSetting. The options are the setting's
 * values, the active option is found by identity with the current value, and choosing an option
 * sets it and plays the dropdown sound. While the list is expanded, typed letters also jump to the
 * next value whose name starts with that letter, cycling past the current one.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.systems.base.modules.settings.ModeSetting;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DropdownRow extends ChoiceRowBase<ModeSetting.Value> {
    private final ModeSetting setting;

    private static final String ICON_GLYPH = "K";

    @Override
    protected List<ModeSetting.Value> options() { return setting.getValues(); }

    @Override
    protected String optionName(ModeSetting.Value option) { return option.getName(); }

    @Override
    protected String optionDescription(ModeSetting.Value option) { return option.getDescription(); }

    /**
     * Compared by reference, so only the exact instance stored in the setting counts as active.
     */
    @Override
    protected boolean isOptionActive(ModeSetting.Value option) { return option == setting.getValue(); }

    @Override
    protected void chooseOption(ModeSetting.Value option) {
        setting.setValue(option);
        playToggleSound();
    }

    @Override
    protected String headerText() { return setting.get(); }

    @Override
    protected String iconGlyph() { return ICON_GLYPH; }

    @Override
    protected String settingName() { return setting.getName(); }

    @Override
    protected void playToggleSound() {
        if (Evolution.getInstance().getSoundManager() != null)
            Evolution.getInstance().getSoundManager().playDropdown();
    }

    /**
     * The search starts just after the current value and wraps around, so pressing the same letter
     * repeatedly cycles through matches. With values Fast, Smooth and Soft and Smooth current,
     * typing s selects Soft; typing s again wraps past Fast to Smooth.
     */
    @Override
    public boolean charTyped(char typedChar, int keyCode) {
        if (!isExpanded()) return false;

        char target = Character.toLowerCase(typedChar);
        List<ModeSetting.Value> values = setting.getValues();
        // If the current value is not in the list, indexOf returns -1 and the search starts at
        // index 0.
        int start = values.indexOf(setting.getValue()) + 1;

        // An empty list skips the loop and reports the key as unhandled.
        for (int offset = 0; offset < values.size(); offset++) {
            int index = (start + offset) % values.size();
            ModeSetting.Value candidate = values.get(index);
            String name = candidate.getName();
            // Empty names are skipped so charAt(0) never fails, and matching ignores case.
            if (name.isEmpty() || Character.toLowerCase(name.charAt(0)) != target) continue;

            setting.setValue(candidate);
            scrollToOption(index);
            if (Evolution.getInstance().getSoundManager() != null)
                Evolution.getInstance().getSoundManager().playClick();
            return true;
        }

        // Returning false when collapsed or when nothing matches lets other handlers receive the
        // key.
        return false;
    }

    @Override
    public boolean isVisible() { return setting.getVisible().get(); }
}
