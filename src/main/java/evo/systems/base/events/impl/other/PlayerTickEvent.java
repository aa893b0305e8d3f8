/*
 * Posted once per client tick while the local player is in a world.
 */
package evo.systems.base.events.impl.other;

public class PlayerTickEvent {
}
