/*
 * Sets yaw, pitch, roll and position values, with applying the rotation as a separate call.
 */
package evo.access;

public interface CameraRotationAccess {
    void hMI5_0$applyRotation();

    void hMI5_0$setRotationValues(float yaw, float pitch, float roll);

    void hMI5_0$setPosValues(float x, float y, float z);
}
