/*
 * Lists four move modes; no behaviour is defined here.
 */
package evo.systems.base.inventory;

public enum MoveMode {

    SINGLE,

    STACK,

    MATCHING,

    EVERYTHING
}
