/*
 * Keeps the projection and world-space (view rotation) matrices of the last rendered level frame,
 * so HUD code can project world positions onto the screen after the level has drawn. capture reads
 * them from the frame's camera state at the end of the main level pass.
 */
package evo.render;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;

public final class Render3D {

    private static final Matrix4f lastProjMat = new Matrix4f();
    private static final Matrix4f lastWorldSpaceMatrix = new Matrix4f();

    private Render3D() {
    }

    public static void capture(LevelRenderContext context) {
        LevelRenderState levelState = context.levelState();
        CameraRenderState camera = levelState == null ? null : levelState.cameraRenderState;
        if (camera == null || camera.projectionMatrix == null || camera.viewRotationMatrix == null) return;
        lastProjMat.set(camera.projectionMatrix);
        lastWorldSpaceMatrix.set(camera.viewRotationMatrix);
    }

    public static Matrix4f getLastProjMat() {
        return lastProjMat;
    }

    public static Matrix4f getLastWorldSpaceMatrix() {
        return lastWorldSpaceMatrix;
    }
}
