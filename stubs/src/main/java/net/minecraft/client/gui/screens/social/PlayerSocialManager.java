// Stand-in for the host's net.minecraft.client.gui.screens.social.PlayerSocialManager: only what the mod calls (see README).
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;

/** Keeps the social settings of the signed-in user. */
public class PlayerSocialManager {
    public final Object friendsService;
    public final Object remoteFriendListUpdateHandler;
    private final UserApiService service;

    public PlayerSocialManager(Minecraft minecraft, UserApiService service, Object friendsService, Object remoteFriendListUpdateHandler) {
        this.service = service;
        this.friendsService = friendsService;
        this.remoteFriendListUpdateHandler = remoteFriendListUpdateHandler;
    }
}
