/*
 * Stores a float value with bounds and a step size, saved as a JSON number under the setting's
 * name. setCurrent stores the value as given, without clamping or snapping to increment, then
 * passes the old and new values to the optional EditListener callback. Only load clamps into
 * the bounds. isModified compares the value exactly against the one stored by captureDefault.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

@Getter
public class NumberSetting extends Setting {
    private float defaultValue;

    private float current;
    private final float min;
    private final float max;
    private final float increment;
    /**
     * Only the first constructor or setEdit sets this; until then it stays null and setCurrent
     * fires no callback.
     */
    @Setter
    private EditListener edit;

    public NumberSetting(String name, float current, float min, float max, float increment, EditListener edit) {
        super(name);

        this.min = min;
        this.max = max;
        this.current = current;
        this.increment = increment;
        this.edit = edit;
    }

    public NumberSetting(String name, float current, float min, float max, float increment, String description) {
        super(name);

        this.min = min;
        this.max = max;
        this.current = current;
        this.increment = increment;
        this.description = description;
    }

    public NumberSetting(String name, float current, float min, float max, float increment) {
        super(name);

        this.min = min;
        this.max = max;
        this.current = current;
        this.increment = increment;
    }

    public NumberSetting(String name, float current, float min, float max, float increment, Supplier<Boolean> visible) {
        super(name);

        this.min = min;
        this.max = max;
        this.current = current;
        this.increment = increment;
        super.setVisible(visible);
    }

    public void setCurrent(float currentValue) {
        float oldValue = current;
        this.current = (currentValue);

        if (edit != null) edit.apply(oldValue, currentValue);
    }

    @Override
    public void save(JsonObject object) {
        object.addProperty(this.getName(), this.getCurrent());
    }

    @Override
    public void load(JsonObject object) {
        float value = object.get(this.getName()).getAsFloat();
        // A NaN or infinite saved value leaves current unchanged.
        if (!Float.isFinite(value)) {
            return;
        }
        // Clamps whichever way round min and max were given; for example, with min 10, max 0 and
        // value 15 the result is 10. It goes through setCurrent, so the edit callback also fires
        // on load.
        setCurrent(Math.max(Math.min(this.min, this.max), Math.min(Math.max(this.min, this.max), value)));
    }

    public interface EditListener {
        void apply(float oldValue, float currentValue);
    }

    @Override
    public void captureDefault() {
        defaultValue = current;
    }

    @Override
    public boolean isModified() {
        return current != defaultValue;
    }
}
