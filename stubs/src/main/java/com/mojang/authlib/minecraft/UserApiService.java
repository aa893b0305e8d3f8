// Stand-in for the host's com.mojang.authlib.minecraft.UserApiService: only what the mod calls (see README).
package com.mojang.authlib.minecraft;

/** The account API of a signed-in user; the offline one has no properties to fetch. */
public interface UserApiService {
    UserApiService OFFLINE = () -> UserApiService.OFFLINE_PROPERTIES;

    UserProperties OFFLINE_PROPERTIES = new UserProperties();

    UserProperties fetchProperties();

    /** The account flags the API reports. */
    final class UserProperties {
    }
}
