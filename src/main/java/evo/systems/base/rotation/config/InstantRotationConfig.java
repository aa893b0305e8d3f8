/*
 * Rotation settings for the instant rotation type, always reporting INSTANT.
 */
package evo.systems.base.rotation.config;

public class InstantRotationConfig extends RotationConfig {
    @Override public RotationType getType() { return RotationType.INSTANT; }
}
