// Stand-in for the host's net.minecraft.client.multiplayer.ProfileKeyPairManager: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.minecraft.UserApiService;

import java.nio.file.Path;

import net.minecraft.client.User;

/** The chat signing keys of a user; the stand-in host keeps none. */
public class ProfileKeyPairManager {
    public static ProfileKeyPairManager create(UserApiService service, User user, Path gameDirectory) {
        return new ProfileKeyPairManager();
    }
}
