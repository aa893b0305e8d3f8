// Stand-in for the host's net.minecraft.client.model.Model: only what the mod calls (see README).
package net.minecraft.client.model;

public class Model<S> {
    /** The model's root part; subclasses with their own part tree override root. */
    public net.minecraft.client.model.geom.ModelPart root() {
        return new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of());
    }
}
