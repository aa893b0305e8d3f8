/*
 * Stand-in for the client side of the Evo account sign-in (see README). Sign-in is a service this
 * build has no part of, so the session stays signed out: user() is null, isAuthorized() is false
 * and there is no avatar. Everything that needs an account (social, tickets, the licence key)
 * therefore stays behind it.
 */
package evo.systems.auth;

import net.minecraft.resources.Identifier;

public final class AuthService {
    private static volatile EvoUser user;

    private AuthService() {
    }

    /** Runs once at client start; there is no stored session to restore. */
    public static void initialize() {
    }

    public static boolean isAuthorized() {
        return user != null;
    }

    public static EvoUser user() {
        return user;
    }

    /** The signed-in account's avatar texture; null while signed out, so callers show their fallback. */
    public static Identifier avatarTexture() {
        return null;
    }
}
