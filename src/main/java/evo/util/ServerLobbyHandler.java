/*
 * The client's lobby handler (Evolution's RCT repository), created once by Evolution.init. The
 * first commit calls none of its members, so it holds nothing yet.
 */
package evo.util;

public class ServerLobbyHandler {
}
