/*
 * Uses reflection to print the names of static methods on RenderType and on RenderTypes that
 * return RenderType, under two headings; the printed labels say RenderLayer and RenderLayers.
 */
package evo.dev;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class RenderLayerDump {
    public static void main(String[] args) {
        System.out.println("Methods in RenderLayer:");
        for (Method m : RenderType.class.getDeclaredMethods()) {
            // getDeclaredMethods covers non-public methods but not inherited ones, and the == test
            // drops methods whose return type is only a subtype.
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == RenderType.class) {
                System.out.println("RenderLayer " + m.getName() + "()");
            }
        }
        System.out.println("Methods in RenderLayers:");
        for (Method m : RenderTypes.class.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == RenderType.class) {
                System.out.println("RenderLayers " + m.getName() + "()");
            }
        }
    }
}
