/*
 * Computes the next rotation by adding the full delta from the current rotation to the target in
 * one step.
 */
package evo.systems.base.rotation.mode;

import evo.systems.base.rotation.Rotation;

public class InstantRotationMode extends RotationMode {
    public Rotation process(Rotation target) {
        return rotationManager.getCurrentRotation().add(rotationManager.getCurrentRotation().rotationDeltaTo(target));
    }
}
