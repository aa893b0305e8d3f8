/*
 * The signed-in Evo account: its name, numeric id, role ("user" by default) and session token.
 */
package evo.systems.auth;

public record EvoUser(String username, int uid, String role, String token) {
}
