// Stand-in for the host's net.minecraft.client.model.geom.ModelPart: only what the mod calls (see README).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;

/** One posable part of an entity model: offset (pixels), rotation (radians), scale, its boxes and its children. */
public class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0f, yScale = 1.0f, zScale = 1.0f;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Moves the pose to this part: offset in blocks, then rotation Z, Y, X, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0.0f || yRot != 0.0f || zRot != 0.0f) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0f || yScale != 1.0f || zScale != 1.0f) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    /** Draws the part's boxes and then its children, each moved to its pose, as quads of the given light and color. */
    public void render(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                for (Polygon polygon : cube.polygons) {
                    for (Vertex vertex : polygon.vertices()) {
                        buffer.addVertex(poseStack.last(), vertex.worldX(), vertex.worldY(), vertex.worldZ())
                                .setColor(color).setUv(vertex.u(), vertex.v()).setOverlay(overlay).setLight(light);
                    }
                }
            }
        }
        for (ModelPart child : children.values()) child.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }

    /** A box of the part, as its six faces. */
    public static class Cube {
        public final Polygon[] polygons;

        public Cube(Polygon[] polygons) {
            this.polygons = polygons;
        }
    }

    public record Polygon(Vertex[] vertices) {
    }

    /** A corner in model pixels with its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() { return x / 16.0f; }
        public float worldY() { return y / 16.0f; }
        public float worldZ() { return z / 16.0f; }
    }
}
