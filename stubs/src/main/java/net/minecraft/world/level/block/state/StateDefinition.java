// Stand-in for the host's net.minecraft.world.level.block.state.StateDefinition: only what the mod calls (see README).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block's states vary by, by name. */
public class StateDefinition {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();

    public StateDefinition(Iterable<Property<?>> properties) {
        for (Property<?> property : properties) this.properties.put(property.getName(), property);
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }
}
