// Stand-in for the host's net.minecraft.client.resources.language.I18n: only what the mod calls (see README).
package net.minecraft.client.resources.language;

public class I18n {
}
