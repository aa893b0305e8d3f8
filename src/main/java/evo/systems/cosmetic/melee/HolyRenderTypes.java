/*
 * Registers one render pipeline that uses the melee_holy shader for both vertex and fragment
 * stages. It draws entity-format quads with translucent blending, default depth testing and no
 * face culling. holy() turns a texture into a RenderType on that pipeline, with the texture bound
 * to Sampler0, and caches one instance per texture.
 */
package evo.systems.cosmetic.melee;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;

import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class HolyRenderTypes {
	private static final String PIPELINE_HOLY = "pipeline/melee_holy";
	private static final String LAYER_HOLY = "evolution_melee_holy";
	private static final Identifier SHADER_HOLY = Evolution.id("core/melee_holy");
	private static final String SAMPLER_TEXTURE = "Sampler0";

	/**
	 * Built and registered once, when the class initialises. The bind group layouts give the
	 * shader globals, the projection matrices, fog, lighting and the Sampler0 texture. Disabling
	 * culling draws both faces of each quad.
	 */
	private static final RenderPipeline HOLY_PIPELINE = RenderPipelines.register(
		RenderPipeline.builder()
			.withLocation(Evolution.id(PIPELINE_HOLY))
			.withVertexShader(SHADER_HOLY)
			.withFragmentShader(SHADER_HOLY)
			.withBindGroupLayout(BindGroupLayouts.GLOBALS)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.FOG)
			.withBindGroupLayout(BindGroupLayouts.LIGHTING)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(DepthStencilState.DEFAULT)
			.build());

	/**
	 * Memoized per texture identifier, so repeated calls with the same texture return the same
	 * RenderType. All of them share the layer name and the pipeline and differ only in the bound
	 * texture.
	 */
	private static final Function<Identifier, RenderType> HOLY = Util.memoize(texture ->
		RenderType.create(LAYER_HOLY, RenderSetup.builder(HOLY_PIPELINE).withTexture(SAMPLER_TEXTURE, texture).createRenderSetup()));

	private HolyRenderTypes() {}

	public static RenderType holy(Identifier texture) {
		return HOLY.apply(texture);
	}
}
