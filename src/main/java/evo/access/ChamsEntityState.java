/*
 * Holds per-entity chams data: entity id, name, health, max health, texture and target kind, all
 * set in one call. It also keeps a cached colour tagged with the frame it was computed for, a
 * per-frame visual state, and a reuse chain whose head and tail indices are tied to a frame id.
 */
package evo.access;

import net.minecraft.resources.Identifier;

public interface ChamsEntityState {

    void evo$setChamsData(
            int entityId,
            String name,
            float health,
            float maxHealth,
            Identifier texture,
            byte targetKind
    );

    int evo$getEntityId();

    String evo$getName();

    float evo$getHealth();

    float evo$getMaxHealth();

    Identifier evo$getTexture();

    byte evo$getTargetKind();

    int evo$getCachedColor();

    void evo$setCachedColor(int color);

    long evo$getColorFrameId();

    void evo$setColorFrameId(long frameId);

    long evo$getVisualFrameId();

    boolean evo$isRenderable();

    float evo$getDistanceAlpha();

    /**
     * The renderable flag and distance alpha are stored together with the frame id they belong to.
     */
    void evo$setVisual(long frameId, boolean renderable, float distanceAlpha);

    long evo$getReuseChainFrame();

    int evo$getReuseChainHead();

    int evo$getReuseChainTail();

    void evo$setReuseChain(long frameId, int head, int tail);

    void evo$setReuseChainTail(int tail);
}
