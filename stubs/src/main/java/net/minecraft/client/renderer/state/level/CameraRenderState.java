// Stand-in for the host's net.minecraft.client.renderer.state.level.CameraRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The camera of one extracted level frame. */
public class CameraRenderState {
    public boolean initialized;
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
}
