/*
 * Sets yaw, pitch, roll and position values, with applying the rotation as a separate call.
 */
package evo.access;

public interface CameraRotationAccess {
    void evo$applyRotation();

    void evo$setRotationValues(float yaw, float pitch, float roll);

    void evo$setPosValues(float x, float y, float z);
}
