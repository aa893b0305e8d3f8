// Stand-in for the host's net.minecraft.locale.Language: only what the mod calls (see README).
package net.minecraft.locale;

/** The language in use; the stand-in host has one, so the instance never changes. */
public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }
}
