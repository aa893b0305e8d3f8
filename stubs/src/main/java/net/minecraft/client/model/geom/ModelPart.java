// Stand-in for the host's net.minecraft.client.model.geom.ModelPart: only what the mod calls (see README).
package net.minecraft.client.model.geom;

public class ModelPart {
}
