// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeStorage: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The frame's submit collector, every draw order in one. It counts the submits, and keeps the frame's model submits and
 * custom geometry for the feature dispatcher to draw, and its item quads and name tags, until the next frame clears
 * them.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private long submits;
    private final Map<ItemDisplayContext, Matrix4f> itemPoses = new EnumMap<>(ItemDisplayContext.class);
    private final List<ModelFeatureRenderer.Submit<?>> modelSubmits = new java.util.ArrayList<>();
    private final List<List<BakedQuad>> itemSubmits = new java.util.ArrayList<>();
    private final List<Component> nameTagSubmits = new java.util.ArrayList<>();
    private final List<CustomGeometrySubmit> customGeometrySubmits = new java.util.ArrayList<>();
    private final List<RenderType> itemGlintSubmits = new java.util.ArrayList<>();
    private final List<ItemOutline> itemOutlines = new java.util.ArrayList<>();

    /** Submits collected so far, of every frame, for the stand-in host to report. */
    public long submits() {
        return submits;
    }

    /** The pose the last item of a display context was submitted at, or null, for the stand-in host to report. */
    public Matrix4f itemPose(ItemDisplayContext displayContext) {
        return itemPoses.get(displayContext);
    }

    public List<ModelFeatureRenderer.Submit<?>> modelSubmits() {
        return modelSubmits;
    }

    /** The quads of each item submitted this frame. */
    public List<List<BakedQuad>> itemSubmits() {
        return itemSubmits;
    }

    public List<Component> nameTagSubmits() {
        return nameTagSubmits;
    }

    /** The render type of each custom geometry submitted this frame. */
    public List<RenderType> customGeometrySubmits() {
        return customGeometrySubmits.stream().map(CustomGeometrySubmit::renderType).toList();
    }

    /** The frame's custom geometry, in submit order, for the feature dispatcher to write. */
    public List<CustomGeometrySubmit> getCustomGeometrySubmits() {
        return customGeometrySubmits;
    }

    /** The vertices each custom geometry submitted this frame writes, at its submitted pose, in the order of customGeometrySubmits. */
    public List<List<Vertex>> customGeometryVertices() {
        return customGeometrySubmits.stream().map(submit -> {
            List<Vertex> vertices = new java.util.ArrayList<>();
            submit.customGeometryRenderer().render(submit.pose(), new VertexRecorder(vertices));
            return vertices;
        }).toList();
    }

    /** The glint render type of each enchanted item submitted this frame. */
    public List<RenderType> itemGlintSubmits() {
        return itemGlintSubmits;
    }

    /** The items submitted this frame with an outline colour, for the outline pass. */
    public List<ItemOutline> itemOutlines() {
        return itemOutlines;
    }

    public void clear() {
        modelSubmits.clear();
        itemSubmits.clear();
        nameTagSubmits.clear();
        customGeometrySubmits.clear();
        itemGlintSubmits.clear();
        itemOutlines.clear();
    }

    @Override
    public OrderedSubmitNodeCollector order(int index) {
        return this;
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState state) {
        submits++;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType layer, SubmitNodeCollector.CustomGeometryRenderer geometry) {
        submits++;
        customGeometrySubmits.add(new CustomGeometrySubmit(layer, copy(pose.last()), geometry));
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor, int[] tintLayers,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foilType) {
        submits++;
        itemPoses.put(displayContext, new Matrix4f(pose.last().pose()));
        itemSubmits.add(List.copyOf(quads));
        if (outlineColor != 0) itemOutlines.add(new ItemOutline(outlineColor, List.copyOf(quads)));
        // An enchanted item's quads are drawn again in the item glint (the stand-in's item models are opaque, so never the translucent one).
        if (foilType != ItemStackRenderState.FoilType.NONE) itemGlintSubmits.add(net.minecraft.client.renderer.rendertype.RenderTypes.glint());
    }

    @Override
    public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation) {
        submits++;
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode displayMode, int lightCoords,
            int color, int backgroundColor, int outlineColor) {
        submits++;
    }

    @Override
    public void submitLeash(PoseStack pose, EntityRenderState.LeashState leashState) {
        submits++;
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int lightCoords) {
        submits++;
    }

    @Override
    public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        submits++;
    }

    @Override
    public void submitNameTag(PoseStack pose, Vec3 attachmentPoint, int offsetY, Component displayName, boolean seeThrough, int lightCoords,
            CameraRenderState camera) {
        submits++;
        nameTagSubmits.add(displayName);
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType layer, List<BlockStateModelPart> parts, int[] tintLayers, int lightCoords, int overlayCoords,
            int color) {
        submits++;
    }

    @Override
    public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress) {
        submits++;
    }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType layer, int color, float lineWidth, boolean alwaysRenderOutline) {
        submits++;
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group primitives, CameraRenderState camera, boolean seeThroughGeometry) {
        submits++;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType layer, int x, int y, int tint, TextureAtlasSprite sprite,
            int color, ModelFeatureRenderer.CrumblingOverlay overlay) {
        submits++;
        modelSubmits.add(new ModelFeatureRenderer.Submit<>(model, state, copy(pose.last()), layer, null, x, y, tint));
    }

    /** An item submitted with an outline: the outline's colour and the item's quads. */
    public record ItemOutline(int color, List<BakedQuad> quads) {
    }

    private static PoseStack.Pose copy(PoseStack.Pose pose) {
        return new PoseStack.Pose(new org.joml.Matrix4f(pose.pose()), new org.joml.Matrix3f(pose.normal()));
    }

    /** Geometry the submitter writes itself, at its pose, into its render type's buffer. */
    public record CustomGeometrySubmit(RenderType renderType, PoseStack.Pose pose, CustomGeometryRenderer customGeometryRenderer) {
    }

    /** A vertex as written: its place from the camera and its color. */
    public record Vertex(float x, float y, float z, int argb) {
    }

    /** Keeps each vertex's place and color. */
    private static final class VertexRecorder implements com.mojang.blaze3d.vertex.VertexConsumer {
        private final List<Vertex> vertices;

        VertexRecorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vertex(x, y, z, -1));
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return setColor(alpha << 24 | red << 16 | green << 8 | blue);
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int argb) {
            Vertex last = vertices.removeLast();
            vertices.add(new Vertex(last.x(), last.y(), last.z(), argb));
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
