/*
 * The client's lobby handler (Evolution's RCT repository), created once by Evolution.init. Nothing
 * calls any of its members, so it holds none.
 */
package evo.util;

public class ServerLobbyHandler {
}
