/*
 * Shows client-side lines in the chat, coloured by level. They go to the chat only and never to
 * the server.
 */
package evo.util;

import net.minecraft.network.chat.Component;

public final class ChatUtil implements MinecraftAccess {
    private ChatUtil() {
    }

    public static void displayMessage(LogLevel level, String message) {
        mc.gui.hud.getChat().addMessage(Component.literal(level.color + message));
    }

    public static void displayInfo(String message) {
        displayMessage(LogLevel.INFO, message);
    }

    public static void displayWarning(String message) {
        displayMessage(LogLevel.WARN, message);
    }

    public static void displayError(String message) {
        displayMessage(LogLevel.ERROR, message);
    }

    public enum LogLevel {
        INFO("§f"), WARN("§e"), ERROR("§c");

        private final String color;

        LogLevel(String color) {
            this.color = color;
        }
    }
}
