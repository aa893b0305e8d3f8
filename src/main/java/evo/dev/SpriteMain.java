/*
 * Lists the public methods declared on Minecraft whose names contain "sprite" in any letter case,
 * and prints each name with the fully qualified name of its return type.
 */
package evo.dev;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;

public class SpriteMain {
    public static void main(String[] args) {
        for (Method m : Minecraft.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && m.getName().toLowerCase().contains("sprite")) {
                System.out.println(m.getName() + " -> " + m.getReturnType().getName());
            }
        }
    }
}
