// Stand-in for the host's net.minecraft.client.gui.screens.social.PlayerSocialManager: only what the mod calls (see README).
package net.minecraft.client.gui.screens.social;

public class PlayerSocialManager {
}
