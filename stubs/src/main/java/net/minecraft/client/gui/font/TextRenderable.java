// Stand-in for the host's net.minecraft.client.gui.font.TextRenderable: only what the mod calls (see README).
package net.minecraft.client.gui.font;

public class TextRenderable {
}
