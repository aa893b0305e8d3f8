// Stand-in for the host's net.minecraft.locale.Language: only what the mod calls (see README).
package net.minecraft.locale;

public class Language {
}
