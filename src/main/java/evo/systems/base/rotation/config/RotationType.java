/*
 * Rotation type kinds that a RotationConfig can report through getType.
 */
package evo.systems.base.rotation.config;

public enum RotationType {
    INSTANT, INTERPOLATION, AI
}
