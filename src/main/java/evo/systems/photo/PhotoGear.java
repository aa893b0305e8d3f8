/*
 * Names which camera gear item, if any, the player holds.
 */
package evo.systems.photo;

/**
 * The piece of camera gear the player is holding.
 */
public enum PhotoGear {
    NONE,
    CAMERA,
    TRIPOD,
    PHOTO
}
