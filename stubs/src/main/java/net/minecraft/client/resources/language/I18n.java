// Stand-in for the host's net.minecraft.client.resources.language.I18n: only what the mod calls (see README).
package net.minecraft.client.resources.language;

/** Translation through the game's language files; the stand-in host loads none, so a key reads as itself. */
public class I18n {
    public static String get(String key, Object... args) {
        return key;
    }
}
