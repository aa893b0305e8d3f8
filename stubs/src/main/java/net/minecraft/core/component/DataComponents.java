// Stand-in for the host's net.minecraft.core.component.DataComponents: only what the mod calls (see README).
package net.minecraft.core.component;

public class DataComponents {
}
