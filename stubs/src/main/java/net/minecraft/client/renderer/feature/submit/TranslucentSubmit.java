// Stand-in for the host's net.minecraft.client.renderer.feature.submit.TranslucentSubmit: only what the mod calls (see README).
package net.minecraft.client.renderer.feature.submit;

import org.joml.Matrix4fc;

/** A submit drawn in the translucent pass, ordered back to front by its distance to the camera. */
public class TranslucentSubmit {

    /** Squared distance from the camera (the origin of camera space) to the pose's origin. */
    public static float computeDistanceToCameraSq(Matrix4fc pose) {
        float x = pose.m30();
        float y = pose.m31();
        float z = pose.m32();
        return x * x + y * y + z * z;
    }
}
