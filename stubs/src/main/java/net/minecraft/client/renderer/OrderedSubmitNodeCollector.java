// Stand-in for the host's net.minecraft.client.renderer.OrderedSubmitNodeCollector: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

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

import org.joml.Quaternionf;

/** Collects what a frame draws, as submits, for one draw order. */
public interface OrderedSubmitNodeCollector {
    void submitQuadParticleGroup(QuadParticleRenderState state);

    void submitCustomGeometry(PoseStack pose, RenderType layer, SubmitNodeCollector.CustomGeometryRenderer geometry);

    void submitItem(PoseStack pose, ItemDisplayContext displayContext, int x, int y, int uv, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType);

    void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor);

    void submitLeash(PoseStack pose, EntityRenderState.LeashState leashState);

    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int lightCoords);

    void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces);

    void submitNameTag(PoseStack pose, Vec3 attachmentPoint, int offsetY, Component displayName, boolean seeThrough, int lightCoords, CameraRenderState camera);

    void submitBlockModel(PoseStack pose, RenderType layer, List<BlockStateModelPart> parts, int[] tintLayers, int lightCoords, int overlayCoords, int color);

    void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress);

    void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType layer, int color, float lineWidth, boolean alwaysRenderOutline);

    void submitGizmoPrimitives(DrawableGizmoPrimitives.Group primitives, CameraRenderState camera, boolean seeThroughGeometry);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType layer, int x, int y, int tint, TextureAtlasSprite sprite, int color, ModelFeatureRenderer.CrumblingOverlay overlay);
}
