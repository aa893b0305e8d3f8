/*
 * Base for rotation settings; each subclass reports its RotationType.
 */
package evo.systems.base.rotation.config;

public abstract class RotationConfig {
    public abstract RotationType getType();
}
