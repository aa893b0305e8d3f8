// Stand-in for the host's net.minecraft.client.renderer.Projection: only what the mod calls (see README).
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** The perspective projection of the world view. */
public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    /** Sets a perspective of the vertical FOV in degrees over a width by height view. */
    public void setupPerspective(float zNear, float zFar, float fov, float width, float height) {
        matrix.setPerspective(fov * (float) (Math.PI / 180.0), width / height, zNear, zFar);
    }

    /** Copies the projection into dest. */
    public Matrix4f getMatrix(Matrix4f dest) {
        return dest.set(matrix);
    }
}
