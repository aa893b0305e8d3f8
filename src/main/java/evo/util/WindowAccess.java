/*
 * Gives render passes the client instance as mc, through which they reach the window and the
 * main render target.
 */
package evo.util;

public interface WindowAccess extends MinecraftAccess {
}
