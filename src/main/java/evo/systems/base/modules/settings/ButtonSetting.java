/*
 * Wraps a Runnable that the GUI fires through toggle; it has no state to save or load.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

public class ButtonSetting extends Setting {
    @Getter @Setter private Runnable runnable;
    public ButtonSetting(String name, Runnable runnable) {
        super(name);
        this.runnable = runnable;
    }

    /**
     * Runs the current runnable, which setRunnable may have replaced after construction.
     */
    public void toggle(){
        runnable.run();
    }

    @Override
    public void save(JsonObject jsonObject) {
        // 按钮无状态，不需要存储
    }

    @Override
    public void load(JsonObject jsonObject) {

    }
}
