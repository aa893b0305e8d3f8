/*
 * Posted after the game window changes size.
 */
package evo.systems.base.events.impl.other;

public class WindowResizeEvent {
}
