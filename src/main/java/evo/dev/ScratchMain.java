/*
 * Prints the name of every public field of LevelRenderEvents, including inherited ones, one per
 * line.
 */
package evo.dev;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

public class ScratchMain {
    public static void main(String[] args) {
        for (Field f : LevelRenderEvents.class.getFields()) {
            System.out.println(f.getName());
        }
    }
}
