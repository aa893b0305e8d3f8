/*
 * The account name and role shown in the menus: the Evo account's when signed in, else the game
 * session's name and the default role.
 */
package evo.systems.auth;

import net.minecraft.client.Minecraft;

public final class UserInfo {
    private static final String DEFAULT_ROLE = "user";

    private UserInfo() {
    }

    public static String getUsername() {
        EvoUser user = AuthService.user();
        return user != null ? user.username() : Minecraft.getInstance().getUser().getName();
    }

    public static String getRole() {
        EvoUser user = AuthService.user();
        return user != null && user.role() != null && !user.role().isBlank() ? user.role() : DEFAULT_ROLE;
    }
}
