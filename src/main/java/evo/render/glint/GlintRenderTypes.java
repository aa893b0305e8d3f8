/*
 * Defines four glint render types once, at class load. All use the glint pipeline and sample
 * CustomGlintTexture's id through a repeating linear sampler. They differ in base scale, output
 * target and layering. Each accessor returns its type only when ready succeeds, and ready runs
 * CustomGlintTexture.ensure, so the first accessor call is what paints and uploads the glyph. Each
 * texture transform's supplier calls matrix when evaluated, reading the module's speed, scale and
 * style at that moment. A null return tells the caller to draw no glint.
 */
package evo.render.glint;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import evo.systems.base.modules.impl.render.EnchantGlintModule;

import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.util.Util;

import org.joml.Matrix4f;

/**
 * The four enchantment-glint render types Evolution provides, each built on the glint pipeline with
 * {@code Sampler0} bound to {@link CustomGlintTexture#textureId()} through a repeating linear sampler, so the glyph
 * tiles.
 *
 * <p>The texture transform is computed per draw from a live clock, so the glint scrolls without ever mutating these
 * shared types.
 */
public final class GlintRenderTypes {

    /**
     * The name under which the glint pipeline receives the glyph texture.
     */
    private static final String SAMPLER_TEXTURE = "Sampler0";

    private static final String LAYER_ITEM = "evolution_glint_item";
    private static final String LAYER_ITEM_TRANSLUCENT = "evolution_glint_item_translucent";
    private static final String LAYER_ENTITY = "evolution_glint_entity";
    private static final String LAYER_ARMOR = "evolution_glint_armor";

    private static final String TRANSFORM_ITEM = "evolution_glint_item_texturing";
    private static final String TRANSFORM_ENTITY = "evolution_glint_entity_texturing";
    private static final String TRANSFORM_ARMOR = "evolution_glint_armor_texturing";

    /**
     * Base scales per target; only the item types are additionally multiplied by the style's
     * itemScale.
     */
    private static final float ITEM_BASE_SCALE = 8.0f;
    private static final float ENTITY_BASE_SCALE = 0.5f;
    private static final float ARMOR_BASE_SCALE = 0.16f;

    private static final float MILLIS_PER_SECOND = 1000.0f;

    /**
     * Captured at class initialisation, so the scroll phase starts near zero when the types are
     * first used.
     */
    private static final long ORIGIN_MILLIS = Util.getMillis();

    /**
     * The supplier delays the sampler-cache lookup until a draw binds the texture, rather than
     * doing it at class load.
     */
    private static final Supplier<GpuSampler> REPEAT_LINEAR =
        () -> RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);

    private static final RenderType ITEM = RenderType.create(
        LAYER_ITEM,
        RenderSetup.builder(RenderPipelines.GLINT)
            .withTexture(SAMPLER_TEXTURE, CustomGlintTexture.textureId(), REPEAT_LINEAR)
            .setTextureTransform(new TextureTransform(TRANSFORM_ITEM, () -> matrix(ITEM_BASE_SCALE, true)))
            .createRenderSetup()
    );

    /**
     * Same texture and transform as ITEM; only the output target differs.
     */
    private static final RenderType ITEM_TRANSLUCENT = RenderType.create(
        LAYER_ITEM_TRANSLUCENT,
        RenderSetup.builder(RenderPipelines.GLINT)
            .withTexture(SAMPLER_TEXTURE, CustomGlintTexture.textureId(), REPEAT_LINEAR)
            .setTextureTransform(new TextureTransform(TRANSFORM_ITEM, () -> matrix(ITEM_BASE_SCALE, true)))
            .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
            .createRenderSetup()
    );

    private static final RenderType ENTITY = RenderType.create(
        LAYER_ENTITY,
        RenderSetup.builder(RenderPipelines.GLINT)
            .withTexture(SAMPLER_TEXTURE, CustomGlintTexture.textureId(), REPEAT_LINEAR)
            .setTextureTransform(new TextureTransform(TRANSFORM_ENTITY, () -> matrix(ENTITY_BASE_SCALE, false)))
            .createRenderSetup()
    );

    /**
     * The view-offset layering sets armour glint apart from the armour surface it overlays.
     */
    private static final RenderType ARMOR = RenderType.create(
        LAYER_ARMOR,
        RenderSetup.builder(RenderPipelines.GLINT)
            .withTexture(SAMPLER_TEXTURE, CustomGlintTexture.textureId(), REPEAT_LINEAR)
            .setTextureTransform(new TextureTransform(TRANSFORM_ARMOR, () -> matrix(ARMOR_BASE_SCALE, false)))
            .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
            .createRenderSetup()
    );

    private GlintRenderTypes() {
    }

    /** The item glint, or {@code null} when it should not render. */
    public static RenderType item() {
        // ready short-circuits, so a disabled category never triggers a texture upload.
        return ready(EnchantGlintModule.INSTANCE.appliesToItems()) ? ITEM : null;
    }

    /** The item glint written to the item-entity target, or {@code null}. */
    public static RenderType itemTranslucent() {
        return ready(EnchantGlintModule.INSTANCE.appliesToItems()) ? ITEM_TRANSLUCENT : null;
    }

    /** The entity glint for the special category, or {@code null}. */
    public static RenderType entity() {
        return ready(EnchantGlintModule.INSTANCE.appliesToSpecial()) ? ENTITY : null;
    }

    /** The armour glint, or {@code null}. */
    public static RenderType armor() {
        return ready(EnchantGlintModule.INSTANCE.appliesToArmor()) ? ARMOR : null;
    }

    /**
     * Whether a render type may be used: its category is enabled, the module is on, and the glyph texture is
     * uploaded.
     */
    private static boolean ready(final boolean enabled) {
        final EnchantGlintModule module = EnchantGlintModule.INSTANCE;

        // ensure is checked last, so no painting or upload happens while the category or module is
        // off; a permanent upload failure turns every glint off.
        return enabled && module.isEnabled() && CustomGlintTexture.ensure(module.style(), module.paint());
    }

    private static Matrix4f matrix(final float baseScale, final boolean includesStyleScale) {
        final EnchantGlintModule module = EnchantGlintModule.INSTANCE;
        final GlintStyle style = module.style();

        // Seconds since class load, scaled by the module speed.
        final float phase = (Util.getMillis() - ORIGIN_MILLIS) / MILLIS_PER_SECOND * module.speed();
        // For the item types with module scale 0.5: 8 × 0.5 × itemScale = 4 × itemScale. The
        // entity type would give 0.5 × 0.5 = 0.25.
        final float scale = baseScale * module.scale() * (includesStyleScale ? style.itemScale() : 1.0f);

        return style.matrix(phase, scale);
    }
}
