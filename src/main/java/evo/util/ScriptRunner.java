/*
 * The client's script manager, created once by Evolution.init. Nothing calls any of its members, so
 * it holds none.
 */
package evo.util;

public class ScriptRunner {
}
