/*
 * Retextures one living entity's model submits while forwarding everything else to a wrapped
 * collector. A caller first calls bind with the real collector and the entity's render state, then
 * passes this object to the renderer. Each submitModel goes to ChamsModule.INSTANCE together with
 * a texture. That texture comes from the layer itself or, failing that, from the bound state. Each
 * bind overwrites all four fields, so an instance only ever serves the submit it was last bound
 * to.
 */
package evo.render.chams;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.access.ChamsEntityState;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.impl.render.ChamsModule;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * A reusable {@link OrderedSubmitNodeCollector} that retextures every model submit behind one living entity's
 * render state.
 *
 * <p>Every method except {@link #submitModel} forwards untouched to the bound delegate; only {@link #submitModel}
 * is rerouted through {@link ChamsModule}, together with the texture resolved for its layer.
 */
public class StateSubmitCollector implements OrderedSubmitNodeCollector {

    /**
     * Receives every forwarded call and is handed on to ChamsModule; it stays null until the first
     * bind, so bind must precede any submit.
     */
    private OrderedSubmitNodeCollector delegate;
    /**
     * Read by resolveTexture as the fallback texture source and exposed through state(); replaced
     * on every bind and may hold any living-entity state, including one that is not a
     * ChamsEntityState.
     */
    private LivingEntityRenderState state;

    /** The layer memoised against {@link #cachedTexture}, compared by identity. */
    private RenderType cachedLayer;

    /** The texture resolved for {@link #cachedLayer}. */
    private Identifier cachedTexture;

    /**
     * Package-private, so instances are made within this package; a fresh instance is unusable
     * until bind supplies a delegate.
     */
    StateSubmitCollector() {
    }

    /**
     * Points this collector at a fresh submit and clears the memoised texture, so the memoisation never spans two
     * different renderer states.
     */
    void bind(final OrderedSubmitNodeCollector delegate, final LivingEntityRenderState state) {
        // The delegate and state are always replaced together, so forwarded calls and texture
        // lookups refer to the same submit.
        this.delegate = delegate;
        this.state = state;
        // Clearing is required because the same layer object can resolve to a different texture
        // under another state when the layer names none of its own; without it the previous
        // entity's texture would be reused.
        this.cachedLayer = null;
        this.cachedTexture = null;
    }

    /** The living-entity state behind the submit currently being forwarded. */
    protected final LivingEntityRenderState state() {
        return this.state;
    }

    @Override
    public void submitQuadParticleGroup(final QuadParticleRenderState state) {
        this.delegate.submitQuadParticleGroup(state);
    }

    @Override
    public void submitCustomGeometry(final PoseStack pose, final RenderType layer, final SubmitNodeCollector.CustomGeometryRenderer geometry) {
        this.delegate.submitCustomGeometry(pose, layer, geometry);
    }

    @Override
    public void submitItem(final PoseStack pose, final ItemDisplayContext displayContext, final int x, final int y, final int uv, final int[] tintLayers, final List<BakedQuad> quads, final ItemStackRenderState.FoilType foilType) {
        this.delegate.submitItem(pose, displayContext, x, y, uv, tintLayers, quads, foilType);
    }

    @Override
    public void submitFlame(final PoseStack pose, final EntityRenderState state, final Quaternionf rotation) {
        this.delegate.submitFlame(pose, state, rotation);
    }

    @Override
    public void submitText(final PoseStack pose, final float x, final float y, final FormattedCharSequence text, final boolean shadow, final Font.DisplayMode displayMode, final int lightCoords, final int color, final int backgroundColor, final int outlineColor) {
        this.delegate.submitText(pose, x, y, text, shadow, displayMode, lightCoords, color, backgroundColor, outlineColor);
    }

    @Override
    public void submitLeash(final PoseStack pose, final EntityRenderState.LeashState leashState) {
        this.delegate.submitLeash(pose, leashState);
    }

    @Override
    public void submitMovingBlock(final PoseStack pose, final MovingBlockRenderState state, final int lightCoords) {
        this.delegate.submitMovingBlock(pose, state, lightCoords);
    }

    @Override
    public void submitShadow(final PoseStack pose, final float radius, final List<EntityRenderState.ShadowPiece> pieces) {
        this.delegate.submitShadow(pose, radius, pieces);
    }

    @Override
    public void submitNameTag(final PoseStack pose, final Vec3 attachmentPoint, final int offsetY, final Component displayName, final boolean seeThrough, final int lightCoords, final CameraRenderState camera) {
        this.delegate.submitNameTag(pose, attachmentPoint, offsetY, displayName, seeThrough, lightCoords, camera);
    }

    @Override
    public void submitBlockModel(final PoseStack pose, final RenderType layer, final List<BlockStateModelPart> parts, final int[] tintLayers, final int lightCoords, final int overlayCoords, final int color) {
        this.delegate.submitBlockModel(pose, layer, parts, tintLayers, lightCoords, overlayCoords, color);
    }

    @Override
    public void submitBreakingBlockModel(final PoseStack pose, final List<BlockStateModelPart> parts, final int progress) {
        this.delegate.submitBreakingBlockModel(pose, parts, progress);
    }

    @Override
    public void submitShapeOutline(final PoseStack pose, final VoxelShape shape, final RenderType layer, final int color, final float lineWidth, final boolean alwaysRenderOutline) {
        this.delegate.submitShapeOutline(pose, shape, layer, color, lineWidth, alwaysRenderOutline);
    }

    @Override
    public void submitGizmoPrimitives(final DrawableGizmoPrimitives.Group primitives, final CameraRenderState camera, final boolean seeThroughGeometry) {
        this.delegate.submitGizmoPrimitives(primitives, camera, seeThroughGeometry);
    }

    /**
     * Only model submits carry entity geometry the chams draws over, so this is the single method
     * that departs from plain forwarding.
     */
    @Override
    public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack pose, final RenderType layer, final int x, final int y, final int tint, final TextureAtlasSprite sprite, final int color, final ModelFeatureRenderer.CrumblingOverlay overlay) {
        // The original layer still travels alongside the resolved texture, so ChamsModule sees
        // both; the texture may be null when neither the layer nor the state provides one.
        ChamsModule.INSTANCE.submitModel(this.delegate, model, state, pose, layer, this.resolveTexture(layer), x, y, tint, sprite, color, overlay);
    }

    /**
     * Resolves the texture the chams recolors for {@code layer}. A textured layer names its own texture; anything
     * else falls back to the texture the state carries, if it exposes one.
     */
    private Identifier resolveTexture(final RenderType layer) {
        // Identity, not equals: an equal but distinct layer object just misses and resolves again.
        // Right after bind both fields are null, so a null layer returns null here without any
        // lookup.
        if (layer == this.cachedLayer) {
            return this.cachedTexture;
        }

        // A null result is treated as the layer carrying no texture, which triggers the state
        // fallback below.
        Identifier texture = EvoRenderTypes.extractTexture(layer);
        // If the state is null or does not implement ChamsEntityState, the pattern fails and the
        // texture stays null.
        if (texture == null && this.state instanceof final ChamsEntityState chamsState) {
            // The layer names no texture of its own, so use the state's.
            texture = chamsState.evo$getTexture();
        }

        // A null texture is memoised too, so repeated submits with the same layer skip both
        // lookups until the next bind.
        this.cachedLayer = layer;
        this.cachedTexture = texture;

        return texture;
    }
}
