/*
 * Gives implementing classes the client instance as mc; classes that don't implement it import the
 * constant statically as MinecraftAccess.mc.
 */
package evo.util;

import net.minecraft.client.Minecraft;

public interface MinecraftAccess {
    Minecraft mc = Minecraft.getInstance();
}
