/*
 * Gives every living entity render state the per-entity chams data of ChamsEntityState: what the
 * entity is, its cached colour with the frame it belongs to, its visual state for the frame, and
 * the head and tail of its chain of recorded mask entries.
 */
package evo.mixin;

import evo.access.ChamsEntityState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
public class LivingEntityRenderStateChamsMixin implements ChamsEntityState {
    @Unique private int evo$entityId;
    @Unique private String evo$name;
    @Unique private float evo$health;
    @Unique private float evo$maxHealth;
    @Unique private Identifier evo$texture;
    @Unique private byte evo$targetKind = -1;
    @Unique private int evo$cachedColor;
    @Unique private long evo$colorFrameId = -1L;
    @Unique private long evo$visualFrameId = -1L;
    @Unique private boolean evo$renderable;
    @Unique private float evo$distanceAlpha;
    @Unique private long evo$reuseChainFrame = -1L;
    @Unique private int evo$reuseChainHead;
    @Unique private int evo$reuseChainTail;

    @Override
    public void evo$setChamsData(int entityId, String name, float health, float maxHealth, Identifier texture, byte targetKind) {
        this.evo$entityId = entityId;
        this.evo$name = name;
        this.evo$health = health;
        this.evo$maxHealth = maxHealth;
        this.evo$texture = texture;
        this.evo$targetKind = targetKind;
    }

    @Override
    public int evo$getEntityId() {
        return evo$entityId;
    }

    @Override
    public String evo$getName() {
        return evo$name;
    }

    @Override
    public float evo$getHealth() {
        return evo$health;
    }

    @Override
    public float evo$getMaxHealth() {
        return evo$maxHealth;
    }

    @Override
    public Identifier evo$getTexture() {
        return evo$texture;
    }

    @Override
    public byte evo$getTargetKind() {
        return evo$targetKind;
    }

    @Override
    public int evo$getCachedColor() {
        return evo$cachedColor;
    }

    @Override
    public void evo$setCachedColor(int color) {
        this.evo$cachedColor = color;
    }

    @Override
    public long evo$getColorFrameId() {
        return evo$colorFrameId;
    }

    @Override
    public void evo$setColorFrameId(long frameId) {
        this.evo$colorFrameId = frameId;
    }

    @Override
    public long evo$getVisualFrameId() {
        return evo$visualFrameId;
    }

    @Override
    public boolean evo$isRenderable() {
        return evo$renderable;
    }

    @Override
    public float evo$getDistanceAlpha() {
        return evo$distanceAlpha;
    }

    @Override
    public void evo$setVisual(long frameId, boolean renderable, float distanceAlpha) {
        this.evo$visualFrameId = frameId;
        this.evo$renderable = renderable;
        this.evo$distanceAlpha = distanceAlpha;
    }

    @Override
    public long evo$getReuseChainFrame() {
        return evo$reuseChainFrame;
    }

    @Override
    public int evo$getReuseChainHead() {
        return evo$reuseChainHead;
    }

    @Override
    public int evo$getReuseChainTail() {
        return evo$reuseChainTail;
    }

    @Override
    public void evo$setReuseChain(long frameId, int head, int tail) {
        this.evo$reuseChainFrame = frameId;
        this.evo$reuseChainHead = head;
        this.evo$reuseChainTail = tail;
    }

    @Override
    public void evo$setReuseChainTail(int tail) {
        this.evo$reuseChainTail = tail;
    }
}
