/*
 * Saves the three colours of a theme accent as hex RGB in a text file under the game directory and
 * reads them back. load falls back to the built-in BRAND ramp whenever the file is missing,
 * malformed or unreadable.
 */
package evo.systems.client;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.theme.AccentRamp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class SplashPalette {

    static final int STOPS = 3;

    private static final String FILE_NAME = "splash_palette.txt";
    private static final String SEPARATOR = " ";
    private static final int HEX_RADIX = 16;
    private static final int RGB_MASK = 0xFFFFFF;

    private static final int[] BRAND = {0x7C5CFF, 0x8D63FF, 0x9E6BFF};

    private static final String READ_FAILURE = "Splash palette {} is unreadable";
    private static final String WRITE_FAILURE = "Splash palette could not be saved";

    private SplashPalette() {
    }

    static int[] load() {
        final Path file = file();
        // A clone is returned every time, so callers can change the result without touching the
        // defaults.
        if (!Files.isRegularFile(file)) return BRAND.clone();
        try {
            // Expects exactly three space-separated hex values such as "ff8800 112233 abcdef"; any
            // other count, including one caused by doubled spaces, returns the default.
            final String[] parts = Files.readString(file, StandardCharsets.UTF_8).trim().split(SEPARATOR);
            if (parts.length != STOPS) return BRAND.clone();
            final int[] stops = new int[STOPS];
            for (int i = 0; i < STOPS; i++) {
                // Masking keeps the low 24 bits; e.g. an entry of "-1" becomes 0xFFFFFF.
                stops[i] = Integer.parseInt(parts[i], HEX_RADIX) & RGB_MASK;
            }
            return stops;
        } catch (IOException | NumberFormatException e) {
            EvoLog.warn(LogCategory.RENDER, READ_FAILURE, file, e);
            return BRAND.clone();
        }
    }

    public static void remember(AccentRamp accent) {
        if (accent == null) return;
        final String payload = hex(accent.start().getRGB())
                + SEPARATOR + hex(accent.middle().getRGB())
                + SEPARATOR + hex(accent.end().getRGB());
        try {
            final Path file = file();
            // Creates the Evolution directory on first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, payload, StandardCharsets.UTF_8);
        } catch (IOException e) {
            EvoLog.warn(LogCategory.RENDER, WRITE_FAILURE, e);
        }
    }

    private static String hex(int argb) {
        // Drops alpha and omits leading zeros, e.g. 0x00FF00 is written as "ff00", which load
        // reads back to the same value.
        return Integer.toHexString(argb & RGB_MASK);
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("Evolution").resolve(FILE_NAME);
    }
}
