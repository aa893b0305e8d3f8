/*
 * Posted when the open screen closes.
 */
package evo.systems.base.events.impl.other;

public class CloseScreenEvent {
}
