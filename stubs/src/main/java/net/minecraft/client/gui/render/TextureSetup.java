// Stand-in for the host's net.minecraft.client.gui.render.TextureSetup: only what the mod calls (see README).
package net.minecraft.client.gui.render;

public class TextureSetup {
}
