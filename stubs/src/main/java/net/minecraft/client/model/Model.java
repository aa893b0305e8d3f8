// Stand-in for the host's net.minecraft.client.model.Model: only what the mod calls (see README).
package net.minecraft.client.model;

public class Model {
}
