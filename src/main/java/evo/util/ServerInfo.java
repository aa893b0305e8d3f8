/*
 * The client's server handler, created once by Evolution.init. Nothing calls any of its members, so
 * it holds none.
 */
package evo.util;

public class ServerInfo {
}
