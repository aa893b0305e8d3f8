// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderTypes: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The host's per-texture entity render types, one cached per texture. */
public class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT_NO_CULL = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ARMOR_CUTOUT_NO_CULL = new ConcurrentHashMap<>();

    private static final RenderType GLINT = glintType("glint");
    private static final RenderType GLINT_TRANSLUCENT = glintType("glint_translucent");
    private static final RenderType ENTITY_GLINT = glintType("entity_glint");
    private static final RenderType ARMOR_ENTITY_GLINT = glintType("armor_entity_glint");

    private static RenderType glintType(String name) {
        return RenderType.create(name, RenderSetup.builder(RenderPipelines.GLINT).createRenderSetup());
    }

    /** The enchantment shimmer over items, translucent items, entities and armour. */
    public static RenderType glint() {
        return GLINT;
    }

    public static RenderType glintTranslucent() {
        return GLINT_TRANSLUCENT;
    }

    public static RenderType entityGlint() {
        return ENTITY_GLINT;
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }
    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> RenderType.create("entity_translucent",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", id).sortOnUpload().createRenderSetup()));
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return ENTITY_TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, id -> RenderType.create("entity_translucent_emissive",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", id).sortOnUpload().createRenderSetup()));
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, id -> RenderType.create("entity_cutout_no_cull",
                RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_NO_CULL).withTexture("Sampler0", id).createRenderSetup()));
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return ARMOR_CUTOUT_NO_CULL.computeIfAbsent(texture, id -> RenderType.create("armor_cutout_no_cull",
                RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_NO_CULL).withTexture("Sampler0", id).createRenderSetup()));
    }
}
