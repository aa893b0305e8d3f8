/*
 * The client's server handler, created once by Evolution.init. The first commit calls none of its
 * members, so it holds nothing yet.
 */
package evo.util;

public class ServerInfo {
}
