/*
 * Base of every client module. Name, category, description and server restriction come from the
 * class's ModuleInfo. Enabling subscribes the module to the event bus and disabling unsubscribes
 * it; every switch through setToggled is posted as a ModuleToggleEvent. The settings are the
 * Setting fields the module's classes declare, in declaration order from the base class down.
 * save and load write the enabled flag, the key and the settings into one JsonObject, the settings
 * nested under "Settings".
 */
package evo.systems.base.modules;

import com.evo.eventapi.EventManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.base.events.impl.other.ModuleToggleEvent;
import evo.systems.base.modules.settings.Setting;
import evo.util.MinecraftAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.lwjgl.glfw.GLFW;

@Getter
public abstract class Module implements MinecraftAccess {
    private static final String ENABLED_KEY = "Enabled";
    private static final String KEY_KEY = "Key";
    private static final String SETTINGS_KEY = "Settings";

    private final String name;
    private final Category category;
    private final String description;
    private final ServerRestriction[] restrictedOn;

    /**
     * Set directly, this changes the flag without the enable or disable hooks and without an event.
     */
    @Setter
    private boolean enabled;
    private int keyCode = GLFW.GLFW_KEY_UNKNOWN;
    /**
     * Recomputed every tick by syncAvailability; unrestricted modules are always available.
     */
    private boolean available;

    private List<Setting> settings;

    protected Module() {
        ModuleInfo info = getClass().getAnnotation(ModuleInfo.class);
        this.name = info.name();
        this.category = info.category();
        this.description = info.description();
        this.restrictedOn = info.restrictedOn();
        this.available = restrictedOn.length == 0;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * Collected on first use, which is after the subclass's field initializers have run.
     */
    public List<Setting> getSettings() {
        if (settings == null) {
            List<Setting> found = new ArrayList<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> type = getClass(); type != Module.class; type = type.getSuperclass())
                chain.addFirst(type);
            for (Class<?> type : chain) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !Setting.class.isAssignableFrom(field.getType()))
                        continue;
                    try {
                        field.setAccessible(true);
                        Setting setting = (Setting) field.get(this);
                        if (setting != null) found.add(setting);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
            settings = found;
        }
        return settings;
    }

    /**
     * Enabled and allowed on the current server.
     */
    public boolean isActive() {
        return enabled && available;
    }

    public void toggle() {
        setToggled(!enabled);
    }

    /**
     * Does nothing when the state is already the asked one.
     */
    public void setToggled(boolean state) {
        if (state == enabled) return;
        enabled = state;
        if (state) onEnable();
        else onDisable();
        EventManager.call(new ModuleToggleEvent(this, state));
    }

    public void onEnable() {
        EventManager.register(this);
    }

    public void onDisable() {
        EventManager.unregister(this);
    }

    /**
     * Called when an enabled module's server restriction stops allowing it.
     */
    protected void onSuspend() {
    }

    /**
     * Whether toggling this module plays the enable and disable sounds.
     */
    public boolean emitsToggleSound() {
        return true;
    }

    public void syncAvailability() {
        boolean allowed = ServerRestriction.allows(restrictedOn);
        boolean suspend = available && !allowed && enabled;
        available = allowed;
        if (suspend) onSuspend();
    }

    public JsonObject save() {
        JsonObject json = new JsonObject();
        json.addProperty(ENABLED_KEY, enabled);
        json.addProperty(KEY_KEY, keyCode);
        JsonObject values = new JsonObject();
        for (Setting setting : getSettings())
            setting.save(values);
        json.add(SETTINGS_KEY, values);
        return json;
    }

    /**
     * Keys missing from the object leave their value as it is.
     */
    public void load(JsonObject data) {
        if (data == null) return;
        if (data.get(KEY_KEY) instanceof JsonElement key && key.isJsonPrimitive())
            setKeyCode(key.getAsInt());
        if (data.get(SETTINGS_KEY) instanceof JsonObject values) {
            for (Setting setting : getSettings()) {
                if (values.has(setting.getName()))
                    setting.load(values);
            }
        }
        if (data.get(ENABLED_KEY) instanceof JsonElement state && state.isJsonPrimitive())
            setToggled(state.getAsBoolean());
    }
}
