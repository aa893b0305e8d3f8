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

    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> RenderType.create("entity_translucent",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", id).sortOnUpload().createRenderSetup()));
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return ENTITY_TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, id -> RenderType.create("entity_translucent_emissive",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", id).sortOnUpload().createRenderSetup()));
    }
}
