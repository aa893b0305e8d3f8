/*
 * Projects world positions onto the GUI with the matrices of the last rendered world frame
 * (Render3D), relative to the camera's position.
 */
package evo.util.math;

import evo.render.Render3D;
import evo.util.MinecraftAccess;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ProjectionUtil implements MinecraftAccess {
    private ProjectionUtil() {
    }

    /**
     * Writes the GUI-scaled screen position of world into out (z holds the depth) and returns
     * true; returns false, leaving out undefined, when the point is behind the camera.
     */
    public static boolean projectToGui(Vec3 world, Vector3f out) {
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        Vector4f clip = new Vector4f((float) (world.x - camera.x), (float) (world.y - camera.y), (float) (world.z - camera.z), 1f);
        viewProjection().transform(clip);
        if (clip.w <= 0f) {
            return false;
        }
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        out.set((ndcX * 0.5f + 0.5f) * mc.getWindow().getGuiScaledWidth(),
                (0.5f - ndcY * 0.5f) * mc.getWindow().getGuiScaledHeight(),
                clip.z / clip.w);
        return true;
    }

    /** Whether any part of the box lies inside the view frustum. */
    public static boolean canSee(AABB box) {
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        return new FrustumIntersection(viewProjection()).testAab(
                (float) (box.minX - camera.x), (float) (box.minY - camera.y), (float) (box.minZ - camera.z),
                (float) (box.maxX - camera.x), (float) (box.maxY - camera.y), (float) (box.maxZ - camera.z));
    }

    private static Matrix4f viewProjection() {
        return new Matrix4f(Render3D.getLastProjMat()).mul(Render3D.getLastWorldSpaceMatrix());
    }
}
