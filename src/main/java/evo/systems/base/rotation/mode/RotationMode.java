/*
 * Abstract base for rotation modes, giving subclasses ClientAccess members.
 */
package evo.systems.base.rotation.mode;

import evo.util.ClientAccess;

public abstract class RotationMode implements ClientAccess {
}
