// Stand-in for the host's net.minecraft.client.Camera: only what the mod calls (see README).
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The view: where it is and where it looks. The stand-in host's frame moves it with alignWithEntity. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private FogType fluid = FogType.ATMOSPHERIC;
    private final net.minecraft.client.renderer.Projection projection = new net.minecraft.client.renderer.Projection();

    /** Places the camera and turns it to the pitch and yaw in degrees. */
    public void setup(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0.0F);
        rotation.transform(0.0F, 0.0F, -1.0F, forward);
        rotation.transform(0.0F, 1.0F, 0.0F, up);
    }

    /**
     * Follows the camera's entity each frame: at its eyes, turned as it looks, detached from it unless in first person.
     * With no entity the view stays as it is.
     */
    public void alignWithEntity(float partialTick) {
        net.minecraft.world.entity.Entity entity = Minecraft.getInstance().getCameraEntity();
        detached = !Minecraft.getInstance().options.getCameraType().isFirstPerson();
        if (entity != null) setup(entity.getEyePosition(partialTick), entity.getXRot(), entity.getYRot());
    }

    /** Whether the view is away from its entity's eyes, so that the entity itself is drawn. */
    public boolean isDetached() {
        return detached;
    }

    protected void setRotation(float yRot, float xRot) {
        setup(position, xRot, yRot);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    public Vector3fc upVector() {
        return up;
    }

    /** The world's field of view in degrees: the FOV option, scaled by the modifier of a player the view follows. */
    public float calculateFov(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        float modifier = mc.getCameraEntity() instanceof net.minecraft.client.player.AbstractClientPlayer player
                ? player.getFieldOfViewModifier(mc.options.getCameraType().isFirstPerson(), 1.0F) : 1.0F;
        return mc.options.fov().get() * modifier;
    }

    /** The held item's field of view in degrees: the FOV option. */
    public float calculateHudFov(float partialTick) {
        return Minecraft.getInstance().options.fov().get();
    }

    /** Sets the world projection for a width by height view at the world FOV. */
    public void setupPerspective(float zNear, float zFar, float width, float height, float partialTick) {
        projection.setupPerspective(zNear, zFar, calculateFov(partialTick), width, height);
    }

    /** Copies the world projection setupPerspective last set into dest. */
    public org.joml.Matrix4f getProjectionMatrix(org.joml.Matrix4f dest) {
        return projection.getMatrix(dest);
    }
    public FogType getFluidInCamera() {
        return fluid;
    }
}
