/*
 * Keeps one PatState per entity id for every pat currently playing; pat adds or restarts entries,
 * and prune or clear remove them. The renderer calls prune once per world render, and that is the
 * only place expired entries leave the map. Between prunes, the read methods check expiry and the
 * module switch themselves. Progress goes from linear time to an eased value, and then to a frame
 * index and a head squash. Both of those are static functions of the same eased value, so the hand
 * drawing and the head scaling agree for a given timestamp. trackedLevel is state carried from one
 * prune to the next so that a world change can be detected.
 */
package evo.systems.pat;

import evo.systems.base.modules.impl.cosmetics.PatPatModule;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Single source of truth for the active "pat on head" animations. A pat is an in-memory burst keyed
 * by entity id, so it is transient and bounded by the entities actually being patted. Both the
 * incoming network sync and the local patting action feed it, and the renderer and the head squash
 * read it.
 *
 * <p>The animation is a pure function of time: the renderer advances the frame, and the same eased
 * progress drives the head squash, so the two stay in lockstep without any per-tick state. The read
 * paths ({@link #isPatted} and {@link #squash}) are allocation-free and check the module state
 * themselves.
 */
public final class PatManager {

    /**
     * Number of frames in the horizontal texture strip. frameOf and the renderer's FRAME_SPAN both
     * divide progress by it, so the texture must hold exactly this many equal-width frames.
     */
    public static final int FRAME_COUNT = 5;

    /** The squash scale used when the head is not patted: the identity transform that leaves the head untouched. */
    public static final float NO_SQUASH = 1.0F;

    /** The furthest the head may collapse, so it can never flatten down to nothing. */
    private static final float MAX_SQUASH_RANGE = 0.72F;

    /** The floor on an entity's treated height, so a near-zero height does not divide to infinity. */
    private static final float MIN_HEIGHT = 0.05F;

    private static final int INITIAL_CAPACITY = 8;

    private static final PatManager INSTANCE = new PatManager();

    /**
     * Keyed by LivingEntity.getId(). Each value keeps its entity reference, so pat can tell a
     * recycled id that now belongs to a different entity from a genuine re-pat.
     */
    private final Int2ObjectOpenHashMap<PatState> active = new Int2ObjectOpenHashMap<>(INITIAL_CAPACITY);
    /**
     * The level seen by the last prune. It is null at start and after clear, so the next prune
     * always treats its level as new and empties the map.
     */
    private Level trackedLevel;

    private PatManager() {
    }

    public static PatManager getInstance() {
        return INSTANCE;
    }

    /** True when nothing is animating, letting the renderer skip the world pass entirely. */
    public boolean isEmpty() {
        return active.isEmpty();
    }

    /** Iterated by the renderer to emit one quad per active pat. */
    public Int2ObjectMap.FastEntrySet<PatState> entries() {
        return active.int2ObjectEntrySet();
    }

    /** Plays (or restarts) the pat on an entity's head. */
    public void pat(LivingEntity entity) {
        long now = System.currentTimeMillis();
        PatState existing = active.get(entity.getId());
        // Re-patting a live animation restarts it; only a stale or recycled entry id is replaced.
        if (existing != null && existing.entity() == entity) {
            existing.restart(now);
            return;
        }
        // New entries snapshot the bounding-box height, floored at MIN_HEIGHT: a height of 0.01 is
        // stored as 0.05, which keeps patWeight / height in squashOf finite.
        active.put(entity.getId(), new PatState(entity, Math.max(entity.getBbHeight(), MIN_HEIGHT), now));
    }

    /**
     * Drops expired animations and any whose entity is gone or has left the tracked level. A level
     * change clears everything, since entity ids are not stable across worlds.
     */
    public void prune(Level level, long now, long durationMillis) {
        Level previous = trackedLevel;
        trackedLevel = level;
        // The comparison is by reference, so any new Level object wipes the map. This call then
        // returns without running the expiry checks.
        if (previous != level) {
            active.clear();
            return;
        }
        if (active.isEmpty()) {
            return;
        }
        // Removal goes through the iterator, so entries can be dropped during the walk.
        ObjectIterator<Int2ObjectMap.Entry<PatState>> iterator = active.int2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            PatState state = iterator.next().getValue();
            LivingEntity entity = state.entity();
            if (state.expired(now, durationMillis) || entity.isRemoved() || entity.level() != level) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        active.clear();
        // Nulling trackedLevel as well makes the next prune treat its level as new.
        trackedLevel = null;
    }

    /**
     * True while the entity is mid animation and the module is enabled. Cheap enough to be consulted
     * every frame per rendered entity.
     */
    public boolean isPatted(int entityId) {
        return running(entityId) != null;
    }

    /**
     * Vertical head-scale factor for the given entity. Returns {@link #NO_SQUASH} when the entity is not
     * being patted, otherwise the squash for the current eased progress, which settles back to the
     * identity transform by the end of the animation.
     */
    public float squash(int entityId) {
        PatState state = running(entityId);
        if (state == null) {
            return NO_SQUASH;
        }
        PatPatModule patManager = PatPatModule.INSTANCE;
        // Time is read here rather than passed in, so the squash matches the moment of the call.
        // For example, linear progress 0.5 becomes eased 0.75.
        float eased = eased(state.linear(System.currentTimeMillis(), patManager.durationMillis()));
        return squashOf(eased, patManager.patWeight(), state.height());
    }

    /** Resolves the live state for an entity, or null when patting is off or the entry has ended. */
    private PatState running(int entityId) {
        if (active.isEmpty()) {
            return null;
        }
        PatState state = active.get(entityId);
        if (state == null) {
            return null;
        }
        PatPatModule patManager = PatPatModule.INSTANCE;
        // An entry past its duration stays in the map until the next prune. Turning the module off
        // hides every entry without removing any, so both checks are needed here.
        return patManager.isEnabled() && !state.expired(System.currentTimeMillis(), patManager.durationMillis())
                ? state : null;
    }

    /** Ease-out (strongest first) so the fastest motion is at the start and the tail settles softly. */
    public static float eased(float linear) {
        // Quadratic ease-out: linear 0.5 gives 1 - 0.5² = 0.75, so three quarters of the motion is
        // done by half the duration. Linear 0 maps to 0 and 1 maps to 1.
        float inverse = 1.0F - linear;
        return 1.0F - inverse * inverse;
    }

    /** Picks which of the five frames to draw for a given eased progress, clamped to the last frame. */
    public static int frameOf(float eased) {
        // The cast truncates: eased 0.75 gives 3.75, which becomes frame 3. Eased 1.0 would give
        // index 5, past the strip, and the clamp pulls it back to 4.
        return Mth.clamp((int) (eased * FRAME_COUNT), 0, FRAME_COUNT - 1);
    }

    /**
     * Vertical head-scale factor for an eased progress. The collapse is the pat weight relative to the
     * entity's height, capped at {@link #MAX_SQUASH_RANGE}, and follows a sine over the progress: zero at
     * both ends and deepest halfway, so the squash settles back to {@link #NO_SQUASH} by the time the
     * animation ends.
     */
    public static float squashOf(float eased, float patWeight, float height) {
        // Example: patWeight 0.2 on height 1.8 gives a drop of about 0.111. A height of 0.05 gives
        // 4.0, which is capped at 0.72, so the scale never goes below 0.28.
        float drop = Math.min(patWeight / height, MAX_SQUASH_RANGE);
        // This equals 1 - drop·sin(π·eased). With drop 0.111 the scale is 1.0 at eased 0 and 1,
        // and about 0.889 at eased 0.5.
        return 1.0F - drop + drop * (1.0F - (float) Math.sin(eased * Math.PI));
    }
}
