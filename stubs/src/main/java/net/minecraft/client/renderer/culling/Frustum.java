// Stand-in for the host's net.minecraft.client.renderer.culling.Frustum: only what the stand-in host calls (see README).
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

/** The view's volume, from the camera's turn and projection; the stand-in culls nothing by it. */
public class Frustum {
    public Frustum(Matrix4f modelView, Matrix4f projection) {
    }
}
