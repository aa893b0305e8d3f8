/*
 * Shows a MultiSelectSetting as a choice row whose options are the setting's boolean values.
 * Choosing an option flips it and plays a toggle sound for its new state, while opening or closing
 * the list plays the dropdown sound. The header summarises the selection as the first enabled
 * option's name plus a count of the others, and that string is cached between frames.
 */
package evo.systems.client.screens.menu.rows;

import evo.Evolution;
import evo.systems.base.modules.settings.MultiSelectSetting;

import java.util.List;

public class MultiSelectRow extends ChoiceRowBase<MultiSelectSetting.Value> {

    private static final String ICON_GLYPH = "E";
    private static final String EMPTY_LABEL = "----";
    private static final String OVERFLOW_PREFIX = " +";

    private final MultiSelectSetting setting;

    private MultiSelectSetting.Value summaryLead;
    /**
     * The starting count of -1 can never match a real count, so the first headerText call always
     * builds the summary.
     */
    private int summaryCount = -1;
    private String summary = EMPTY_LABEL;

    public MultiSelectRow(MultiSelectSetting setting) {
        this.setting = setting;
    }

    @Override
    protected List<MultiSelectSetting.Value> options() {
        return setting.getBooleanSettings();
    }

    @Override
    protected String optionName(MultiSelectSetting.Value option) {
        return option.getName();
    }

    @Override
    protected String optionDescription(MultiSelectSetting.Value option) {
        return option.getDescription();
    }

    @Override
    protected boolean isOptionActive(MultiSelectSetting.Value option) {
        return option.isEnabled();
    }

    @Override
    protected void chooseOption(MultiSelectSetting.Value option) {
        // Plays the toggle sound for the state after the flip, and only when a sound manager
        // exists.
        option.toggle();
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playToggle(option.isEnabled());
        }
    }

    @Override
    protected String headerText() {
        // Counts the enabled options and keeps the first one as the lead. The cached summary is
        // reused while both the count and the lead's identity stay the same. For example, three
        // enabled options led by X give "X +2", one gives just "X", and none gives EMPTY_LABEL.
        MultiSelectSetting.Value lead = null;
        int count = 0;
        List<MultiSelectSetting.Value> options = setting.getBooleanSettings();
        for (MultiSelectSetting.Value option : options) {
            if (option.isEnabled()) {
                count++;
                if (lead == null) {
                    lead = option;
                }
            }
        }
        if (count == summaryCount && lead == summaryLead) {
            return summary;
        }
        summaryCount = count;
        summaryLead = lead;
        if (lead == null) {
            summary = EMPTY_LABEL;
        } else if (summaryCount == 1) {
            summary = lead.getName();
        } else {
            summary = lead.getName() + OVERFLOW_PREFIX + (summaryCount - 1);
        }
        return summary;
    }

    @Override
    protected String iconGlyph() {
        return ICON_GLYPH;
    }

    @Override
    protected String settingName() {
        return setting.getName();
    }

    @Override
    protected void playToggleSound() {
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playDropdown();
        }
    }

    @Override
    public boolean isVisible() {
        return setting.getVisible().get();
    }

}
